package com.brivovik.network.manager;

import android.provider.Settings;

import com.brivovik.network.ViMoNetApplication;

import java.util.Locale;

/**
 * Device facts the library and the app send to the server.
 */
public class DataManager {

    /**
     * @return the ANDROID_ID of the device
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(ViMoNetApplication.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * @return the device language as a language tag, e.g. "de-DE"
     */
    public static String getSystemLanguage() {
        return Locale.getDefault().toLanguageTag();
    }
}
