/*
 * Runs one Linphone SIP core for the app. The constructor copies config resources into the files
 * directory, and initSipLibrary creates and starts the core. The core's GlobalState On callback
 * then configures the core and registers with a switch whose address and credentials come from
 * SipConfiguration and saved preferences. Registration and call state callbacks update
 * currentStatus and the call sessions, drive ringing, audio focus, routing and proximity screen
 * blanking, and are broadcast as sipStatusUpdate intents. A 20 ms timer posts core iterations to
 * the main looper. destroySipLibrary tears the core down and replaces the singleton with a fresh
 * instance.
 */
package com.brivovik.sipmno;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.brivovik.contacts.manager.ContactPreferences;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.PhoneNumber;
import com.brivovik.contacts.model.RecentCalls;
import com.brivovik.network.NetworkManager;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.manager.AppController;
import com.brivovik.sipmno.model.SipAuthInfo;
import com.brivovik.sipmno.receivers.BluetoothManager;
import com.brivovik.sipmno.receivers.KeepAliveReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.AuthMethod;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;
import org.linphone.core.ConfiguringState;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.core.Event;
import org.linphone.core.Factory;
import org.linphone.core.Friend;
import org.linphone.core.FriendList;
import org.linphone.core.GlobalState;
import org.linphone.core.InfoMessage;
import org.linphone.core.PayloadType;
import org.linphone.core.PresenceModel;
import org.linphone.core.ProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.RegistrationState;
import org.linphone.core.SubscriptionState;
import org.linphone.core.TransportType;
import org.linphone.core.VersionUpdateCheckResult;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

