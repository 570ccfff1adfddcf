/*
 * A parcelable buying option holding a double cost, an int month, info and type strings, and a
 * string map of keys. The write order is cost, month, info, type and then the map, which differs
 * from the order the fields are declared in. The Parcel constructor reads in the write order, not
 * in declaration order.
 */
package com.galdebex.vimo.model.services;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class BuyingOption implements Parcelable {
    public double cost;
    public String type;
    public String info;
    public int month;
    public Map<String, String> keys;

    public double getCost() {
        return cost;
    }

    public String getInfo() {
        return info;
    }

    public Map<String, String> getKeys() {
        return keys;
    }

    public int getMonth() {
        return month;
    }

    public String getType() {
        return type;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setKeys(Map<String, String> keys) {
        this.keys = keys;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(getCost());
        dest.writeInt(getMonth());
        dest.writeString(getInfo());
        dest.writeString(getType());
        // writeMap writes each entry as an untyped value, and readHashMap in the constructor turns
        // those entries back into a HashMap.
        dest.writeMap(getKeys());
    }
    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new BuyingOption(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new BuyingOption[size];
        }
    };
    public BuyingOption(Parcel in) {
        this.setCost(in.readDouble());
        this.setMonth(in.readInt());
        this.setInfo(in.readString());
        this.setType(in.readString());
        // readHashMap returns a raw HashMap, which is assigned to the string map without a type
        // check. The class loader passed is the one that loaded Map.
        this.setKeys(in.readHashMap(Map.class.getClassLoader()));
    }
}
