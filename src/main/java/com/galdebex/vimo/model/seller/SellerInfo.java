package com.galdebex.vimo.model.seller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An offline seller: name, info text, logo url and phone number (digits without "+"; blank means
 * no call). Parcelable, because PreferredSeller writes it as a typed list. The write and read
 * order must match: name, info, url, then number.
 */
public class SellerInfo implements Parcelable {

    public String name;
    public String info;
    public String url;
    public String number;

    public String getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getUrl() {
        return url;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeString(getInfo());
        dest.writeString(getUrl());
        dest.writeString(getNumber());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Object createFromParcel(Parcel in) {
            return new SellerInfo(in);
        }

        public Object[] newArray(int size) {
            return new SellerInfo[size];
        }
    };

    public SellerInfo(Parcel in) {
        setName(in.readString());
        setInfo(in.readString());
        setUrl(in.readString());
        setNumber(in.readString());
    }

    public SellerInfo() {
    }
}
