/*
 * Drives the virtual-number screens of DashboardActivity under Robolectric against the test
 * server's backend: listing, detail and copy, buying with ID proof, the post-sign-up popup,
 * gateway payment, renewal, cancellation, proof re-upload, payment options by balance, the
 * dashboard banner, and the renew-instead offer. Each test signs a user in, seeds numbers through
 * number(), and optionally edits the returned backend maps. It then opens the dashboard with
 * openMyNumbers and clicks through screens. The helpers find the top screen through the fragment
 * container and wait on conditions rather than fixed delays. They compare against resource
 * strings, so the assertions follow the app's texts.
 */
package com.galdebex.vimo.numbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.VimoTestBase;
import com.galdebex.vimo.manager.common.AppBannerManager;
import com.galdebex.vimo.manager.common.DidNumberManager;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.PopupManager;
import com.galdebex.vimo.model.activeservice.ActiveExtension;
import com.galdebex.vimo.model.services.PaymentOption;
import com.galdebex.vimo.popup.PopupActivity;
import com.galdebex.vimo.popup.adpopup.PopupBuyNumber;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.ui.module.did.ActiveExtensionScreen;
import com.galdebex.vimo.ui.module.did.BuyNumberIntroScreen;
import com.galdebex.vimo.ui.module.did.BuyNumberScreen;
import com.galdebex.vimo.ui.module.did.ExtendNumberScreen;
import com.galdebex.vimo.ui.module.did.MyNumberScreen;
import com.galdebex.vimo.ui.module.did.PhotoConfirmationScreen;
import com.galdebex.vimo.ui.module.did.ProofTemplateScreen;
import com.galdebex.vimo.ui.module.payment.PaymentScreen;
import com.galdebex.vimo.ui.module.payment.TransactionScreen;
import com.brivovik.contacts.manager.ContactsManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import stub.contacts.PhoneBookProvider;
import stub.server.Backend;

/** The virtual number jobs, from the dashboard's My number tab against the stand-in backend. */
public class NumbersJobsTest extends VimoTestBase {

    /**
     * The current test's user; number(), openMyNumbers and several wait conditions read its
     * numbers list, which the backend changes as the app calls it.
     */
    Backend.User user;
    /**
     * Kept so that a test can move the dashboard through pause, stop, restart and resume.
     */
    ActivityController<DashboardActivity> controller;
    /**
     * Set only by openMyNumbers, so a test calls it, directly or through openBuyNumber, before any
     * helper that reads the dashboard.
     */
    DashboardActivity dashboard;

