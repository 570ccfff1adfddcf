/*
 * Drives the account flows that follow sign-in through Robolectric activities and an in-process
 * stub backend: accepting or declining the terms, getting a first number with the ID photo step,
 * the path without a number, the contacts requirement, the support mail, a forced update and
 * deactivation. Each test either signs a user in or seeds preferences, then builds the activity
 * under test. It moves the main looper with waitFor, idle and idleFor before asserting on the top
 * screen, the started intents, the stored preferences and the backend's records. The backend's
 * forceUpdate flag is cleared after each test.
 */
package com.galdebex.vimo.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.ui.account.RegistrationActivity;
import com.galdebex.vimo.ui.get_number.GetNumberActivity;
import com.galdebex.vimo.ui.get_number.GetNumberDetailScreen;
import com.galdebex.vimo.ui.get_number.ThemeScreen;
import com.galdebex.vimo.ui.module.did.PhotoConfirmationScreen;
import com.galdebex.vimo.ui.module.did.ProofTemplateScreen;
import com.galdebex.vimo.ui.module.more.SettingsScreen;
import com.galdebex.vimo.ui.update.AcceptVimoTermsScreen;
import com.galdebex.vimo.ui.update.ForceUpdateScreen;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import stub.contacts.PhoneBookProvider;
import stub.server.Backend;

/** Terms, first number, support mail, forced update, deactivation. */
public class SignupAccountTest extends SignupTestBase {

    /**
     * Runs after every test. forcedUpdate sets the flag, and without this reset a later test's
     * dashboard could be sent to the update screen instead of its own flow.
     */
    @After
    public void resetBackend() {
        server.backend.forceUpdate = false;
    }

