package com.galdebex.vimo.model.didnumber;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A region of a Country offered for numbers. Parcelable, because Country writes its regions as a
 * typed list. The write and read order must match: regionName, then regionCode.
 */
public class Region implements Parcelable {
    public String regionName;
    public String regionCode;

    public Region() {
        super();
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel d, int flags) {
        d.writeString(getRegionName());
        d.writeString(getRegionCode());
    }

    public static final Creator CREATOR=new Creator() {
        @Override
        public Region createFromParcel(Parcel d) {
            return new Region(d);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };

    public Region(Parcel d){
        setRegionName(d.readString());
        setRegionCode(d.readString());
    }
}
