/*
 * Tests outgoing calls in two ways: directly through the SIP manager's call and session objects,
 * and from the app's screens. Those screens are the dialpad, contact detail rows, recent calls,
 * the more menu and a dial code. The dashboard helper grants permissions, signs in, sets up the
 * dashboard and waits for SIP registration. started and callScreen then pick the call screen's
 * intent out of the activities the dashboard started and bring that screen up.
 * RemoteParty.autoAnswer is turned off by tests that need the ringing stage and is restored after
 * each test.
 */
package com.galdebex.vimo.callout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.PhoneNumber;
import com.brivovik.contacts.model.RecentCalls;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.VCall;
import com.brivovik.sipmno.VCallSession;
import com.galdebex.vimo.R;
import com.galdebex.vimo.VimoTestBase;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.PopupManager;
import com.galdebex.vimo.model.services.CallerIdInfo;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.ui.controls.MoreControlView;
import com.galdebex.vimo.ui.module.call.VimoCallActivity;
import com.galdebex.vimo.ui.module.contacts.ContactDetailScreen;
import com.galdebex.vimo.ui.module.contacts.ContactListScreen;
import com.galdebex.vimo.utils.VimoAppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.linphone.core.Call;
import org.linphone.core.RemoteParty;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stub.contacts.PhoneBookProvider;

/** Outgoing calls through the app's SIP classes and call screen. */
public class CalloutCallTest extends VimoTestBase {

    @Before
    public void context() {
        // Every media source reports a 300 ms length and no preparation delay, so the shadow
        // player can prepare and finish the end tone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0)); // the end tone
    }

    @After
    public void far() {
        // autoAnswer is static, so it is set back to true here, or a test that turned it off would
        // leave later calls unanswered.
        RemoteParty.autoAnswer = true;
        VimoCallActivity.isActive = false; // a static the test base does not renew
    }

    /**
     * Set by dashboard(); tests use it to stop and restart the dashboard around a call.
     */
    private ActivityController<DashboardActivity> dashboard;
    /**
     * Set by callScreen() to the controller of the last call screen brought up, so tests can
     * pause, stop or destroy it.
     */
    private ActivityController<VimoCallActivity> call;

    /** A signed-in user on the dashboard, with SIP registered as the app starts it. */
    private DashboardActivity dashboard(String number) {
        // Permissions are granted before sign-in and setup, so the dashboard finds them already
        // held when it starts.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE);
        signIn(number, "GB");
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity d = dashboard.get();
        // Status 2 is the value this wait treats as registered;
        // registrationReachesReceiverAsRegistered expects the same value in its listener.
        waitFor("SIP registered", () -> SipManager.getManager().getCurrentStatus() == 2);
        return d;
    }