    @Before
    public void freshState() {
        // DidNumberManager is a final singleton the test base does not renew.
        DidNumberManager.getManager().activeExtensions = null;
        // Clearing both cached fields makes openMyNumbers wait for a fresh load instead of passing
        // on the list an earlier test left behind.
        DidNumberManager.getManager().updatedFullExtension = null;
        // A static flag, so it carries over between tests unless it is reset here.
        PopupActivity.isActive = false;
        // Granted up front, so reading contacts and taking and storing the ID photo never stop at
        // a permission prompt.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // ------------------------------------------------------------------ jobs

    /** My number lists the numbers with their status. */
    @Test
    public void myNumbersShowTheirStatus() {
        user = signIn("4479002001", "GB");
        openMyNumbers();
        assertEquals(text(R.string.mns_you_dont_have_any_active_numbers), textOf(R.id.lblVimoNumber));

        // Added after the screen opened, so the list shows the number only once reloadMyNumbers
        // fetches again.
        number("AT", "1");
        DidNumberManager.getManager().reloadMyNumbers();
        // Waits for laid-out rows, not just the adapter count, so textOf finds a real row view.
        waitFor("the number", () -> rows().getAdapter().getCount() == 1 && rows().getChildCount() == 1);
        assertEquals(text(R.string.mns_your_vimo_no), textOf(R.id.lblVimoNumber));
        // Compares digits only, and takes the stored value from its third character on, so the
        // displayed prefix may differ from the stored one.
        assertTrue(textOf(R.id.phoneNumber).replaceAll("\\D", "").endsWith(user.numbers.get(0).get("e164Number").toString().substring(2)));
        // The resource marks the day count with ****; a number assigned just now shows 30.
        assertEquals(text(R.string.mns_renews_in_x_days).replace("****", "30"), textOf(R.id.expiryInfo));
    }

    /** A number's detail, shared by Copy. */
    @Test
    public void detailAndShare() {
        user = signIn("4479002002", "GB");
        Map<String, Object> did = number("AT", "1");
        openMyNumbers();
        ActiveExtensionScreen detail = openDetail();
        assertTrue(textOf(R.id.phoneNumber).replaceAll("\\D", "").endsWith(did.get("e164Number").toString().substring(2)));
        // Copy must put the backend's sharingText on the clipboard verbatim.
        click(detail, R.id.btnCopy);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(did.get("sharingText"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Buy a number: intro, country, buying options, ID proof and photo (Germany asks for it), the free offer. */
    @Test
    public void buyWithProofAndOffer() {
        user = signIn("4479002003", "GB");
        PreferenceManager.getPreference().addPreference("buy_did", true); // as stored by an earlier device sync
        // Gives the phone book an entry, so the later wait on getNativeContacts has contacts to
        // load.
        PhoneBookProvider.addContact("Anna", "+436641234567");
        openMyNumbers();
        dashboard.findViewById(R.id.btnNewNumber).performClick();
        // Waits for the loading dialog to close and for the intro screen's country list to arrive,
        // so the next click opens the picker instead of acting too early.
        waitFor("countries", () -> PopupManager.dialog == null && screen() != null && countriesLoaded());
        click(screen(), R.id.chooseCountry);
        pick(1); // Germany
        BuyNumberScreen buy = waitForScreen(BuyNumberScreen.class);
        waitFor("buying options", () -> buy.buyExtension != null);
        assertSame(buy, screen());
        assertEquals(3, buy.numberListView.getChildCount()); // the offer, 1 month, 12 months
        waitFor("contacts", () -> ContactsManager.getManager().getNativeContacts() != null);
        // In every test that presses Next on this screen, the contacts are awaited first.
        click(buy, R.id.btnNext);
        waitForScreen(ProofTemplateScreen.class);
        takePhotoAndUpload();
        // The backend adds the number once the photo upload completes; it stays pending until
        // verified.
        waitFor("the number", () -> user.numbers.size() == 1);
        assertEquals("pending", user.numbers.get(0).get("verificationStatus"));
        waitFor("its detail", () -> screen() instanceof ActiveExtensionScreen && ((ActiveExtensionScreen) screen()).extension != null);
        assertEquals(text(R.string.ans_your_number_activation_is_pending), textOf(R.id.didDetail));
        // The new number also appears in the My number list beneath the detail screen.
        assertEquals(1, rows().getAdapter().getCount());
    }

    /** The buy-number popup after sign-up leads to the buying options of the chosen country. */
    @Test
    public void popupChain() {
        user = signIn("4479002004", "GB");
        PreferenceManager.getPreference().removePreference("redeemVoucher"); // the voucher popup was closed
        openMyNumbers();
        Intent popupIntent;
        // Drains activities the dashboard started until it reaches the PopupActivity intent, or
        // null once the queue is empty.
        do popupIntent = shadowOf(dashboard).getNextStartedActivity();
        while (popupIntent != null && (popupIntent.getComponent() == null
                || !PopupActivity.class.getName().equals(popupIntent.getComponent().getClassName())));
        assertNotNull(popupIntent);
        // Robolectric records started activities without launching them, so the popup is built
        // from the captured intent.
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, popupIntent).setup().get();
        waitFor("the popup", () -> popup.getSupportFragmentManager().findFragmentByTag("PopupBuyNumber") != null);
        PopupBuyNumber countries = (PopupBuyNumber) popup.getSupportFragmentManager().findFragmentByTag("PopupBuyNumber");
        ((ViewGroup) countries.contentView.findViewById(R.id.countryContainer)).getChildAt(0).performClick();
        // Picking a country closes the popup and clears its showDidPopup preference.
        assertTrue(popup.isFinishing());
        assertFalse(PreferenceManager.getPreference().getBoolean("showDidPopup"));

        // Returning the dashboard to the foreground, as after the popup closes, lets it push
        // BuyNumberScreen for the chosen country.
        controller.pause().stop().restart().start().resume();
        BuyNumberScreen buy = waitForScreen(BuyNumberScreen.class);
        waitFor("buying options", () -> buy.buyExtension != null);
        assertSame(buy, screen());
        // The first country in the popup's container is Austria.
        assertEquals("Austria", ((TextView) buy.contentView.findViewById(R.id.country)).getText().toString());
        assertEquals(3, buy.numberListView.getChildCount());
    }

    /** A paid option goes through the gateway, which the billing stand-in leaves unpaid: no number. */
    @Test
    public void paidOptionUnpaidAtGateway() {
        user = signIn("4479002005", "GB");
        BuyNumberScreen buy = openBuyNumber("AT");
        buy.numberListView.getChildAt(2).performClick(); // 12 months, renewed by the day
        // 360 days is 12 times 30, so the 12-month option renews daily over that span.
        assertTrue(textOf(R.id.autoRenewMessage).startsWith("Auto-renews every 360 days"));
        buy.numberListView.getChildAt(1).performClick(); // 1 month
        waitFor("contacts", () -> ContactsManager.getManager().getNativeContacts() != null);
        click(buy, R.id.btnNext);
        PaymentScreen payment = waitForScreen(PaymentScreen.class);
        assertEquals("[voucher, creditcard, paypal]", types(payment)); // no main balance below the cost
        ViewGroup options = payment.contentView.findViewById(R.id.paymentListView);
        options.getChildAt(2).performClick(); // Credit card (rows and separators alternate)
        click(payment, R.id.btnBuy);
        // The gateway redirect is followed with payment left unset, so the app returns to
        // PaymentScreen with a cancel toast.
        payAtGateway(waitForScreen(TransactionScreen.class));
        waitFor("back to payment", () -> screen() instanceof PaymentScreen);
        assertEquals("The transaction is cancelled", ShadowToast.getTextOfLatestToast());
        // No number is created because nothing was paid.
        assertTrue(user.numbers.isEmpty());
    }

    /** Renew an expired number, paid at the gateway (a test sets the billing stand-in to paid). */
    @Test
    public void renewExpiredNumber() {
        user = signIn("4479002006", "GB");
        Map<String, Object> did = number("AT", "1");
        // In seconds, the unit the backend's expiryDate uses.
        long now = System.currentTimeMillis() / 1000;
        // Two days past expiry, so the list shows the expired text and the detail screen offers
        // Renew.
        did.put("expiryDate", now - 2 * 86400);
        openMyNumbers();
        assertEquals(text(R.string.mns_expired_you_dont_receive_calls), textOf(R.id.expiryInfo));
        ActiveExtensionScreen detail = openDetail();
        click(detail, R.id.btnRenew);
        ExtendNumberScreen extend = waitForScreen(ExtendNumberScreen.class);
        waitFor("renewal options", () -> extend.extendExtension != null);
        click(extend, R.id.btnNext);
        PaymentScreen payment = waitForScreen(PaymentScreen.class);
        ((ViewGroup) payment.contentView.findViewById(R.id.paymentListView)).getChildAt(2).performClick();
        click(payment, R.id.btnBuy);
        // Set just before the gateway page is opened, so its redirect reports a completed payment.
        server.setPaid(true);
        payAtGateway(waitForScreen(TransactionScreen.class));
        // The backend updates this same map, so expiryDate moving past now proves the renewal
        // happened.
        waitFor("renewed", () -> ((Number) did.get("expiryDate")).longValue() > now);
        waitFor("its detail", () -> screen() instanceof ActiveExtensionScreen && ((ActiveExtensionScreen) screen()).extension != null);
        // Once the number is no longer expired, the detail screen hides Renew.
        assertEquals(View.GONE, screen().contentView.findViewById(R.id.btnRenew).getVisibility());
        dashboard.goBack();
        // Back on the list, the renewed number shows 30 days again.
        waitFor("the list", () -> textOf(R.id.expiryInfo).equals(text(R.string.mns_renews_in_x_days).replace("****", "30")));
    }

    /** Cancel a number. */
    @Test
    public void cancelNumber() {
        user = signIn("4479002007", "GB");
        number("AT", "1");
        openMyNumbers();
        click(openDetail(), R.id.btnCancel);
        // Cancel first asks for confirmation.
        assertEquals(text(R.string.ads_want_to_cancel_number), alertText());
        AlertViewManager.dialog.findViewById(R.id.btnOk).performClick();
        // Once cancelled, the backend drops the number and the app pops back to the dashboard
        // root.
        waitFor("cancelled", () -> user.numbers.isEmpty() && screen() == null);
        waitFor("the list", () -> rows().getAdapter().getCount() == 0);
        assertEquals(text(R.string.mns_you_dont_have_any_active_numbers), textOf(R.id.lblVimoNumber));
    }

    /** Re-upload the ID proof of a number whose verification failed. */
    @Test
    public void reuploadIdProof() {
        user = signIn("4479002008", "GB");
        Map<String, Object> did = number("DE", "30");
        // A failed status makes both the list and the detail screen offer a fresh upload.
        did.put("verificationStatus", "failed");
        openMyNumbers();
        assertEquals(text(R.string.ans_your_id_verification_failed), textOf(R.id.expiryInfo));
        click(openDetail(), R.id.btnUpload);
        waitForScreen(ProofTemplateScreen.class);
        takePhotoAndUpload();
        waitFor("uploaded", () -> text(R.string.ans_thanks_for_resending_your_id).equals(alertText()));
        assertEquals("pending", did.get("verificationStatus"));
        // The backend's latest recorded upload must name this number's fullExtension, so the proof
        // went to the existing number rather than to a new purchase.
        assertEquals(did.get("fullExtension"), server.backend.uploads.get(server.backend.uploads.size() - 1).get("fullExtension"));
        waitFor("its detail", () -> screen() instanceof ActiveExtensionScreen && ((ActiveExtensionScreen) screen()).extension != null);
        assertEquals(text(R.string.ans_your_number_activation_is_pending), textOf(R.id.didDetail));
    }

    // ------------------------------------------------------------------ rules

    /** Payment options follow the balance: main balance only when it covers the cost; unpaid billing refuses it. */
    @Test
    public void mainBalanceOfferedWhenItCoversTheCost() {
        user = signIn("4479002009", "GB");
        Map<String, Object> did = number("AT", "1");
        // Expired a day ago, so the detail screen offers Renew.
        did.put("expiryDate", System.currentTimeMillis() / 1000 - 86400);
        // 50 is enough for the app to offer the main balance, yet the backend still refuses the
        // debit.
        user.balance = 50;
        openMyNumbers();
        // Waits until the balance has synced into preferences, where it is stored as the string
        // "50.0".
        waitFor("balance", () -> "50.0".equals(PreferenceManager.getPreference().getString("current_balance")));
        click(openDetail(), R.id.btnRenew);
        ExtendNumberScreen extend = waitForScreen(ExtendNumberScreen.class);
        waitFor("renewal options", () -> extend.extendExtension != null);
        click(extend, R.id.btnNext);
        PaymentScreen payment = waitForScreen(PaymentScreen.class);
        // Here the voucher option drops out and the main balance heads the list.
        assertEquals("[mainbalance, creditcard, paypal]", types(payment));
        click(payment, R.id.btnBuy); // main balance is selected first
        assertEquals(text(R.string.ps_amount_will_be_debited_from_main_balance), alertText());
        AlertViewManager.dialog.findViewById(R.id.btnOk).performClick();
        // After the refusal, the balance is unchanged.
        waitFor("refused", () -> "Insufficient balance".equals(alertText()));
        assertEquals(50.0, user.balance, 0);
    }

    /** Banner colour, text and button by days left and verification; expired goes before the others. */
    @Test
    public void bannerByDaysLeftAndVerification() {
        user = signIn("4479002010", "GB");
        openMyNumbers();
        // Kept so the same banner can be compared when an expired number is mixed with another.
        String expired = banner(did(-1, null, 0));
        assertEquals(color(R.color.red_color) + "|" + text(R.string.bt_ur_no_expired) + "|" + text(R.string.bt_renew), expired);
        assertEquals(color(R.color.red_color) + "|" + text(R.string.bt_id_verification_failed) + "|" + text(R.string.bt_info),
                banner(did(20, "failed", 0)));
        assertEquals(color(R.color.orange_color) + "|" + text(R.string.bt_ur_no_will_renew_in_x_days).replace("****", "3")
                + "|" + text(R.string.bt_info), banner(did(3, null, 0)));
        // Verified, with firstIncomingCall 72 and a sale an hour ago, shows the activate-by-call
        // banner in light gray.
        assertEquals(color(R.color.lightgray_color) + "|" + text(R.string.bt_receive_call_to_activate_number) + "|"
                + text(R.string.bt_info), banner(did(20, "verified", 72)));
        assertNull(banner(did(10, null, 0))); // outside the 7 days before expiry
        assertEquals(expired, banner(did(3, null, 0), did(-1, null, 0)));
        assertEquals(banner(did(2, null, 0)), banner(did(5, null, 0), did(2, null, 0))); // fewest days left first
        ActiveExtension monthOld = did(20, "verified", 72);
        monthOld.saleDate -= 30 * 86400d; // its free-activation hours ran out long ago
        assertNull(banner(monthOld));
    }

    /** Buying in a country where the user has a number offers to renew that one instead. */
    @Test
    public void buyingWhereANumberIsHeldOffersRenewal() {
        user = signIn("4479002011", "GB");
        Map<String, Object> held = number("AT", "1");
        BuyNumberScreen buy = openBuyNumber("AT");
        waitFor("contacts", () -> ContactsManager.getManager().getNativeContacts() != null);
        click(buy, R.id.btnNext);
        assertEquals(text(R.string.bns_already_you_have_number_you_want_to_renew).replace("****", "Austria"), alertText());
        AlertViewManager.dialog.findViewById(R.id.btnOk).performClick(); // Renew
        waitFor("the held number", () -> screen() instanceof ActiveExtensionScreen && ((ActiveExtensionScreen) screen()).extension != null);
        // The offered number is the one already held, and no second number was bought.
        assertEquals(held.get("fullExtension"), ((ActiveExtensionScreen) screen()).extension.getFullExtension());
        assertEquals(1, user.numbers.size());
    }

    // ------------------------------------------------------------------ helpers

    /** A number as the server reports it on 30 December (so days left run into the next year). */
    static ActiveExtension did(int daysLeft, String verification, int firstIncomingCall) {
        // Fixed, so the expiry times do not depend on the real clock; only saleDate uses real
        // time, set an hour back.
        double now = new GregorianCalendar(2026, Calendar.DECEMBER, 30, 12, 0).getTimeInMillis() / 1000d;
        ActiveExtension e = new ActiveExtension();
        // The extension varies with daysLeft and firstIncomingCall, so numbers passed together
        // differ: did(3, null, 0) gives "431001030" and did(-1, null, 0) gives "43100990".
        e.extension = "43100" + (daysLeft + 100) + firstIncomingCall;
        e.timestamp = now;
        e.saleDate = System.currentTimeMillis() / 1000d - 3600;
        // daysLeft times 86400 seconds from timestamp, so did(-1, …) expires a day before the
        // fixed moment.
        e.expiryDate = now + daysLeft * 86400d;
        e.preGracePeriod = 7;
        e.verificationStatus = verification;
        e.firstIncomingCall = firstIncomingCall;
        return e;
    }

    /** The dashboard banner for these numbers: "colour|text|button", or null when hidden. */
    String banner(ActiveExtension... numbers) {
        // Replaces the manager's list directly and asks the banner manager to filter again,
        // without going through the backend.
        DidNumberManager.getManager().activeExtensions = new ArrayList<>(Arrays.asList(numbers));
        AppBannerManager.getManager().filterNumber();
        View layout = dashboard.findViewById(R.id.dashboardBanner);
        // A hidden banner is reported as null.
        if (layout.getVisibility() != View.VISIBLE) return null;
        // The colour can be read only because the background is a ColorDrawable.
        return ((ColorDrawable) layout.getBackground()).getColor() + "|" + ((TextView) dashboard.findViewById(R.id.infoView)).getText()
                + "|" + ((TextView) dashboard.findViewById(R.id.buttonView)).getText();
    }

    static int color(int id) {
        return app().getColor(id);
    }


    /** Gives the user a number in the stand-in (as its free-number rpc does), active and not a trial. */
    Map<String, Object> number(String iso, String region) {
        // A HashMap copy, because Map.of gives an immutable map.
        Map<String, Object> p = new HashMap<>(Map.of("userId", user.userId, "authToken", user.token,
                "didIsoCountryCode", iso, "regionCode", region));
        // Calls the backend rpc directly, not through the app.
        assertEquals(200, server.backend.call("didnumber.assignTrialExtension", p).get("status"));
        // trialUsed and the new number's trial, call and verification fields are reset, so the
        // result counts as an ordinary active, verified number.
        user.trialUsed = false;
        // The rpc appends to user.numbers, so the last entry is the new one; it is the backend's
        // live map, so later edits reach the app.
        Map<String, Object> did = user.numbers.get(user.numbers.size() - 1);
        did.put("isTrialNumber", false);
        did.put("firstIncomingCall", 0);
        did.put("verificationStatus", "verified");
        return did;
    }

    void openMyNumbers() {
        // A new dashboard on each call; setup takes it through create, start and resume.
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        dashboard = controller.get();
        // Page 0 is the My number tab.
        dashboard.showScreenPage(0);
        // Waits until the manager's list, the adapter and the laid-out rows all match the
        // backend's count of the user's numbers.
        waitFor("my numbers", () -> DidNumberManager.getManager().getActiveExtensions() != null
                && DidNumberManager.getManager().getActiveExtensions().size() == user.numbers.size()
                && rows().getAdapter().getCount() == user.numbers.size() && rows().getChildCount() == user.numbers.size());
    }

    BuyNumberScreen openBuyNumber(String iso) {
        // A contact, so the later wait on native contacts has something to load.
        PhoneBookProvider.addContact("Anna", "+436641234567");
        openMyNumbers();
        Bundle search = new Bundle();
        search.putString("isoCountryCode", iso);
        // Opens the buy screen directly with a country code, skipping the intro screen and the
        // country picker.
        VimoDataManager.getManager().showBuyNumberScreen(search);
        BuyNumberScreen buy = waitForScreen(BuyNumberScreen.class);
        waitFor("buying options", () -> buy.buyExtension != null);
        return buy;
    }

    ActiveExtensionScreen openDetail() {
        // Clicks the first row; the tests that use this helper hold one number.
        rows().performItemClick(rows().getChildAt(0), 0, 0);
        ActiveExtensionScreen detail = waitForScreen(ActiveExtensionScreen.class);
        waitFor("detail", () -> detail.extension != null);
        return detail;
    }

    /** The proof template's Next, the camera's photo handed back, then Upload (to the stand-in over HTTPS). */
    void takePhotoAndUpload() {
        // Next on the proof template leads to the photo confirmation screen.
        click(screen(), R.id.btnNext);
        PhotoConfirmationScreen photo = waitForScreen(PhotoConfirmationScreen.class);
        click(photo, R.id.btnUpload);
        // Pressing Upload before any photo is taken only shows this prompt.
        assertEquals(text(R.string.ps_please_make_a_photo_of_yourself), alertText());
        AlertViewManager.dismiss();
        // The camera intent started by Upload is answered with RESULT_OK and null data, which is
        // enough for imageToUpload to be set.
        Intent camera = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        shadowOf(dashboard).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor("the photo", () -> photo.imageToUpload != null);
        // The second Upload sends the photo.
        click(photo, R.id.btnUpload);
    }

    /** What the browser does: open the gateway page and land where it sends it. */
    void payAtGateway(TransactionScreen transaction) {
        WebView web = transaction.contentView.findViewById(R.id.webView);
        try {
            // Opens the URL the WebView last loaded, as a browser would.
            HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            // Redirects are not followed, so the Location header can be read instead.
            c.setInstanceFollowRedirects(false);
            String landing = c.getHeaderField("Location");
            c.disconnect();
            // Handing the redirect target to onPageFinished lets the app's WebViewClient decide
            // between paid and cancelled.
            shadowOf(web).getWebViewClient().onPageFinished(web, landing);
        } catch (IOException e) {
            // Any network error fails the test.
            throw new AssertionError(e);
        }
    }

    boolean countriesLoaded() {
        // Both the screen type and its loaded country list must be present.
        return screen() instanceof BuyNumberIntroScreen && ((BuyNumberIntroScreen) screen()).countryList != null;
    }

    void pick(int position) {
        // The picker is the first ListView found under the dialog's decor view.
        ListView list = find(PopupManager.dialog.getWindow().getDecorView(), ListView.class);
        // A row freshly made by the adapter serves as the clicked view, and the position is also
        // passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    String types(PaymentScreen payment) {
        StringBuilder s = new StringBuilder();
        // Joins the types with ", " inside brackets, for example "[voucher, creditcard, paypal]".
        for (PaymentOption o : payment.list) s.append(s.length() == 0 ? "" : ", ").append(o.getType());
        return "[" + s + "]";
    }

    /** The screen pushed over the dashboard, or null at its root. */
    VimoBaseScreen screen() {
        // Runs pending main-looper work first, so the fragment manager reflects queued
        // transactions.
        idle();
        // The fragment in the container is the topmost screen; it is null when only the dashboard
        // shows.
        return (VimoBaseScreen) dashboard.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    <T extends VimoBaseScreen> T waitForScreen(Class<T> type) {
        // Also requires contentView, so callers can look up views at once.
        waitFor(type.getSimpleName(), () -> type.isInstance(screen()) && screen().contentView != null);
        // This cast matches the isInstance check the wait just passed.
        return (T) screen();
    }

    ListView rows() {
        MyNumberScreen mine = dashboard.myNumberScreen;
        // Returns a new empty ListView, not null, while the My number screen or its view is
        // missing.
        return mine == null || mine.contentView == null ? new ListView(dashboard) : mine.contentView.findViewById(R.id.numberListView);
    }

    String textOf(int id) {
        idle();
        // Looks in the top screen first and falls back to the My number page at the root.
        View root = screen() != null ? screen().contentView : dashboard.myNumberScreen.contentView;
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(VimoBaseScreen screen, int id) {
        screen.contentView.findViewById(id).performClick();
        // Idling after the click lets the work it queued run before the next step.
        idle();
    }

    static String alertText() {
        // Null when no alert is showing, so waits compare with equals called on the string
        // constant.
        return AlertViewManager.dialog == null || !AlertViewManager.dialog.isShowing() ? null
                : ((TextView) AlertViewManager.dialog.findViewById(R.id.lblMessage)).getText().toString();
    }

    static String text(int id) {
        return app().getString(id);
    }

    /**
     * Depth-first search that returns the first view of the given type, including the root itself,
     * or null if there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
