/*
 * Covers the steps before a user exists: choosing the app language on first run, from the device
 * or later from the More menu; finding the home country; whether one-touch verification is
 * offered; the five intro pages; and how the launcher routes by the stored sign-up state. Tests
 * build activities with Robolectric, act through clicks and list item clicks, and check the next
 * started intent, the stored preferences and the translated texts. Each language check loads a
 * string for a locale through a configuration context and requires it to differ from English, so
 * an untranslated string fails the test. The backend's oneTouchUnavailable flag is cleared after
 * each test.
 */
package com.galdebex.vimo.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.PopupManager;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.LanguageSelectionActivity;
import com.galdebex.vimo.ui.intro.IntroActivity;
import com.galdebex.vimo.ui.intro.IntroScreen;
import com.galdebex.vimo.ui.oneify.ChooseCountryActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** Language, home country and one-touch availability, intro; the launcher's routing by preference. */
public class SignupOnboardingTest extends SignupTestBase {

    /**
     * Clears the 503 switch set by oneTouchUnavailableOffersSms, so later tests see one-touch as
     * available again.
     */
    @After
    public void resetBackend() {
        server.backend.oneTouchUnavailable = false;
    }

    /** A first run opens language selection; each other language, then Next → the country choice and the intro in it. */
    @Test
    public void firstRunChoosesLanguage() {
        String[] codes = {"de", "da", "tr", "fa"}; // rows 1-4, below English
        for (int row = 1; row <= codes.length; row++) {
            prefs().removePreference("selectLanguage"); // a first run again
            // create() is enough here. With no selectLanguage stored, the launcher starts language
            // selection, and next() gives the activity it started.
            Activity language = next(Robolectric.buildActivity(DashboardActivity.class).create().get());
            assertTrue(language instanceof LanguageSelectionActivity);
            ListView list = language.findViewById(R.id.languageList);
            // performItemClick takes the row's view, its position and its id. The row number is
            // passed as the id as well.
            list.performItemClick(list.getChildAt(row), row, row);
            click(language, R.id.btnNext);
            // codes[row - 1] maps row 1 to de through row 4 to fa. For example, row 3 must store
            // tr.
            assertEquals(codes[row - 1], prefs().getString("selectLanguage"));
            Activity country = next(language);
            assertTrue(country instanceof ChooseCountryActivity);
            assertShownIn(codes[row - 1], country, R.id.screenTitle, R.string.vi_choose_your_home_country);
            assertShownIn(codes[row - 1], country, R.id.btnNext, R.string.l1_next);
            // The intro is built fresh to check that the stored language also applies to an
            // activity created afterwards.
            Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            assertShownIn(codes[row - 1], intro, R.id.info1, R.string.l1_intro_info1);
        }
    }

    /** The view shows the string in that language, which has a text of its own for it. */
    static void assertShownIn(String code, Activity activity, int viewId, int stringId) {
        // Compares the view's current text with the same string resolved in that language.
        assertEquals(translated(code, stringId), ((TextView) activity.findViewById(viewId)).getText().toString());
    }

    /** The string in that language, checked to differ from the English one. */
    static String translated(String code, int stringId) {
        // A new Configuration with only the locale set is enough for createConfigurationContext to
        // resolve strings in that language.
        Configuration config = new Configuration();
        config.setLocale(new Locale(code));
        String text = app().createConfigurationContext(config).getString(stringId);
        // The same Configuration is reused for English. The translated text has already been read
        // into a String, so it is not affected.
        config.setLocale(Locale.ENGLISH);
        // Fails when the language has no translation of its own and falls back to the English
        // text, which would make the view check prove nothing.
        assertNotEquals(app().createConfigurationContext(config).getString(stringId), text);
        return text;
    }

