/*
 * Configures and starts the SIP library and places outgoing calls. The eagerly built singleton
 * registers a SipHandlerReceiver for the sipStatusUpdate broadcast as soon as the class loads.
 * startSipWithConfiguration passes a chain of checks: user id, microphone, current core state,
 * auth token, then switch info. When the token or switch info is missing it hands off to
 * SwitchHandlerService and returns. Otherwise it fills SipAuthInfo, re-registers the receiver and
 * calls initSipLibrary. makeCall reads the loadingAuthToken and loadingVimoSwitch flags, which are
 * exposed through setters, so a call attempt does not start SIP while a load is underway.
 */
package com.galdebex.vimo.sip;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.manager.ContactPreferences;
import com.brivovik.network.NetworkManager;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.manager.AppController;
import com.brivovik.network.manager.DataManager;
import com.brivovik.network.model.ComponentInfo;
import com.brivovik.sipmno.SipConfiguration;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.SipVariables;
import com.brivovik.sipmno.VCall;
import com.brivovik.sipmno.model.SipAuthInfo;

/**
 *
 * This class is responsible for doing sip configuration
 *
 */
public class SipHandler implements SipVariables {
    /**
     * Created at class load, so the constructor and its receiver registration run on first use of
     * SipHandler.
     */
    public static SipHandler sipInstance = new SipHandler();
    public boolean loadingVimoSwitch;
    public boolean loadingAuthToken;
    public SipHandlerReceiver sipHandlerReceiver;

    public SipHandler() {
        Logger.method(this, "Sip handler constructor");
        loadingVimoSwitch = false;
        loadingAuthToken = false;
        sipHandlerReceiver = new SipHandlerReceiver();
        VimoAppHelper.registerReceiver(ViMoNetApplication.getApplication(), sipHandlerReceiver, "com.brivovik.mno.sipStatusUpdate");
    }

    public static SipHandler getSipHandler() {
        return sipInstance;
    }

