/*
 * Holds shared settings for the contacts code in one statically reachable instance: an Android
 * Context, an app name, a fallback name, an ISO country code and a map from number type to
 * priority. All fields are public, so they can be set directly or through the setters.
 */
package com.brivovik.contacts.model;

import android.content.Context;
import android.util.SparseIntArray;

/**
 * ContactConfig is interface to configure contacts manager using Context, Application name, no name, country code
 * and number types.
 */

public class ContactConfig
{
    public static final ContactConfig instance = new ContactConfig();

    public Context context = null;
    public String appName = null;
    public String noName = null;

    public String isoCountryCode = null;

    /**
     * A type that was never added reads back as 0 through getNumberType, which is the
     * SparseIntArray default.
     */
    public SparseIntArray numberTypes = new SparseIntArray();

    public static ContactConfig getInstance()
    {
        return instance;
    }

    /**
     * append is cheapest when types arrive in ascending order, and a repeated type replaces its
     * earlier priority.
     */
    public void addNumberType(int number_type, int priority)
    {
        this.numberTypes.append(number_type, priority);
    }

    public String getAppName()
    {
        return appName;
    }

    public Context getContext()
    {
        return context;
    }

    public String getIsoCountryCode()
    {
        return isoCountryCode;
    }

    public String getNoName()
    {
        return noName;
    }

    public int getNumberType(int number_type)
    {
        return this.numberTypes.get(number_type);
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public void setIsoCountryCode(String isoCountryCode)
    {
        this.isoCountryCode = isoCountryCode;
    }

    public void setNoName(int resID)
    {
        // Resolves a string resource through the stored Context, so setContext must be called
        // first or this throws NullPointerException.
        this.noName = getContext().getString(resID);
    }
}
