/*
 * Holds the details of one number record as public fields with plain getters and setters, and lets
 * it be passed between Android components as a Parcelable. writeToParcel flattens all 32 fields in
 * a fixed sequence: 18 strings, then 5 doubles, then 4 booleans encoded as ints, then 2 floats and
 * finally 3 ints. The Parcel constructor, reached through CREATOR, reads them back in that same
 * sequence. The two methods therefore share one implicit layout, and both must change together
 * whenever a field is added, removed or reordered.
 */
package com.galdebex.vimo.model.activeservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model class for storing Vimo number details
 */

public class ActiveExtensionDetail implements Parcelable {

    /**
     * Android unmarshals a Parcelable by looking up this static field by the name CREATOR, so it
     * must stay public static final and keep that exact name, or reading the object from an Intent
     * or Bundle fails at runtime.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public ActiveExtensionDetail createFromParcel(Parcel parcel) {

            // Delegates to the Parcel constructor, which consumes exactly the values writeToParcel
            // produced and leaves the parcel positioned after this object.
            return new ActiveExtensionDetail(parcel);
        }

        @Override
        public ActiveExtensionDetail[] newArray(int i) {

            // Allocates an array of the requested length with every slot null, for example
            // newArray(3) gives three null entries for the caller to fill.
            return new ActiveExtensionDetail[i];
        }
    };

    /**
     * Fields are public and also have setters, but parceling reads them through the getters, so
     * values assigned directly to a field are still captured by writeToParcel.
     */
    public String appendExtension;
    public float autoRenewAmount;
    public int autoRenewDuration;
    public String bubbleMessage;
    public String countryCode;
    public String countryName;
    public String currency;
    /**
     * Kept as a String here, so it is parceled with writeString in the string block rather than as
     * a number.
     */
    public String duration;
    public String e164Number;
    /**
     * The five date values are doubles and are parceled as doubles, so fractional parts survive
     * the round trip unchanged.
     */
    public double expiryDate;
    public int firstIncomingCall;
    public double freeRenewalDate;
    public String fullExtension;
    public double graceDate;
    public boolean isTrialNumber;
    public String isoCountryCode;
    public boolean ivrExtension;
    public boolean offlineOpted;
    public int preGracePeriod;
    public String rawExtension;
    public String regionCode;
    public String regionName;
    /**
     * renewAmount and autoRenewAmount are separate float fields, each with its own slot after the
     * four booleans in the parcel layout.
     */
    public float renewAmount;
    public double saleDate;
    public String sharingText;
    public String status;
    public String terms;
    public double timestamp;
    public String type;
    public String verificationMsg;
    public String verificationStatus;
    public boolean verificationRequired;

    /**
     * Obtain the append extension string
     * @return Append extension string
     */
    public String getAppendExtension() {

        return appendExtension;
    }

    public float getAutoRenewAmount() {
        return autoRenewAmount;
    }

    public int getAutoRenewDuration() {
        return autoRenewDuration;
    }

