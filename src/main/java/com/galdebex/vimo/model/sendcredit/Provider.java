/*
 * A parcelable provider record made of a provider code, a name and a logo. All three are written
 * to the Parcel as strings in that order and read back in the same order.
 */
package com.galdebex.vimo.model.sendcredit;

import android.os.Parcel;
import android.os.Parcelable;

public class Provider implements Parcelable {
    public String providerCode;
    public String name;
    public String logo;

    public String getProviderCode() {
        return providerCode;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public void setProviderCode(String providerCode) {
        this.providerCode = providerCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Code, name and logo are written in this order, and the Parcel constructor reads them
        // back in the same order. A new field must go at the same position on both sides.
        dest.writeString(getProviderCode());
        dest.writeString(getName());
        dest.writeString(getLogo());
    }
    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new Provider(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new Provider[size];
        }
    };
    /**
     * A string written as null comes back from readString as null, so a partly filled provider
     * survives the round trip unchanged.
     */
    public Provider(Parcel in) {
        this.setProviderCode(in.readString());
        this.setName(in.readString());
        this.setLogo(in.readString());
    }

}