public class SipManager implements CoreListener,
        SensorEventListener, SipVariables {

    public static final String TAG = "SipManager";

    /**
     * Singleton returned by getManager. resetManager replaces it, so code holding an older
     * reference keeps the torn-down object and that object's fields.
     */
    public static SipManager ourInstance;
    public static final int LINPHONE_VOLUME_STREAM = AudioManager.STREAM_VOICE_CALL;
    /*
    Constants defined for preference to enable/disabled incoming call notification sound
     */
    public static final String IncomingCallNotificationSound = "IncomingCallNotificationSound";

    /*
    Important context to access shared preference, broadcast receiver and many more important stuff.
     */
    public static Context appContext;
    /**
     * Bound to the main looper, so every core iterate posted by timerTask runs on the main thread.
     * It is static, so it outlives resetManager.
     */
    public static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Header names sent on outgoing calls and looked up on incoming ones. makeCall sends the name
     * itself as the value, and isVideoCall(Call) and isAppCall test only whether the header is
     * present.
     */
    public final String HEADER_FREE_CALL_KEY = "X-freecall";
    public final String HEADER_VIDEO_CALL_KEY = "X-videocall";

    public String basePath;
    public Timer scheduledTimer;
    /**
     * Holds the Runnable most recently posted by timerTask; it is replaced on every tick, and
     * destroySipLibrary removes it from mHandler.
     */
    public Runnable sipIterator = null;

    /**
     * Registered for screen on and off in startSipLibrary and unregistered in destroySipLibrary.
     */
    public BroadcastReceiver keepAliveReceiver = new KeepAliveReceiver();

    /**
     * Linphone Core resources
     */
    public Core linphoneCore = null;
    /**
     * Sessions of calls known to this manager. onCallStateChanged adds one for each incoming call
     * that is not answered busy, and getCallSession searches this list to route later states of a
     * Call. Outgoing calls from makeCall appear here only after the caller adds them through
     * addCallSession.
     */
    public ArrayList<VCallSession> callSessionList = new ArrayList<>();
    public MediaPlayer mRingerPlayer;
    public SipManagerListener sipListener;
    /**
     * Holds one of the REGISTRATION_ constants. initSipLibrary creates a core only from
     * REGISTRATION_NONE, onRegistrationStateChanged follows the core's registration, and
     * destroySipLibrary returns the value to REGISTRATION_NONE.
     */
    public int currentStatus = REGISTRATION_NONE;
    public Vibrator mVibrator;
    public PowerManager.WakeLock mProximityWakelock;
    public SensorManager mSensorManager;
    public Sensor mProximity;
    public AudioManager mAudioManager;

    /**
     * Linphone configuration files
     */
    public String linphoneConfigFile;
    public String linphoneFactoryConfigFile;
    public String ringBackFile;
    public String userCertificatePath;

    /**
     * Rest of the helper stuff
     */
    public int frontCameraId = 0;
    public int backCameraId = 0;
    /**
     * True only while destroySipLibrary runs its teardown; it is false again before the manager is
     * reset.
     */
    public boolean destroyingSipStack = false;
    /**
     * Guards configureCodecs so codecs are set on the first successful registration only;
     * destroySipLibrary clears it.
     */
    public boolean isCodecsConfigured = false;
    public boolean mProximitySensingEnabled = false;
    /**
     * Set when requestAudioFocus is granted. While it is true, further focus requests are skipped,
     * and callEnded clears it once no call remains in the core.
     */
    public boolean mAudioFocused = false;
    private AudioManager.OnAudioFocusChangeListener mRingFocusListener = null;
    /**
     * Switch credentials and transport. startSipLibrary reloads this from SipConfiguration, and
     * callRegistration overwrites its switch fields from preferences just before registering.
     */
    public SipAuthInfo sipAuthInfo = null;

    /*
    Current registration status of application
     */
    public static final int REGISTRATION_NONE = 0;
    public static final int REGISTRATION_PROGRESS = 1;
    public static final int REGISTRATION_SUCCESS = 2;
    public static final int REGISTRATION_FAILED = 3;
    /**
     * initSipLibrary treats this value like any status other than NONE or SUCCESS, so it stops the
     * service.
     */
    public static final int KEEP_ALIVE_PROCESS = 4;

    public static final int SipCallIdle = 0;
    public static final int SipCallReceived = 1;
    public static final int SipCallInitialized = 2;
    public static final int SipCallProgress = 3;
    public static final int SipCallRinging = 4;
    public static final int SipCallEarlyMedia = 5;
    public static final int SipCallConnected = 6;
    public static final int SipCallStreamsRunning = 7;
    public static final int SipCallPausing = 8;
    public static final int SipCallpaused = 9;
    public static final int SipCallResuming = 10;
    public static final int SipCallRefered = 11;
    public static final int SipCallError = 12;
    public static final int SipCallEnd = 13;
    public static final int SipCallPausedByRemote = 14;
    public static final int SipCallUpdatedByRemote = 15;
    public static final int SipCallIncomingEarlyMedia = 16;
    public static final int SipCallUpdating = 17;
    public static final int SipCallReleased = 18;
    public static final int SipCallEarlyUpdatedByRemote = 19;
    public static final int SipCallEarlyUpdating = 20;

    /**
     * Get instance of sip manager
     */
    public static SipManager getManager() {
        // Creates the instance lazily on first use. The constructor copies config files and looks
        // up system services, so the first call does disk work.
        if (ourInstance == null) {
            ourInstance = new SipManager();
        }
        return ourInstance;
    }

    public boolean anyActiveCall() {
        // True while the core reports at least one call in any state; false when no core exists.
        return linphoneCore != null && linphoneCore.getCalls().length > 0;
    }

    public boolean isDestroyingSipStack() {
        return destroyingSipStack;
    }

    /**
     * Delete the linphone config files and create a fresh manager
     */
    public static void resetManager() {
        // Deletes the user config, factory config and root CA copies so the new instance's
        // constructor copies them fresh from raw resources. The XSD, vCard grammar and ringback
        // copies are kept. The old instance is dropped without stopping its core, so
        // destroySipLibrary calls this only after its own teardown.
        String basePath = appContext.getFilesDir().getAbsolutePath();
        File linphoneConfigFile = new File(basePath + "/.linphonerc");
        if (linphoneConfigFile.exists()) {
            boolean deleteStatus = linphoneConfigFile.delete();
            SipLog.message("Config file 1 delete status " + deleteStatus);
        }

        File factoryConfigFile = new File(basePath + "/linphonerc");
        if (factoryConfigFile.exists()) {
            boolean deleteStatus = factoryConfigFile.delete();
            SipLog.message("Config file 2 delete status " + deleteStatus);
        }

        File linphoneKeyStoreFile = new File(basePath + "/rootca.pem");
        if (linphoneKeyStoreFile.exists()) {
            boolean deleteStatus = linphoneKeyStoreFile.delete();
            SipLog.message("Config file 3 delete status " + deleteStatus);
        }
        ourInstance = new SipManager();
    }

    /**
     * Wall-clock milliseconds since the epoch, widened to double.
     */
    public static double getCurrentTime() {
        return System.currentTimeMillis();
    }

    public void initSipLibrary() {

        SipLog.sipTrace(TAG, "initSipLibrary");

        /*
        Don't try to start the sip library multiple times if it is already in progress or running
         */
        if (currentStatus == SipManager.REGISTRATION_NONE) {
            // Marking progress before any work means a second call during startup falls into the
            // final else branch and stops the service instead of creating another core.
            currentStatus = SipManager.REGISTRATION_PROGRESS;
            try {
                /*
                Create sip engine configuration
                 */
                Factory.instance().setDebugMode(SipConfiguration.getInstance().isDebugMode(),
                        "Linphone");

                // The core reads the user and factory configs copied by the constructor. start
                // then brings the core to GlobalState On, and onGlobalStateChanged answers that
                // state with configuration and registration.
                linphoneCore = Factory.instance()
                        .createCore(linphoneConfigFile, linphoneFactoryConfigFile, appContext);
                if (linphoneCore == null) {
                    SipLog.error("SipManager :: initSipLibrary :: Invalid linphone core is created");
                    return;
                }

                SipLog.message("SipManager :: initSipLibrary :: linphone core is created successfully");

                linphoneCore.addListener(this);
                linphoneCore.start();

                scheduledTimer = new Timer();
                // Ticks every 20 ms from time 0, and each tick posts one iterate to the main
                // looper; those iterations drive the core and its listener callbacks.
                scheduledTimer.schedule(timerTask, 0, 20);
            } catch (RuntimeException exception) {
                // Any failure to create or start the core ends in stopSipService, which tears down
                // only when a core exists.
                SipLog.sipTrace(TAG, "Going to stop sip service :: " +
                        "Unable to create sip core configuration :: " + exception.getMessage());
                stopSipService();
            } catch (UnsatisfiedLinkError error) {
                SipLog.error("Going to stop sip service :: " +
                        "Got link error while creating SIP core configuration :: " + error.getMessage());

                stopSipService();
            } catch (Exception e) {
                SipLog.sipTrace(TAG, "Going to stop sip service :: initSipLibrary ::: " + e.toString());
                stopSipService();
            }
        } else if (currentStatus == REGISTRATION_SUCCESS) {
            // Already registered: the listener is told the current status, and nothing is started.
            SipLog.sipTrace(TAG, "Current sip registration status is " + currentStatus);
            if (sipListener != null) {
                sipListener.sipRegistrationState(currentStatus, "");
            }
        } else {
            // Registration in progress, failed or in keep-alive: the service is stopped rather
            // than started again.
            SipLog.sipTrace(TAG, "Going to stop sip service :: " +
                    "Current sip registration status is " + currentStatus);
            stopSipService();
        }
    }

    public VCallSession newCallSession(VCall vCall) {
        // Wraps one call in a new session; adding the session to callSessionList is left to the
        // caller.
        VCallSession vCallSession = new VCallSession();
        vCallSession.addCall(vCall);
        return vCallSession;
    }

    public VCall makeCall(String numberToCall, boolean isVideoCall, boolean isFreeCall,
                          Map<String, String> xHeaders) {
        SipLog.sipTrace(TAG, "makeCall : " + numberToCall);
        VCall vCall = null;
        if (linphoneCore == null) {
            SipLog.sipTrace(TAG, "Linphone is not initialized properly");
        } else {
            try {
                String realm = linphoneCore.getDefaultProxyConfig().getDomain();

                String host = "sip:" + numberToCall + "@" + realm;
                SipLog.sipTrace(TAG, "Identity ::: " + host);


                Address linphoneAddress = linphoneCore.interpretUrl(host);
                // Uses the same transport as registration: TLS when sipAuthInfo says TLS,
                // otherwise TCP.
                if (sipAuthInfo.isTls()) {
                    linphoneAddress.setTransport(TransportType.Tls);
                } else {
                    linphoneAddress.setTransport(TransportType.Tcp);
                }

                CallParams params = this.linphoneCore.createCallParams(null);

                // Headers are added in this order: switch headers from sipAuthInfo, then the video
                // and free-call markers, then the caller's xHeaders.
                params.enableEarlyMediaSending(true);
                /*
                Add the switch's custom x headers
                 */
                if (sipAuthInfo.getxHeaders() != null) {
                    for (String key : sipAuthInfo.getxHeaders().keySet()) {
                        params.addCustomHeader(key, sipAuthInfo.getxHeaders().get(key));
                    }
                }

                params.enableAudio(true);
                params.enableVideo(isVideoCall);
                if (isVideoCall) {
                    params.addCustomHeader(HEADER_VIDEO_CALL_KEY, HEADER_VIDEO_CALL_KEY);
                }

                if (isFreeCall) {
                    params.addCustomHeader(HEADER_FREE_CALL_KEY, HEADER_FREE_CALL_KEY);
                }

                if (xHeaders != null) {
                    for (String key : xHeaders.keySet()) {
                        params.addCustomHeader(key, xHeaders.get(key));
                    }
                }

                // A null result from the core means no call was started, and makeCall then returns
                // null. A returned VCall is not added to any session here.
                Call outgoingCall = this.linphoneCore.inviteAddressWithParams(linphoneAddress, params);

                if (outgoingCall != null) {
                    vCall = getCall(outgoingCall, false, isFreeCall, isVideoCall);
                    SipLog.sipTrace(TAG, "Call is establized");
                }

            } catch (Exception exception) {
                exception.printStackTrace();
                SipLog.sipTrace(TAG, "Unable to make call");
            }
        }
        return vCall;
    }

    public VCallSession getCurrentCallSession() {
        // Returns the first session reporting isActive, in list order, or null. onCallStateChanged
        // answers a new incoming call busy whenever this is non-null.
        for (VCallSession vCallSession : callSessionList) {
            if (vCallSession.isActive()) {
                return vCallSession;
            }
        }
        return null;
    }

    public void addCallSession(VCallSession vCallSession) {
        callSessionList.add(vCallSession);
    }

    public void removeCallSession(VCallSession vCallSession) {
        callSessionList.remove(vCallSession);
    }

    public RecentCalls getRecentCall(VCallSession session) {
        // Builds a recent-call entry from the session's current call. If the remote number matches
        // a contact by E.164, that contact's stored numbers are used; otherwise the raw remote
        // number and its formatted form are used.
        VCall vCall = session.getCurrentCall();
        RecentCalls recentCalls = new RecentCalls();
        PhoneNumber number = ContactsManager.getManager().getPhoneNumberByE164(vCall.getRemoteNumber());
        if (number == null) {
            recentCalls.setDialedNumber(vCall.getRemoteNumber());
            recentCalls.setActualNumber(ContactsManager.getManager().getFormattedNumber(vCall.getRemoteNumber()));

        } else {
            recentCalls.setPhoneNumber(number);
            recentCalls.setDialedNumber(number.getPhNumber());
            recentCalls.setActualNumber(number.getActualNumber());
        }
        recentCalls.setCallType(vCall.getCallType());
        recentCalls.setCallerId(vCall.getCallerId());
        recentCalls.setIsVoipCall(vCall.isAppCall());
        return recentCalls;
    }

    public String getRegisteredDomain() {
        // Null when there is no core or no default proxy.
        if (linphoneCore != null) {
            ProxyConfig defaultProxyConfig = linphoneCore.getDefaultProxyConfig();
            if (defaultProxyConfig != null) {
                return defaultProxyConfig.getDomain();
            }
        }
        return null;
    }

    public void terminateAllCalls() {
        SipLog.sipTrace(TAG, "terminateAllCalls");
        // Each session terminates its own calls. This method removes nothing from callSessionList.
        if (callSessionList.size() == 0) {
            SipLog.sipTrace(TAG, "No call session available");
        } else {
            for (VCallSession vCallSession : callSessionList) {
                vCallSession.terminateAllCalls();
            }
        }
    }

    /*
    Switch camera
     */
    public void switchCamera(VCall vCall, boolean isFrontCamera) {
        SipLog.sipTrace(TAG, "switchCamera :: " + isFrontCamera);
        // Device names come from the core. frontCameraId and backCameraId index into this array,
        // and both start at 0.
        String[] cameras = getLinphoneCore().getVideoDevicesList();

        for (String device : cameras) {
            Logger.sipTrace(TAG, "Video devices list :: " + device);
        }

        if (cameras == null || cameras.length == 0) {
            SipLog.sipTrace(TAG, "Invalid :: switchCamera :: " + isFrontCamera);
            return;
        } else if (isFrontCamera && cameras.length <= frontCameraId) {
            SipLog.sipTrace(TAG, "Cannot use front camera :: switchCamera :: " + isFrontCamera);
            return;
        }

        String newDeviceCamera = null;

        if (isFrontCamera) {
            newDeviceCamera = cameras[frontCameraId];
        } else {
            newDeviceCamera = cameras[backCameraId];
        }

        Logger.sipTrace(TAG, "Switch Camera :: device camera device " + newDeviceCamera);
        // Selecting the device and then updating the call with null params makes the running call
        // switch to the new camera.
        getLinphoneCore().setVideoDevice(newDeviceCamera);
        getLinphoneCore().updateCall(vCall.getLinphoneCall(), null);
    }

    public boolean hasFrontCamera() {
        SipLog.sipTrace(TAG, "hasFrontCamera");
        return AndroidCameraConfiguration.hasFrontCamera();
    }

    public boolean isVideoCall(Call mCall) {
        if (mCall == null) {
            return false;
        }
        // Checks only whether the caller sent the X-videocall header and ignores its value. A call
        // without remote params counts as audio.
        CallParams params = mCall.getRemoteParams();
        return params != null && params.getCustomHeader(HEADER_VIDEO_CALL_KEY) != null;
    }

    public boolean isAppCall(Call mCall) {
        if (mCall == null) {
            return false;
        }
        // The same presence check for X-freecall. For incoming calls, onCallStateChanged passes
        // this result to VCall.setAppCall and uses it to pick the call type.
        CallParams params = mCall.getRemoteParams();
        return params != null && params.getCustomHeader(HEADER_FREE_CALL_KEY) != null;
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    /*
    Posts a linphone core iteration to the main thread on every timer tick
     */
    public TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // A new Runnable is created on every tick and stored in sipIterator, so the field
            // refers only to the latest post.
            sipIterator = new Runnable() {
                @Override
                public void run() {
                    // The null check lets ticks already queued when destroySipLibrary nulls the
                    // core pass without effect.
                    if (linphoneCore != null) {
                        try {
                            linphoneCore.iterate();
                        } catch (Exception exception) {
                            // An exception from iterate is logged here, so it does not escape onto
                            // the main looper.
                            SipLog.error("Exception happened when " +
                                    "something went wrong with network");
                        }
                    }
                }
            };
            mHandler.post(sipIterator);
        }
    };

    private VCall getCall(Call lCall, boolean isIncoming, boolean isAppCall, boolean isVideoCall) {
        // Wraps a core Call; the video flag is passed to setLinphoneCall together with the call.
        VCall vCall = new VCall(isIncoming);
        vCall.setAppCall(isAppCall);
        vCall.setLinphoneCall(lCall, isVideoCall);
        return vCall;
    }

    private VCallSession getCallSession(Call mCall) {
        SipLog.method(this, "getCallSession");
        // Compares the wrapped core Call with equals across every call of every session. Returns
        // null when no session holds the call, for example an outgoing call that was never added
        // or an incoming call answered busy.
        for (VCallSession vCallSession : callSessionList) {
            for (VCall vCall : vCallSession.getCalls()) {
                if (vCall.getLinphoneCall().equals(mCall)) {
                    return vCallSession;
                }
            }
        }
        return null;
    }

    public void setSipListener(SipManagerListener sipManagerListener) {
        sipListener = sipManagerListener;
    }

    public SipManagerListener getSipListener() {
        return sipListener;
    }

    public SipManager() {
        // Sets the incoming call sound preference to true only when it is absent, so an existing
        // choice is kept.
        if (!ContactPreferences.getPreference().contains(IncomingCallNotificationSound)) {
            ContactPreferences.getPreference().addPreference(IncomingCallNotificationSound, true);
        }

        // Read now, and read again in startSipLibrary when the core reaches On.
        this.sipAuthInfo = SipConfiguration.getInstance().getSipAuthInfo();

        // appContext is static and set on every construction, including the one in resetManager.
        appContext = ViMoNetApplication.getApplication();

        basePath = appContext.getFilesDir().getAbsolutePath();
        SipLog.data("basePath :: " + basePath);

        /*
        Create config files during linphone first time initialization
         */
        String xsdPath = basePath + "/lpconfig.xsd";
        // Every path is in the app's files directory. copyFromPackage writes by file name through
        // openFileOutput into that same directory, so each copy lands at the path given here.
        linphoneConfigFile = basePath + "/.linphonerc";
        linphoneFactoryConfigFile = basePath + "/linphonerc";
        String linphoneKeyStoreFile = basePath + "/rootca.pem";
        ringBackFile = basePath + "/ringback.wav";
        String linphoneVcardFile = basePath + "/vcard_grammar";

        // The certificate path is the files directory itself.
        userCertificatePath = basePath + "";
        // Each resource is copied only when its target file is missing, so an existing file is
        // left as it is until resetManager deletes it.
        copyIfNotExist(R.raw.ringback, ringBackFile);

        copyIfNotExist(R.raw.linphonerc_default, linphoneConfigFile);
        copyIfNotExist(R.raw.linphonerc_factory, linphoneFactoryConfigFile);
        copyIfNotExist(R.raw.lpconfig, xsdPath);
        copyIfNotExist(R.raw.rootca, linphoneKeyStoreFile);
        copyIfNotExist(R.raw.vcard_grammar, linphoneVcardFile);

        mAudioManager = ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE));
        PowerManager mPowerManager =
                (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        mVibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        // This wake lock turns the screen off while held; onSensorChanged acquires and releases it
        // during audio calls.
        mProximityWakelock = mPowerManager.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "manager_proximity_sensor");
        mSensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);

        // getDefaultSensor returns null on a device without a proximity sensor.
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    private void copyIfNotExist(int resourceId, String target) {
        File lFileToCopy = new File(target);
        // An existing file is never overwritten on this path.
        if (!lFileToCopy.exists()) {
            copyFromPackage(resourceId, lFileToCopy.getName());
        } else {
            Logger.sipTrace(TAG, "File " + target + " already exist");
        }
    }

    private void copyFromPackage(int resourceId, String target) {
        try {
            // MODE_PRIVATE overwrites any existing file. Errors are only printed.
            FileOutputStream lOutputStream = appContext.openFileOutput(target, Context.MODE_PRIVATE);
            InputStream lInputStream = appContext.getResources().openRawResource(resourceId);
            int readByte;
            // Copies in chunks of up to 8048 bytes until read returns -1. Any exception is printed
            // and the copy stops there.
            byte[] buff = new byte[8048];
            while ((readByte = lInputStream.read(buff)) != -1) {
                lOutputStream.write(buff, 0, readByte);
            }
            lOutputStream.flush();
            lOutputStream.close();
            lInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    Add default phone user agent to linphone core
     */
    private void addUserAgent() {
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(
                    appContext.getPackageName(), 0);

            // When versionName is null, versionCode is used as text.
            String version = packageInfo.versionName;

            if (version == null) {
                version = String.valueOf(
                        appContext.getPackageManager().getPackageInfo(
                                appContext.getPackageName(), 0).versionCode);
            }

            // The agent name comes from sipAuthInfo; the version string is the app's own version.
            linphoneCore.setUserAgent(sipAuthInfo.getAgent(), version);
        } catch (PackageManager.NameNotFoundException ignored) {

            SipLog.sipTrace(TAG, "Add user agent :: start sip library ::: " + ignored.toString());
        }
    }

    private boolean isValidCustomHeaders() {
        // False only when headers are mandatory and none are configured. For example, mandatory
        // with an empty map fails, while optional with an empty map passes.
        return !(sipAuthInfo.isxHeaderMandatory() && sipAuthInfo.getxHeaders().size() == 0);
    }

    /*
     * Register the proxy config and auth info with the switch
     * */

    private void doSipRegistration() {
        SipLog.sipTrace(TAG, "doSipRegistration");

        // Missing credentials stop the service, and missing mandatory headers destroy the library
        // directly. With a core present, both paths end in destroySipLibrary.
        if (sipAuthInfo == null) {
            SipLog.sipTrace(TAG, "Sip auth information is not available");
            stopSipService();
            return;
        } else if (!isValidCustomHeaders()) {
            destroySipLibrary();
            return;
        }

        String domain;
        // TLS registers against the switch domain name, TCP against the switch IP.
        if (sipAuthInfo.isTls()) {
            domain = sipAuthInfo.getSwitchDomain();
        } else {
            domain = sipAuthInfo.getSwitchIp();
        }

        String address = "sip:" + sipAuthInfo.getUsername() + "@" + domain +
                ":" + sipAuthInfo.getSwitchPort();

        try {
            Address lLinphoneAddress = Factory.instance().createAddress(address);
            // A second copy, left unchanged, serves as the identity. The transport and port set
            // below therefore appear only in the server and route address.
            Address identifyAddress = Factory.instance().createAddress(address);

            if (sipAuthInfo.isTls()) {
                lLinphoneAddress.setTransport(TransportType.Tls);
            } else {
                lLinphoneAddress.setTransport(TransportType.Tcp);
                lLinphoneAddress.setPort(sipAuthInfo.getSwitchPort());
            }

            ProxyConfig proxyConfig = linphoneCore.createProxyConfig();
            // The registration expires after 600 seconds unless refreshed.
            proxyConfig.setExpires(600);
            proxyConfig.setIdentityAddress(identifyAddress);

            proxyConfig.setServerAddr(lLinphoneAddress.asStringUriOnly());

            SipLog.data("linphoneAddress.asStringUriOnly() ::  " + lLinphoneAddress.asStringUriOnly());
            proxyConfig.setRoute(lLinphoneAddress.asStringUriOnly());

            // Each configured switch header is set on the proxy config so it goes out with
            // registration.
            for (String key : sipAuthInfo.getxHeaders().keySet()) {
                proxyConfig.setCustomHeader(key, sipAuthInfo.getxHeaders().get(key));
            }

            proxyConfig.enableRegister(true);

            linphoneCore.addProxyConfig(proxyConfig);

            // Username comes from the address and password from sipAuthInfo. userid, ha1 and realm
            // are null, and the entry is bound to the proxy's domain.
            AuthInfo authentication = Factory.instance().createAuthInfo(
                    lLinphoneAddress.getUsername(),
                    null, sipAuthInfo.getPassword(),
                    null, null, proxyConfig.getDomain());

            linphoneCore.addAuthInfo(authentication);
            linphoneCore.setDefaultProxyConfig(proxyConfig);

            // Marking the network reachable lets the core send the registration; the outcome
            // arrives in onRegistrationStateChanged.
            linphoneCore.setNetworkReachable(true);
        } catch (RuntimeException runtimeException) {
            SipLog.error("Unable to do sip registration");
            // When registration setup fails, the fallback switch info is discarded as well before
            // the service stops.
            cleanupErrorPreference();
            stopSipService();
        } catch (Exception e) {
            SipLog.sipTrace(TAG, "startSipLibrary ::: " + e.toString());
            cleanupErrorPreference();
            stopSipService();
        }
    }

    /* Load the switch info from the preferences and register with it */
    private void callRegistration() {
        // Picks one of three preference sets and copies it into sipAuthInfo before registering.
        // The temp set is used when vimoSwitchTempIp exists; otherwise the fallback IoError set
        // when its password exists; otherwise the live set.
        if (linphoneCore != null) {

            if (sipAuthInfo == null) {
                Logger.error("callRegistration :: no reference for auth info");
                return;
            }

            ContactPreferences preference = ContactPreferences.getPreference();

            // This is written before the reads below, so the live set always registers with TLS
            // off, which means TCP to vimoSwitchIp.
            preference.addPreference("vimoSwitchTlsEnabled", false);

            if (preference.getString("vimoSwitchTempIp") == null) {
                if (preference.getString("vimoSwitchIoErrorPass") == null) {
                    SipLog.message("Trying with live new switch info");
                    sipAuthInfo.setPassword(preference.getString("vimoSwitchPassword"));
                    sipAuthInfo.setSwitchDomain(preference.getString("vimoSwitchDomain"));
                    sipAuthInfo.setSwitchIp(preference.getString("vimoSwitchIp"));
                    sipAuthInfo.setSwitchPort(preference.getInteger("vimoSwitchPort"));
                    sipAuthInfo.setTls(preference.getBoolean("vimoSwitchTlsEnabled"));
                    doSipRegistration();

                } else {
                    SipLog.message("Trying with live old switch info");
                    sipAuthInfo.setPassword(preference.getString("vimoSwitchIoErrorPass"));
                    sipAuthInfo.setSwitchDomain(preference.getString("vimoSwitchIoErrorDomain"
                    ));
                    sipAuthInfo.setSwitchIp(preference.getString("vimoSwitchIoErrorIp"));
                    sipAuthInfo.setSwitchPort(preference.getInteger("vimoSwitchIoErrorPort"));
                    sipAuthInfo.setTls(preference.getBoolean("vimoSwitchIoTlsEnabled"));
                    doSipRegistration();
                }

            } else {
                SipLog.message("Trying with dev switch info");
                // The temp set reuses the live vimoSwitchPassword.
                sipAuthInfo.setPassword(preference.getString("vimoSwitchPassword"));
                sipAuthInfo.setSwitchDomain(preference.getString("vimoSwitchTempDomain"));
                sipAuthInfo.setSwitchIp(preference.getString("vimoSwitchTempIp"));
                sipAuthInfo.setSwitchPort(preference.getInteger("vimoSwitchTempPort"));
                sipAuthInfo.setTls(preference.getBoolean("vimoSwitchTempTlsEnabled"));

                doSipRegistration();

            }
        } else {
            SipLog.sipTrace(TAG, "SIP core is null. Need to stop the service");
            stopSipService();
        }
    }

    public void destroySipLibrary() {
        SipLog.sipTrace(TAG, "destroySipLibrary");

        /*
        Check if lib needs to be destroyed, may be network is not available.
        So just return back
         */
        if (AppController.isRunningInForeground()) {
            if (!NetworkManager.getManager().isNetworkAvailable()
                    || NetworkManager.getManager().isAirplaneModeOn(appContext)) {
                SipLog.message("SipManager :: destroy sip :: " +
                        "Looks like there is no internet in this phone.");

                linphoneCore.setNetworkReachable(false);
                return;
            }
        }

        // Teardown order: Bluetooth, then auth and proxy data, the timer task, any queued iterate
        // and the timer. The core is then marked unreachable, stopped and detached from this
        // listener.
        destroyingSipStack = true;
        isCodecsConfigured = false;

        try {
            BluetoothManager.getInstance().destroy();
            /*
            Clear the auth details
             */
            clearUserInfo();

            if (timerTask != null) {
                timerTask.cancel();
            }

            /*
            Remove scheduled run
             */
            if (mHandler != null && sipIterator != null) {
                // Removes an iterate that is still queued on the main looper.
                mHandler.removeCallbacks(sipIterator);
            }

            SipLog.message("canceling scheduled timer");
            scheduledTimer.cancel();

            linphoneCore.setNetworkReachable(false);
            SipLog.message("Destroying sip engine");
            linphoneCore.stop();
            SipLog.message("Removing core listener");
            linphoneCore.removeListener(this);
            SipLog.message("Destroyed sip engine");
        } catch (RuntimeException runtimeException) {
            SipLog.sipTrace(TAG, "Runtime Exception :: Unable to destroy sip library");
        } catch (Exception e) {
            SipLog.sipTrace(TAG, "Exception :: destroySipLibrary ::: " + e.toString());
        } finally {
            try {
                // Unregistering a receiver that was never registered throws on Android, so this
                // step has its own catch.
                if (keepAliveReceiver != null) {
                    appContext.unregisterReceiver(keepAliveReceiver);
                }
            } catch (Exception exception) {
                SipLog.sipTrace(TAG, "Unable to remove keep alive receiver :: " + exception.toString());
            }

            // This runs whether or not teardown threw, so the status is REGISTRATION_NONE again
            // before the manager is reset.
            linphoneCore = null;
            currentStatus = SipManager.REGISTRATION_NONE;
        }

        destroyingSipStack = false;
        /*
        Reset the manager for the next start
         */
        resetManager();
        // After resetManager, getManager returns a new instance with no listener. This broadcast,
        // with stopSipService true and status REGISTRATION_NONE, tells receivers that the stack is
        // down.
        Intent intent = new Intent("com.brivovik.mno.sipStatusUpdate");
        intent.putExtra("com.brivovik.mno.sipStatusUpdate", 0);
        intent.putExtra("stopSipService", true);
        intent.putExtra("sipRegistrationStatus", REGISTRATION_NONE);
        ViMoNetApplication.getApplication().sendBroadcast(intent);
    }

    private void clearUserInfo() {
        SipLog.sipTrace(TAG, "clearUserInfo");
        // Removes all credentials and proxy configs so a new registration starts without stale
        // entries.
        linphoneCore.clearAllAuthInfo();
        linphoneCore.clearProxyConfig();
    }

    public static void stopSipService() {
        SipLog.method(SipManager.getManager(), "stopSipService");
        // Does nothing without a core. getManager may construct an instance just for this check.
        if (SipManager.getLinphoneCore() != null) {
            SipManager.getManager().destroySipLibrary();
        }
    }

    public static Core getLinphoneCore() {
        return getManager().linphoneCore;
    }

    public static String getMyExtensionNumber(String registeredNumber) {
        if (registeredNumber == null)
            return null;
        // Splits at the letter p: 123p45 becomes the formatted +123 followed by ", 45". Without a
        // p, the whole number is formatted with a leading plus sign.
        String[] splitNumber = registeredNumber.split("p");
        if (splitNumber.length > 1) {
            return "" + ContactsManager.getManager().getFormattedNumber("+" + splitNumber[0])
                    + ", " + splitNumber[1];
        } else {
            return ContactsManager.getManager().getFormattedNumber("+" + registeredNumber);
        }
    }

    public void enableSpeaker(boolean mode) {
        try {
            // Any exception from the audio manager is only printed.
            if (mode) {
                mAudioManager.setSpeakerphoneOn(true);
            } else {
                mAudioManager.setSpeakerphoneOn(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Boolean isProximitySensorNearby(final SensorEvent event) {
        float threshold = 4.001f; // <= 4 cm is near

        // values[0] is the reported distance in centimetres.
        float distanceInCm = event.values[0];
        float maxDistance = event.sensor.getMaximumRange();
        SipLog.sipTrace(TAG, "Proximity sensor report [" + distanceInCm + "] , for max range [" + maxDistance + "]");
        // A sensor whose maximum range is at most 4.001 uses that range as the threshold. A binary
        // sensor with range 1.0 reports 0 as near and 1.0 as far. With range 5.0, a reading of 4.0
        // is near and 5.0 is far.
        if (maxDistance <= threshold) {
            // Case binary 0/1 and short sensors
            threshold = maxDistance;
        }
        return distanceInCm < threshold;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public static boolean isFreeCall(int callType) {
        // True for 1, 3 and 5, which are the values getCallType, getIncomingCallType and
        // getMissedCallType return for free calls.
        return callType == 1 || callType == 3
                || callType == 5;
    }

    public static boolean isMissedCall(int callType) {
        // True for 4 and 5, the values getMissedCallType returns, and for 10.
        return callType == 5 || callType == 4 || callType == 10;
    }

    public static boolean isVideoCall(int callType) {
        // True for 6, 8 and 10; 10 also counts as missed in isMissedCall.
        return callType == 6 || callType == 8 || callType == 10;
    }

    public static boolean hasMicrophoneAccess() {
        // Below Android 6.0, permissions are granted at install, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int permission = ContextCompat.checkSelfPermission(ViMoNetApplication.getApplication(),
                Manifest.permission.RECORD_AUDIO);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    public static int getCallType(boolean freeCall) {
        return freeCall ? 1 : 0;
    }


    public static int getMissedCallType(boolean freeCall) {
        return freeCall ? 5 : 4;
    }

    public static int getIncomingCallType(boolean freeCall) {
        return freeCall ? 3 : 2;
    }

    private void callEnded() {
        // Focus is kept while any call remains in the core.
        if (mAudioFocused && !anyActiveCall()) {
            mAudioManager.abandonAudioFocus(null);
            mAudioFocused = false;
        }
        TelephonyManager tm = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Audio mode and routing are reset only when the phone's own telephony is idle, so a
        // cellular call keeps its mode.
        if (tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            SipLog.sipTrace(TAG, "---AudioManager: back to MODE_NORMAL");
            mAudioManager.setMode(AudioManager.MODE_NORMAL);

            SipLog.sipTrace(TAG, "All call terminated, routing back to earpiece");

            routeAudioToReceiver();
        }
    }

    public void routeAudioToReceiver() {
        routeAudioToSpeakerHelper(false);
    }

    private void routeAudioToSpeaker() {
        routeAudioToSpeakerHelper(true);
    }

    private void routeAudioToSpeakerHelper(boolean speakerOn) {
        SipLog.sipTrace(TAG, "Routing audio to " + (speakerOn ? "speaker" : "earpiece") +
                ", disabling bluetooth audio route");

        // On devices flagged by Hacks, the mode is set to MODE_IN_CALL before the speaker is
        // toggled.
        if (Hacks.needGalaxySAudioHack()) {
            setAudioModeIncallForGalaxyS();
        }
        enableSpeaker(speakerOn);
    }

    private void setAudioManagerInCallMode() {
        /*
        Set audio manager in call mode if needed
         */
        if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            SipLog.sipTrace(TAG, "[AudioManager] already in MODE_IN_COMMUNICATION, skipping...");
            return;
        }
        SipLog.sipTrace(TAG, "[AudioManager] Mode: MODE_IN_COMMUNICATION");
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    private void setAudioModeIncallForGalaxyS() {
        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
    }

    private void setNetworkTrue() {
        // Marks the core reachable only when the network is up, a core exists and registration is
        // in progress.
        if (NetworkManager.getManager().isNetworkAvailable()) {
            if (this.linphoneCore != null) {
                if (currentStatus == SipManager.REGISTRATION_PROGRESS) {
                    SipLog.sipTrace(TAG, "onNetworkReachable :: Updating network reachable status in sip");
                    this.linphoneCore.setNetworkReachable(true);
                }
            }
        }
    }

    @Override
    public void onAuthenticationRequested(final Core core, final AuthInfo authInfo, final AuthMethod method) {
        // Only logged; credentials are supplied in advance by doSipRegistration.
        SipLog.sipTrace(TAG, "onAuthenticationRequested");
    }

    @Override
    public void onCallEncryptionChanged(Core core, Call call, boolean on, String authenticationToken) {
        SipLog.sipTrace(TAG, "onCallEncryptionChanged");
    }

    @Override
    public void onCallStatsUpdated(Core core, final Call call, final CallStats stats) {
        SipLog.sipTrace(TAG, "onCallStatsUpdated");
    }

    @Override
    public void onCallCreated(Core core, final Call call) {
        SipLog.sipTrace(TAG, "onCallCreated");
    }

    @Override
    public void onCallStateChanged(Core core, final Call call, Call.State state, final String message) {
        SipLog.sipTrace(TAG, "callState :: " + state);
        // Every call state change is broadcast with the state's integer value. Incoming calls add
        // number, type and caller extras, and End can add missed-call extras.
        Intent intent = new Intent("com.brivovik.mno.sipStatusUpdate");
        intent.putExtra("com.brivovik.mno.sipStatusUpdate", 1);
        intent.putExtra("sipCurrentCallStatus", state.toInt());

        if (state == Call.State.IncomingReceived) {
            // Whether an incoming call is free or video comes from the caller's marker headers.
            VCall vCall = getCall(call, true,
                    isAppCall(call), isVideoCall(call));

            SipLog.message("Received an incoming call");
            SipLog.message("Incoming Call From :: " + vCall.getRemoteNumber());

            intent.putExtra("sipDialedNumber", vCall.getRemoteNumber());

            // Incoming calls are tagged with the missed type up front: 5 for free calls and 4
            // otherwise, the same values getMissedCallType returns. Free calls get the caller ID
            // "free", others the remote display name.
            if (isAppCall(call)) {
                intent.putExtra("sipCallType", 5);
                intent.putExtra("sipCallerId", "free");
            } else {
                intent.putExtra("sipCallType", 4);
                intent.putExtra("sipCallerId", call.getRemoteAddress().getDisplayName());
            }
            // With another active session, the new call is answered busy and gets no session, so
            // its later states find none.
            if (getCurrentCallSession() != null) {
                SipLog.sipTrace(TAG, "Already user is in another call. Sending busy tone...");
                vCall.busy();
            } else {
                // Ring-stream focus is requested before the ringtone starts. The session is added
                // so that later states of this call reach it.
                requestAudioFocus(AudioManager.STREAM_RING);

                startRinging();
                addCallSession(newCallSession(vCall));
            }
        } else {
            VCallSession session = getCallSession(call);
            if (state == Call.State.OutgoingInit) {
                // Outgoing calls set communication mode and voice-stream focus at once, then route
                // to Bluetooth if a headset is available.
                setAudioManagerInCallMode();
                requestAudioFocus(LINPHONE_VOLUME_STREAM);
                //Enable bluetooth here
                startBluetooth();


            } else if (state == Call.State.Connected) {
                // Proximity screen blanking is used only for audio calls.
                enableProximitySensing(!isVideoCall(call));
                stopRingtone();

                if (session != null && session.isIncomingCall()) {
                    // Incoming calls switch from ringtone mode to communication mode here. The
                    // focus request acts only if the ring-time request was denied, because a
                    // granted one already set mAudioFocused.
                    setAudioManagerInCallMode();
                    requestAudioFocus(LINPHONE_VOLUME_STREAM);
                }

                if (Hacks.needSoftvolume()) {
                    SipLog.sipTrace(TAG, "Using soft volume audio hack");
                    // adjustVolume(0) raises the voice stream by one step, because only negative
                    // values lower it.
                    adjustVolume(0); // Synchronize
                }
            } else if (state == Call.State.StreamsRunning) {
                startBluetooth();
                setAudioManagerInCallMode();
            }

            // Error resets sensing and audio here, then also reaches the session through the final
            // else branch below.
            if (state == Call.State.Error) {
                enableProximitySensing(false);
                callEnded();
            }

            if (state == Call.State.End) {
                enableProximitySensing(false);
                callEnded();
                enableSpeaker(false);
                stopRingtone();

                // End with no session gets only the audio cleanup above.
                if (session == null) {
                    SipLog.sipTrace(TAG, "No call session found :: " + state);
                } else if (session.getListener() == null) {

                    SipLog.sipTrace(TAG, "No call listener found :: " + state);

                    // A missed call is an incoming call that was neither answered nor rejected by
                    // the user. With no call screen to log it, the caller goes with the broadcast.
                    if (!session.isCallAnswered() && session.isIncomingCall()
                            && !session.isRejectedByUser()) {
                        intent.putExtra("needMissedCallNotification", true);
                        intent.putExtra("sipDialedNumber", session.getCurrentCall().getRemoteNumber());
                        intent.putExtra("sipCallType", session.getCurrentCall().getCallType());
                        intent.putExtra("sipCallerId", session.getCurrentCall().getCallerId());
                    }
                    // This is the only place that removes a session. When a listener is attached,
                    // the session is not removed here after End.
                    removeCallSession(session);
                } else {
                    /*
                   Handle missed call notification in sip service itself
                   */
                    if (!session.isCallAnswered() && session.isIncomingCall()
                            && !session.isRejectedByUser()) {
                        intent.putExtra("needMissedCallNotification", true);
                    }

                    // The remote X-VimoCause header, if sent, goes to the session together with
                    // the state.
                    CallParams params = call.getRemoteParams();
                    session.onCall(state.toInt(), params != null ? params.getCustomHeader("X-VimoCause")
                            : null);
                }
            } else {
                if (session != null) {
                    CallParams params = call.getRemoteParams();
                    session.onCall(state.toInt(), params != null ? params.getCustomHeader("X-VimoCause")
                            : null);
                } else {
                    SipLog.sipTrace(TAG, "No call session found :: " + state);
                }
            }
        }

        // Sent for every state, including those of calls answered busy.
        ViMoNetApplication.getApplication().sendBroadcast(intent);
    }


    /**
     * This will monitor and gives the information about network
     *          1] Network is down (no internet)
     *          2] Network is available
     * */
    @Override
    public void onNetworkReachable(Core lc, final boolean reachable) {
        // Only logged. Reachability is set by doSipRegistration, destroySipLibrary and
        // setNetworkTrue.
        SipLog.sipLog("onNetworkReachable :: " + reachable);
    }

    /**
     * Manage the proxy registration status
     *          1] Registration start
     *          2] Registration successful
     *          3] Registration successful and cleared
     *          5] Registration failed
     * */
    @Override
    public void onRegistrationStateChanged(final Core core,
                                           ProxyConfig cfg,
                                           final RegistrationState cstate,
                                           final String smessage) {
        SipLog.sipTrace(TAG, "registrationState :: " + cstate);
        // None, Progress and Ok map to their own constants. Every other state, including Cleared
        // and Failed, maps to REGISTRATION_FAILED.
        if (RegistrationState.None == cstate) {
            currentStatus = REGISTRATION_NONE;
        } else if (RegistrationState.Progress == cstate) {
            currentStatus = REGISTRATION_PROGRESS;
        } else if (RegistrationState.Ok == cstate) {
            SipLog.message("Configure codecs");
            // Codecs are set before the status becomes success, once for each core.
            configureCodecs();
            currentStatus = REGISTRATION_SUCCESS;
        } else {
            currentStatus = REGISTRATION_FAILED;
        }

        Intent intent = new Intent("com.brivovik.mno.sipStatusUpdate");
        intent.putExtra("com.brivovik.mno.sipStatusUpdate", 0);

        if (RegistrationState.Failed == cstate) {
            SipLog.error("SIP Registration Failed :: " + smessage);

            intent.putExtra("stopSipService", true);

            // A failure with no message stops the service and leaves saved switch info unchanged.
            if (smessage == null) {
                stopSipService();
                SipLog.sipTrace(TAG, "Unknown error :: No sip error message to check. Just stopping the sip service");
            } else {
                // A network-down failure keeps the service running and the switch info unchanged.
                if (smessage.contains("network down")) {
                    intent.putExtra("appNetworkDown", true);
                    Logger.error("SipManager :: Network is down :: " +
                            "Don't do anything here. Because service should be keep running...");
                } else {
                    stopSipService();
                    // Other failures rotate switch info. If a fallback set exists, it is cleared
                    // so the next attempt uses the live set; otherwise the live set is moved into
                    // the fallback keys and a reload is requested. For example: live fails and
                    // becomes fallback, the next start uses the fallback, and if that fails too it
                    // is dropped.
                    if (ContactPreferences.getPreference().getString("vimoSwitchIoErrorPass") != null) {
                        Logger.error("VIMOSWITCH_ERROR_PASS :: not null :: trying to clear old switch info");
                        cleanupErrorPreference();
                    } else {
                        Logger.error("VIMOSWITCH_ERROR_PASS :: not available :: trying to copy new switch info");
                        cleanupPreference();
                        intent.putExtra("reloadSwitchInfo", true);
                    }
                }

                /*
                On forbidden or unauthorized, drop both switch infos and ask for a reload
                 */
                if (smessage.equalsIgnoreCase("Forbidden")
                        || smessage.equalsIgnoreCase("Unauthorized")) {
                    cleanupPreference();
                    cleanupErrorPreference();
                    intent.putExtra("reloadSwitchInfo", true);

                    /*
                    Ask for a token refresh
                     */
                    intent.putExtra("token", true);
                }
            }
        } else {
            SipLog.sipTrace(TAG, "SIP Registration status message :: " + smessage);
            // A non-failure status whose message mentions service unavailable or network down is
            // flagged as network down too.
            if (smessage != null && (smessage.contains("Service unavailable")
                    || smessage.contains("network down"))) {
                intent.putExtra("appNetworkDown", true);
            }
        }
        // When stopSipService tore down the current instance above, destroySipLibrary has already
        // reset currentStatus to REGISTRATION_NONE, and that is the value sent.
        intent.putExtra("sipRegistrationStatus", currentStatus);
        if (smessage != null) {
            intent.putExtra("msg", smessage);
        }
        ViMoNetApplication.getApplication().sendBroadcast(intent);
    }

    private void cleanupErrorPreference() {
        Logger.method(this, "cleanupErrorPreference");
        ContactPreferences preference = ContactPreferences.getPreference();
        // Drops the fallback switch set.
        preference.removePreference("vimoSwitchIoErrorIp");
        preference.removePreference("vimoSwitchIoErrorDomain");
        preference.removePreference("vimoSwitchIoErrorPort");
        preference.removePreference("vimoSwitchIoErrorPass");
        preference.removePreference("vimoSwitchIoTlsEnabled");
    }

    private void cleanupPreference() {
        Logger.method(this, "cleanupPreference");
        ContactPreferences preference = ContactPreferences.getPreference();
        // Copies the live switch set into the fallback keys and then deletes the live keys, so
        // callRegistration picks the fallback on its next run.
        preference.addPreference("vimoSwitchIoErrorIp",
                preference.getString("vimoSwitchIp"));
        preference.addPreference("vimoSwitchIoErrorDomain",
                preference.getString("vimoSwitchDomain"));
        preference.addPreference("vimoSwitchIoErrorPort",
                preference.getInteger("vimoSwitchPort"));
        preference.addPreference("vimoSwitchIoErrorPass",
                preference.getString("vimoSwitchPassword"));
        preference.addPreference("vimoSwitchIoTlsEnabled",
                preference.getBoolean("vimoSwitchTlsEnabled"));

        preference.removePreference("vimoSwitchIp");
        preference.removePreference("vimoSwitchDomain");
        preference.removePreference("vimoSwitchPort");
        preference.removePreference("vimoSwitchPassword");
        preference.removePreference("vimoSwitchTlsEnabled");
    }

    private void startBluetooth() {
        // Routes to Bluetooth only when a headset is available.
        if (BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            BluetoothManager.getInstance().routeAudioToBluetooth();
        }
    }

    private void startRinging() {
        // When the user has turned the incoming call sound off, the method returns before any
        // routing, vibration or ringtone.
        if (!ContactPreferences.getPreference().getBoolean(appContext.getString(R.string.ss_incoming_call_notification_sound))) {
            SipLog.error("User disabled incoming call notification sound in app settings");
            return;
        }

        // The ringtone plays through the speaker in ringtone mode.
        routeAudioToSpeaker();

        mAudioManager.setMode(AudioManager.MODE_RINGTONE);


        if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ||
                mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            if (mVibrator != null) {
                SipLog.sipTrace(TAG, "Device is not in silent mode");
                // Vibrates 1 s, pauses 1 s, and repeats from index 1 until cancel. Skipped when
                // the ringer is silent.
                long[] pattern = {0, 1000, 1000};
                mVibrator.vibrate(pattern, 1);
            }
        }

        try {
            // An existing player means ringing is already under way, so a later incoming call does
            // not restart it.
            if (mRingerPlayer == null) {
                SipLog.message("Start playing ringtone...");
                // The ring-stream request is skipped if focus is already held. The second request,
                // made with mRingFocusListener, takes music-stream focus, and stopRingtone gives
                // that focus back.
                requestAudioFocus(AudioManager.STREAM_RING);
                mRingFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                    }
                };
                mAudioManager.requestAudioFocus(mRingFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                // Loops the configured ringtone until stopRingtone is called.
                mRingerPlayer = MediaPlayer.create(appContext, SipConfiguration.getInstance().getRingtone());
                mRingerPlayer.setLooping(true);
                mRingerPlayer.start();
            } else {
                SipLog.sipTrace(TAG, "already ringing");
            }
        } catch (Exception e) {
            SipLog.sipTrace(TAG, "Can not handle incoming call");
        }
    }

    private void stopRingtone() {
        // Each step checks its own state, so a call when nothing is ringing only resets mode and
        // routing.
        if (mRingerPlayer != null) {
            mRingerPlayer.stop();
            mRingerPlayer.release();
            mRingerPlayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        if (mRingFocusListener != null) {
            mAudioManager.abandonAudioFocus(mRingFocusListener);
            mRingFocusListener = null;
        }

        if (Hacks.needGalaxySAudioHack()) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }

        // With a Bluetooth headset present, routing is left unchanged.
        if (!BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            SipLog.sipLog("Stopped ringing, routing back to earpiece");
            routeAudioToReceiver();
        }
    }

    private void adjustVolume(int i) {
        // Moves the voice stream one step, lower for negative i and higher otherwise, and shows
        // the volume UI.
        mAudioManager.adjustStreamVolume(
                LINPHONE_VOLUME_STREAM,
                i < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_SHOW_UI);
    }

    private void requestAudioFocus(int stream) {
        SipLog.method(this, "requestAudioFocus");
        // Once focus is granted, later calls do nothing, whatever stream they pass. callEnded
        // resets mAudioFocused to false once no call is left.
        if (!mAudioFocused) {
            int res = mAudioManager.requestAudioFocus(null, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            SipLog.sipTrace(TAG, "Audio focus requested: " + (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                mAudioFocused = true;
        }
    }

    @Override
    public void onDtmfReceived(Core core, final Call call, final int dtmf) {
        SipLog.sipTrace(TAG, "onDtmfReceived");
    }

    private void enableProximitySensing(boolean enable) {
        // The flag makes repeated calls in either direction do nothing. Disabling also releases
        // the wake lock so the screen comes back on.
        if (enable) {
            if (!mProximitySensingEnabled) {
                mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
                mProximitySensingEnabled = true;
            }
        } else {
            if (mProximitySensingEnabled) {
                mSensorManager.unregisterListener(this);
                mProximitySensingEnabled = false;

                if (mProximityWakelock.isHeld())
                    mProximityWakelock.release();
            }
        }
    }

    @Override
    public void onEcCalibrationAudioInit(Core core) {
        SipLog.sipTrace(TAG, "onEcCalibrationAudioInit");
    }

    @Override
    public void onEcCalibrationAudioUninit(Core core) {
        SipLog.sipTrace(TAG, "onEcCalibrationAudioUninit");
    }

    @Override
    public void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {
        SipLog.sipTrace(TAG, "onEcCalibrationResult");
        // After echo calibration, the mode returns to normal and the focus held without a listener
        // is given up.
        AudioManager audioManager = (AudioManager) appContext.getApplicationContext().
                getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        mAudioManager.abandonAudioFocus(null);
        SipLog.sipTrace(TAG, "Set audio mode on 'Normal'");
    }

    @Override
    public void onCallLogUpdated(Core core, final CallLog newcl) {
        SipLog.sipTrace(TAG, "onCallLogUpdated :: " + newcl.toStr());
    }

    @Override
    public void onIsComposingReceived(Core core, final ChatRoom cr) {
        SipLog.sipTrace(TAG, "onIsComposingReceived");
    }

    @Override
    public void onMessageReceived(Core core, final ChatRoom cr, final ChatMessage message) {
        SipLog.sipTrace(TAG, "onMessageReceived");
    }

    @Override
    public void onMessageReceivedUnableDecrypt(Core core, final ChatRoom room, final ChatMessage message) {
        SipLog.sipTrace(TAG, "onMessageReceivedUnableDecrypt");
    }

    @Override
    public void onNewSubscriptionRequested(Core lc, final Friend lf, final String url) {
        SipLog.sipTrace(TAG, "onNewSubscriptionRequested");
    }

    @Override
    public void onNotifyPresenceReceived(Core lc, final Friend lf) {
        SipLog.sipTrace(TAG, "onNotifyPresenceReceived");
    }

    @Override
    public void onNotifyReceived(Core core, Event linphoneEvent, String notified_event, Content body) {
        SipLog.sipTrace(TAG, "onNotifyReceived");
    }

    @Override
    public void onSubscribeReceived(Core lc, Event linphoneEvent, String subscribeEvent, Content body) {
        SipLog.sipTrace(TAG, "onSubscribeReceived");
    }

    @Override
    public void onBuddyInfoUpdated(Core lc, Friend lf) {
        SipLog.sipTrace(TAG, "onBuddyInfoUpdated");
    }

    @Override
    public void onPublishStateChanged(Core core, Event linphoneEvent, PublishState state) {

        SipLog.sipTrace(TAG, "onPublishStateChanged");
    }

    @Override
    public void onConfiguringStatus(Core core, ConfiguringState status, String message) {
        SipLog.sipTrace(TAG, "configuringStatus");
        SipLog.sipTrace(TAG, "Remote provisioning status = " + status.toString() + " (" + message + ")");
    }

    @Override
    public void onGlobalStateChanged(Core lc, GlobalState gstate, String message) {
        SipLog.sipTrace(TAG, "globalState");
        SipLog.sipTrace(TAG, "New global state [" + gstate + "]");

        // Each time the core reaches On, stale credentials are cleared, the core is configured and
        // registration is sent.
        if (gstate == GlobalState.On) {
            //Clear auth info before making a new registration attempt.
            clearUserInfo();
            //Create linphone core configuration
            startSipLibrary();
            //Do linphone sip registration
            callRegistration();
        }
    }

    private void startSipLibrary() {
        SipLog.sipTrace(TAG, "startSipLibrary");

        // Reloaded here so registration uses the current configuration; a null result stops the
        // service.
        sipAuthInfo = SipConfiguration.getInstance().getSipAuthInfo();

        if (sipAuthInfo == null) {
            SipLog.sipTrace(TAG, "SipManager :: startSipLibrary :: Sip auth information is not available. Stopping sip service...");
            stopSipService();
            return;
        }

        // ZRTP secrets are kept in the files directory.
        linphoneCore.setZrtpSecretsFile(basePath + "/zrtp_secrets");

        addUserAgent();

        /*
        Set the ringback sound
         */
        linphoneCore.setRingback(ringBackFile);
        // The ringback file is also used as the play file.
        linphoneCore.setPlayFile(ringBackFile);

        /*
        Set the user certificates path
         */
        linphoneCore.setUserCertificatesPath(userCertificatePath);

        /*
        Use the device echo canceller when it has a built-in one
         */
        if (Hacks.hasBuiltInEchoCanceller()) {
            // A built-in canceller replaces the software one, with mic gain 2.5 dB instead of 3.0
            // dB. Playback gain is 3.0 dB either way.
            SipLog.message("SipManager :: start sip :: has buildin echo canceller");
            linphoneCore.enableEchoCancellation(false);
            linphoneCore.setMicGainDb(2.5f);
            linphoneCore.setPlaybackGainDb(3.0f);
        } else {
            SipLog.message("SipManager :: start sip :: doesn't have buildin echo canceller");
            linphoneCore.enableEchoCancellation(true);

            linphoneCore.setMicGainDb(3.0f);
            linphoneCore.setPlaybackGainDb(3.0f);
        }

        /*
        Enable video capture and preview only when video calls are configured
         */
        linphoneCore.enableVideoCapture(SipConfiguration.getInstance().isVideoCall());
        linphoneCore.enableVideoPreview(SipConfiguration.getInstance().isVideoCall());

        // Register keep alive receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        appContext.registerReceiver(keepAliveReceiver, filter);
    }

    @Override
    public void onInfoReceived(Core lc, Call call, InfoMessage msg) {
        SipLog.sipTrace(TAG, "onInfoReceived");
    }

    @Override
    public void onSubscriptionStateChanged(Core core, Event linphoneEvent, SubscriptionState state) {
        SipLog.sipTrace(TAG, "onSubscriptionStateChanged");
    }

    @Override
    public void onTransferStateChanged(Core core, Call transferCall, Call.State cState) {
        SipLog.sipTrace(TAG, "onTransferStateChanged");
    }


    @Override
    public void onMessageSent(Core core, ChatRoom chatRoom, ChatMessage message) {
        SipLog.sipTrace(TAG, "onMessageSent");
    }

    @Override
    public void onNotifyPresenceReceivedForUriOrTel(Core core, Friend linphoneFriend, String uriOrTel, PresenceModel presenceModel) {
        SipLog.sipTrace(TAG, "onNotifyPresenceReceivedForUriOrTel");
    }

    @Override
    public void onChatRoomStateChanged(Core core, ChatRoom chatRoom, ChatRoom.State state) {
        SipLog.sipTrace(TAG, "onChatRoomStateChanged");
    }

    @Override
    public void onChatRoomRead(Core core, ChatRoom chatRoom) {
        SipLog.sipTrace(TAG, "onChatRoomRead");
    }

    @Override
    public void onQrcodeFound(Core core, String s) {
        SipLog.sipTrace(TAG, "onQrcodeFound");
    }

    @Override
    public void onFriendListRemoved(Core core, FriendList linphoneFriendList) {
        SipLog.sipTrace(TAG, "onFriendListRemoved");
    }

    @Override
    public void onFriendListCreated(Core core, FriendList linphoneFriendList) {
        SipLog.sipTrace(TAG, "onFriendListCreated");
    }

    @Override
    public void onReferReceived(Core core, String s) {
        SipLog.sipTrace(TAG, "onReferReceived");
    }

    @Override
    public void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState logCollectionUploadState, String s) {
        SipLog.sipTrace(TAG, "onLogCollectionUploadStateChanged");
    }

    @Override
    public void onLogCollectionUploadProgressIndication(Core core, int offset, int total) {
        SipLog.sipTrace(TAG, "onLogCollectionUploadProgressIndication");
    }

    @Override
    public void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult versionUpdateCheckResult,
                                                   String s, String s1) {
        SipLog.sipTrace(TAG, "onVersionUpdateCheckResultReceived");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events with a timestamp of 0 are ignored.
        if (event.timestamp == 0) return;

        // Near holds the proximity wake lock, turning the screen off; far releases it.
        if (isProximitySensorNearby(event)) {
            if (!mProximityWakelock.isHeld()) {
                mProximityWakelock.acquire();
            }
        } else {
            if (mProximityWakelock.isHeld()) {
                mProximityWakelock.release();
            }
        }
    }

    /*
    Configure the codecs: only G729 and VP8 stay enabled
     */
    private void configureCodecs() {
        SipLog.method(this, "configureCodecs");
        // Runs once in each core's lifetime; destroySipLibrary clears the flag.
        if (isCodecsConfigured) {
            SipLog.message("Codecs already configured.");
            return;
        }
        // Only audio payload types are visited here. Those with MIME type G729 or VP8 are enabled
        // and every other one is disabled; video payload types are left as configured.
        for (PayloadType pt : linphoneCore.getAudioPayloadTypes()) {
            if (pt.getMimeType().equalsIgnoreCase("G729")) {
                SipLog.sipTrace(TAG, "existingPayloadTypes :: mime :: " + pt.getMimeType() +
                        "    description :: " + pt.getDescription());
                pt.enable(true);
            } else if (pt.getMimeType().equalsIgnoreCase("VP8")) {
                SipLog.sipTrace(TAG, "existingPayloadTypes :: mime :: " + pt.getMimeType() +
                        "    description :: " + pt.getDescription());
                pt.enable(true);
            } else {
                pt.enable(false);
            }
        }
        isCodecsConfigured = true;
    }
}
