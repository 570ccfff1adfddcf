package com.galdebex.vimo.callin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.RecentCalls;
import com.brivovik.sipmno.SipManager;
import com.galdebex.vimo.VimoTestBase;
import com.galdebex.vimo.notifications.VimoFirebaseMessagingService;
import com.galdebex.vimo.ui.module.call.VimoCallActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.linphone.core.Call;
import org.linphone.core.RemoteParty;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.Map;

import stub.server.Backend;

/** Incoming calls as the app gets them: a push, the call manager, then the engine rings. */
abstract class CallinBase extends VimoTestBase {

    /** The app's notification ids: incoming call, call in progress, missed calls. */
    static final int INCOMING = 12345, ON_CALL = 12346, MISSED = 12347;

    protected Backend.User user;
    /** The far side's call, once the switch has put it through to the app. */
    protected volatile Call call;

    @Before
    public void callSetUp() {
        // Robolectric's MediaPlayer plays the end-of-call tone only when told how long it is.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void unhook() {
        server.backend.onSipConnected = null;
        background(false);
    }

    /** A signed-in user whose app may use the microphone. */
    protected Backend.User user(String number) {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return user = signIn(number, "GB");
    }

    /**
     * The call manager puts the call through to the app's engine once the app reports call.sipConnected
     * with its SIP account connected; it hands it over on the main looper, where the engine runs.
     */
    protected Call ring(String from, boolean appToApp) {
        Handler main = new Handler(Looper.getMainLooper());
        server.backend.onSipConnected = c -> main.post(() -> {
            if ("1".equals(String.valueOf(c.get("isConnected")))) {
                boolean free = "vimointernal".equals(c.get("callType"));
                call = RemoteParty.incomingCall((String) c.get("number"), free ? "free" : user.number, free, false);
            }
        });
        push(server.backend.incomingCall(user.userId, from, appToApp));
        waitFor("the engine to ring", () -> call != null && SipManager.getManager().getCurrentCallSession() != null);
        return call;
    }

    /** A push handed to the app as FCM hands it. */
    protected static void push(Map<String, String> data) {
        Robolectric.buildService(VimoFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
    }

    /** The call screen the app asked for (other started activities passed over). */
    protected static ActivityController<VimoCallActivity> callScreen() {
        Intent next;
        while ((next = shadowOf((Application) app()).getNextStartedActivity()) != null
                && (next.getComponent() == null || !VimoCallActivity.class.getName().equals(next.getComponent().getClassName()))) {
        }
        assertNotNull("no call screen started", next);
        return Robolectric.buildActivity(VimoCallActivity.class, next).setup();
    }

    protected static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static boolean shown(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Puts the app in the background (or back in the foreground), as the process importance tells it. */
    protected static void background(boolean inBackground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(inBackground ? Collections.singletonList(info) : Collections.emptyList());
    }

    protected static Notification notification(int id) {
        return shadowOf((android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    protected static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The newest recent call with that number, or null. */
    protected static RecentCalls recent(String number) {
        for (RecentCalls r : ContactsManager.getManager().getRecentCalls()) {
            if (number.equals(r.getDialedNumber())) {
                return r;
            }
        }
        return null;
    }
}
