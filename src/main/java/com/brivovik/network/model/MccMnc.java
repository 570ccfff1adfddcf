package com.brivovik.network.model;

/**
 * One entry of the asset mccmnc.json: the network operator code (MCC followed by MNC, as
 * TelephonyManager.getNetworkOperator() gives it) and the ISO code of its country.
 */
public class MccMnc {

    private String mccmnc;
    private String iso;

    public String getMccmnc() {
        return mccmnc;
    }

    public String getIso() {
        return iso;
    }
}
