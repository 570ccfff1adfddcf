/*
 * Drives the dashboard's Account tab under Robolectric against the stub backend, checking the
 * balance label, per-day history, voucher and paysafecard top-ups, card payment through a gateway
 * page, voucher sellers and the popups that follow sign-in. Each test signs in its own number;
 * most go through accountTab, which seeds a 12.5 balance before the activity is built so the first
 * balance load already sees it. Helpers find screens by fragment tag and wait until they are
 * resumed, read the newest showing alert or toast, and tap views and then idle the looper so
 * posted work has run before anything is asserted. The user and activity fields are per-test state
 * that the helpers read.
 */
package com.galdebex.vimo.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.VimoTestBase;
import com.galdebex.vimo.manager.common.ImageDownloader;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.devicesync.DeviceSyncManager;
import com.galdebex.vimo.popup.PopupActivity;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.ui.module.balance.BalanceScreen;
import com.galdebex.vimo.ui.module.payment.TransactionScreen;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import stub.server.Backend;

/** Balance jobs from the Account tab: balance, history, vouchers, paysafecard, buying credit, sellers, welcome voucher. */
public class BalanceJobsTest extends VimoTestBase {

    /**
     * The stub backend's record for the signed-in number; tests add packages and transactions to
     * it and read its balance afterwards to prove nothing was credited.
     */
    private Backend.User user;
    private DashboardActivity activity;

    /**
     * Signs in an Austrian number, seeds a 12.5 balance before the dashboard is built so the label
     * shows €12.50, then moves the pager to index 2, the Account tab, and idles so the page switch
     * settles.
     */
    private void accountTab(String number) {
        user = signIn(number, "AT");
        user.balance = 12.5;
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        activity.screenPager.setCurrentItem(2);
        idle();
    }

    /**
     * Builds an insertion-ordered map from alternating key and value arguments, so m("name",
     * "World 100") gives {name=World 100}; keys must be Strings and the arguments must come in
     * pairs.
     */
    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    /** Taps the Account tab's service row with this name. */
    private void openService(int name) {
        // Service names are compared as resource ids, and the loop does not stop at a match, so
        // every matching row is tapped; the view passed is a freshly built adapter view, which the
        // list hands to its click listener.
        BalanceScreen screen = activity.balanceScreen;
        for (int i = 0; i < screen.services.size(); i++)
            if (screen.services.get(i).getServiceName() == name) {
                ListView list = screen.serviceListView;
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            }
        idle();
    }

    private static VimoBaseScreen screen(VimoBaseActivity activity, String name) {
        // Waits until the activity holds a fragment with this tag and that fragment is resumed, so
        // callers get a screen whose view already exists.
        waitFor(name, () -> activity.getMyFragment(name) != null && activity.getMyFragment(name).isResumed());
        return (VimoBaseScreen) activity.getMyFragment(name);
    }

