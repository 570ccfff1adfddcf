/*
 * Carries the text and sizes for a popup (header, sub-header and info strings plus header and
 * sub-header sizes) and moves them between components as a Parcel. writeToParcel and the Parcel
 * constructor share one order, the three strings and then the two ints, which differs from the
 * order in which the fields are declared.
 */
package com.galdebex.vimo.model.didnumber;

import android.os.Parcel;
import android.os.Parcelable;

public class DidPopup implements Parcelable {
    public String header;
    public int headerSize;
    public int subHeaderSize;
    public String subHeader;
    public String info;

    public int getHeaderSize() {
        return headerSize;
    }

    public int getSubHeaderSize() {
        return subHeaderSize;
    }

    public String getHeader() {
        return header;
    }

    public String getInfo() {
        return info;
    }

    public String getSubHeader() {
        return subHeader;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setHeaderSize(int headerSize) {
        this.headerSize = headerSize;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setSubHeader(String subHeader) {
        this.subHeader = subHeader;
    }

    public void setSubHeaderSize(int subHeaderSize) {
        this.subHeaderSize = subHeaderSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel d, int flags) {
        d.writeString(getHeader());
        d.writeString(getSubHeader());
        d.writeString(getInfo());
        // headerSize is written before subHeaderSize; since both are ints, reading them in the
        // other order would swap them without any error.
        d.writeInt(getHeaderSize());
        d.writeInt(getSubHeaderSize());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public DidPopup createFromParcel(Parcel source) {
            return new DidPopup(source);
        }

        @Override
        public DidPopup[] newArray(int size) {
            return new DidPopup[size];
        }
    };

    /**
     * Reads header, subHeader and info before the sizes, matching writeToParcel; a null string
     * written for any of them comes back as null.
     */
    public DidPopup(Parcel d) {
        setHeader(d.readString());
        setSubHeader(d.readString());
        setInfo(d.readString());
        setHeaderSize(d.readInt());
        setSubHeaderSize(d.readInt());
    }
}