    /** The next activity started for the given class (others, like permission requests, are passed over). */
    private static Intent started(Activity from, Class<?> type) {
        // getNextStartedActivity removes each intent it returns, so skipped intents are gone for
        // later calls. The method returns null once the queue is empty. The null check passes over
        // implicit intents that name no component.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    /** Opens the call screen the dashboard asked for. */
    private VimoCallActivity callScreen(Activity from) {
        Intent next = started(from, VimoCallActivity.class);
        assertNotNull("no call screen started", next);
        // The intent is started on a new controller, and the idle lets the screen's start-up work
        // run before tests read its views.
        call = Robolectric.buildActivity(VimoCallActivity.class, next).setup();
        idle();
        return call.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first list view under a view (popup lists have no id). */
    private static ListView listIn(View v) {
        // Searches depth first and returns the first ListView found in child order, or null when
        // the tree has none.
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Dials a number on the dashboard's dialpad and taps Call. */
    private static void dial(DashboardActivity d, String number) {
        // The dialpad button is clicked only when the display field is absent, so a dialpad that
        // is already open is not clicked again.
        if (d.findViewById(R.id.display) == null) {
            d.findViewById(R.id.btnDialpad).performClick();
            idle();
        }
        ((EditText) d.findViewById(R.id.display)).setText(number);
        d.findViewById(R.id.btnCall).performClick();
        idle();
    }

    private static <T> T screen(DashboardActivity d, Class<T> type) {
        // Looks only at the dashboard's top-level fragments, not nested ones, and returns null if
        // none is of the given type.
        for (Fragment f : d.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static Call engineCall() {
        // Needs a current call session that holds a current call, which holds the engine call.
        return SipManager.getManager().getCurrentCallSession().getCurrentCall().getLinphoneCall();
    }

    // ---------------------------------------------------------------- the SIP library

    @Test
    public void registrationReachesReceiverAsRegistered() {
        List<Integer> states = new ArrayList<>();
        // The listener is installed before the dashboard starts, so the registration callback is
        // recorded.
        SipManager.getManager().setSipListener((state, message) -> states.add(state));
        dashboard("447900200001");
        waitFor("registered status", () -> states.contains(2));
    }

    @Test
    public void placedCallIsASessionAndEndsWhenHungUp() {
        dashboard("447900200002");
        // makeCall creates the call, newCallSession wraps it, and the listener is attached before
        // addCallSession so that early state changes are recorded too.
        VCall call = SipManager.getManager().makeCall("447700900222", false, false, new HashMap<>());
        VCallSession session = SipManager.getManager().newCallSession(call);
        List<Integer> states = new ArrayList<>();
        session.setListener((state, cause) -> states.add(state));
        SipManager.getManager().addCallSession(session);
        idle();
        // With autoAnswer on, one idle is enough for state 6 to appear and for the session to
        // count as answered and current.
        assertTrue(states.contains(6));
        assertTrue(session.isCallAnswered());
        assertEquals(session, SipManager.getManager().getCurrentCallSession());
        assertTrue(SipManager.getManager().anyActiveCall());

        // Ending the session's calls must produce state 13, leave no active call and make the call
        // invalid.
        session.terminateAllCalls();
        idle();
        assertTrue(states.contains(13));
        assertFalse(SipManager.getManager().anyActiveCall());
        assertFalse(call.isValidCall());
    }

    @Test
    public void muteTurnsTheMicrophoneOff() {
        dashboard("447900200003");
        VCall call = SipManager.getManager().makeCall("447700900333", false, false, new HashMap<>());
        VCallSession session = SipManager.getManager().newCallSession(call);
        SipManager.getManager().addCallSession(session);
        idle();
        // muteCall maps straight onto the engine call's microphone flag.
        session.muteCall(true);
        assertFalse(call.getLinphoneCall().micEnabled());
        session.muteCall(false);
        assertTrue(call.getLinphoneCall().micEnabled());
    }

    // ---------------------------------------------------------------- calls from the app's screens

    /** The dialpad refuses an empty number, then calls a typed one: ringing, connected with timer, hang-up logs it. */
    @Test
    public void dialpadCall() {
        // With autoAnswer off, the call stays in OutgoingRinging until RemoteParty.answer is
        // called below.
        RemoteParty.autoAnswer = false;
        DashboardActivity d = dashboard("447900200013");
        d.findViewById(R.id.btnDialpad).performClick();
        idle();
        // An empty display gives the invalid-number toast, and started finds no call-screen
        // intent.
        d.findViewById(R.id.btnCall).performClick();
        assertEquals(d.getString(R.string.cs_dialed_an_invalid_number), ShadowToast.getTextOfLatestToast());
        assertNull(started(d, VimoCallActivity.class));

        ((EditText) d.findViewById(R.id.display)).setText("+447700900131");
        d.findViewById(R.id.btnCall).performClick();
        VimoCallActivity c = callScreen(d);
        assertEquals(d.getString(R.string.cs_cheap_vimo_call), text(c, R.id.callInfoStatus));
        assertEquals(Call.State.OutgoingRinging, engineCall().getState());
        assertEquals(View.GONE, c.findViewById(R.id.durationLayout).getVisibility());

        RemoteParty.answer(engineCall());
        idle();
        assertEquals(View.VISIBLE, c.findViewById(R.id.durationLayout).getVisibility());
        // Advancing 1100 ms moves past one second, so the timer text reads 00:01 to 00:09.
        idleFor(1100);
        waitFor("timer", () -> text(c, R.id.lblCallDuration).matches("00:0[1-9]"));

        c.findViewById(R.id.btnEndCall).performClick();
        idle();
        assertTrue(c.isFinishing());
        assertFalse(SipManager.getManager().anyActiveCall());
        RecentCalls last = ContactsManager.getManager().getRecentCalls().get(0);
        assertEquals("447700900131", last.getDialedNumber());
        // This paid outgoing call gets recent type 0 and a positive duration, compared with type 1
        // for the free call below.
        assertEquals(0, last.getCallType());
        assertTrue(last.getDuration() > 0);
    }

    /** More → connection type → Local access, once the sync has enabled both kinds of call. */
    @Test
    public void chooseLocalAccess() {
        DashboardActivity d = dashboard("447900200012");
        // Both preference flags are set by the sync after sign-in; the more menu offers the choice
        // only once they are true.
        waitFor("both call types", () -> PreferenceManager.getPreference().getBoolean("enabledVoipCall")
                && PreferenceManager.getPreference().getBoolean("enabledLocalCall"));
        d.findViewById(R.id.contactActionBar).findViewById(R.id.btnMoreOption).performClick();
        // Item 0 of the more list opens the connection-type popup.
        ListView more = MoreControlView.dialog.findViewById(R.id.moreListView);
        more.performItemClick(null, 0, 0);
        idle();
        // The popup's list has no id, so it is found by walking its window's decor view. Position
        // 1 is Local access.
        ListView types = listIn(PopupManager.dialog.getWindow().getDecorView());
        types.performItemClick(null, 1, 1);
        idle();
        assertEquals(d.getString(R.string.enabled_local_access_call), ShadowToast.getTextOfLatestToast());
        assertTrue(VimoDataManager.getManager().isLocalAccessCall());
        assertFalse(PreferenceManager.getPreference().getBoolean("isVoipDefaultInApp"));
    }

    /** A contact's number from its detail screen; the call screen names the contact. */
    @Test
    public void callContactNumber() {
        // The contact is added to the stub phonebook before the dashboard starts, so it is loaded
        // with the contacts.
        PhoneBookProvider.addContact("Ada Caller", "+447700900141");
        DashboardActivity d = dashboard("447900200014");
        waitFor("contacts", () -> ContactsManager.getManager().getContactByName("Ada Caller") != null);
        // The contact is chosen by calling the list screen directly rather than by tapping a row.
        screen(d, ContactListScreen.class).onContactChosen(ContactsManager.getManager().getContactByName("Ada Caller"));
        idle();
        ViewGroup rows = screen(d, ContactDetailScreen.class).getView().findViewById(R.id.contactList);
        waitFor("number row", () -> numberRow(rows) != null);
        numberRow(rows).performClick();
        VimoCallActivity c = callScreen(d);
        assertEquals("Ada Caller", text(c, R.id.contactName));
        assertEquals(d.getString(R.string.cs_cheap_vimo_call), text(c, R.id.callInfoStatus));
        // The engine dials the contact's number without the leading +.
        assertEquals("447700900141", engineCall().getRemoteAddress().getUsername());
    }

    /**
     * A number row is recognised by its PhoneNumber tag rather than by its position; the method
     * returns null while no such row exists.
     */
    private static View numberRow(ViewGroup rows) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).getTag() instanceof PhoneNumber) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** A free call to a contact who uses the app: free labels, logged as type 1 with caller id "free". */
    @Test
    public void freeCallToAppUser() {
        // Registering the number as an app user on the backend is what gives the contact a second
        // row with the free-call label.
        server.backend.addUser("447700900151", "GB");
        PhoneBookProvider.addContact("Bea Appuser", "+447700900151");
        DashboardActivity d = dashboard("447900200015");
        waitFor("contacts", () -> ContactsManager.getManager().getContactByName("Bea Appuser") != null);
        screen(d, ContactListScreen.class).onContactChosen(ContactsManager.getManager().getContactByName("Bea Appuser"));
        idle();
        ViewGroup rows = screen(d, ContactDetailScreen.class).getView().findViewById(R.id.contactList);
        waitFor("free-call row", () -> rows.getChildCount() > 1 && d.getString(R.string.cs_free_vimo_call)
                .equals(((TextView) rows.getChildAt(1).findViewById(R.id.lblNumber)).getText().toString()));
        rows.getChildAt(1).performClick();
        VimoCallActivity c = callScreen(d);
        assertEquals(d.getString(R.string.cs_free_vimo_call), text(c, R.id.callInfoStatus));
        assertEquals(d.getString(R.string.cs_vimo_free), text(c, R.id.callerIdInfo));
        // A free call carries an X-freecall custom header on the engine call.
        assertTrue(engineCall().getCurrentParams().getCustomHeader("X-freecall") != null);
        c.findViewById(R.id.btnEndCall).performClick();
        idle();
        RecentCalls last = ContactsManager.getManager().getRecentCalls().get(0);
        assertEquals(1, last.getCallType());
        assertEquals("free", last.getCallerId());
    }

    /** Recent-call logging: a call hung up while ringing is logged with no duration and its caller id; tapping it calls back. */
    @Test
    public void recentCallAndCallBack() {
        RemoteParty.autoAnswer = false;
        DashboardActivity d = dashboard("447900200016");
        dial(d, "+447700900161");
        VimoCallActivity c = callScreen(d);
        // The caller id shown while ringing is kept, to compare with the one logged once the call
        // ends.
        String callerId = text(c, R.id.callerIdInfo);
        c.findViewById(R.id.btnEndCall).performClick();
        idle();
        RecentCalls last = ContactsManager.getManager().getRecentCalls().get(0);
        assertEquals("447700900161", last.getDialedNumber());
        assertEquals(0, last.getCallType());
        // Hung up before it was answered, the call is still logged as type 0, with zero duration.
        assertEquals(0, (int) last.getDuration());
        assertEquals(callerId, last.getCallerId());

        d.findViewById(R.id.btnRecentCalls).performClick();
        idle();
        ListView recents = d.findViewById(R.id.recentCallListView);
        assertEquals(View.VISIBLE, recents.getVisibility());
        // Item 0 of the recents list is the latest call, and tapping it starts a new call screen
        // to the same number.
        recents.performItemClick(null, 0, 0);
        callScreen(d);
        assertEquals("447700900161", engineCall().getRemoteAddress().getUsername());
    }

    /** An active caller ID with a label shows the label as it is, ringing and once answered. */
    @Test
    public void callerIdLabelOnCallScreen() {
        RemoteParty.autoAnswer = false;
        DashboardActivity d = dashboard("447900200043");
        // With the registered number first in the list, get(1) below is the custom work entry
        // added here.
        VimoDataManager.getManager().getCallerIds(); // the registered number, stored as the app first stores it
        CallerIdInfo work = new CallerIdInfo();
        work.setNumber("447900200118");
        work.setLabel("Work mobile");
        work.setCallerIdType(VimoDataManager.cTypeCustom);
        VimoDataManager.getManager().addCallerId(work);
        VimoDataManager.getManager().updateActiveCallerId(VimoDataManager.getManager().getCallerIds().get(1).getCallerId());
        dial(d, "+447700900181");
        VimoCallActivity c = callScreen(d);
        // The label is shown as it is instead of the number, both while ringing and after the
        // answer.
        assertEquals("Work mobile", text(c, R.id.callerIdInfo));
        RemoteParty.answer(engineCall());
        idle();
        assertEquals("Work mobile", text(c, R.id.callerIdInfo));
    }

    /** With local access chosen, a dialled number goes over the native line to the patchline the server gave. */
    @Test
    public void localAccessCall() {
        DashboardActivity d = dashboard("447900200017");
        waitFor("patchline", () -> PreferenceManager.getPreference().getBoolean("enabledLocalCall"));
        VimoDataManager.getManager().setLocalAccessCall(true);
        dial(d, "+447700900171");
        // With local access on, no call screen starts; a confirmation alert appears first.
        assertNull(started(d, VimoCallActivity.class));
        AlertViewManager.dialog.findViewById(R.id.btnOk).performClick();
        Intent[] nativeCall = new Intent[1];
        // The native call is started from the application, not from the dashboard, so the
        // application's queue is polled. The array lets the lambda store the intent it found.
        waitFor("native call", () -> (nativeCall[0] = shadowOf((Application) app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CALL, nativeCall[0].getAction());
        assertEquals("tel:+43800200200", nativeCall[0].getData().toString());
        // The patchCallAlert flag is set once the alert has been confirmed.
        assertTrue(PreferenceManager.getPreference().getBoolean("patchCallAlert"));
    }

    /** The dial code mails the log instead of calling. */
    @Test
    public void mailLogByDialCode() {
        DashboardActivity d = dashboard("447900200057");
        // The loop passes over other started activities until it finds the ACTION_SEND mail
        // intent.
        dial(d, "+*****#");
        Intent mail = shadowOf(d).getNextStartedActivity();
        while (mail != null && !Intent.ACTION_SEND.equals(mail.getAction())) {
            mail = shadowOf(d).getNextStartedActivity();
        }
        assertNotNull(mail);
        // The mail attaches the log through the app's file provider, and its body names the
        // signed-in number. No call is placed.
        assertEquals("content://com.galdebex.vimo.provider/files/vimo_log.txt",
                mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("number=+447900200057"));
        assertFalse(SipManager.getManager().anyActiveCall());
    }

    /** The call screen reacts to the far side ending the call: it closes and the dashboard shows the cause. */
    @Test
    public void farSideHangUpClosesScreenWithCause() {
        DashboardActivity d = dashboard("447900200018");
        dial(d, "+447700900181");
        VimoCallActivity c = callScreen(d);
        // The dashboard is stopped before the hang-up, so the cause appears in its alert only
        // after it is restarted.
        dashboard.pause().stop();
        RemoteParty.hangUp(engineCall(), "Insufficient balance");
        idle();
        assertTrue(c.isFinishing());
        dashboard.restart().resume();
        idle();
        TextView message = AlertViewManager.dialog.findViewById(R.id.lblMessage);
        assertEquals("Insufficient balance", message.getText().toString());
    }

    /** While a call is up a second one is refused; "disconnect ongoing call" reaches the call screen, which hangs up. */
    @Test
    public void disconnectOngoingCallHangsUp() {
        DashboardActivity d = dashboard("447900200019");
        dial(d, "+447700900191");
        VimoCallActivity c = callScreen(d);
        // A second makeCall while a call is up is refused with a toast.
        VimoAppHelper.getHelper().makeCall(-1, "447700900192", false);
        assertEquals(d.getString(R.string.cs_can_not_make_2_calls_at_a_time), ShadowToast.getTextOfLatestToast());
        // disconnectOngoingCall returns true here because a call screen exists. The screen then
        // ends the call and finishes.
        assertTrue(VimoCallActivity.disconnectOngoingCall());
        idle();
        assertTrue(c.isFinishing());
        assertFalse(SipManager.getManager().anyActiveCall());
    }

    /** Tapping the ongoing-call notification after minimising brings the answered call's screen back. */
    @Test
    public void ongoingCallNotificationReopensCallScreen() {
        DashboardActivity d = dashboard("447900200020");
        dial(d, "+447700900201");
        VimoCallActivity c = callScreen(d);
        // callAction 2 sent to the call screen minimises it: the screen finishes, and its
        // controller is then destroyed.
        VimoAppHelper.sendBroadcast("updateOngoingCallScreen", new Intent().putExtra("callAction", 2));
        idle();
        assertTrue(c.isFinishing());
        call.pause().stop().destroy();
        ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager)
                app().getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        Intent tap = null;
        // The tap intent is the last notification whose content intent has OngoingCallScreen set.
        // The test needs at least one such notification.
        for (android.app.Notification n : notifications.getAllNotifications()) {
            Intent i = shadowOf(n.contentIntent).getSavedIntent();
            tap = i.getBooleanExtra("OngoingCallScreen", false) ? i : tap;
        }
        // The tap may target the dashboard, which then starts the call screen, or the call screen
        // itself. Both paths must end at a live screen showing the duration.
        Activity shown = DashboardActivity.class.getName().equals(tap.getComponent().getClassName())
                ? dashboard.newIntent(tap).get() : Robolectric.buildActivity(VimoCallActivity.class, tap).setup().get();
        VimoCallActivity back = shown instanceof VimoCallActivity ? (VimoCallActivity) shown : callScreen(shown);
        assertFalse(back.isFinishing());
        assertEquals(View.VISIBLE, back.findViewById(R.id.durationLayout).getVisibility());
    }
}
