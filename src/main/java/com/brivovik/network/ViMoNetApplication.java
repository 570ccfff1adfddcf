package com.brivovik.network;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base Application of the app: a static handle on the running application, the activity in front
 * and the key that VimoEncryption decrypts server replies with (set by the subclass).
 */
public class ViMoNetApplication extends Application {

    private static ViMoNetApplication application;

    /** Key for the AES decryption of server replies */
    protected String vimoKey;

    private AppCompatActivity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    public static ViMoNetApplication getApplication() {
        return application;
    }

    public String getVimoKey() {
        return vimoKey;
    }

    public AppCompatActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(AppCompatActivity activity) {
        currentActivity = activity;
    }
}
