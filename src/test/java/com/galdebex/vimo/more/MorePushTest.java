/*
 * Feeds FCM data messages straight into VimoFirebaseMessagingService and checks what the app does
 * with each action. The checks cover shown notifications and where their taps lead, the user-id
 * check, the sign-up registration check, the notification counter, silent log upload, background
 * refreshes and the token failure path. push builds a new service for each message and idles the
 * main looper, so its effects are visible when it returns. tap hands a notification's saved intent
 * to the running dashboard through newIntent, so it needs the controller that dashboard returns.
 */
package com.galdebex.vimo.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.VimoTestBase;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.devicesync.DeviceSyncManager;
import com.galdebex.vimo.notifications.VimoFirebaseMessagingService;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.ui.oneify.ConfirmNumberActivity;
import com.galdebex.vimo.ui.oneify.OneTouchRegActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.server.Backend;

public class MorePushTest extends VimoTestBase {

    /** Hands a data message to the app's messaging service as FCM does. */
    static void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments come in key-value pairs; each even index is a key, and the index after it is
        // that key's value.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        // A new service is created for every message, so nothing carries over between pushes
        // inside a service instance.
        VimoFirebaseMessagingService service = Robolectric.buildService(VimoFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("vimo@fcm.googleapis.com").setData(data).build());
        idle();
    }

    static List<Notification> shown() {
        android.app.NotificationManager nm = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    static Notification shownTitled(String title) {
        // String.valueOf turns a missing title into "null", so such a notification never matches a
        // real title.
        for (Notification n : shown())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        return null;
    }

    /** Taps a notification: its intent reaches the running dashboard (singleTop, clear top). */
    static void tap(ActivityController<DashboardActivity> dashboard, Notification n) {
        // The pending intent is not fired. Its saved intent is delivered to the existing activity,
        // as a singleTop relaunch would deliver it.
        dashboard.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        idle();
    }

    static ActivityController<DashboardActivity> dashboard(String number) {
        signIn(number, "GB");
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class).setup();
        idle();
        return c;
    }

    static String userId() {
        return PreferenceManager.getPreference().getString("userId");
    }

    /** Whether an alert with this message was shown (a loader or the screen's own alert may follow it). */
    static boolean alertShown(String text) {
        // Every dialog shown so far is scanned, not only the latest, because a loader or the
        // screen's own alert may come after the one sought.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(R.id.lblMessage);
            if (message != null && text.equals(message.getText().toString())) return true;
        }
        return false;
    }

    /** A "notification" push shows its notification; the tap opens the screen it names and shows the message. */
    @Test
    public void pushOpensItsScreen() {
        ActivityController<DashboardActivity> dashboard = dashboard("447747000301");
        // The push's userId is the signed-in user's, so the push is accepted.
        push("action", "notification", "userId", userId(), "title", "New rates", "msg", "Calls to Iran are cheaper", "screen", "rates");
        Notification n = shownTitled("New rates");
        assertEquals("Calls to Iran are cheaper", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tap(dashboard, n);
        // The current fragment's tag names the screen the tap opened.
        assertEquals("RatesScreen", dashboard.get().getCurrentFragment().getTag());
        assertTrue(alertShown("Calls to Iran are cheaper"));
    }

    /** Push screens: More items open their screen; Account items the Account tab and their screen; buypackage the tab only. */
    @Test
    public void pushScreenTargets() {
        ActivityController<DashboardActivity> dashboard = dashboard("447747000302");
        String[][] cases = {{"privacy", "WebViewScreen"}, {"referral", "ReferralScreen"},
                {"notification", "NotificationScreen"}, {"transfer", "V2OTransferScreen"}, {"buypackage", null}};
        for (String[] c : cases) {
            // Each case first returns to the root and to page 1, so the previous case's screen is
            // gone and a move to page 2 can be seen.
            dashboard.get().goToRoot();
            dashboard.get().showScreenPage(1);
            idle();
            // The action is "refund", yet the "screen" key still decides where the tap leads. Each
            // title is unique, so shownTitled finds this case's notification.
            push("action", "refund", "userId", userId(), "title", "To " + c[0], "msg", "Open " + c[0], "screen", c[0]);
            tap(dashboard, shownTitled("To " + c[0]));
            Object screen = dashboard.get().getSupportFragmentManager().findFragmentById(R.id.container);
            // For buypackage the container holds no fragment, so null is expected. The case name
            // is the failure message.
            assertEquals(c[0], c[1], screen == null ? null : screen.getClass().getSimpleName());
            // privacy and referral open as More screens and leave the pager alone. The others move
            // it to page 2, the Account tab.
            if (!c[0].equals("privacy") && !c[0].equals("referral"))
                assertEquals(c[0], 2, dashboard.get().screenPager.getCurrentItem());
            assertTrue(c[0], alertShown("Open " + c[0]));
        }
    }

    /** A didNumber push: its tap opens the My number tab and offers the video, which opens in a video app. */
    @Test
    public void didNumberPushOffersVideo() {
        ActivityController<DashboardActivity> dashboard = dashboard("447747000308");
        // The url has no scheme. The tap opens page 0, and the dialog's dismiss button starts the
        // video.
        push("action", "didNumber", "userId", userId(), "title", "Your number", "msg", "Watch how it works",
                "extension", "4315550999", "url", "www.youtube.com/watch?v=abc123");
        tap(dashboard, shownTitled("Your number"));
        assertEquals(0, dashboard.get().screenPager.getCurrentItem());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDismiss).performClick();
        Intent video = shadowOf((Application) app()).getNextStartedActivity();
        // The id from the watch URL goes out as a vnd.youtube data URI.
        assertEquals("vnd.youtube:abc123", video.getDataString());
    }

    /** Pushes for another user are dropped, except "general"; registration.check outside the sign-up screen changes nothing. */
    @Test
    public void pushUserCheck() {
        ActivityController<DashboardActivity> dashboard = dashboard("447747000303");
        // A userId that isn't the signed-in one drops a "notification" push. The "general" push
        // after it is shown anyway.
        push("action", "notification", "userId", "someone-else", "title", "Not mine", "msg", "x");
        push("action", "general", "userId", "someone-else", "title", "For all", "msg", "Offer");
        assertNull(shownTitled("Not mine"));
        assertTrue(shownTitled("For all") != null);

        // The stored job id matches the push, but with only the dashboard running no confirmation
        // screen is started.
        PreferenceManager.getPreference().addPreference("oneifyJobId", "job-1");
        push("action", "registration.check", "jobId", "job-1", "number", "447747000303", "isoCountryCode", "GB");
        // Drains every activity the dashboard started. A null component covers implicit intents,
        // which can't be the confirmation screen.
        for (Intent started; (started = shadowOf(dashboard.get()).getNextStartedActivity()) != null; )
            assertTrue(started.getComponent() == null || !started.getComponent().getClassName().contains("ConfirmNumber"));
    }

    /** registration.check for the running verification moves the sign-up screen on to the confirmation. */
    @Test
    public void registrationCheckPushConfirmsNumber() {
        PreferenceManager.getPreference().addPreference("oneifyJobId", "job-2");
        // The sign-up activity runs alone, without the dashboard, and its stored job id matches
        // the push.
        OneTouchRegActivity reg = Robolectric.buildActivity(OneTouchRegActivity.class).create().start().resume().get();
        push("action", "registration.check", "jobId", "job-2", "number", "447747000304", "isoCountryCode", "GB", "isRegistered", "true");
        Intent next = shadowOf(reg).getNextStartedActivity();
        assertEquals(ConfirmNumberActivity.class.getName(), next.getComponent().getClassName());
        // With "isRegistered" true in the push, the confirmation is started as a recovery.
        assertTrue(next.getBooleanExtra("isRecovery", false));
    }

    /** Notification count: each "notification"/"fundtransfer" push counts one, shown live on the Account row; opening it clears. */
    @Test
    public void notificationCountOnAccountRow() {
        ActivityController<DashboardActivity> dashboard = dashboard("447747000305");
        // The first device sync finishes before any push is counted.
        waitFor("first sync", () -> DeviceSyncManager.getSyncManager().deviceSyncStatus == DeviceSyncManager.SyncState.SyncCompleted);
        dashboard.get().tabLayout.getTabAt(2).select();
        idle();
        ListView services = dashboard.get().findViewById(R.id.serviceListView);
        // The rows are created before the pushes, so the check below reads an existing row that
        // was updated in place.
        shadowOf(services).populateItems();
        push("action", "notification", "userId", userId(), "title", "One", "msg", "1");
        // The "flash" push is not counted, so the row still shows 1 after both pushes.
        push("action", "flash", "userId", userId(), "title", "Flash", "msg", "f");
        assertEquals("Notifications (1)", ((TextView) services.getChildAt(0).findViewById(R.id.serviceName)).getText().toString());
        // The most recent broadcast must be the reload for the Account tab, with activeService
        // set.
        Intent reload = shadowOf((Application) app()).getBroadcastIntents().get(shadowOf((Application) app()).getBroadcastIntents().size() - 1);
        assertEquals("the Account tab's receiver is told", "reloadServiceReceiver", reload.getAction());
        assertTrue(reload.getBooleanExtra("activeService", false));
        push("action", "fundtransfer", "userId", userId(), "title", "Two", "msg", "2.00 from 447747999305", "number", "447747999305");
        // One "notification" plus one "fundtransfer" makes 2; the "flash" push added nothing.
        assertEquals(2, PreferenceManager.getPreference().getInteger("generalNotificationCount"));
        // In the shown text the sender's number is formatted as "+44 7747 999305".
        assertEquals("2.00 from +44 7747 999305", shownTitled("Two").extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        shadowOf(services).performItemClick(0);
        idle();
        // Opening Notifications sets the counter to -1, not 0.
        assertEquals(-1, PreferenceManager.getPreference().getInteger("generalNotificationCount"));
    }

    /** A "submitfeedback" push uploads its text with the log, showing nothing. */
    @Test
    public void silentLogUpload() {
        dashboard("447747000306");
        int before = server.backend.feedback.size();
        push("action", "submitfeedback", "userId", userId(), "msg", "log request 7");
        waitFor("upload", () -> server.backend.feedback.size() > before);
        // The text is URL-encoded as manual feedback is, and it is attached to the same log file.
        assertEquals("log%20request%207", server.backend.feedback.get(before).get("content"));
        assertEquals("vimo_log.txt", server.backend.feedback.get(before).get("file"));
        assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** On start the dashboard registers the push token and syncs; pushes re-fetch user details and reload services. */
    @Test
    public void backgroundRefresh() {
        // The token is written to the "deviceToken" preferences file before the dashboard starts,
        // so the startup code finds it and registers it with the backend.
        app().getSharedPreferences("deviceToken", Context.MODE_PRIVATE).edit().putString("deviceToken", "token-307").commit();
        ActivityController<DashboardActivity> dashboard = dashboard("447747000307");
        Backend.User me = server.backend.userByNumber("447747000307");
        waitFor("token registered", () -> "token-307".equals(me.deviceToken)
                && PreferenceManager.getPreference().getBoolean("deviceTokenUpdated"));
        // Both flags are set only once the first sync has finished.
        waitFor("first sync", () -> PreferenceManager.getPreference().getBoolean("isDeviceSync")
                && PreferenceManager.getPreference().getBoolean("buy_did"));

        // The balance changes on the backend only; the push is what makes the app fetch it again.
        me.balance = 7.5;
        push("action", "resyncUserDetails", "userId", userId());
        // The "fetchUserDetails" key is gone once the fetch has finished, and the new balance is
        // stored as the string "7.5".
        waitFor("user details and balance", () -> !PreferenceManager.getPreference().contains("fetchUserDetails")
                && "7.5".equals(PreferenceManager.getPreference().getString("current_balance")));

        dashboard.get().tabLayout.getTabAt(2).select();
        waitFor("active services", () -> dashboard.get().balanceScreen.adapter.getActiveServices() != null);
        // One package is added on the backend, so the reload must bring back exactly one active
        // service.
        me.packages.add(Map.of("packageId", "p-307", "name", "Austria 100", "expiryDate", 1900000000));
        push("action", "reloadActiveServices", "userId", userId());
        waitFor("services reloaded", () -> dashboard.get().balanceScreen.adapter.getActiveServices().size() == 1);
    }

    /** A new push token asks Google's server, which is not here: the code's failure listener ends it. */
    @Test
    public void newTokenWithoutGoogleServer() {
        VimoFirebaseMessagingService service = Robolectric.buildService(VimoFirebaseMessagingService.class).create().get();
        // onNewToken calls Google's messaging services, which Robolectric doesn't provide; the
        // failure listener writes the error to the log.
        service.onNewToken("token-from-fcm");
        waitFor("the failure listener", () -> {
            // Each poll flushes the logger to its file before reading it, so the test sees lines
            // still buffered.
            com.brivovik.network.helper.Logger.getLogger().writeLogIntoFile(true);
            try {
                return new String(java.nio.file.Files.readAllBytes(logFile().toPath()))
                        .contains("FirebaseMessaging Service :: Error :: MISSING_INSTANCEID_SERVICE");
            } catch (java.io.IOException e) {
                return false;
            }
        });
        // After the failure no token is stored in the "deviceToken" preferences file.
        assertNull(app().getSharedPreferences("deviceToken", Context.MODE_PRIVATE).getString("deviceToken", null));
    }
}
