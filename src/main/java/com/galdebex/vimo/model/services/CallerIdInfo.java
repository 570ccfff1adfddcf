/*
 * Holds one caller ID record: a numeric id and type, the number in three string forms (number,
 * international number and extension), a country with its ISO code and flag Drawable, a label,
 * activation and expiry strings, and active and IVR flags. It only stores values through getters
 * and setters and has no parceling. The activation and expiry dates stay strings, so any date
 * parsing is left to callers.
 */
package com.galdebex.vimo.model.services;

import android.graphics.drawable.Drawable;

public class CallerIdInfo {
    public String activatedOn;
    public int callerId;
    public int callerIdType;
    public String country;
    public String expireOn;
    public String extension;
    public String intNumber;
    public boolean isActive;
    public String isoCode;
    public boolean ivrEnabled;
    public String label;
    public String number;
    /**
     * Unlike the other fields, the flag is an in-memory Drawable, so it cannot be turned into text
     * or written to a Parcel as it stands.
     */
    public Drawable countryFlag;

    public String getActivatedOn() {
        return activatedOn;
    }

    public int getCallerId() {
        return callerId;
    }

    public int getCallerIdType() {
        return callerIdType;
    }

    public String getCountry() {
        return country;
    }

    public Drawable getCountryFlag() {
        return countryFlag;
    }

    public String getExpireOn() {
        return expireOn;
    }

    public String getExtension() {
        return extension;
    }

    public String getIntNumber() {
        return intNumber;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getLabel() {
        return label;
    }

    public String getNumber() {
        return number;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isIvrEnabled() {
        return ivrEnabled;
    }

    public void setActivatedOn(String activatedOn) {
        this.activatedOn = activatedOn;
    }

    public void setCallerId(int callerId) {
        this.callerId = callerId;
    }

    public void setCallerIdType(int callerIdType) {
        this.callerIdType = callerIdType;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryFlag(Drawable countryFlag) {
        this.countryFlag = countryFlag;
    }

    public void setExpireOn(String expireOn) {
        this.expireOn = expireOn;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setIntNumber(String intNumber) {
        this.intNumber = intNumber;
    }

    /**
     * Assigns without using this because the parameter is named active, so it does not hide the
     * field isActive.
     */
    public void setIsActive(boolean active) {
        isActive = active;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public void setIvrEnabled(boolean ivrEnabled) {
        this.ivrEnabled = ivrEnabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
