/*
 * Checks how unanswered and missed incoming calls reach the user: the missed-call notification,
 * recent entries with their type and count, and missed calls fetched from the server when the
 * dashboard resumes. It also covers duplicate missed-call pushes and the rating dialog that a push
 * opens. Tests use the CallinBase helpers and wait on asynchronous work with waitFor or idle
 * before asserting.
 */
package com.galdebex.vimo.callin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.RatingBar;

import com.galdebex.vimo.R;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.ui.module.call.VimoCallActivity;

import org.junit.Test;
import org.linphone.core.RemoteParty;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

public class CallinMissedTest extends CallinBase {


    @Test
    public void callUnansweredWithNoCallScreenIsMissed() {
        user("4479002201");
        background(true);
        ring("4479002202", false);
        assertNotNull(notification(INCOMING));
        // The caller hangs up with no cause while the call only rings as a notification. The
        // incoming notification must be replaced by a missed one, and the entry gets type 4.
        RemoteParty.hangUp(call, null);
        waitFor("the missed call", () -> notification(MISSED) != null);
        assertEquals(app().getString(R.string.nc_you_have_a_missed_call), text(notification(MISSED)));
        assertNull(notification(INCOMING));
        assertEquals(4, recent("4479002202").getCallType());
    }

    @Test
    public void unansweredCallOnItsScreenIsLoggedOnce() {
        user("4479002241");
        ring("4479002242", true);
        VimoCallActivity screen = callScreen().get();
        RemoteParty.hangUp(call, null);
        waitFor("the call screen to close", screen::isFinishing);
        // The extra idle lets logging finish after the screen closes. A call count of 1 shows that
        // no second entry was added for the same call.
        idle();
        assertEquals(5, recent("4479002242").getCallType());
        assertEquals(1, recent("4479002242").getCallCount());
    }

    @Test
    public void missedCallsFromServerOnEachDashboardResume() {
        user("4479002211");
        server.backend.addMissedCall(user.userId, "4479002212", true);
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        // The wait needs the missed call both in recents and cleared from the user's list on the
        // backend. Here the true flag gives type 5 and the false flag below gives type 4.
        waitFor("the missed call in recents and cleared", () -> recent("4479002212") != null && user.missedCalls.isEmpty());
        assertEquals(5, recent("4479002212").getCallType());
        server.backend.addMissedCall(user.userId, "4479002213", false);
        // Pausing and resuming the dashboard fetches missed calls again, so the second one added
        // meanwhile arrives too.
        dashboard.pause().resume();
        waitFor("the next missed call", () -> recent("4479002213") != null && user.missedCalls.isEmpty());
        assertEquals(4, recent("4479002213").getCallType());
    }

    @Test
    public void missedCallPushAddsOnceByCallId() {
        user("4479002221");
        // The same payload with callId m1 is pushed twice. The single recent entry with count 1
        // shows that the duplicate is dropped by its call id.
        Map<String, String> push = new HashMap<>(Map.of("action", "missedCall", "userId", user.userId, "number", "4479002222",
                "callId", "m1", "callType", "vimointernal", "timestamp", "1700000000"));
        push(push);
        push(push);
        assertEquals(1, recent("4479002222").getCallCount());
        assertEquals(5, recent("4479002222").getCallType());
        assertEquals(app().getString(R.string.nc_you_have_a_missed_call), text(notification(MISSED)));
    }

    @Test
    public void callRatingIsSent() {
        user("4479002231");
        Robolectric.buildActivity(DashboardActivity.class).setup();
        idle();
        push(Map.of("action", "getCallRating", "userId", user.userId, "callId", "call-r1"));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With no stars set, Submit leaves the dialog open and sends nothing.
        dialog.findViewById(R.id.btnSubmit).performClick();
        assertTrue("no stars: not sent", dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.callRating)).setRating(4);
        ((EditText) dialog.findViewById(R.id.callReview)).setText("clear line");
        dialog.findViewById(R.id.btnSubmit).performClick();
        waitFor("the rating", () -> !user.reviews.isEmpty());
        // The rating and review reach the backend as strings keyed by callId, and the dialog then
        // closes.
        assertEquals(Map.of("callId", "call-r1", "rating", "4", "review", "clear line"), user.reviews.get(0));
        assertTrue(!dialog.isShowing());
    }
}
