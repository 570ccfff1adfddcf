/*
 * Groups two header strings with a list of offline seller locations and a list of online sellers,
 * and passes them between Android components as a Parcelable. The fields are written headers
 * first, then offline locations, then online sellers. The Parcel constructor reads them in that
 * same sequence.
 */
package com.galdebex.vimo.model.seller;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SellerDetail implements Parcelable {

    public String header1;
    public String header2;
    /**
     * Both lists are created at declaration, so every constructor starts with empty, non-null
     * lists.
     */
    public ArrayList<SellerLocation> offlineSellerLocations=new ArrayList<>();
    public ArrayList<OnlineSellers> onlineSellers=new ArrayList<>();

    public String getHeader1() {
        return header1;
    }

    public String getHeader2() {
        return header2;
    }

    public ArrayList<SellerLocation> getOfflineSellerLocations() {
        return offlineSellerLocations;
    }

    public ArrayList<OnlineSellers> getOnlineSellers() {
        return onlineSellers;
    }

    public void setHeader1(String header1) {
        this.header1 = header1;
    }

    public void setHeader2(String header2) {
        this.header2 = header2;
    }

    public void setOfflineSellerLocations(ArrayList<SellerLocation> offlineSellerLocations) {
        this.offlineSellerLocations = offlineSellerLocations;
    }

    public void setOnlineSellers(ArrayList<OnlineSellers> onlineSellers) {
        this.onlineSellers = onlineSellers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getHeader1());
        dest.writeString(getHeader2());
        dest.writeTypedList(getOfflineSellerLocations());
        dest.writeTypedList(getOnlineSellers());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Object createFromParcel(Parcel in) {
            return new SellerDetail(in);
        }

        public Object[] newArray(int size) {
            return new SellerDetail[size];
        }
    };

    public SellerDetail(Parcel in) {
        // The lists filled below come from the field initializers, which run before this
        // constructor body.
        this();
        setHeader1(in.readString());
        setHeader2(in.readString());
        // Reading offline locations before online sellers mirrors writeToParcel; swapping only one
        // side would feed each list the other's data.
        in.readTypedList(offlineSellerLocations, SellerLocation.CREATOR);
        in.readTypedList(onlineSellers, OnlineSellers.CREATOR);
    }

    public SellerDetail() {
    }

}
