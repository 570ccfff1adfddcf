/*
 * Runs incoming SIP calls end to end under Robolectric. Each test sets up a user, has a remote
 * party ring that number, and then acts on the call screen or on the call's notifications. It then
 * checks the engine call's state, the notifications, audio focus, recent-call entries and what the
 * backend was told. CallinBase supplies the shared call, user and server and the waiting helpers;
 * answer and connected here wrap a click and a wait. Order matters: a call must be ringing before
 * its screen or notification actions are used, and connected must return before any in-call
 * control is touched.
 */
package com.galdebex.vimo.callin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brivovik.sipmno.SipManager;
import com.galdebex.vimo.R;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.ui.module.call.VimoCallActivity;

import org.junit.Test;
import org.linphone.core.Call;
import org.linphone.core.RemoteParty;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Map;

public class CallinCallsTest extends CallinBase {


    /** Answers the ringing call on its screen as the user does. */
    private void answer(VimoCallActivity screen) {
        click(screen, R.id.btnAnswerCall);
        // Clicking only starts the answer, and the engine reaches StreamsRunning later. Without
        // this wait, assertions right after the click could still see IncomingReceived.
        connected(screen);
    }

    /**
     * Waits until both the shared call reports StreamsRunning and the given screen shows its
     * duration area. Requiring both means the UI has caught up with the engine, not only the
     * media.
     */
    private void connected(VimoCallActivity screen) {
        waitFor("the call to connect", () -> call.getState() == Call.State.StreamsRunning && shown(screen, R.id.durationLayout));
    }

