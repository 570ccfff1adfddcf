package com.galdebex.vimo.manager.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdebex.vimo.R;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;

/**
 * This is manager class for handling shared preferences
 */
public class PreferenceManager {

    /**
     * Instance holder for preference manager to get shared preference associated with it
     */
    public static PreferenceManager instanceManager;

    /**
     * Shared preference object to handle internal data of application
     */
    public SharedPreferences sharedPreferences;

    /**
     * This constructor will initialize the object
     */
    public PreferenceManager() {
        // All values live in one private file named "vimo", which clearPreferences also uses.
        sharedPreferences = ViMoNetApplication.getApplication().getSharedPreferences("vimo",
                Context.MODE_PRIVATE);
        // Defaults are written only for keys that are absent, so values already stored are kept.
        initPreferences();
    }

    /**
     * This method will return current instance of shared preference
     *
     * @return instance of preference manager
     */
    public static PreferenceManager getPreference() {
        // Created lazily on first use. Every accessor in the app goes through this instance.
        if (instanceManager == null) {
            instanceManager = new PreferenceManager();
        }
        return instanceManager;
    }

    /**
     * This method will check preference has all the required value or not
     */
    private void initPreferences() {
        // The key is the text of a string resource, so the stored key follows that resource's
        // value.
        if (!sharedPreferences.contains(VimoAppHelper.getString(R.string.ss_incoming_call_notification_sound))) {
            addPreference(VimoAppHelper.getString(R.string.ss_incoming_call_notification_sound), true);
        }

        if (!sharedPreferences.contains("isVoipDefaultInApp")) {
            addPreference("isVoipDefaultInApp", true);
        }
    }

    /**
     * This will reset the current instance of shared preference
     */
    public static void resetPreference() {
        // A new instance runs initPreferences again, so the defaults are written back.
        instanceManager = new PreferenceManager();
    }

    /**
     * This method will add array list into the shared preference
     *
     * @param preferenceName name of preference to store
     * @param preferenceData data to store into preference
     */
    public synchronized void addPreference(String preferenceName, ArrayList preferenceData) {
        if (preferenceName == null || preferenceData == null) {
            Logger.error("No data to store map into preferences");

        } else {
            // Elements must be serializable. Otherwise serialize returns null and nothing is
            // stored.
            String listString = ObjectSerializer.serialize(preferenceData);

            if (listString != null) {
                addPreference(preferenceName, listString);
            } else {
                Logger.error("Error occurred while serializing value");
            }
        }
    }

    /**
     * This method will clear all the internal preference
     */
    public void clearPreferences() {

        sharedPreferences = ViMoNetApplication.getApplication()
                .getSharedPreferences("vimo", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        // apply updates the in-memory values at once, so the new instance below sees the cleared
        // keys and writes the defaults again.
        editor.apply();
        PreferenceManager.resetPreference();
    }

    /**
     * This method will check the preference has entry or not
     *
     * @param preferenceName name of preference
     * @return true if preference exists
     */
    public boolean contains(String preferenceName) {
        return sharedPreferences.contains(preferenceName);
    }

    /**
     * This method will read array list of data from preferences
     *
     * @param preferenceName name of preference
     * @return array list
     */
    public synchronized ArrayList getArrayList(String preferenceName) {
        // A missing key returns null. A stored value that does not deserialize to an ArrayList
        // throws ClassCastException here.
        return (ArrayList) ObjectSerializer.deserialize(getString(preferenceName));
    }

    /**
     * This method will return preference value as boolean
     *
     * @param preferenceName name of preference
     * @return true or false based on preference data
     */
    public synchronized boolean getBoolean(String preferenceName) {
        // Missing keys read as false, the same as a stored false. Use contains to tell them apart.
        return sharedPreferences.getBoolean(preferenceName, false);
    }

    /**
     * This method will read the preference based on the name
     *
     * @param preferenceName name of preference
     * @return value of the preference
     */
    public synchronized int getInteger(String preferenceName) {
        // Missing keys read as -1, which cannot be told apart from a stored -1 without contains.
        return sharedPreferences.getInt(preferenceName, -1);
    }

    /**
     * This method will read the preference based on the name
     *
     * @param preferenceName name of preference
     * @return value of the preference
     */
    public synchronized long getLong(String preferenceName) {
        // Missing keys read as -1, which cannot be told apart from a stored -1 without contains.
        return sharedPreferences.getLong(preferenceName, -1);
    }

    /**
     * This method will read the preference based on the name
     *
     * @param preferenceName name of preference
     * @return value of the preference
     */
    public synchronized String getString(String preferenceName) {
        // Missing keys read as null. A key stored with another type throws ClassCastException.
        return sharedPreferences.getString(preferenceName, null);
    }

    /**
     * This method will remove element from shared preference
     *
     * @param preferenceName name of the preference
     */
    public synchronized void removePreference(String preferenceName) {
        if (preferenceName != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(preferenceName);
            editor.apply();
        } else {
            Logger.error("Unable to log preference");
        }
    }

    /**
     * This method will add string object to shared preference object
     *
     * @param preferenceName name of preference
     * @param preferenceData data of preferences
     */
    public synchronized void addPreference(String preferenceName, String preferenceData) {
        // A null value is only logged. Any existing entry under the name is left unchanged rather
        // than removed.
        if (preferenceName == null || preferenceData == null) {
            Logger.error("Unable to add string value into preference");
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(preferenceName, preferenceData);
            editor.apply();
        }
    }

    /**
     * This method will add boolean object to shared preference object
     *
     * @param preferenceName name of preference
     * @param preferenceData data of preferences
     */
    public synchronized void addPreference(String preferenceName, boolean preferenceData) {
        if (preferenceName == null) {
            Logger.error("Unable to add boolean value into preference");
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(preferenceName, preferenceData);
            editor.apply();
        }
    }

    /**
     * This method will add integer object to shared preference object
     *
     * @param preferenceName name of preference
     * @param preferenceData data of preferences
     */
    public synchronized void addPreference(String preferenceName, int preferenceData) {
        if (preferenceName == null) {
            Logger.error("Unable to add int value into preference");
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(preferenceName, preferenceData);
            editor.apply();
        }
    }

    /**
     * This method will add long object to shared preference object
     *
     * @param preferenceName name of preference
     * @param preferenceData data of preferences
     */
    public synchronized void addPreference(String preferenceName, long preferenceData) {
        if (preferenceName == null) {
            Logger.error("Unable to add long value into preference");
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(preferenceName, preferenceData);
            editor.apply();
        }
    }
}
