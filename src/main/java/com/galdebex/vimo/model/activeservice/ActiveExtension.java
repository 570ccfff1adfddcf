package com.galdebex.vimo.model.activeservice;

/**
 * Model class for storing a single active extension's details
 */

public class ActiveExtension extends ActiveInfo {


    /**
     * Plain data holder. Each field is public and is also reached through a getter and setter pair
     * that reads or writes it unchanged, with no validation. It extends ActiveInfo, the empty base
     * also used by ActivePackage. Unlike ActiveExtensionDetail, this class is not Parcelable, so
     * it cannot be put into an Intent or Bundle as a Parcelable.
     */
    public String extension;
    public String e164Number;
    public String renewCondition;
    public String status;
    /**
     * Fields start as null, false or 0 until set. For the numeric fields, an unset value cannot be
     * told apart from a real zero.
     */
    public boolean isTrialNumber;
    public String verificationStatus;
    public String verificationMsg;
    public String isoCountryCode;
    public float renewAmount;
    /**
     * Dates are stored as doubles and returned as given, with no unit conversion, so writers and
     * readers must agree on the unit.
     */
    public double expiryDate;
    public double timestamp;
    public double graceDate;
    public double freeRenewalDate;
    public double saleDate;
    public String rawExtension;
    public boolean verificationRequired;
    public String appendExtension;
    public int preGracePeriod;
    public int firstIncomingCall;

    /**
     * Obtain the append extension string
     * @return Append extension string
     */
    public String getAppendExtension() {
        return appendExtension;
    }

    /**
     * Obtain the e164 format number of the extension
     * @return E164 format number
     */
    public String getE164Number() {
        return e164Number;
    }

    public double getExpiryDate() {
        return expiryDate;
    }

    /**
     * Obtain the extension string
     * @return Extension string
     */
    public String getExtension() {

        return extension;
    }

    public int getFirstIncomingCall() {
        return firstIncomingCall;
    }

    public double getFreeRenewalDate() {
        return freeRenewalDate;
    }

    public double getGraceDate() {
        return graceDate;
    }

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public int getPreGracePeriod() {
        return preGracePeriod;
    }

    public String getRawExtension() {
        return rawExtension;
    }

    public float getRenewAmount() {
        return renewAmount;
    }


    public String getRenewCondition() {
        return renewCondition;
    }

    /**
     * Obtain the sale date of the extension
     * @return Sale date
     */
    public double getSaleDate() {
        return saleDate;
    }

    /**
     * Obtain the extension status
     * @return Extension status
     */
    public String getStatus() {

        return status;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public String getVerificationMsg() {
        return verificationMsg;
    }

    public String getVerificationStatus() {
        return verificationStatus;
    }

    /**
     * Get the extension trial status
     * @return Trial Number status
     */
    public boolean isTrialNumber() {
        return isTrialNumber;
    }

    public boolean isVerificationRequired() {
        return verificationRequired;
    }

    public void setAppendExtension(String appendExtension) {
        this.appendExtension = appendExtension;
    }

    public void setE164Number(String e164Number) {
        this.e164Number = e164Number;
    }

    public void setExpiryDate(double expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Set the extension string
     * @param extension Extension string
     */
    public void setExtension(String extension) {

        this.extension = extension;
    }

    public void setFirstIncomingCall(int firstIncomingCall) {
        this.firstIncomingCall = firstIncomingCall;
    }

    public void setFreeRenewalDate(double freeRenewalDate) {
        this.freeRenewalDate = freeRenewalDate;
    }

    public void setGraceDate(double graceDate) {
        this.graceDate = graceDate;
    }

    public void setIsoCountryCode(String isoCountryCode) {
        this.isoCountryCode = isoCountryCode;
    }

    public void setPreGracePeriod(int preGracePeriod) {
        this.preGracePeriod = preGracePeriod;
    }

    public void setRawExtension(String rawExtension) {
        this.rawExtension = rawExtension;
    }

    public void setRenewAmount(float renewAmount) {
        this.renewAmount = renewAmount;
    }

    public void setRenewCondition(String renewCondition) {
        this.renewCondition = renewCondition;
    }

    /**
     * Set the sale date of the extension
     * @param saleDate Sale date
     */
    public void setSaleDate(double saleDate) {

        this.saleDate = saleDate;
    }

    /**
     * Set the current status of the extension
     * @param status Extension status
     */
    public void setStatus(String status) {

        this.status = status;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Set the extension trial status
     * @param trialNumber Trial Number status
     */
    public void setTrialNumber(boolean trialNumber) {
        this.isTrialNumber = trialNumber;
    }

    public void setVerificationMsg(String verificationMsg) {
        this.verificationMsg = verificationMsg;
    }

    public void setVerificationRequired(boolean verificationRequired) {
        this.verificationRequired = verificationRequired;
    }

    public void setVerificationStatus(String verificationStatus) {
        this.verificationStatus = verificationStatus;
    }
}
