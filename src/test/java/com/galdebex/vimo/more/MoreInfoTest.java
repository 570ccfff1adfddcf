/*
 * Tests the More menu's information screens, the incoming-call sound setting and the Account tab's
 * notification list, each from a freshly signed-in GB user. The screens covered are the rates list
 * and its search, the introduction pages and the about-us page. dashboard signs in and builds the
 * activity. more opens an entry through the action-bar dialog the way a user would and returns the
 * fragment then current. rows and text read what list rows and views display. MoreFeedbackTest
 * reuses dashboard and more.
 */
package com.galdebex.vimo.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovik.sipmno.SipManager;
import com.galdebex.vimo.R;
import com.galdebex.vimo.VimoTestBase;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.ui.module.more.IntroductionScreen;
import com.galdebex.vimo.ui.module.more.NotificationScreen;
import com.galdebex.vimo.ui.module.more.RatesScreen;
import com.galdebex.vimo.utils.AppVariables;

import org.junit.Test;
import org.linphone.core.Call;
import org.linphone.core.RemoteParty;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stub.server.Backend;

public class MoreInfoTest extends VimoTestBase {

    /** Signs a user in and opens the dashboard. */
    static DashboardActivity dashboard(String number) {
        signIn(number, "GB");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        return dashboard;
    }

