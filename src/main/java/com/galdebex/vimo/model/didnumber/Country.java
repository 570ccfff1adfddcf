/*
 * Describes a country offered for numbers: its name, ISO code, a label for its regions, a
 * verification message and flag, and its list of Region entries. It moves between Android
 * components as a Parcel. writeToParcel puts the list last and the Parcel constructor reads it
 * last, into a fresh list that then replaces the one created by the field initializer.
 */
package com.galdebex.vimo.model.didnumber;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Country implements Parcelable {
    public String countryName;
    public String isoCountryCode;
    public String regionLabel;
    public String verificationMsg;
    public boolean verificationRequired;
    public ArrayList<Region>regions=new ArrayList<>();

    public Country() {
        super();
    }

    public String getCountryName() {
        return countryName;
    }

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public String getRegionLabel() {
        return regionLabel;
    }

    public ArrayList<Region> getRegions() {
        return regions;
    }

    public String getVerificationMsg() {
        return verificationMsg;
    }

    public boolean isVerificationRequired() {
        return verificationRequired;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setIsoCountryCode(String isoCountryCode) {
        this.isoCountryCode = isoCountryCode;
    }

    public void setRegionLabel(String regionLabel) {
        this.regionLabel = regionLabel;
    }

    public void setRegions(ArrayList<Region> regions) {
        this.regions = regions;
    }

    public void setVerificationMsg(String verificationMsg) {
        this.verificationMsg = verificationMsg;
    }

    public void setVerificationRequired(boolean verificationRequired) {
        this.verificationRequired = verificationRequired;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel d, int flags) {
        d.writeString(getCountryName());
        d.writeString(getIsoCountryCode());
        d.writeString(getRegionLabel());
        d.writeString(getVerificationMsg());
        // Written as 1 or 0; the constructor treats any nonzero int as true.
        d.writeInt(isVerificationRequired()?1:0);
        d.writeTypedList(getRegions());
    }

    public static final Creator CREATOR=new Creator() {
        @Override
        public Country createFromParcel(Parcel d) {
            return new Country(d);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    /**
     * Field initializers still run here, so regions holds an empty list until setRegions swaps in
     * the list read from the Parcel.
     */
    public Country(Parcel d){
        setCountryName(d.readString());
        setIsoCountryCode(d.readString());
        setRegionLabel(d.readString());
        setVerificationMsg(d.readString());
        setVerificationRequired(d.readInt()!=0);
        ArrayList<Region> regions = new ArrayList<Region>();
        // Region.CREATOR builds each element, so it must read Region's fields in the order
        // Region's writeToParcel wrote them during writeTypedList.
        d.readTypedList(regions,Region.CREATOR);
        setRegions(regions);
    }
}