    /** Language later: More → Language; a signed-in user's Next goes back to the dashboard (CLEAR_TOP). */
    @Test
    public void languageFromMoreMenuReturnsToDashboard() {
        signIn("4369912300001", "AT");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Drains the startup work so the action bar and its menu are ready to be clicked.
        idle();
        dashboard.contactActionBar.findViewById(R.id.btnMoreOption).performClick();
        choose(dashboard.getString(R.string.more_language));
        Activity language = next(dashboard);
        ListView list = language.findViewById(R.id.languageList);
        // Row 3 is tr, following the row order used in firstRunChoosesLanguage.
        list.performItemClick(list.getChildAt(3), 3, 3);
        click(language, R.id.btnNext);
        assertEquals("tr", prefs().getString("selectLanguage"));
        Intent back = startedBy(language);
        assertEquals("DashboardActivity", name(back));
        // CLEAR_TOP brings back the existing dashboard instead of stacking a second one on top of
        // it.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(language.isFinishing());
        // The dashboard opened from that intent must label its tab at index 1 with the Turkish
        // text.
        assertEquals(translated("tr", R.string.contacts), ((DashboardActivity) show(back)).tabLayout.getTabAt(1).getText().toString());
    }

    /** First run stores the device language when it is offered, else English. */
    @Test
    @Config(qualifiers = "da-rDK")
    public void firstRunTakesTheDeviceLanguage() {
        // The da-rDK qualifiers make Danish the device language, and the activity stores it on
        // creation without any click.
        Activity language = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();
        assertEquals("da", prefs().getString("selectLanguage"));
        assertShownIn("da", language, R.id.btnNext, R.string.l1_next);
    }

    /**
     * Japanese is not offered, so the first run stores en and selects index 0, the English row.
     */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void firstRunFallsBackToEnglish() {
        LanguageSelectionActivity language = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();
        assertEquals("en", prefs().getString("selectLanguage"));
        assertEquals(0, language.selectedIndex);
    }

    /** The country comes from the network's MCC/MNC; the device is tracked; one-touch is offered → intro. */
    @Test
    public void countryFromMccMncThenOneTouchAvailable() {
        // The operator code is set before the activity starts, so the detection on creation reads
        // it. The test expects it to resolve to Germany and DE.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("26201");
        // The backend's tracking count before start. The wait below needs at least one new record.
        int tracked = server.backend.tracked.size();
        ChooseCountryActivity country = Robolectric.buildActivity(ChooseCountryActivity.class).setup().get();
        waitFor("country detected", () -> "Germany".equals(country.countryName.getText().toString()));
        assertEquals("DE", prefs().getString("isoCountryCode"));
        waitFor("trackUser", () -> server.backend.tracked.size() > tracked);
        click(country, R.id.btnNext);
        // Next waits on a server answer about one-touch, so the started intent is peeked until one
        // exists instead of being read at once.
        waitFor("intro", () -> shadowOf(country).peekNextStartedActivity() != null);
        assertEquals("IntroActivity", name(startedBy(country)));
        // otpFlow stays false, which keeps the one-touch path for the end of the intro.
        assertFalse(prefs().getBoolean("otpFlow"));
    }

    /** One-touch not offered in the country (504) → straight to the intro of the SMS flow. */
    @Test
    public void oneTouchNotOfferedLeadsToSmsFlow() {
        // With isoCountryCode already stored, the activity shows that country on creation.
        prefs().addPreference("isoCountryCode", "GB");
        ChooseCountryActivity country = Robolectric.buildActivity(ChooseCountryActivity.class).setup().get();
        assertEquals("United Kingdom", country.countryName.getText().toString());
        click(country, R.id.countryFlag); // the flag opens the country list, as its background does
        // PopupManager.dialog is static. Dismissing it closes the country list, so the Next click
        // reaches the activity.
        assertTrue(PopupManager.dialog.isShowing());
        PopupManager.dismiss();
        click(country, R.id.btnNext);
        waitFor("intro", () -> shadowOf(country).peekNextStartedActivity() != null);
        assertEquals("IntroActivity", name(startedBy(country)));
        // With otpFlow true, the intro ends in SMS registration, as
        // introEndsInSmsRegistrationWhenOtpFlow checks.
        assertTrue(prefs().getBoolean("otpFlow"));
    }

