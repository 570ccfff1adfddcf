/*
 * Wraps a private SharedPreferences file, named after ContactConfig's app name, behind one static
 * instance. The static initializer builds that instance when the class is first loaded, so
 * ContactConfig must already hold a context by then. Writes go through apply, so they reach disk
 * asynchronously. Reads return fixed defaults when a key is missing.
 */
package com.brivovik.contacts.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivovik.contacts.log.ContactsLog;
import com.brivovik.contacts.model.ContactConfig;

public class ContactPreferences {
    public static ContactPreferences preference;
    public SharedPreferences sharedPreferences;

    /**
     * Replaces the shared instance. Callers that kept the old one still hold a working object over
     * the file it opened.
     */
    public static void resetPreference() {
        preference = new ContactPreferences();
    }

    static {
        preference = new ContactPreferences();
    }

    public ContactPreferences() {
        sharedPreferences = ContactConfig.getInstance().getContext().getSharedPreferences(ContactConfig.getInstance().getAppName(), Context.MODE_PRIVATE);

    }

    public static ContactPreferences getPreference() {
        return preference;
    }

    public boolean contains(String key) {
        return sharedPreferences.contains(key);
    }

    /**
     * Reopens the file, clears every key, then swaps in a fresh static instance, so getPreference
     * returns a new object afterwards.
     */
    public void clearPreferences() {
        sharedPreferences = ContactConfig.getInstance().getContext().getSharedPreferences(ContactConfig.getInstance().getAppName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
        resetPreference();
    }

    public void addPreference(String key, String value) {

        // A null value is logged and dropped rather than stored, so this overload cannot write
        // null.
        if (key == null || value == null) {
            ContactsLog.error("Unable to add string value into preference :: key :: " + key);
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    public void addPreference(String key, boolean value) {

        if (key == null) {
            ContactsLog.error("Unable to add boolean value into preference");
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    public void addPreference(String key, int value) {

        if (key == null) {
            ContactsLog.error("Unable to add int value into preference");
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    public void addPreference(String key, long value) {

        if (key == null) {
            ContactsLog.error("Unable to add long value into preference");
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    public boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * -1 is both the default for a missing key and a value that can be stored, so a stored -1
     * looks the same as an absent key; contains tells the two apart. getLong behaves the same way.
     */
    public int getInteger(String key) {
        return sharedPreferences.getInt(key, -1);
    }

    public long getLong(String key) {
        return sharedPreferences.getLong(key, -1);
    }

    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    public synchronized void removePreference(String key) {

        if (key == null) {
            ContactsLog.error("sip:: removePreference :: Unable to log preference");
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(key);
            editor.apply();
        }
    }


}