    public String getBubbleMessage() {
        return bubbleMessage;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * Obtain the E.164 format extension number
     * @return E.164 format extension number
     */
    public String getE164Number() {

        return e164Number;
    }

    public double getExpiryDate() {
        return expiryDate;
    }

    public int getFirstIncomingCall() {
        return firstIncomingCall;
    }

    public double getFreeRenewalDate() {
        return freeRenewalDate;
    }

    public String getFullExtension() {
        return fullExtension;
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

    public String getRegionCode() {
        return regionCode;
    }

    public String getRegionName() {
        return regionName;
    }

    public float getRenewAmount() {
        return renewAmount;
    }

    /**
     * Obtain the sale date of the extension
     * @return Sale date
     */
    public double getSaleDate() {
        return saleDate;
    }

    public String getSharingText() {
        return sharingText;
    }

    public String getStatus() {
        return status;
    }

    public String getTerms() {
        return terms;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getVerificationMsg() {
        return verificationMsg;
    }

    public String getVerificationStatus() {
        return verificationStatus;
    }

    public boolean isIvrExtension() {
        return ivrExtension;
    }

    public boolean isOfflineOpted() {
        return offlineOpted;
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

    public void setAutoRenewAmount(float autoRenewAmount) {
        this.autoRenewAmount = autoRenewAmount;
    }

    public void setAutoRenewDuration(int autoRenewDuration) {
        this.autoRenewDuration = autoRenewDuration;
    }

    public void setBubbleMessage(String bubbleMessage) {
        this.bubbleMessage = bubbleMessage;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setE164Number(String e164Number) {
        this.e164Number = e164Number;
    }

    public void setExpiryDate(double expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setFirstIncomingCall(int firstIncomingCall) {
        this.firstIncomingCall = firstIncomingCall;
    }

    public void setFreeRenewalDate(double freeRenewalDate) {
        this.freeRenewalDate = freeRenewalDate;
    }

    public void setFullExtension(String fullExtension) {
        this.fullExtension = fullExtension;
    }

    public void setGraceDate(double graceDate) {
        this.graceDate = graceDate;
    }

    public void setIsoCountryCode(String isoCountryCode) {
        this.isoCountryCode = isoCountryCode;
    }

    public void setIvrExtension(boolean ivrExtension) {
        this.ivrExtension = ivrExtension;
    }

    public void setOfflineOpted(boolean offlineOpted) {
        this.offlineOpted = offlineOpted;
    }

    public void setPreGracePeriod(int preGracePeriod) {
        this.preGracePeriod = preGracePeriod;
    }

    public void setRawExtension(String rawExtension) {
        this.rawExtension = rawExtension;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setRenewAmount(float renewAmount) {
        this.renewAmount = renewAmount;
    }

    /**
     * Set the sale date of the extension
     * @param saleDate Sale date
     */
    public void setSaleDate(double saleDate) {

        this.saleDate = saleDate;
    }

    public void setSharingText(String sharingText) {
        this.sharingText = sharingText;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTerms(String terms) {
        this.terms = terms;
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

    public void setType(String type) {
        this.type = type;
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

    /**
     * Returns 0 because no field holds a file descriptor or other special object that the Parcel
     * would need to flag.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        // Strings come first and in this exact order; writeString accepts null and the matching
        // readString returns null, so unset string fields come back as null.
        parcel.writeString(getRawExtension());
        parcel.writeString(getE164Number());
        parcel.writeString(getAppendExtension());
        parcel.writeString(getRegionCode());
        parcel.writeString(getRegionName());
        parcel.writeString(getCountryName());
        parcel.writeString(getCountryCode());
        parcel.writeString(getIsoCountryCode());
        parcel.writeString(getStatus());
        parcel.writeString(getFullExtension());
        parcel.writeString(getCurrency());
        parcel.writeString(getType());
        parcel.writeString(getTerms());
        parcel.writeString(getSharingText());
        parcel.writeString(getBubbleMessage());
        parcel.writeString(getDuration());
        parcel.writeString(getVerificationStatus());
        parcel.writeString(getVerificationMsg());
        // Doubles follow the 18 strings, and the constructor reads timestamp, expiry, grace, free
        // renewal and sale dates in this same order, so swapping two lines here silently swaps
        // their values on the receiving side.
        parcel.writeDouble(getTimestamp());
        parcel.writeDouble(getExpiryDate());
        parcel.writeDouble(getGraceDate());
        parcel.writeDouble(getFreeRenewalDate());
        parcel.writeDouble(getSaleDate());
        // Each flag is written as an int, 1 for true and 0 for false; for example offlineOpted
        // true writes 1, and the constructor's check 1 == 1 restores true.
        parcel.writeInt(isIvrExtension() ? 1 : 0);
        parcel.writeInt(isOfflineOpted() ? 1 : 0);
        parcel.writeInt(isTrialNumber() ? 1 : 0);
        parcel.writeInt(isVerificationRequired() ? 1 : 0);
        // Floats and then ints close the layout; autoRenewDuration, preGracePeriod and
        // firstIncomingCall must stay last and in this order to match the constructor.
        parcel.writeFloat(getRenewAmount());
        parcel.writeFloat(getAutoRenewAmount());
        parcel.writeInt(getAutoRenewDuration());
        parcel.writeInt(getPreGracePeriod());
        parcel.writeInt(getFirstIncomingCall());
    }

    /**
     * Rebuilds an object by reading values in the same sequence writeToParcel wrote them; a read
     * of the wrong type or in the wrong slot does not fail loudly but shifts every later field.
     */
    public ActiveExtensionDetail(Parcel input) {

        setRawExtension(input.readString());
        setE164Number(input.readString());
        setAppendExtension(input.readString());
        setRegionCode(input.readString());
        setRegionName(input.readString());
        setCountryName(input.readString());
        setCountryCode(input.readString());
        setIsoCountryCode(input.readString());
        setStatus(input.readString());
        setFullExtension(input.readString());
        setCurrency(input.readString());
        setType(input.readString());
        setTerms(input.readString());
        setSharingText(input.readString());
        setBubbleMessage(input.readString());
        setDuration(input.readString());
        setVerificationStatus(input.readString());
        setVerificationMsg(input.readString());
        // The five doubles are read only after all 18 strings have been consumed, mirroring the
        // writer.
        setTimestamp(input.readDouble());
        setExpiryDate(input.readDouble());
        setGraceDate(input.readDouble());
        setFreeRenewalDate(input.readDouble());
        setSaleDate(input.readDouble());
        // Any stored int other than 1 decodes as false, so the 0 written for false comes back as
        // false.
        setIvrExtension(input.readInt() == 1);
        setOfflineOpted(input.readInt() == 1);
        setTrialNumber(input.readInt() == 1);
        setVerificationRequired(input.readInt() == 1);
        // The last five reads are two floats and then three ints, matching the tail of
        // writeToParcel.
        setRenewAmount(input.readFloat());
        setAutoRenewAmount(input.readFloat());
        setAutoRenewDuration(input.readInt());
        setPreGracePeriod(input.readInt());
        setFirstIncomingCall(input.readInt());
    }
}
