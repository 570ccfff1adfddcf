/*
 * Exercises the feedback screen of the More menu. A normal submission posts URL-encoded text, user
 * details and the log file to the backend. An invalid email or blank text sends nothing, and
 * command texts change the SIP switch settings instead of posting. Each test opens the screen on a
 * signed-in dashboard through MoreInfoTest.more; submit then fills both fields and presses the
 * submit button.
 */
package com.galdebex.vimo.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.EditText;

import com.brivovik.sipmno.SipManager;
import com.galdebex.vimo.R;
import com.galdebex.vimo.VimoTestBase;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class MoreFeedbackTest extends VimoTestBase {

    static VimoBaseScreen feedbackScreen(DashboardActivity dashboard) {
        return MoreInfoTest.more(dashboard, R.string.more_support_feedback);
    }

    /**
     * The command tests pass an empty email, because those texts are acted on without going to the
     * feedback endpoint.
     */
    static void submit(VimoBaseScreen screen, String content, String email) {
        ((EditText) screen.contentView.findViewById(R.id.feedbackContent)).setText(content);
        ((EditText) screen.contentView.findViewById(R.id.userEmail)).setText(email);
        screen.contentView.findViewById(R.id.btnSubmit).performClick();
    }

    /** More → Support feedback posts the text, user details and the log over HTTPS; a toast, then back. */
    @Test
    public void feedbackWithLog() {
        DashboardActivity dashboard = MoreInfoTest.dashboard("447747000201");
        int before = server.backend.feedback.size();
        submit(feedbackScreen(dashboard), "Calls drop after a minute", "me@example.org");
        waitFor("toast", () -> "Feedback submitted successfully".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> sent = server.backend.feedback.get(before);
        // The content arrives URL-encoded, with each space sent as %20.
        assertEquals("Calls%20drop%20after%20a%20minute", sent.get("content"));
        // The subject carries key=value pairs separated by "; ". The subject itself is the failure
        // message, so a mismatch shows what was sent.
        assertTrue((String) sent.get("subject"), ((String) sent.get("subject")).contains("number=447747000201; "));
        assertTrue(((String) sent.get("subject")).contains("email=me@example.org"));
        assertEquals("vimo_log.txt", sent.get("file"));
        assertTrue((Integer) sent.get("size") > 0);
        // After a successful send the screen is closed, so the dashboard no longer holds
        // FeedbackScreen.
        assertNull(dashboard.getMyFragment("FeedbackScreen"));
    }

    /** An invalid email is refused with a toast and nothing is sent; blank text does nothing. */
    @Test
    public void feedbackNeedsValidEmail() {
        DashboardActivity dashboard = MoreInfoTest.dashboard("447747000202");
        int before = server.backend.feedback.size();
        VimoBaseScreen screen = feedbackScreen(dashboard);
        submit(screen, "Hello", "me@");
        assertEquals("Enter valid email ID", ShadowToast.getTextOfLatestToast());
        // Clearing the earlier toast means the null check below sees only what the blank submit
        // produced.
        ShadowToast.reset();
        submit(screen, "   ", "me@example.org");
        // The two seconds of idling give any send or toast time to happen before the test asserts
        // that neither did.
        idleFor(2000);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.backend.feedback.size());
        assertEquals(screen, dashboard.getMyFragment("FeedbackScreen"));
    }

    /** "tcp:on" host, port as feedback moves SIP to that switch over TCP; "clearsip" clears it. */
    @Test
    public void feedbackCommandsChangeSipSwitch() {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        signIn("447747000203", "GB");
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        waitFor("registered", () -> SipManager.getManager().getCurrentStatus() == 2);
        int before = server.backend.feedback.size();

        // The text is three lines: "tcp:on", the host, then the port. The SIP core is gone right
        // after the submit, and cycling the activity through pause, stop, start and resume brings
        // it back registered on the new host.
        submit(feedbackScreen(controller.get()), "tcp:on\nswitch2.service.example\n5080", "");
        assertEquals(null, SipManager.getLinphoneCore());
        controller.pause().stop().start().resume();
        waitFor("registered on the new switch", () -> SipManager.getManager().getCurrentStatus() == 2
                && SipManager.getLinphoneCore().getDefaultProxyConfig().getDomain().equals("switch2.service.example"));

        // clearsip removes the temporary switch preference and answers only with a toast.
        submit(feedbackScreen(controller.get()), "clearsip", "");
        assertEquals("Cleared all sip preferences. Please kill the app and start again", ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceManager.getPreference().getString("vimoSwitchTempIp"));
        // Neither command added an entry to the backend's feedback list.
        assertEquals(before, server.backend.feedback.size());
    }
}
