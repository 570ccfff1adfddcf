package com.galdebex.vimo.model.seller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An online seller shown by name and icon. Parcelable, because PreferredSeller and SellerDetail
 * write it as a typed list. The write and read order must match: name, then url.
 */
public class OnlineSellers implements Parcelable {

    public String name;
    public String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setName(String name) {
        this.name = name;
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
        dest.writeString(getUrl());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Object createFromParcel(Parcel in) {
            return new OnlineSellers(in);
        }

        public Object[] newArray(int size) {
            return new OnlineSellers[size];
        }
    };

    public OnlineSellers(Parcel in) {
        setName(in.readString());
        setUrl(in.readString());
    }

    public OnlineSellers() {
    }
}
