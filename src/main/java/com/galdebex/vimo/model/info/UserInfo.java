/*
 * Holds the account data for one user (identifiers, token, plan, currency, feature set,
 * notification settings and popup entries) as public fields with matching getters and setters. No
 * method here validates or derives anything. Each getter returns the stored reference as it is, so
 * a caller that changes the returned Features, Notification or popup list also changes this
 * object's state.
 */
package com.galdebex.vimo.model.info;

import com.galdebex.vimo.model.sync.Features;

import java.util.ArrayList;
import java.util.Map;

public class UserInfo {

    public String userId;
    /**
     * Held as plain text in a public field, so any code holding the object can read or replace it.
     */
    public String token;
    public String dtmfDelimiter;
    public String referralId;
    public String planId;
    public String currency;
    public Features features;
    /**
     * The three boolean flags default to false until they are set.
     */
    public boolean hasDID;
    public boolean showDidPopup;
    public boolean redeemVoucher;
    public Notification notification;
    /**
     * Each entry is a string-to-string map; the list stays null until setPopupList or a direct
     * field assignment fills it.
     */
    public ArrayList<Map<String,String>> popupList;

    public String getCurrency() {
        return currency;
    }

    public String getDtmfDelimiter() {
        return dtmfDelimiter;
    }

    public Features getFeatures() {
        return features;
    }

    public Notification getNotification() {
        return notification;
    }

    public String getPlanId() {
        return planId;
    }

    public ArrayList<Map<String, String>> getPopupList() {
        return popupList;
    }

    public String getReferralId() {
        return referralId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isHasDID() {
        return hasDID;
    }

    public boolean isRedeemVoucher() {
        return redeemVoucher;
    }

    public boolean isShowDidPopup() {
        return showDidPopup;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDtmfDelimiter(String dtmfDelimiter) {
        this.dtmfDelimiter = dtmfDelimiter;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    public void setHasDID(boolean hasDID) {
        this.hasDID = hasDID;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public void setPopupList(ArrayList<Map<String, String>> popupList) {
        this.popupList = popupList;
    }

    public void setRedeemVoucher(boolean redeemVoucher) {
        this.redeemVoucher = redeemVoucher;
    }

    public void setReferralId(String referralId) {
        this.referralId = referralId;
    }

    public void setShowDidPopup(boolean showDidPopup) {
        this.showDidPopup = showDidPopup;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