    /** One-touch unavailable (503) → the server's message with a "via SMS" button → the SMS flow. */
    @Test
    public void oneTouchUnavailableOffersSms() {
        server.backend.oneTouchUnavailable = true;
        prefs().addPreference("isoCountryCode", "AT");
        ChooseCountryActivity country = Robolectric.buildActivity(ChooseCountryActivity.class).setup().get();
        click(country, R.id.btnNext);
        waitFor("alert", () -> alertMessage() != null);
        // This text comes from the server's answer, not from a string resource.
        assertEquals("Verification by call is not available right now", alertMessage());
        // Nothing starts until the alert's button is pressed. Clicking btnCancel then starts the
        // intro with otpFlow set.
        assertNull(startedBy(country));
        clickAlert(R.id.btnCancel);
        assertEquals("IntroActivity", name(startedBy(country)));
        assertTrue(prefs().getBoolean("otpFlow"));
    }

    /** Five intro pages, Next enabled after a second on each, then one-touch registration. */
    @Test
    public void introPagesThenRegistration() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        int[] titles = {R.string.vi_whats_vimo, R.string.vi_free_calls, R.string.vi_its_free,
                R.string.vi_money_transfer, R.string.vi_privacy_cares};
        // On each page idle first lets the previous transition finish. Next then starts disabled
        // and is enabled after one second of looper time.
        for (int title : titles) {
            idle();
            IntroScreen page = (IntroScreen) top(intro);
            assertEquals(intro.getString(title), page.screenTitle.getText().toString());
            assertFalse(page.btnNext.isEnabled());
            idleFor(1000);
            assertTrue(page.btnNext.isEnabled());
            page.btnNext.performClick();
        }
        // After the fifth page, with otpFlow unset, the intro starts one-touch registration and
        // finishes itself.
        assertEquals("OneTouchRegActivity", name(startedBy(intro)));
        assertTrue(intro.isFinishing());
    }

    /**
     * The same five pages with otpFlow set. Waiting one second before each click is enough for
     * Next to be enabled.
     */
    @Test
    public void introEndsInSmsRegistrationWhenOtpFlow() {
        prefs().addPreference("otpFlow", true);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        for (int i = 0; i < 5; i++) {
            idleFor(1000);
            ((IntroScreen) top(intro)).btnNext.performClick();
        }
        assertEquals("RegistrationActivity", name(startedBy(intro)));
    }

    /** The launcher without a user: a stored one-touch result, then an OTP in progress, then a one-touch job. */
    @Test
    public void launcherRoutesBySignUpState() {
        // Only a one-touch job id is stored and there is no user. The launcher starts two
        // activities, first OneTouchRegActivity and then ChooseCountryActivity, and successive
        // startedBy calls return them in that order.
        prefs().addPreference("oneifyJobId", "job1");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).create().get();
        assertEquals("OneTouchRegActivity", name(startedBy(dashboard)));
        assertEquals("ChooseCountryActivity", name(startedBy(dashboard)));
        assertTrue(dashboard.isFinishing());

        // The preferences accumulate. With isOtp added, SMS registration wins over the stored job.
        prefs().addPreference("isOtp", true);
        assertEquals("RegistrationActivity", name(startedBy(Robolectric.buildActivity(DashboardActivity.class).create().get())));

        // With oneifyIsReg also set, the launcher starts number confirmation in recovery mode.
        prefs().addPreference("oneifyIsReg", true);
        Intent confirm = startedBy(Robolectric.buildActivity(DashboardActivity.class).create().get());
        assertEquals("ConfirmNumberActivity", name(confirm));
        assertTrue(confirm.getBooleanExtra("isRecovery", false));
    }

    /** The launcher with a user shows the dashboard and starts nothing else. */
    @Test
    public void launcherWithUserStaysOnDashboard() {
        // A signed-in user takes priority over any sign-up state, so no other activity is started.
        signIn("4369912300002", "AT");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).create().get();
        assertFalse(dashboard.isFinishing());
        assertNull(startedBy(dashboard));
    }
}
