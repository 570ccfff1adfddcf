/*
 * Base of the Robolectric tests. Each test's application is a FreshApplication, which resets the
 * app's static singletons and then runs the real start-up. Before each test the backend server is
 * started once per JVM and reset to unpaid, and a contacts provider is registered under the
 * contacts authority; after each test all socket connections are closed. Helpers drive the main
 * looper, send socket requests and wait for their replies, and take a new user through the two
 * sign-up requests.
 */
package com.galdebex.vimo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.brivovik.contacts.model.ContactConfig;
import com.brivovik.network.NetworkManager;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.root.VimoApplication;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.ResponseHelper;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.contacts.PhoneBookProvider;
import stub.server.Backend;
import stub.server.StubServer;

/**
 * Shared set-up of the tests: the app runs under Robolectric with its real VimoApplication, against
 * the stand-in backend (started once per JVM) and the stand-in phone book.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VimoTestBase.FreshApplication.class)
public abstract class VimoTestBase {

    /**
     * Shared by every test class in the JVM. It is set by the first startBackend and is not
     * stopped here, so later tests reuse the same server and its backend state, apart from the
     * paid flag that is reset each time.
     */
    protected static StubServer server;

    /**
     * The real VimoApplication. Robolectric keeps one class loader for all tests, so the app's
     * singletons would outlive the application they were made for: they are renewed first.
     */
    public static class FreshApplication extends VimoApplication {
        @Override
        public void onCreate() {
            // Must come before super.onCreate so that start-up code runs against reset singletons
            // and this application.
            renewSingletons(this);
            super.onCreate();
        }
    }

    /**
     * The classes whose static fields are reset. Each name must load from the test class path, or
     * Class.forName throws and set-up fails with IllegalStateException.
     */
    private static final String[] SINGLETONS = {
            "com.brivovik.network.ViMoNetApplication", "com.brivovik.network.SocketIO",
            "com.brivovik.network.manager.AppController", "com.brivovik.sipmno.SipManager",
            "com.brivovik.sipmno.receivers.NativeCallReceiver", "com.brivovik.sipmno.receivers.BluetoothManager",
            "com.brivovik.contacts.log.ContactsLog", "com.brivovik.contacts.manager.ContactPreferences",
            "com.brivovik.contacts.manager.ContactsManager", "com.brivovik.contacts.db.DatabaseHandler",
            "com.brivovik.contacts.model.ContactConfig",
            "com.galdebex.vimo.ui.controls.MoreControlView", "com.galdebex.vimo.socket.VimoSocketNetwork",
            "com.galdebex.vimo.sip.SwitchHandlerService", "com.galdebex.vimo.sip.IncomingCallManager",
            "com.galdebex.vimo.sip.MissedCallManager", "com.galdebex.vimo.sip.SipHandler",
            "com.galdebex.vimo.notifications.NotificationManager", "com.galdebex.vimo.manager.ui.ThemeManager",
            "com.galdebex.vimo.manager.ui.InputManager", "com.galdebex.vimo.manager.ui.LoaderManager",
            "com.galdebex.vimo.manager.ui.PopupManager", "com.galdebex.vimo.manager.ui.AlertViewManager",
            "com.galdebex.vimo.manager.common.PreferenceManager", "com.galdebex.vimo.manager.common.VimoDataManager",
            "com.galdebex.vimo.manager.common.SyncServiceManager", "com.galdebex.vimo.manager.common.RedeemVoucherManager",
            "com.galdebex.vimo.manager.common.ImageDownloader", "com.galdebex.vimo.manager.contact.ContactSyncManager",
            "com.galdebex.vimo.manager.devicesync.DeviceSyncManager", "com.galdebex.vimo.db.MyDatabaseHandler",
            "com.galdebex.vimo.utils.VimoAppHelper", "org.linphone.core.Core"};

    /** Singletons a fresh process makes when their class loads; the others are made on first use. */
    private static final java.util.Set<String> EAGER = java.util.Set.of(
            "com.galdebex.vimo.socket.VimoSocketNetwork", "com.galdebex.vimo.sip.SwitchHandlerService",
            "com.galdebex.vimo.sip.IncomingCallManager", "com.galdebex.vimo.sip.MissedCallManager",
            "com.galdebex.vimo.sip.SipHandler", "com.galdebex.vimo.notifications.NotificationManager",
            "com.galdebex.vimo.manager.common.SyncServiceManager", "com.galdebex.vimo.manager.common.RedeemVoucherManager",
            "com.galdebex.vimo.manager.common.ImageDownloader", "com.galdebex.vimo.manager.contact.ContactSyncManager",
            "com.galdebex.vimo.db.MyDatabaseHandler", "com.brivovik.contacts.db.DatabaseHandler",
            "com.brivovik.contacts.manager.ContactPreferences");

    /**
     * Static fields of classes already in use go back to what a fresh process has: all cleared
     * first, then the singletons made at class load made anew.
     */
    static void renewSingletons(ViMoNetApplication app) {
        try {
            // Set first, so getApplication returns this application even before super.onCreate;
            // the loop below skips fields named "application" so that it is not cleared again.
            Field application = ViMoNetApplication.class.getDeclaredField("application");
            application.setAccessible(true);
            application.set(null, app);
            // ContactConfig is pointed at the new application as its context.
            ContactConfig.getInstance().setContext(app);
            // Reflection on a static field of the androidx FileProvider: if the linked library has
            // no field of that name, NoSuchFieldException ends set-up.
            Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear(); // the FileProvider's roots of the last application
            // Unsafe.shouldBeInitialized returns true while a class's static initialiser has not
            // yet run, which tells used classes from untouched ones without initialising them.
            Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Method notInitialized = unsafe.getClass().getMethod("shouldBeInitialized", Class.class);
            java.util.List<Field> eager = new java.util.ArrayList<>();
            for (String name : SINGLETONS) {
                // initialize=false, so looking the class up does not run its static initialiser
                // early.
                Class<?> type = Class.forName(name, false, VimoTestBase.class.getClassLoader());
                if ((Boolean) notInitialized.invoke(unsafe, type)) {
                    continue; // not used yet: its static initialiser will run against this application
                }
                for (Field f : type.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    // Skipped are instance fields, finals (they cannot be set this way),
                    // primitives (setting null on them throws), Handler fields, and the
                    // application field set above.
                    if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || f.getType().isPrimitive()
                            || f.getType() == Handler.class || f.getName().equals("application")) {
                        continue;
                    }
                    f.setAccessible(true);
                    f.set(null, null);
                    // Only a field whose type is its own class counts as the singleton instance.
                    // Example: a static SipHandler field in SipHandler is recorded for rebuilding,
                    // while a static List in the same class is only cleared.
                    if (f.getType() == type && EAGER.contains(name)) {
                        eager.add(f);
                    }
                }
            }
            // Rebuilt only after all clearing, so each constructor sees every listed class already
            // reset, not the leftovers of classes later in the list.
            for (Field f : eager) {
                // newInstance returns null when no constructor fits, and the field then stays
                // null.
                f.set(null, newInstance(f.getType(), app));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> type, Context app) throws ReflectiveOperationException {
        // Takes the first constructor that has no parameters or one Context parameter.
        // getDeclaredConstructors has no set order, so when a class has both, either may be
        // chosen.
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            c.setAccessible(true);
            if (c.getParameterCount() == 0) {
                return c.newInstance();
            }
            if (c.getParameterCount() == 1 && c.getParameterTypes()[0] == Context.class) {
                return c.newInstance(app);
            }
        }
        return null;
    }

    @Before
    public void startBackend() throws Exception {
        // Started only by the first test in the JVM; later tests reuse it.
        if (server == null) {
            server = new StubServer();
            server.start();
        }
        // Reset so that a paid state set by one test does not carry into the next.
        server.setPaid(false);
        // Runs before every test, so contacts calls through the ContentResolver, such as the
        // applyBatch calls made by the app, reach PhoneBookProvider.
        Robolectric.buildContentProvider(PhoneBookProvider.class).create(ContactsContract.AUTHORITY);
    }

    @After
    public void closeSockets() {
        // Closes the sockets the test opened, so their threads do not deliver replies into the
        // next test's application.
        NetworkManager.getManager().destroyAllSocketConnections();
    }

    protected static Context app() {
        return ViMoNetApplication.getApplication();
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (delayed posts fire). */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (replies arrive from the socket threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The 20-second limit is wall-clock time, not looper time. Each round runs the due looper
        // tasks, checks the condition, and then sleeps 20 ms so socket threads can post. Example:
        // a reply posted after 150 ms is seen in about the eighth round.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The outcome of one request sent through the app's VimoSocketNetwork. */
    protected static class Reply implements ConnectionListener {
        public Object response;
        public String message;
        public int code;
        /**
         * Volatile because done may be set on a socket thread while waitFor polls on the test
         * thread. The other fields are written before done, so a reader that sees done as true
         * also sees them.
         */
        public volatile boolean done;

        @Override
        public void onSuccess(Object response, int requestType) {
            this.response = response;
            done = true;
        }

        @Override
        public void onFailure(String responseMessage, int responseCode, int requestType) {
            message = responseMessage;
            code = responseCode;
            done = true;
        }
    }

    /** Sends a request as the app's screens do and waits for its reply. */
    protected static Reply request(RequestParam param, RequestID id, String component) {
        Reply reply = new Reply();
        VimoSocketNetwork.send(param, id, component, reply);
        // The request's enum name appears in the timeout message.
        waitFor(id.name(), () -> reply.done);
        return reply;
    }

    /**
     * Signs a new user up through the sign-up requests (register.registerRequest with the OTP the
     * stand-in "sends", register.completeRegistration), stored as the sign-up screens store them.
     */
    protected static Backend.User signIn(String number, String iso) {
        // The number and ISO code are stored before the first request is built, in the same places
        // the sign-up screens use.
        VimoDataManager.getManager().setMyNumber(number);
        VimoDataManager.getManager().setIsoCountryCode(iso);
        ContactConfig.getInstance().setIsoCountryCode(iso);
        PreferenceManager.getPreference().addPreference("isoCountryCode", iso);
        RequestParam param = VimoRequestParam.myParam();
        param.addParam("phoneno", number);
        signUpStep(param, RequestID.ServiceSignup);
        RequestParam otp = VimoRequestParam.myParam();
        // The OTP the backend made for the preceding ServiceSignup; it is read only after that
        // step's reply has arrived.
        otp.addParam("otp", server.backend.lastOtp);
        signUpStep(otp, RequestID.ServiceSignupCompleted);
        return server.backend.userByNumber(number);
    }

    /** Sends one sign-up request and stores its decoded reply as the sign-up screens do. */
    private static void signUpStep(RequestParam param, RequestID id) {
        Reply reply = request(param, id, "authorization");
        // A null response means the failure callback ran, so its code and message appear in the
        // assertion.
        assertNotNull(id.name() + ": " + reply.code + " " + reply.message, reply.response);
        // The raw reply is decoded by the app's own code, and the result is then handed to
        // ResponseHelper under the same request id.
        Object result = VimoSocketNetwork.network().processServerResponse(reply.response, reply, id.myReqId());
        assertNotNull(id.name() + ": " + reply.message, result);
        ResponseHelper.processResponse(result, id.myReqId());
    }

    protected static File logFile() {
        // Resolved against the current application's files directory, so the path follows the
        // application of the running test.
        return new File(app().getFilesDir(), "vimo_log.txt");
    }
}
