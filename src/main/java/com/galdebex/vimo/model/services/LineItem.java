/*
 * A parcelable that pairs a count of minutes with a list of country strings. The minutes are
 * written as an int and the list as a Java-serialized object, and both are read back in that
 * order.
 */
package com.galdebex.vimo.model.services;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class LineItem implements Parcelable {
    public int mins;
    public ArrayList<String> countryList;

    public ArrayList<String> getCountryList() {
        return countryList;
    }

    public int getMins() {
        return mins;
    }

    public void setCountryList(ArrayList<String> countryList) {
        this.countryList = countryList;
    }

    public void setMins(int mins) {
        this.mins = mins;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getMins());
        // writeSerializable accepts the list because ArrayList is Serializable. The list goes into
        // the Parcel as Java serialization data rather than as a Parcel string list.
        dest.writeSerializable(getCountryList());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new LineItem(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new LineItem[size];
        }
    };
    public LineItem(Parcel in) {
        this.setMins(in.readInt());
        // readSerializable returns a Serializable, so the result is cast unchecked to a string
        // list. A null list that was written comes back as null.
        this.setCountryList((ArrayList<String>) in.readSerializable());
    }
}