    /** The message of the alert showing last, if any. */
    private static String alert() {
        // Walks every dialog Robolectric recorded as shown and keeps the message of the last one
        // still showing that has an lblMessage view; dismissed dialogs and dialogs without that
        // view are skipped, and null means none qualified.
        String text = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.isShowing() ? dialog.findViewById(R.id.lblMessage) : null;
            if (message != null) text = message.getText().toString();
        }
        return text;
    }

    private static void waitForAlert(String text) {
        // Calling equals on the expected text keeps the poll from failing while alert() still
        // returns null.
        waitFor("alert " + text, () -> text.equals(alert()));
    }

    private static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The top-up screen's row for this payment option, once the options have loaded. */
    private static View option(VimoBaseScreen topup, String name) {
        // More than two children is taken to mean the options have arrived; rows without a name
        // view are skipped, and the first row whose name matches wins.
        ViewGroup options = topup.getView().findViewById(R.id.topupViewContainer);
        waitFor("payment options", () -> options.getChildCount() > 2);
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            if (row.findViewById(R.id.name) != null && name.equals(text(row, R.id.name))) return row;
        }
        throw new AssertionError("no option " + name);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private String balanceLabel() {
        return ((TextView) activity.balanceActionBar.findViewById(R.id.lblCurrentBalance)).getText().toString();
    }

    /**
     * Sets up by hand instead of calling accountTab, because the package must be in the backend
     * before the dashboard first loads.
     */
    @Test
    public void balanceAndActivePackages() {
        user = signIn("43699250001", "AT");
        user.balance = 12.5;
        // Expiry is in Unix seconds: now plus 86400 × 10, ten days ahead.
        user.packages.add(m("name", "World 100", "expiryDate", System.currentTimeMillis() / 1000 + 86400 * 10));
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        activity.screenPager.setCurrentItem(2);
        waitFor("balance", () -> "€12.50".equals(balanceLabel()));
        BalanceScreen screen = activity.balanceScreen;
        waitFor("packages", () -> screen.activePackages != null);
        ListView list = screen.serviceListView;
        int services = DeviceSyncManager.getSyncManager().getAvailableServices().size();
        // The list holds every available service, then a heading row, then one row per active
        // package; with one package that makes services + 2 rows.
        assertEquals(services + 2, list.getAdapter().getCount());
        assertEquals(app().getString(R.string.bs_buy_credit), text(list.getAdapter().getView(2, null, list), R.id.serviceName));
        // The heading sits at position services and is a bare TextView, which is why it is cast
        // directly instead of being looked up by id.
        assertEquals(app().getString(R.string.bs_active_services), ((TextView) list.getAdapter().getView(services, null, list)).getText());
        assertEquals("World 100", text(list.getAdapter().getView(services + 1, null, list), R.id.name));
    }

    @Test
    public void historyGroupedPerDayAndDetail() {
        accountTab("43699250002");
        // Both transactions fall one second apart, so they group into a single day row.
        long now = System.currentTimeMillis() / 1000;
        user.transactions.add(m("transationId", "T1", "type", "topup", "cost", 10.0, "balance", 12.5, "dateCreated", now,
                "paymentMethod", "voucher"));
        user.transactions.add(m("transationId", "T2", "type", "OutboundCall", "cost", -0.5, "balance", 2.5, "dateCreated", now - 1,
                "dialledExtension", "4915550100", "callDuration", 125));
        click(activity.balanceActionBar, R.id.btnHistory);
        VimoBaseScreen history = screen(activity, "BalanceHistoryScreen");
        ListView days = history.getView().findViewById(R.id.balanceListView);
        // Waits for exactly one row that also carries the credit view, so the day's values are
        // filled in before they are read.
        waitFor("history", () -> days.getAdapter().getCount() == 1 && days.getAdapter().getView(0, null, days).findViewById(R.id.credit) != null);
        View day = days.getAdapter().getView(0, null, days);
        // Credit and debit are the day's sums with three decimals and a sign; the balance 12.500
        // is that of T1, the later of the two transactions.
        assertEquals("+10.000", text(day, R.id.credit));
        assertEquals("-0.500", text(day, R.id.debit));
        assertEquals("12.500", text(day, R.id.balance));

        days.performItemClick(day, 0, 0);
        VimoBaseScreen detail = screen(activity, "BalanceDetailScreen");
        // The detail total is the credit plus the debit: 10.0 + (−0.5) = +9.500.
        assertEquals("+9.500", text(detail.getView(), R.id.totalBalance));
        ListView rows = detail.getView().findViewById(R.id.historyListView);
        // Row 1 holds T2, the call; its info field shows the transaction id.
        View call = rows.getAdapter().getView(1, null, rows);
        assertEquals(app().getString(R.string.bhs_call), text(call, R.id.transType));
        assertEquals("-0.500", text(call, R.id.amount));
        assertEquals("T2", text(call, R.id.itemTransInfo));
    }

    @Test
    public void voucherTopUpEmptyShortAndNotAccepted() throws Exception {
        // Primes ImageDownloader with an image from another address whose file name is the same,
        // so the option's icon must come from its own address and not from a cache entry matched
        // by name alone.
        accountTab("43699250003");
        // Another address whose file name is the same, serving a 48 px image, is loaded first.
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        byte[] seller = Files.readAllBytes(Paths.get("stubs/server/images/seller_voucher_web_shop.png"));
        // The handler answers every path with the same PNG bytes.
        other.createContext("/", ex -> {
            ex.sendResponseHeaders(200, seller.length);
            ex.getResponseBody().write(seller);
            ex.close();
        });
        other.start();
        ImageView first = new ImageView(activity);
        // The server was bound to port 0, so the port it actually got is read back here to build
        // the URL.
        ImageDownloader.getInstance().getImage(first, "http://localhost:" + other.getAddress().getPort() + "/topup_creditcard.png");
        waitFor("the other address's image", () -> first.getDrawable() instanceof BitmapDrawable);
        // Stopping with no delay means any later icon load cannot reach this server.
        other.stop(0);
        openService(R.string.bs_buy_credit);
        VimoBaseScreen topup = screen(activity, "TopupScreen");
        ImageView icon = option(topup, "Credit card").findViewById(R.id.icon);
        waitFor("the option's icon from the server", () -> icon.getDrawable() instanceof BitmapDrawable);
        // The 40 px width tells the option's own icon apart from the 48 px image cached first.
        assertEquals(40, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth()); // its own image
        EditText code = topup.getView().findViewById(R.id.voucherCode);

        click(topup.getView(), R.id.btnCheckCode); // empty: nothing is sent, nothing shown
        // Half a second gives any request time to answer before proving that no alert appeared.
        idleFor(500);
        assertNull(alert());

        // Four digits are rejected as too short.
        code.setText("1234");
        click(topup.getView(), R.id.btnCheckCode);
        waitForAlert("This voucher code is too short");

        // The field formats twelve digits into three groups of four as they are entered.
        code.setText("123456789012");
        assertEquals("1234-5678-9012", code.getText().toString());
        click(topup.getView(), R.id.btnCheckCode);
        // The code is not among the backend's vouchers, so it is refused and the 12.5 balance
        // stays.
        waitForAlert("This voucher was not accepted");
        assertEquals(12.5, user.balance, 0);
    }

    @Test
    public void paidVoucherIsCreditedAndBalanceReloaded() {
        accountTab("43699250004");
        // The backend stores the voucher under its bare digits while the field holds the dashed
        // form.
        server.setPaid(true);
        server.backend.vouchers.put("111122223333", 5.0);
        openService(R.string.bs_buy_credit);
        VimoBaseScreen topup = screen(activity, "TopupScreen");
        EditText code = topup.getView().findViewById(R.id.voucherCode);
        code.setText("1111-2222-3333");
        click(topup.getView(), R.id.btnCheckCode);
        waitForAlert("5.00 EUR added to your balance");
        // 12.50 plus the voucher's 5.00 gives €17.50; the code field is cleared after the success.
        waitFor("new balance", () -> "€17.50".equals(balanceLabel()));
        assertEquals("", code.getText().toString());
    }

    @Test
    public void paysafecardTermsLinksAndUnpaidCard() {
        accountTab("43699250005");
        openService(R.string.bs_buy_credit);
        VimoBaseScreen topup = screen(activity, "TopupScreen");
        ((EditText) topup.getView().findViewById(R.id.voucherCode)).setText("0000111122223333");
        click(topup.getView(), R.id.btnCheckCode);
        VimoBaseScreen paysafe = screen(activity, "PaysafeCardScreen");
        ListView amounts = paysafe.getView().findViewById(R.id.paysafeListView);
        assertEquals(3, amounts.getAdapter().getCount());
        // Three amounts are offered, and row 1 is the €25.00 one.
        assertEquals("Credit €25.00", text(amounts.getAdapter().getView(1, null, amounts), R.id.creditTitle));

        // links and titles are parallel arrays: each link must open a web screen titled with the
        // string at the same index.
        int[] links = {R.id.linkTermsAndCondition, R.id.currencyConverter, R.id.checkBalance};
        int[] titles = {R.string.psc_terms_and_condition, R.string.psc_currency_converter, R.string.psc_check_balance};
        for (int i = 0; i < links.length; i++) {
            click(paysafe.getView(), links[i]);
            VimoBaseScreen web = screen(activity, "WebViewScreen");
            assertEquals(app().getString(titles[i]), text(web.getView(), R.id.screenTitle));
            activity.goBack();
            // Waiting for the paysafecard screen to resume again makes sure the next click hits
            // its live view.
            screen(activity, "PaysafeCardScreen");
        }

        // Buy checks the terms box first, then whether an amount is chosen, and only then asks the
        // backend.
        click(paysafe.getView(), R.id.btnBuy);
        waitForToast(app().getString(R.string.psc_please_accept_terms_and_condition));
        ((CheckBox) paysafe.getView().findViewById(R.id.pscTermsAndCondition)).setChecked(true);
        click(paysafe.getView(), R.id.btnBuy);
        waitForToast(app().getString(R.string.psc_choose_amount));
        amounts.performItemClick(amounts.getAdapter().getView(1, null, amounts), 1, 0);
        click(paysafe.getView(), R.id.btnBuy);
        // The backend has not been set to paid, so the card is refused and the balance is
        // unchanged.
        waitForAlert("This paysafecard was not accepted");
        assertEquals(12.5, user.balance, 0);
    }

    /** Buys credit by card through the gateway; returns the transaction screen once the gateway page is handed over. */
    private TransactionScreen gatewayPage() {
        // Takes the first amount row, which the paid test shows to be 10.00 EUR, and waits for the
        // transaction screen that hosts the gateway's web view.
        openService(R.string.bs_buy_credit);
        option(screen(activity, "TopupScreen"), "Credit card").performClick();
        idle();
        VimoBaseScreen buy = screen(activity, "BuyCreditScreen");
        ListView amounts = buy.getView().findViewById(R.id.creditListView);
        amounts.performItemClick(amounts.getAdapter().getView(0, null, amounts), 0, 0);
        click(buy.getView(), R.id.btnBuy);
        TransactionScreen page = (TransactionScreen) screen(activity, "TransactionScreen");
        // The landing URL comes from the backend with this screen's transaction id, so the screen
        // can match the report to its own payment.
        WebView web = page.getView().findViewById(R.id.webView);
        // Under Robolectric the web view fetches nothing: the gateway's landing page reaches the
        // screen's WebViewClient as the page's redirect would.
        shadowOf(web).getWebViewClient().onPageFinished(web, server.backend.gatewayLanding(page.info.getTransactionId()));
        return page;
    }

    /**
     * An unpaid landing cancels the transaction and returns the user to the BuyCreditScreen, with
     * nothing credited.
     */
    @Test
    public void buyCreditOnlineUnpaidEndsOnCancel() {
        accountTab("43699250006");
        gatewayPage();
        waitForToast("The transaction is cancelled");
        screen(activity, "BuyCreditScreen");
        assertEquals(12.5, user.balance, 0);
    }

    @Test
    public void buyCreditOnlinePaidIsCompleted() {
        accountTab("43699250007");
        server.setPaid(true);
        TransactionScreen page = gatewayPage();
        WebView web = page.getView().findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().onPageFinished(web, server.backend.gatewayLanding(page.info.getTransactionId())); // reported twice
        waitForToast("10.00 EUR added to your balance");
        // €22.50 is 12.50 plus a single 10.00 credit; after completion the top-up screen is gone
        // from the activity.
        waitFor("new balance", () -> "€22.50".equals(balanceLabel()));
        assertNull(activity.getMyFragment("TopupScreen"));
    }

    @Test
    public void voucherSellersByLocation() {
        accountTab("43699250008");
        openService(R.string.bs_buy_voucher);
        VimoBaseScreen voucher = screen(activity, "BuyVoucherScreen");
        ExpandableListView list = voucher.getView().findViewById(R.id.sellerListView);
        // Three location groups load first; tapping group 1 expands it, and only then are its two
        // sellers loaded.
        waitFor("locations", () -> list.getExpandableListAdapter().getGroupCount() == 3);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        waitFor("sellers", () -> list.getExpandableListAdapter().getChildrenCount(1) == 2);
        assertTrue(list.isGroupExpanded(1));
        View seller = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        assertEquals("Kiosk Mariahilf", text(seller, R.id.sellerName));
        // A child tap needs its flat position, which counts every group and expanded child above
        // it; that is why it is computed after group 1 is expanded.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        list.performItemClick(seller, flat, 0);
        waitForAlert(app().getString(R.string.tvs_want_to_call_seller));
    }

    @Test
    public void preferredSellersPopupOnce() {
        user = signIn("43699250009", "AT");
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("preferred sellers and the sync", () -> VimoDataManager.sellerDetail != null
                && PreferenceManager.getPreference().getBoolean("fetchVimoSellers"));
        activity.screenPager.setCurrentItem(2);
        VimoBaseScreen popup = screen(activity, "PopupSellerDetail");
        assertEquals("Buy a voucher near you", text(popup.getView(), R.id.topupViaVoucher));
        // Showing the popup clears the flag, so it appears only once.
        assertFalse(PreferenceManager.getPreference().getBoolean("fetchVimoSellers"));
        click(popup.getView(), R.id.btnMoreSeller);
        screen(activity, "BuyVoucherScreen");
    }

    @Test
    public void welcomeVoucherAfterSignUp() {
        // After sign-up the dashboard starts PopupActivity; the loop skips any other activities
        // that were started before it.
        accountTab("43699250010");
        Intent next;
        do next = shadowOf(activity).getNextStartedActivity();
        while (next.getComponent() == null || !next.getComponent().getClassName().equals(PopupActivity.class.getName()));
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, next).setup().get();
        VimoBaseScreen redeem = screen(popup, "RedeemVoucherPopup");
        ((EditText) redeem.getView().findViewById(R.id.voucherCode)).setText("999988887777");
        click(redeem.getView(), R.id.btnNext);
        // The code is unknown, so it is refused and the redeemVoucher flag stays set.
        waitForAlert("This voucher was not accepted");
        assertTrue(PreferenceManager.getPreference().getBoolean("redeemVoucher"));
        // The "don't have" button clears the redeemVoucher flag and closes the popup.
        click(redeem.getView(), R.id.btnDontHave);
        // The popup closes: the activity finishes, or the number popup follows when showDidPopup is set.
        waitFor("popup closed", () -> popup.isFinishing() || popup.getMyFragment("PopupBuyNumber") != null);
        assertFalse(PreferenceManager.getPreference().getBoolean("redeemVoucher"));
    }
}
