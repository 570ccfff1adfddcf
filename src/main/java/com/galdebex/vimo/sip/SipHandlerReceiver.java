/*
 * Dispatches the sipStatusUpdate broadcast on the int extra of the same name: 0 is a registration
 * status, 1 is a call status, and 2 terminates all calls. A registration failure or success is
 * forwarded to whatever SipManager listener is set, such as IncomingCallManager. Failures and
 * keep-alive broadcasts then restart SIP through SipHandler. Call statuses decide how an incoming
 * call is shown: busy for a second call, or a notification or call screen for the first. When a
 * call ends, notifications are cleared and a flagged missed call is logged.
 */
package com.galdebex.vimo.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galdebex.vimo.manager.common.DidNumberManager;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.notifications.NotificationManager;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.RecentCalls;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.manager.AppController;
import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.SipVariables;
import com.brivovik.sipmno.VCall;
import com.brivovik.sipmno.VCallSession;

public class SipHandlerReceiver extends BroadcastReceiver implements SipVariables {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.method(this, "onReceive :: Sip");
        // Intents without an action are ignored; a missing status extra defaults to 0 and is
        // treated as a registration update.
        if (intent.getAction() != null) {
            switch (intent.getIntExtra("com.brivovik.mno.sipStatusUpdate", 0)) {
                case 0:
                    // The default -1 matches none of the handled states, so a missing value goes
                    // to the final else branch.
                    int currentstate = intent.getIntExtra("sipRegistrationStatus", -1);
                    Logger.message("Received broadcast :: into SIP_REGISTER_ACTION :: " + currentstate);
                    // The listener hears about the failure first. The restart then runs whether
                    // the app is in the foreground or background, and foreground only decides
                    // whether the token is dropped beforehand.
                    if (currentstate == SipManager.REGISTRATION_FAILED) {
                        if (SipManager.getManager().getSipListener() != null)
                            SipManager.getManager().getSipListener().sipRegistrationState(currentstate, "");
                        if (!AppController.isRunningInForeground()) {
                            Logger.error("Receiver  SipHandler :: app is in background. Not going to start the sip service");
                        } else {
                            // Both flags must be true. Clearing the stored token lets the
                            // following restart reach its token-loading branch when getToken then
                            // yields null.
                            if (intent.getBooleanExtra("reloadSwitchInfo", false) && intent.getBooleanExtra("token", false)) {
                                PreferenceManager.getPreference().removePreference("token");
                                VimoDataManager.getManager().setToken(null);
                            }
                        }
                        SipHandler.getSipHandler().startSipWithConfiguration(null);
                    } else if (currentstate == SipManager.REGISTRATION_SUCCESS) {
                        if (SipManager.getManager().getSipListener() != null)
                            SipManager.getManager().getSipListener().sipRegistrationState(currentstate, "");
                    } else if (currentstate == SipManager.KEEP_ALIVE_PROCESS) {
                        Logger.error("It comes from Keep alive receiver... Going to start the sip service");
                        SipHandler.getSipHandler().startSipWithConfiguration(null);
                    } else {
                        Logger.message("SipHandler receiver :: I don't do anything now. just want to sleep for sometime... :)");
                        // Only this state can unregister SipHandler's receiver, and only when
                        // stopSipService is true.
                        if (intent.getBooleanExtra("stopSipService", false)) {
                            SipHandler.getSipHandler().removeBroadcast();
                        }
                    }
                    break;

                case 1:
                    VCallSession callSession = SipManager.getManager().getCurrentCallSession();
                    int state = intent.getIntExtra("sipCurrentCallStatus", 0);
                    Logger.message("Received broadcast :: into SIP_CALL_ACTION :: State :: " + state);
                    if (state == SipManager.SipCallReceived) {
                        if (callSession != null) {
                            Logger.error("vcall session :: " + callSession.getCurrentCall());
                            // While a call is already answered, a new incoming call is rejected as
                            // busy and reported as missed.
                            if (callSession.isCallAnswered()) {
                                SipLog.message("2nd call");
                                callSession.busy();
                                NotificationManager.getManager().sendMissedCallNotification();
                            } else {
                                Logger.message("Receieved broadcast :: Calling OnGoingCallActivity :: SIP_CALL_ACTION");

                                VCall currentCall = callSession.getCurrentCall();
                                // Only calls that are not app calls are reported to
                                // DidNumberManager with their caller id.
                                if (!currentCall.isAppCall()) {
                                    DidNumberManager.getManager().receivedIncomingCall(currentCall.getCallerId());
                                }
                                // On Android 10+ or Xiaomi devices in background, show a notification instead of the call screen
                                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) && !AppController.isRunningInForeground() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    NotificationManager.getManager().showIncomingCallNotification(callSession);
                                else
                                    VimoAppHelper.getHelper().startViMoCallActivity(-1L, currentCall.getRemoteNumber(), -1, currentCall.isAppCall(), true, false);
                            }
                        }
                    } else if (state == SipManager.SipCallEnd || state == SipManager.SipCallError) {
                        // Notifications are kept while another call is still active.
                        if (!SipManager.getManager().anyActiveCall()) {
                            Logger.message("Receieved broadcast :: SIP_CALL_ACTION :: Cancel OnCall Notification");
                            NotificationManager.getManager().cancelOnCallNotification();
                            NotificationManager.getManager().cancelIncomingCallNotification();
                        }
                        // Only a call that rang with no call screen comes with its caller; a call
                        // screen logs its own calls.
                        String missedNumber = intent.getStringExtra("sipDialedNumber");
                        if (intent.getBooleanExtra("needMissedCallNotification", false) && missedNumber != null) {
                            RecentCalls missedCall = new RecentCalls();
                            missedCall.setTimestamp(VimoAppHelper.getCurrentTime());
                            // Type defaults to 4 and the caller maps like MissedCallManager's
                            // records: "free" is kept as is, and any other value goes through
                            // getMyExtensionNumber.
                            missedCall.setCallType(intent.getIntExtra("sipCallType", 4));
                            String callerId = intent.getStringExtra("sipCallerId");
                            missedCall.setCallerId("free".equals(callerId) ? callerId : VimoDataManager.getMyExtensionNumber(callerId));
                            missedCall.setDialedNumber(missedNumber);
                            missedCall.setActualNumber(ContactsManager.getManager().getFormattedNumber("+" + missedNumber));
                            missedCall.setPhoneNumber(ContactsManager.getManager().getPhoneNumberByE164(missedNumber));
                            ContactsManager.getManager().addRecentCall(missedCall);
                            NotificationManager.getManager().sendMissedCallNotification();
                        }
                    }
                    break;
                case 2:
                    // Terminates calls only when a session exists; otherwise nothing happens.
                    if (SipManager.getManager().getCurrentCallSession() != null) {
                        SipManager.getManager().getCurrentCallSession().terminateAllCalls();
                    }
                    break;
            }
        }
    }
}