    /** Picks an entry of the More menu as the user does (the action bar's more button, then the row). */
    static VimoBaseScreen more(DashboardActivity dashboard, int option) {
        dashboard.findViewById(R.id.btnMoreOption).performClick();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.moreListView);
        // The "+1" skips one leading row of the dialog's list before the entries of
        // AppVariables.moreOptions. An option missing from that list gives indexOf -1 and clicks
        // row 0.
        shadowOf(rows).performItemClick(AppVariables.moreOptions.indexOf(option) + 1);
        idle();
        // Returns whatever fragment is current after the click; callers cast it to the screen they
        // expect.
        return (VimoBaseScreen) dashboard.getCurrentFragment();
    }

    /**
     * populateItems makes the ListView create child views for its rows. Only rows created as
     * children are read, by the text view id given.
     */
    static List<String> rows(ListView list, int textId) {
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return names;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** More → Rates lists the countries of the sorted rate sheet; a tap shows mobile and landline costs. */
    @Test
    public void ratesListAndDetail() {
        RatesScreen rates = (RatesScreen) more(dashboard("447747000101"), R.string.more_rates);
        // The test waits until the adapter holds every rate entry the backend serves.
        waitFor("rate sheet", () -> rates.adapter.getCount() == server.backend.rates.size());
        ListView list = rates.contentView.findViewById(R.id.ratesList);
        // The list shows the countries in alphabetical order.
        assertEquals(List.of("Austria", "Denmark", "Germany", "Iran", "Turkey", "United Kingdom", "United States"),
                rows(list, R.id.countryName));

        // Position 1 in the list above is Denmark.
        shadowOf(list).performItemClick(1);
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("Denmark", text(detail.getWindow().getDecorView(), R.id.countryName));
        ViewGroup fees = detail.findViewById(R.id.layoutFee);
        assertEquals(2, fees.getChildCount());
        // \D* allows any currency sign or spaces before the amount. The actual text is the failure
        // message.
        assertTrue(text(fees.getChildAt(0), R.id.lineFee), text(fees.getChildAt(0), R.id.lineFee).matches("Mobile line : \\D*0\\.10"));
        assertTrue(text(fees.getChildAt(1), R.id.lineFee), text(fees.getChildAt(1), R.id.lineFee).matches("Landline : \\D*0\\.03"));
    }

    /** Rates search: a case-insensitive prefix of the country name; a tap opens the country found; clear shows all. */
    @Test
    public void ratesSearchByNamePrefix() {
        RatesScreen rates = (RatesScreen) more(dashboard("447747000102"), R.string.more_rates);
        waitFor("rate sheet", () -> rates.adapter.getCount() > 0);
        ListView list = rates.contentView.findViewById(R.id.ratesList);
        EditText search = rates.contentView.findViewById(R.id.searchBox);

        // "uNI" checks that case is ignored.
        search.setText("uNI");
        assertEquals(List.of("United Kingdom", "United States"), rows(list, R.id.countryName));
        // "many" occurs inside "Germany" yet finds nothing, which shows the match is from the
        // start of the name only.
        search.setText("many");
        assertEquals(0, list.getAdapter().getCount());
        // "tu" leaves only Turkey, so it is row 0.
        search.setText("tu");
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Turkey", text(detail, R.id.countryName));

        rates.contentView.findViewById(R.id.btnClear).performClick();
        // Clear brings back every rate and hides its own button.
        assertEquals(server.backend.rates.size(), list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, rates.contentView.findViewById(R.id.btnClear).getVisibility());
    }

    /** More → Introduction pages through 3 pages with Next/Back and closes. */
    @Test
    public void introduction() {
        DashboardActivity dashboard = dashboard("447747000103");
        IntroductionScreen intro = (IntroductionScreen) more(dashboard, R.string.more_introduction);
        View v = intro.contentView;
        // Each page has its own Next and Back buttons. Two Next clicks reach page 3 and hide page
        // 2; Back shows page 2 again.
        v.findViewById(R.id.page1Next).performClick();
        v.findViewById(R.id.page2Next).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.page3).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.page2).getVisibility());
        v.findViewById(R.id.page3Back).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.page2).getVisibility());
        v.findViewById(R.id.btnClose).performClick();
        idle();
        // Closing removes IntroductionScreen from the dashboard.
        assertEquals(null, dashboard.getMyFragment("IntroductionScreen"));
    }

    /** More → About us shows the about-us page of the user's country in the web view, under its title. */
    @Test
    public void aboutUs() {
        VimoBaseScreen page = more(dashboard("447747000104"), R.string.more_about_us);
        assertEquals("About us", text(page.contentView, R.id.screenTitle));
        WebView web = page.contentView.findViewById(R.id.webView);
        // The URL takes "gb" from the user's country and the language of the default locale, so
        // the expectation builds it the same way.
        assertEquals("http://site.example/gb/" + java.util.Locale.getDefault().getLanguage() + "/about-us/",
                shadowOf(web).getLastLoadedUrl());
    }

    /** Settings → the incoming-call sound row turned off: an incoming call comes in without ringing. */
    @Test
    public void ringToggleReachesRinger() {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DashboardActivity dashboard = dashboard("447747000105");
        waitFor("registered", () -> SipManager.getManager().getCurrentStatus() == 2);
        VimoBaseScreen settings = more(dashboard, R.string.more_settings);
        ListView list = settings.contentView.findViewById(R.id.settingsList);
        shadowOf(list).populateItems();
        // Row 0 of the settings list is the incoming-call sound; clicking it turns ringing off.
        shadowOf(list).performItemClick(0);

        // A stub remote party calls the signed-in number, which is registered once the wait above
        // has passed.
        Call call = RemoteParty.incomingCall("447747999105", "447747000105", false, false);
        assertNotNull(call);
        waitFor("incoming call", () -> SipManager.getManager().getCurrentCallSession() != null);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // With the sound off, the audio mode is not switched to ringtone when the call arrives.
        assertNotEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        // The call is hung up so that it does not outlive the test.
        RemoteParty.hangUp(call, null);
        idle();
    }

    /** Account → Notifications lists the user's notifications; a tap shows one, the number shown by its contact name. */
    @Test
    public void notificationsList() {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Alice's phone-book entry, with the notification's sender number, lets the message show
        // her name.
        stub.contacts.PhoneBookProvider.addContact("Alice", "+447747999106");
        DashboardActivity dashboard = dashboard("447747000106");
        Backend.User me = server.backend.userByNumber("447747000106");
        server.backend.notify(me, "Credit received", "1.00 from +447747999106", "447747999106");
        // Tab 2 is the Account tab; row 0 of its service list opens Notifications.
        dashboard.tabLayout.getTabAt(2).select();
        idle();
        ListView services = dashboard.findViewById(R.id.serviceListView);
        shadowOf(services).populateItems();
        shadowOf(services).performItemClick(0);
        idle();
        NotificationScreen screen = (NotificationScreen) dashboard.getCurrentFragment();
        // The notification list is fetched after the screen opens, so the test polls until it is
        // set.
        waitFor("notifications", () -> screen.notificationList != null);
        ListView list = screen.contentView.findViewById(R.id.listView);
        assertEquals(List.of("Credit received"), rows(list, R.id.title));
        shadowOf(list).performItemClick(0);
        idle();
        // Only the digits after the "+" are replaced by the contact name, which is why the text
        // reads "+Alice".
        assertEquals("1.00 from +Alice", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.lblMessage));
    }
}
