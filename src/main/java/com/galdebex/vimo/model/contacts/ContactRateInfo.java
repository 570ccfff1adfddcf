/*
 * Plain holder for a number's call cost, connection fee and whether calling it is allowed; it is
 * not Parcelable and has no logic beyond its accessors.
 */
package com.galdebex.vimo.model.contacts;

public class ContactRateInfo {
    public String number;
    public float cost;
    /**
     * Starts at -1 rather than 0, so it stays negative until setConnectionFee is called.
     */
    public float connectionFee=-1f;
    public boolean isAllowed;

    public float getConnectionFee() {
        return connectionFee;
    }

    public float getCost() {
        return cost;
    }

    public String getNumber() {
        return number;
    }

    public boolean isAllowed() {
        return isAllowed;
    }

    public void setAllowed(boolean allowed) {
        isAllowed = allowed;
    }

    public void setConnectionFee(float connectionFee) {
        this.connectionFee = connectionFee;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
