/*
 * Pauses the current SIP call session while a native phone call rings or is placed, and resumes it
 * when the phone goes back to idle. The receiver answers outgoing-call and phone-state broadcasts
 * by registering one shared listener with TelephonyManager for call-state changes. That listener
 * compares each state with the last one it handled and drives the session's pauseCall, isOnHold
 * and resumeCall.
 */
package com.brivovik.sipmno.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.VCallSession;

public class NativeCallReceiver extends BroadcastReceiver {

    /**
     * Static, so every broadcast reuses the same listener and keeps its lastCallState; it is
     * created on the first matching broadcast.
     */
    public static NativePhoneCallController phoneCallController;

    @Override
    public void onReceive(Context context, Intent intent) {
        SipLog.method(this, "onReceive");
        String action = intent.getAction();
        if (action != null && (action.equals(Intent.ACTION_NEW_OUTGOING_CALL) ||
                action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))) {
            if (phoneCallController == null) phoneCallController = new NativePhoneCallController();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneCallController, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            SipLog.error("Invalid action received");
        }
    }

    public class NativePhoneCallController extends PhoneStateListener {

        /**
         * Starts at IDLE, so a first IDLE report counts as a repeat and nothing is resumed.
         */
        public int lastCallState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Only the state is compared: the number comes with RINGING alone.
            if (this.lastCallState == state) {
                SipLog.message("Received same call state. Just ignoring it");
            } else {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // On IDLE, a session is resumed only if some call in it is held.
                        // resumeCall then resumes every held call, not only the ones this listener
                        // paused.
                        VCallSession vCallSession = SipManager.getManager().getCurrentCallSession();
                        if (vCallSession != null) {
                            SipLog.message("Native phone call is disconnected. Need to resume ViMo active call");
                            if (vCallSession.isOnHold()) {
                                vCallSession.resumeCall();
                            } else SipLog.message("Call is not on hold to resume");
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // OFFHOOK straight after RINGING is an answered incoming call, and the
                        // session was already paused at RINGING. Only OFFHOOK from another state,
                        // such as IDLE to OFFHOOK for an outgoing call, pauses here.
                        if (lastCallState != TelephonyManager.CALL_STATE_RINGING &&
                                SipManager.getManager().getCurrentCallSession() != null) {
                            SipLog.message("Trying to make outgoing native call. Need to put the ViMo active call on hold");
                            SipManager.getManager().getCurrentCallSession().pauseCall();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        // Any ringing native call pauses the session, whether or not it is
                        // answered. If it is declined, the IDLE that follows resumes the held
                        // calls.
                        if (SipManager.getManager().getCurrentCallSession() != null) {
                            SipLog.message("Received native phone call. Need to put the ViMo active call on hold");
                            SipManager.getManager().getCurrentCallSession().pauseCall();
                        }
                        break;
                }
                // Recorded only for updates handled above, so repeated updates do not shift it.
                lastCallState = state;
            }
        }
    }

}
