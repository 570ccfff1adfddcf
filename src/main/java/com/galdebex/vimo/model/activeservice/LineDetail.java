/*
 * Holds the minute and charge figures for one line of an active service and carries them between
 * Android components as a Parcel. writeToParcel and the Parcel constructor walk the same seven
 * fields in the same order, so the two must be changed together. The CREATOR hands each incoming
 * Parcel to that constructor.
 */
package com.galdebex.vimo.model.activeservice;

import android.os.Parcel;
import android.os.Parcelable;

public class LineDetail implements Parcelable {


    public String prefixType;
    public String lineType;
    public double usedMins;//Number of minutes used
    public double freeMins;//Number of minutes left
    public float pulseRate;//Rate of pulse rate for calls beyond connection fee
    public float connectionFee;//Connection fee for calls
    public int connectionFeeInMins;//Period of calls for which connection fee will be charged

    public float getConnectionFee() {
        return connectionFee;
    }

    public int getConnectionFeeInMins() {
        return connectionFeeInMins;
    }

    public double getFreeMins() {
        return freeMins;
    }

    public String getLineType() {
        return lineType;
    }

    public String getPrefixType() {
        return prefixType;
    }

    public float getPulseRate() {
        return pulseRate;
    }

    public double getUsedMins() {
        return usedMins;
    }

    public void setConnectionFee(float connectionFee) {
        this.connectionFee = connectionFee;
    }

    public void setConnectionFeeInMins(int connectionFeeInMins) {
        this.connectionFeeInMins = connectionFeeInMins;
    }

    public void setFreeMins(double freeMins) {
        this.freeMins = freeMins;
    }

    public void setLineType(String lineType) {
        this.lineType = lineType;
    }

    public void setPrefixType(String prefixType) {
        this.prefixType = prefixType;
    }

    public void setPulseRate(float pulseRate) {
        this.pulseRate = pulseRate;
    }

    public void setUsedMins(double usedMins) {
        this.usedMins = usedMins;
    }

    /**
     * Returns 0 because none of the written values is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getPrefixType());
        dest.writeString(getLineType());
        dest.writeDouble(getUsedMins());
        dest.writeDouble(getFreeMins());
        dest.writeFloat(getPulseRate());
        dest.writeFloat(getConnectionFee());
        dest.writeInt(getConnectionFeeInMins());
    }

    /**
     * Lets the Android framework rebuild LineDetail objects from a Parcel; newArray only
     * allocates, so every slot of the returned array is null.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public LineDetail createFromParcel(Parcel source) {
            return new LineDetail(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new LineDetail[size];
        }
    };

    /**
     * Reads the values back in exactly the order writeToParcel wrote them. Swapping two reads of
     * the same type, such as usedMins and freeMins, would silently exchange their values rather
     * than fail.
     */
    public LineDetail(Parcel pa) {
        setPrefixType(pa.readString());
        setLineType(pa.readString());
        setUsedMins(pa.readDouble());
        setFreeMins(pa.readDouble());
        setPulseRate(pa.readFloat());
        setConnectionFee(pa.readFloat());
        setConnectionFeeInMins(pa.readInt());
    }
}
