/*
 * Checks whether a Bluetooth headset is connected, and turns SCO audio on and off through the
 * system AudioManager. The single instance is made lazily under a class lock.
 * routeAudioToBluetooth records in scoStarted that it started SCO, and destroy undoes only that,
 * so destroy does nothing unless a routing succeeded before it.
 */
package com.brivovik.sipmno.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.brivovik.network.ViMoNetApplication;
import com.brivovik.sipmno.SipLog;

/**
 * Routes call audio to a connected Bluetooth headset (SCO) and back.
 */
public class BluetoothManager {

    private static BluetoothManager instance;
    /**
     * True only between a routeAudioToBluetooth that returned true and the next destroy.
     */
    private boolean scoStarted;

    public static synchronized BluetoothManager getInstance() {
        if (instance == null) {
            instance = new BluetoothManager();
        }
        return instance;
    }

    /**
     * Looked up from the application on each call rather than kept in a field.
     */
    private AudioManager audioManager() {
        return (AudioManager) ViMoNetApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isBluetoothHeadsetAvailable() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (RuntimeException e) {
            // No Bluetooth permission: no headset can be used.
            SipLog.error("Bluetooth headset state not readable :: " + e.getMessage());
            return false;
        }
    }

    public boolean routeAudioToBluetooth() {
        try {
            AudioManager audioManager = audioManager();
            // When SCO is not available off a call, nothing is started and scoStarted stays false.
            if (!audioManager.isBluetoothScoAvailableOffCall()) {
                return false;
            }
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            scoStarted = true;
            return true;
        } catch (RuntimeException e) {
            SipLog.error("Unable to route audio to bluetooth :: " + e.getMessage());
            return false;
        }
    }

    /**
     * Turns SCO off first and then stops it, reversing the order in which routing set it up.
     */
    public void destroy() {
        if (scoStarted) {
            AudioManager audioManager = audioManager();
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            scoStarted = false;
        }
    }
}
