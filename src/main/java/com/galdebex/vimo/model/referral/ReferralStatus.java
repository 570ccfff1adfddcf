/*
 * Describes one referral entry for a phone number: when the referral was used, whether the user
 * topped up, whether and when a benefit was given, the amounts for the user and the referrer, and
 * an expiry. All values are plain public fields with getters and setters. Nothing here checks that
 * the flags agree with their matching times.
 */
package com.galdebex.vimo.model.referral;

public class ReferralStatus {
    public String phoneNumber;
    public String formattedNumber;
    /**
     * The time values referralUsedOn, benefitGivenOn and expiryDate are doubles with no unit
     * applied in this class; any that are never set read 0.0.
     */
    public double referralUsedOn;
    public double benefitGivenOn;
    public boolean userTopuped;
    public boolean benefitGiven;
    public double userBenefit;
    public double referrerBenefit;
    /**
     * Unlike the numeric benefit fields, this one is a string.
     */
    public String didBenefit;
    public double expiryDate;
    /**
     * Typed as Object, so callers must cast it back to whatever they stored.
     */
    public Object contactObject;

    public double getBenefitGivenOn() {
        return benefitGivenOn;
    }

    public Object getContactObject() {
        return contactObject;
    }

    public String getDidBenefit() {
        return didBenefit;
    }

    public double getExpiryDate() {
        return expiryDate;
    }

    public String getFormattedNumber() {
        return formattedNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public double getReferralUsedOn() {
        return referralUsedOn;
    }

    public double getReferrerBenefit() {
        return referrerBenefit;
    }

    public double getUserBenefit() {
        return userBenefit;
    }

    public boolean isBenefitGiven() {
        return benefitGiven;
    }

    public boolean isUserTopuped() {
        return userTopuped;
    }

    public void setBenefitGiven(boolean benefitGiven) {
        this.benefitGiven = benefitGiven;
    }

    public void setBenefitGivenOn(double benefitGivenOn) {
        this.benefitGivenOn = benefitGivenOn;
    }

    public void setContactObject(Object contactObject) {
        this.contactObject = contactObject;
    }

    public void setDidBenefit(String didBenefit) {
        this.didBenefit = didBenefit;
    }

    public void setExpiryDate(double expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setFormattedNumber(String formattedNumber) {
        this.formattedNumber = formattedNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setReferralUsedOn(double referralUsedOn) {
        this.referralUsedOn = referralUsedOn;
    }

    public void setReferrerBenefit(double referrerBenefit) {
        this.referrerBenefit = referrerBenefit;
    }

    public void setUserBenefit(double userBenefit) {
        this.userBenefit = userBenefit;
    }

    public void setUserTopuped(boolean userTopuped) {
        this.userTopuped = userTopuped;
    }

}
