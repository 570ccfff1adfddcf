/*
 * Groups two header strings with a list of offline sellers and a list of online sellers, and
 * passes them between Android components as a Parcelable. writeToParcel writes the headers and
 * then the two lists. The Parcel constructor reads them back in that exact sequence, so both
 * methods must change together.
 */
package com.galdebex.vimo.model.seller;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PreferredSeller implements Parcelable {

    public String header1;
    public String header2;
    public ArrayList<SellerInfo> offlineSellers;
    public ArrayList<OnlineSellers> onlineSellers;

    public String getHeader1() {
        return header1;
    }

    public String getHeader2() {
        return header2;
    }

    public ArrayList<SellerInfo> getOfflineSellers() {
        return offlineSellers;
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

    public void setOfflineSellers(ArrayList<SellerInfo> offlineSellers) {
        this.offlineSellers = offlineSellers;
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
        dest.writeTypedList(getOfflineSellers());
        dest.writeTypedList(getOnlineSellers());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Object createFromParcel(Parcel in) {
            return new PreferredSeller(in);
        }

        public Object[] newArray(int size) {
            return new PreferredSeller[size];
        }
    };

    /**
     * Starts with two empty lists, so the Parcel constructor has lists to fill and callers see
     * null here only if a setter passes it.
     */
    public PreferredSeller() {
        setOfflineSellers(new ArrayList<SellerInfo>());
        setOnlineSellers(new ArrayList<OnlineSellers>());
    }

    public PreferredSeller(Parcel in) {
        this();
        setHeader1(in.readString());
        setHeader2(in.readString());
        // readTypedList fills the lists created by this(); without that call both lists would be
        // null at this point.
        in.readTypedList(offlineSellers, SellerInfo.CREATOR);
        in.readTypedList(onlineSellers, OnlineSellers.CREATOR);
    }
}