    @Test
    public void pushedFreeCallRingsAndIsAnswered() {
        user("4479002101");
        ring("4479002102", true);
        // The last entry in sipConnected is the report for this ringing call. String.valueOf lets
        // the check pass whether isConnected is stored as a number or as text.
        Map<String, Object> reported = server.backend.sipConnected.get(server.backend.sipConnected.size() - 1);
        assertEquals("1", String.valueOf(reported.get("isConnected")));
        assertEquals("sip.service.example", reported.get("domain"));
        VimoCallActivity screen = callScreen().get();
        assertEquals(screen.getString(R.string.cs_calling_u_on_vimo_free),
                ((TextView) screen.findViewById(R.id.callInfoStatus)).getText().toString());
        View answerButton = screen.findViewById(R.id.btnAnswerCall);
        // The touch starts at x 10 and moves and lifts at x -500. The asserts below show that such
        // a drag neither answers nor hides the reject button, so only the click in answer takes
        // the call.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) { // dragged left, let go
            answerButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 10 : -500, 10, 0));
        }
        assertEquals(Call.State.IncomingReceived, call.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnRejectCall).getVisibility());
        answer(screen);
        // Answering leaves an on-call notification posted, and the shadow AudioManager records
        // that a focus listener was abandoned.
        assertNotNull(notification(ON_CALL));
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        assertNotNull("the ringtone's audio focus is given back", shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void ringingInBackgroundIsDeclinedFromItsNotification() {
        user("4479002111");
        background(true);
        ring("4479002112", false);
        Notification incoming = notification(INCOMING);
        assertNotNull(incoming);
        // actions[1] is the notification's second action. Its saved intent, started on a fresh
        // call screen, declines the call; actions[0] answers, as the next test uses it.
        Intent decline = shadowOf(incoming.actions[1].actionIntent).getSavedIntent();
        Robolectric.buildActivity(VimoCallActivity.class, decline).setup();
        waitFor("the call to be declined", () -> call.getState() == Call.State.Released);
        assertNull(notification(INCOMING));
        // A declined background call gets recent type 4, the same value the unanswered background
        // call in CallinMissedTest gets.
        assertEquals(4, recent("4479002112").getCallType());
    }

    @Test
    public void inCallControlsMinimiseAndBackThenHangUp() {
        // Answered from the incoming-call notification while the app is in the background: no dashboard runs.
        user("4479002121");
        background(true);
        ring("4479002122", false);
        Intent answerAction = shadowOf(notification(INCOMING).actions[0].actionIntent).getSavedIntent();
        ActivityController<VimoCallActivity> controller = Robolectric.buildActivity(VimoCallActivity.class, answerAction).setup();
        VimoCallActivity screen = controller.get();
        connected(screen);
        background(false);
        // Each mute click flips the engine's microphone: the first turns it off and the second
        // turns it back on.
        click(screen, R.id.btnMute);
        assertFalse(call.micEnabled());
        click(screen, R.id.btnMute);
        assertTrue(call.micEnabled());
        click(screen, R.id.btnSpeaker);
        assertTrue(call.speakerOn());
        click(screen, R.id.btnKeypad);
        // The 200 ms idle gives the keypad time to appear. Ids 1 and 12 are the keys that send "1"
        // and "#", as the asserted DTMF string shows.
        idleFor(200);
        click(screen, 1);
        click(screen, 12);
        assertEquals("1#", call.getDtmfs());

        // Pausing and stopping the controller minimises the call screen. The on-call
        // notification's content intent then targets the dashboard, not the call screen.
        controller.pause().stop();
        Intent back = shadowOf(notification(ON_CALL).contentIntent).getSavedIntent();
        assertEquals(DashboardActivity.class.getName(), back.getComponent().getClassName());
        Robolectric.buildActivity(DashboardActivity.class, back).setup();
        // Setting up the dashboard from that intent must bring back a live call screen that still
        // shows the duration area.
        VimoCallActivity again = callScreen().get();
        assertTrue(!again.isFinishing() && shown(again, R.id.durationLayout));

        click(again, R.id.btnEndCall);
        // Hanging up must finish the screen, drop the manager's audio-focus flag and remove the
        // on-call notification. The answered call's recent entry gets type 2.
        waitFor("the call to end", () -> call.getState() == Call.State.Released);
        assertTrue(again.isFinishing());
        assertFalse("the call's audio focus is given back", SipManager.getManager().mAudioFocused);
        assertNull(notification(ON_CALL));
        assertEquals(2, recent("4479002122").getCallType());
    }

    @Test
    public void callIsHeldAroundNativeCall() {
        user("4479002131");
        ring("4479002132", true);
        answer(callScreen().get());
        // A bare phone-state broadcast is sent and drained before the shadow's call states start
        // changing.
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        // The telephony service names the other party only with RINGING, as Robolectric's setCallState does:
        // an incoming GSM call (ringing, answered, ended), then an outgoing one (off hook, ended).
        ShadowTelephonyManager gsm = shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
        // states and held pair up by index. At 0, RINGING gives Paused; at 1, OFFHOOK stays
        // Paused; at 2, IDLE resumes to StreamsRunning. At 3, an outgoing OFFHOOK pauses again,
        // and at 4, IDLE resumes.
        int[] states = {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK,
                TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE};
        Call.State[] held = {Call.State.Paused, Call.State.Paused, Call.State.StreamsRunning, Call.State.Paused,
                Call.State.StreamsRunning};
        for (int i = 0; i < states.length; i++) {
            gsm.setCallState(states[i], states[i] == TelephonyManager.CALL_STATE_RINGING ? "4312345678" : null);
            idle();
            // The index in the message names the step at which the call state went wrong.
            assertEquals("after GSM state " + i, held[i], call.getState());
        }
    }

    @Test
    public void farSideHangsUpWithCause_screenClosesAndDashboardTellsWhy() {
        user("4479002141");
        // The dashboard is built before the ring and stopped after it, so it is in the background
        // when the cause arrives. Restarting it below is what shows the cause in its dialog.
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        ring("4479002142", true);
        dashboard.pause().stop();
        VimoCallActivity screen = callScreen().get();
        answer(screen);
        RemoteParty.hangUp(call, "Your balance ran out");
        waitFor("the call screen to close", screen::isFinishing);
        // A call the far side ended after it was answered gets recent type 3.
        assertEquals(3, recent("4479002142").getCallType());
        dashboard.restart().start().resume();
        idle();
        assertEquals("Your balance ran out",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lblMessage)).getText().toString());
    }

    @Test
    public void secondCallDuringCallIsRefusedAndMissed() {
        user("4479002151");
        ring("4479002152", true);
        answer(callScreen().get());
        // A second caller rings while the first call is still streaming.
        Call second = RemoteParty.incomingCall("4479002153", user.number, false, false);
        // The second call must end up Released and leave a missed-call notification, while the
        // first keeps streaming and keeps audio focus.
        waitFor("the second call to be refused", () -> second.getState() == Call.State.Released && notification(MISSED) != null);
        assertEquals(Call.State.StreamsRunning, call.getState());
        assertTrue("the first call keeps its audio focus", SipManager.getManager().mAudioFocused);
    }

    @Test
    public void withoutMicrophoneThePushedCallIsNotTaken() {
        // signIn is called directly and no permission is granted in this test, so the pushed call
        // meets a missing microphone permission.
        user = signIn("4479002161", "GB");
        push(server.backend.incomingCall(user.userId, "4479002162", false));
        // The wait ends once the user's missedCalls list on the backend gets an entry.
        waitFor("the call manager to hear", () -> !user.missedCalls.isEmpty());
        assertEquals("0", String.valueOf(server.backend.sipConnected.get(server.backend.sipConnected.size() - 1).get("isConnected")));
        // Every posted notification is scanned, and the |= makes any one whose text matches the
        // record-audio message enough to pass.
        boolean told = false;
        for (Notification n : shadowOf((android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            told |= text(n).equals(app().getString(R.string.cs_need_access_for_record_audio));
        }
        assertTrue(told);
    }
}
