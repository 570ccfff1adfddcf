/*
 * Holds one country's name, ISO code and dialling code in public fields. The getters and setters
 * store and return values unchanged, so no "+" is added or stripped, and the dialling code stays
 * as digits such as "44".
 */
package com.galdebex.vimo.model.services;

/**
 * One country read from assets/countries.dat: name, ISO code and dialling code (digits without
 * "+").
 */
public class CountryInfo {
    public String countryName;
    public String isoCountryCode;
    public String countryCode;

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setIsoCountryCode(String isoCountryCode) {
        this.isoCountryCode = isoCountryCode;
    }
}
