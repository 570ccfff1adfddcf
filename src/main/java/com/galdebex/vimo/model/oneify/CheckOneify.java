/*
 * Carries the result of a registration check for one phone number: the number, its ISO country
 * code and whether it is registered.
 */
package com.galdebex.vimo.model.oneify;

public class CheckOneify {
    public String isoCountryCode;
    public boolean isRegistered;
    public String number;

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public String getNumber() {
        return number;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setIsoCountryCode(String isoCountryCode) {
        this.isoCountryCode = isoCountryCode;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Writes the isRegistered field; the matching getter is isRegistered().
     */
    public void setRegistered(boolean registered) {
        isRegistered = registered;
    }
}