    /**
     * setup() takes the activity through create, start and resume, and idle() then drains the
     * looper once, so screens pushed from startup callbacks are already stacked. Screens that wait
     * on the network still need a waitFor in the caller.
     */
    static DashboardActivity dashboard() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        return dashboard;
    }

    /** The server says the terms are not accepted → the terms screen; Accept → stored here and there. */
    @Test
    public void acceptTerms() {
        // signIn returns the backend's record for the user. The test can therefore clear the
        // server-side terms flag before the dashboard starts, and later see the Accept reach the
        // server.
        Backend.User user = signIn("4369912340401", "AT");
        user.termsAccepted = false;
        DashboardActivity dashboard = dashboard();
        waitFor("terms screen", () -> top(dashboard) instanceof AcceptVimoTermsScreen);
        click(top(dashboard).getView(), R.id.btnAccept);
        // Waits until the server record shows acceptance and the terms screen has been popped. The
        // local preference is checked on its own afterwards.
        waitFor("accepted", () -> user.termsAccepted && !(top(dashboard) instanceof AcceptVimoTermsScreen));
        assertTrue(prefs().getBoolean("termsAccepted"));
    }

    @Test
    public void declineTermsClosesTheApp() {
        signIn("4369912340402", "AT");
        // Here the local preference, not the server, marks the terms as unaccepted. No waitFor
        // comes before the click, so the terms screen must already be on top once dashboard() has
        // drained the looper.
        prefs().addPreference("termsAccepted", false);
        DashboardActivity dashboard = dashboard();
        click(top(dashboard).getView(), R.id.btnDecline);
        // isFinishing turns true once finish() has been called, and that is how closing the app
        // shows up in Robolectric.
        assertTrue(dashboard.isFinishing());
    }

    /** A free number in a country that needs an ID: city, contacts synced, proof, photo, upload, the number, theme, dashboard. */
    @Test
    public void freeNumberWithIdPhoto() throws Exception {
        signIn("4915112340501", "DE");
        // Granted up front so neither the contact sync nor the camera step stops at a permission
        // request. shadowOf needs the Application cast to offer grantPermissions.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One phone book entry gives the contact sync something to process before contactSyncDone
        // is set.
        PhoneBookProvider.addContact("Anna", "+4369912340502");
        GetNumberActivity getNumber = Robolectric.buildActivity(GetNumberActivity.class).setup().get();
        // The country list is not opened until the offered countries have arrived from the
        // backend.
        waitFor("numbers on offer", () -> getNumber.availableCountryList != null);
        click(getNumber, R.id.country);
        choose("Germany");
        click(getNumber, R.id.btnNext);
        assertEquals("Berlin", getNumber.city.getText().toString());
        click(getNumber, R.id.btnNext);
        waitFor("contacts synced", () -> prefs().getBoolean("contactSyncDone"));
        // The contacts step may or may not end in an alert, so it is dismissed only when present
        // instead of being asserted.
        clickAlertIfShown();
        click(getNumber, R.id.btnNext);
        assertTrue(top(getNumber) instanceof ProofTemplateScreen);
        click(top(getNumber).getView(), R.id.btnNext);
        PhotoConfirmationScreen photo = (PhotoConfirmationScreen) top(getNumber);
        click(photo.getView(), R.id.btnUpload);
        // Uploading before any photo exists must be refused with the "make a photo of yourself"
        // alert. Cancel closes it and the photo screen stays on top.
        assertEquals(getNumber.getString(R.string.ps_please_make_a_photo_of_yourself), alertMessage());
        clickAlert(R.id.btnCancel);
        // takePhoto answers the camera request the app has started by this point. The upload count
        // is read after it, so the check below counts only the upload that follows.
        takePhoto(getNumber);
        // Snapshot of the size of the backend's upload list. The later assertion expects exactly
        // one more entry, produced by the next Upload click.
        int uploads = server.backend.uploads.size();
        click(photo.getView(), R.id.btnUpload);
        // Waits until the detail screen is on top and its extensionDetail is set, so that the
        // texts read below are already filled in.
        waitFor("number shown", () -> top(getNumber) instanceof GetNumberDetailScreen
                && ((GetNumberDetailScreen) top(getNumber)).extensionDetail != null);
        assertEquals(uploads + 1, server.backend.uploads.size());
        // Index `uploads` is the entry added by this test, and its userId must match the userId
        // stored on the device.
        assertEquals(prefs().getString("userId"), server.backend.uploads.get(uploads).get("userId"));
        String shown = texts(top(getNumber).getView());
        assertTrue(shown, shown.contains(getNumber.getString(R.string.gnds_this_is_ur_number)));
        assertTrue(shown, shown.contains("Germany, Berlin"));
        click(top(getNumber).getView(), R.id.btnFinish);
        // Finish opens a dialog, and its Dismiss button leads on to the theme screen. idle runs
        // the resulting transaction.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDismiss).performClick();
        idle();
        assertTrue(top(getNumber) instanceof ThemeScreen);
        // Two seconds of looper time let the theme screen's delayed step run. After that the
        // dashboard intent must have been started.
        idleFor(2000);
        assertEquals("DashboardActivity", name(startedBy(getNumber)));
    }

    /** The camera app: it writes a photo where the app asked and returns OK. */
    static void takePhoto(Activity activity) {
        // Takes the most recent startActivityForResult call, which must carry the image-capture
        // action.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Encodes a 40 by 30 bitmap filled with blue as PNG bytes, for the content resolver to
        // return.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // EXTRA_OUTPUT holds the URI the app asked the camera to write to. Registering an input
        // stream for that URI makes the app's later read of it return these PNG bytes.
        Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity.getContentResolver()).registerInputStream(target, new ByteArrayInputStream(png.toByteArray()));
        // Delivers RESULT_OK with a null data intent, as a camera that wrote to EXTRA_OUTPUT does.
        // idle then lets the app handle the result.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
    }

    /**
     * A null alertMessage() means no alert is showing, and in that case nothing is clicked.
     */
    static void clickAlertIfShown() {
        if (alertMessage() != null) {
            clickAlert(R.id.btnCancel);
        }
    }

    /** A country without free numbers says so; "Continue without number" → dashboard. */
    @Test
    public void noFreeNumberThenContinueWithout() {
        signIn("4369912340503", "AT");
        GetNumberActivity getNumber = Robolectric.buildActivity(GetNumberActivity.class).setup().get();
        waitFor("numbers on offer", () -> getNumber.availableCountryList != null);
        // Next with no country chosen must only toast the choose-country message.
        click(getNumber, R.id.btnNext);
        assertEquals(getNumber.getString(R.string.gns_choose_country), ShadowToast.getTextOfLatestToast());
        click(getNumber, R.id.country);
        choose("France");
        click(getNumber, R.id.btnNext);
        // The dialog text is the string resource with its **** placeholder replaced by the country
        // name, so the expected text is built the same way.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
                getNumber.getString(R.string.gnca_we_dont_provide_number).replace("****", "France")));
        // btnWithNo leaves this dialog. Continue then asks for confirmation of going on without a
        // number, and btnWithoutNo confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnWithNo).performClick();
        click(getNumber, R.id.btnContinue);
        assertEquals(getNumber.getString(R.string.l2_without_number_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lblConfirmationTitle)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnWithoutNo).performClick();
        // Confirming starts the dashboard and finishes GetNumberActivity, so Back does not return
        // to it.
        assertEquals("DashboardActivity", name(startedBy(getNumber)));
        assertTrue(getNumber.isFinishing());
    }

    /** Without access to the phone book the number can't be had; the app asks for it. */
    @Test
    public void freeNumberNeedsContacts() {
        // Unlike freeNumberWithIdPhoto, no READ_CONTACTS permission is granted here.
        signIn("4369912340504", "AT");
        GetNumberActivity getNumber = Robolectric.buildActivity(GetNumberActivity.class).setup().get();
        waitFor("numbers on offer", () -> getNumber.availableCountryList != null);
        click(getNumber, R.id.country);
        choose("Austria");
        // The first Next moves on to the city, and the second reaches the contacts step, which
        // shows the access alert without the permission.
        click(getNumber, R.id.btnNext);
        click(getNumber, R.id.btnNext);
        assertEquals(getNumber.getString(R.string.bis_vimo_needs_access_to_your_native_contacts), alertMessage());
    }

    /** "Report problem" sends a mail to support with the device's details and the log. */
    @Test
    public void supportMail() {
        // No user signs in here. These preferences put RegistrationActivity in the SMS flow with a
        // home country, and isoCountryCode must later appear in the mail body.
        prefs().addPreference("otpFlow", true);
        prefs().addPreference("isoCountryCode", "AT");
        prefs().addPreference("countryCode", "43");
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        click(reg, R.id.reportProblem);
        Intent mail = startedBy(reg);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The first recipient in EXTRA_EMAIL must be the support address.
        assertEquals("support@site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("isoCountryCode=AT"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("app=1.0 (1)"));
        // The log is attached as a content URI under the app's provider authority, not as a file
        // path.
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galdebex.vimo.provider", log.getAuthority());
        // logFile() must be non-empty, so the attachment has content.
        assertTrue(logFile().length() > 0);
    }

    /** The device sync says an update is needed → only the update screen, Back off; its button opens the store. */
    @Test
    public void forcedUpdate() {
        signIn("4369912340601", "AT");
        // Set after sign-in but before the dashboard starts, so the device sync made at startup
        // sees it. The @After method clears it again.
        server.backend.forceUpdate = true;
        DashboardActivity dashboard = dashboard();
        waitFor("update screen", () -> top(dashboard) instanceof ForceUpdateScreen);
        // enabledBackButton being false means Back cannot leave the update screen.
        assertFalse(dashboard.enabledBackButton);
        click(top(dashboard).getView(), R.id.goToPlayStore);
        Intent store = startedBy(dashboard);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.galdebex.vimo", store.getDataString());
    }

    /** More → Settings → deactivate, confirmed → the account is gone there and here → registration. */
    @Test
    public void deactivateAccount() {
        Backend.User user = signIn("4369912340701", "AT");
        DashboardActivity dashboard = dashboard();
        // The More button lives in the dashboard's contactActionBar, and choose then picks the
        // Settings entry from the menu that opens.
        dashboard.contactActionBar.findViewById(R.id.btnMoreOption).performClick();
        choose(dashboard.getString(R.string.more_settings));
        assertTrue(top(dashboard) instanceof SettingsScreen);
        click(top(dashboard).getView(), R.id.btnDeactive);
        assertEquals(dashboard.getString(R.string.ss_want_to_deactivate_your_account), alertMessage());
        clickAlert(R.id.btnOk);
        // getNextStartedActivity consumes each intent it returns, so the condition is checked
        // against successive started activities until one names RegistrationActivity.
        waitFor("registration", () -> "RegistrationActivity".equals(name(shadowOf(dashboard).getNextStartedActivity())));
        // Both sides must be cleared: the preferences hold no userId and the backend has no record
        // for the user.
        assertNull(prefs().getString("userId"));
        assertFalse(server.backend.users.containsKey(user.userId));
    }
}