    public static boolean hasMicrophoneAccess(){
        // Below Android M, runtime permissions do not apply, so access counts as granted.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(ViMoNetApplication.getApplication(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Writes fixed app identity values and raw resources into the shared SipConfiguration
     * instance.
     */
    public void doSipConfiguration() {
        SipConfiguration configuration = SipConfiguration.getInstance();
        configuration.setDebugMode(false);
        configuration.setVideoCall(true);

        configuration.setAppName("vimo");
        configuration.setChannelName("vimo");
        configuration.setLogoResourceId(R.drawable.ab_vimo_icon);

        configuration.setRingtone(R.raw.ringtone);
        configuration.setRingback(R.raw.ringback);
        configuration.setLinphonerc_default(R.raw.linphonerc_default);
        configuration.setLinphonerc_factory(R.raw.linphonerc_factory);
        configuration.setLpconfig(R.raw.lpconfig);
        configuration.setRootca(R.raw.rootca);
        configuration.setVcard_grammar(R.raw.vcard_grammar);
    }

    public boolean isLoadingAuthToken() {
        return loadingAuthToken;
    }

    public boolean isLoadingVimoSwitch() {
        return loadingVimoSwitch;
    }

    /**
     * Returns the new call only when it is actually placed; every other path returns null and
     * shows one alert. For example, with no network label the alert is the internet-connection
     * string. With registration NONE and an auth token load underway, the default cls_loading
     * alert is shown. localizedId -1 marks the placed-call path, which shows no alert.
     */
    public VCall makeCall(String number, boolean isAudioCall, boolean isAppCall, Activity activity) {
        int localizedId = R.string.cls_loading;
        VCall session = null;
        if (!SipManager.hasMicrophoneAccess()) {
            Logger.error("SipHandler :: makeCall :: Microphone access is disabled by user");
            localizedId = R.string.cs_need_access_for_record_audio;
        } else {
            // Compares against the exact label that AppController returns when no network is
            // connected.
            if (AppController.getConnectedNetwork().equals("No network connection"))
                localizedId = R.string.please_check_your_internet_connection;
            else if (SipManager.getManager().getCurrentStatus() == SipManager.REGISTRATION_NONE) {
                if(!NetworkManager.getManager().isNetworkAvailable()) {
                    Logger.error("SipHandler :: makeCall :: Please check your internet connection");
                    localizedId = R.string.please_check_your_internet_connection;
                } else if (isLoadingAuthToken()) {
                    Logger.message("SipHandler :: makeCall :: Trying to load auth token");
                } else if (isLoadingVimoSwitch()) {
                    Logger.message("SipHandler :: makeCall :: Trying to load vimoswitch component");
                } else {
                    startSipWithConfiguration(null);
                    Logger.message("SipHandler :: makeCall :: Trying to start sip service");
                    localizedId = R.string.please_wait;
                }
             }
            else if (SipManager.getManager().getCurrentStatus() == SipManager.REGISTRATION_PROGRESS) {
                Logger.error("SipHandler :: makeCall :: Sip registration is in progress");
                localizedId = R.string.please_wait;
            } else if (SipManager.getManager().anyActiveCall()) {
                Logger.error("SipHandler :: makeCall :: User can not make two calls at a time");
                localizedId = R.string.cs_can_not_make_2_calls_at_a_time;
            } else {
                // Reached for any remaining state with no active call. A missing core triggers a
                // restart instead of a call.
                if (SipManager.getLinphoneCore() != null) {
                    localizedId = -1;
                    session = SipManager.getManager().makeCall(number, isAppCall, isAudioCall, null);
                } else {
                    Logger.error("Starting sip service");
                    startSipWithConfiguration(null);
                    localizedId = R.string.please_wait;
                }
            }
        }
        if (localizedId != -1) {
            AlertViewManager.showAlert(localizedId);
        }
        return session;
    }

    public void removeBroadcast() {
        Logger.method(this, "removeBroadcast");
        // unregisterReceiver throws for a receiver that is not registered; catching it makes
        // repeated calls harmless.
        try {
            ViMoNetApplication.getApplication().unregisterReceiver(sipHandlerReceiver);
        } catch (Exception ex) {
            Logger.error("SipHandler receiver :: error :: "+ex.getMessage());
        }
    }

    public void setLoadingAuthToken(boolean loadingAuthToken) {
        this.loadingAuthToken = loadingAuthToken;
    }

    public void setLoadingVimoSwitch(boolean loadingVimoSwitch) {
        this.loadingVimoSwitch = loadingVimoSwitch;
    }

    public void startSipWithConfiguration(ComponentInfo info) {
        Logger.method(this, "startSipWithConfiguration :: "+info);
        // Set before any early return, so the country code is updated even when registration is
        // skipped.
        SipConfiguration.getInstance().setIsoCountryCode(VimoDataManager.getManager().getIsoCountryCode());
        if (PreferenceManager.getPreference().getString("userId") == null) {
            Logger.error("SipHandler :: User Id not found. Can not do sip registration");
            return;
        }
        if (!hasMicrophoneAccess()) {
            Logger.error("SipHandler :: Can not do sip registration. Because the app doesn't have microphone access");
            return;
        }
        // Without a core, control always goes on to a full start. With a core, a failed
        // registration on an available, non-airplane network only marks the network reachable
        // again. A failure without such a network falls through to a full restart, and any other
        // non-NONE state returns.
        if (SipManager.getLinphoneCore() != null) {
            if (SipManager.getManager().getCurrentStatus() == SipManager.REGISTRATION_FAILED) {
                Logger.message("SipHandler :: start sip config :: Sip registration was failed. Need to try to enable network");
                if (NetworkManager.getManager().isNetworkAvailable() && !NetworkManager.getManager().isAirplaneModeOn(ViMoNetApplication.getApplication().getApplicationContext()))
                {
                    Logger.message("SipHandler :: start sip config :: Sip was not destroyed. Trying to enable network");
                    SipManager.getLinphoneCore().setNetworkReachable(true);
                    return;
                }
            } else if (SipManager.getManager().getCurrentStatus() != SipManager.REGISTRATION_NONE) {
                Logger.message("SipHandler :: start sip config :: Sip registration is in progress or succeess :: "+SipManager.getManager().getCurrentStatus());
                return;
            }
        }
        String authToken = VimoDataManager.getManager().getToken();
        // A missing token starts the switch handler with true and stops; a throw from that start
        // is printed and the method still returns.
        if (authToken == null) {
            try {
                Logger.error("SipHandler :: startSipWithConfiguration :: Auth token is not available. Going to load...");
                SwitchHandlerService.switchHandler().startSwitchHandler(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        // Reuses the existing auth info, so switch fields set by an earlier call survive when info
        // is null.
        SipAuthInfo authInfo = SipConfiguration.getInstance().getSipAuthInfo();
        if (authInfo == null)
            authInfo = new SipAuthInfo();
        if (info == null) {
            // Any one of the three stored preferences counts as switch info; with none, the switch
            // handler starts with false instead.
            boolean isSwitchInfoAvailable = ContactPreferences.getPreference().getString("vimoSwitchTempIp") != null ||
                    ContactPreferences.getPreference().getString("vimoSwitchPassword") != null ||
                    ContactPreferences.getPreference().getString("vimoSwitchIoErrorPass") != null;
            if (!isSwitchInfoAvailable) {
                Logger.error("SipHandler :: startSipWithConfiguration :: Switch info is not available. Going to load...");
                SwitchHandlerService.switchHandler().startSwitchHandler(false);
                return;
            }
        }
        else {
            // Fields from the given component info replace the stored switch password, domain, ip
            // and SIP port.
            authInfo.setPassword(info.getTokenTimeStamp());
            authInfo.setSwitchDomain(info.getDomain());
            authInfo.setSwitchIp(info.getComponentIp());
            authInfo.setSwitchPort(info.getSipPort());
        }
        // Applied on both paths: username from the stored userId, fixed agent, TLS off, and
        // mandatory X headers carrying the token and device id.
        authInfo.setUsername(PreferenceManager.getPreference().getString("userId"));
        authInfo.setAgent("Mno");
        authInfo.setTls(false);
        authInfo.setxHeaderMandatory(true);
        authInfo.addXheader("X-VAuth-Token", authToken);
        authInfo.addXheader("X-DeviceId", DataManager.getDeviceId());
        SipConfiguration.getInstance().setSipAuthInfo(authInfo);

        // Drop the previously registered receiver so broadcasts are not handled twice
        removeBroadcast();
        // A fresh receiver is registered under the same action before the library starts.
        sipHandlerReceiver = new SipHandlerReceiver();
        VimoAppHelper.registerReceiver(ViMoNetApplication.getApplication(), sipHandlerReceiver, "com.brivovik.mno.sipStatusUpdate");

        // Runs last, after auth info and the receiver are in place.
        SipManager.getManager().initSipLibrary();
    }
}
