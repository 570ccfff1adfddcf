/*
 * Turns the SIP core's keep-alive on when a screen-on broadcast arrives and off on screen-off,
 * matching the action without regard to case. Other actions change nothing, and a missing core is
 * only logged along with the action.
 */
package com.brivovik.sipmno.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivovik.sipmno.SipLog;
import com.brivovik.sipmno.SipManager;

public class KeepAliveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SipManager.getLinphoneCore() != null) {
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
                SipManager.getLinphoneCore().enableKeepAlive(true);
            } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                SipManager.getLinphoneCore().enableKeepAlive(false);
            }
        } else {
            SipLog.error("SIP Core - not initialized :: " + intent.getAction());
        }
    }
}
