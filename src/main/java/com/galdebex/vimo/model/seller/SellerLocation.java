package com.galdebex.vimo.model.seller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A seller location: its id (sent as locationId to fetch the sellers there) and its title.
 * Parcelable, because SellerDetail writes it as a typed list. The write and read order must match:
 * id, then location.
 */
public class SellerLocation implements Parcelable {

    public String id;
    public String location;

    public String getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getLocation());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Object createFromParcel(Parcel in) {
            return new SellerLocation(in);
        }

        public Object[] newArray(int size) {
            return new SellerLocation[size];
        }
    };

    public SellerLocation(Parcel in) {
        setId(in.readString());
        setLocation(in.readString());
    }

    public SellerLocation() {
    }
}
