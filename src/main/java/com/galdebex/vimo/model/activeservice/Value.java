/*
 * Describes one number held in an active service (its extension forms, E.164 number, region and
 * country, status, two dates stored as doubles, currency and four flags) and moves it between
 * Android components as a Parcel. writeToParcel and the Parcel constructor must visit all
 * seventeen fields in the same order with the same types. The CREATOR routes each incoming Parcel
 * to that constructor. Every field is public and also has a getter and setter, and both reach the
 * same storage.
 */
package com.galdebex.vimo.model.activeservice;

import android.os.Parcel;
import android.os.Parcelable;

public class Value implements Parcelable{
    public String rawExtension;//Raw extension
    public String e164Number;//E164 format number
    public String regionCode;//Region code
    public String regionName;//Region name
    public String countryName;//Country name
    public String countryCode;//Country code
    public String isoCountryCode;//ISO country code
    public String status;
    /**
     * Written and read as a double by the parcel code, so any fractional part survives the round
     * trip.
     */
    public double expiryDate;//Date on which service expires
    public double updatedDate;//Date on which service was updated
    public String fullExtension;//Full Extension without formatting
    public String currency;//Currency of the DID
    public String type;
    public boolean availableOffline;//If the Service needs to be made available offline
    public boolean offlineOpted;//If offline is already enabled for this service
    public boolean ivrExtension;//If the extension is IVR extension or not
    public boolean unlimitedIncoming;//If incoming calls are free or not

    public String getFullExtension() {
        return fullExtension;
    }

    public String getRawExtension() {
        return rawExtension;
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

    public String getE164Number() {
        return e164Number;
    }

    public double getExpiryDate() {
        return expiryDate;
    }

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getStatus() {
        return status;
    }

    public double getUpdatedDate() {
        return updatedDate;
    }

    public String getType() {
        return type;
    }

    public boolean isAvailableOffline() {
        return availableOffline;
    }

    public boolean isIvrExtension() {
        return ivrExtension;
    }

    public boolean isOfflineOpted() {
        return offlineOpted;
    }

    public void setAvailableOffline(boolean availableOffline) {
        this.availableOffline = availableOffline;
    }

    public void setE164Number(String e164Number) {
        this.e164Number = e164Number;
    }

    public void setFullExtension(String fullExtension) {
        this.fullExtension = fullExtension;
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

    public void setExpiryDate(double expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setIsoCountryCode(String isoCountryCode) {
        this.isoCountryCode = isoCountryCode;
    }

    public void setRawExtension(String rawExtension) {
        this.rawExtension = rawExtension;
    }

    public void setIvrExtension(boolean ivrExtension) {
        this.ivrExtension = ivrExtension;
    }

    public void setOfflineOpted(boolean offlineOpted) {
        this.offlineOpted = offlineOpted;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUpdatedDate(double updatedDate) {
        this.updatedDate = updatedDate;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isUnlimitedIncoming() {
        return unlimitedIncoming;
    }

    public void setUnlimitedIncoming(boolean unlimitedIncoming) {
        this.unlimitedIncoming = unlimitedIncoming;
    }

    /**
     * Returns 0 since no field is a file descriptor that would need the CONTENTS_FILE_DESCRIPTOR
     * flag.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The layout is eight strings, two doubles and three strings, then four ints for the flags;
     * each boolean goes out as 1 for true and 0 for false because it is written with writeInt.
     */
    @Override
    public void writeToParcel(Parcel d, int flags) {
        d.writeString(getRawExtension());
        d.writeString(getE164Number());
        d.writeString(getRegionCode());
        d.writeString(getRegionName());
        d.writeString(getCountryName());
        d.writeString(getCountryCode());
        d.writeString(getIsoCountryCode());
        d.writeString(getStatus());
        d.writeDouble(getExpiryDate());
        d.writeDouble(getUpdatedDate());
        d.writeString(getFullExtension());
        d.writeString(getCurrency());
        d.writeString(getType());
        // The flags are written ivrExtension first, then availableOffline, offlineOpted and
        // unlimitedIncoming, which is not their declaration order; the constructor follows this
        // write order, not the field list.
        d.writeInt(isIvrExtension() ? 1 : 0);
        d.writeInt(isAvailableOffline() ? 1 : 0);
        d.writeInt(isOfflineOpted() ? 1 : 0);
        d.writeInt(isUnlimitedIncoming() ? 1 : 0);
    }

    /**
     * Called by the framework to rebuild a Value or a typed array; newArray returns an array of
     * nulls of the requested size.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Value createFromParcel(Parcel d) {
            return new Value(d);
        }

        @Override
        public Value[] newArray(int size) {
            return new Value[size];
        }
    };

    /**
     * Mirrors writeToParcel step by step, and nothing checks the order. For example, reading
     * regionName before regionCode would just swap the two strings, while reading a double where a
     * string was written would shift every later read.
     */
    public Value(Parcel d) {
        setRawExtension(d.readString());
        setE164Number(d.readString());
        setRegionCode(d.readString());
        setRegionName(d.readString());
        setCountryName(d.readString());
        setCountryCode(d.readString());
        setIsoCountryCode(d.readString());
        setStatus(d.readString());
        setExpiryDate(d.readDouble());
        setUpdatedDate(d.readDouble());
        setFullExtension(d.readString());
        setCurrency(d.readString());
        setType(d.readString());
        // Only the value 1 counts as true, which matches what writeToParcel produces; any other
        // int read here becomes false.
        setIvrExtension(d.readInt()==1);
        setAvailableOffline(d.readInt()==1);
        setOfflineOpted(d.readInt()==1);
        setUnlimitedIncoming(d.readInt()==1);
    }
}
