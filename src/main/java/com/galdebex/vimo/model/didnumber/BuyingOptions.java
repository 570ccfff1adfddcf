/*
 * Describes one way to buy an extension: duration and its type, auto-renew duration and amount,
 * cost, discounted price, msg, type, description and whether incoming calls are unlimited. It is
 * carried between components as a Parcel. writeToParcel and the Parcel constructor must keep the
 * same order for these ten fields, and the CREATOR is what BuyExtension's readTypedList uses to
 * rebuild each element.
 */
package com.galdebex.vimo.model.didnumber;

import android.os.Parcel;
import android.os.Parcelable;

public class BuyingOptions implements Parcelable{
    public String msg;
    public int duration;
    public int autoRenewDuration;
    public float autoRenewAmount;
    public String durationType;
    public String type;
    public String description;
    public float cost;
    public float discountedPrice;
    public boolean unlimitedIncoming;

    public float getAutoRenewAmount() {
        return autoRenewAmount;
    }

    public int getAutoRenewDuration() {
        return autoRenewDuration;
    }

    public float getCost() {
        return cost;
    }

    public String getDescription() {
        return description;
    }

    public float getDiscountedPrice() {
        return discountedPrice;
    }

    public int getDuration() {
        return duration;
    }

    public String getDurationType() {
        return durationType;
    }

    public String getMsg() {
        return msg;
    }

    public String getType() {
        return type;
    }

    public boolean isUnlimitedIncoming() {
        return unlimitedIncoming;
    }

    public void setAutoRenewAmount(float autoRenewAmount) {
        this.autoRenewAmount = autoRenewAmount;
    }

    public void setAutoRenewDuration(int autoRenewDuration) {
        this.autoRenewDuration = autoRenewDuration;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscountedPrice(float discountedPrice) {
        this.discountedPrice = discountedPrice;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDurationType(String durationType) {
        this.durationType = durationType;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel d, int flags) {
        d.writeString(getMsg());
        d.writeString(getType());
        d.writeString(getDurationType());
        d.writeString(getDescription());
        d.writeInt(getDuration());
        d.writeInt(getAutoRenewDuration());
        d.writeFloat(getAutoRenewAmount());
        d.writeFloat(getCost());
        d.writeFloat(getDiscountedPrice());
        d.writeInt(isUnlimitedIncoming() ? 1 : 0);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public BuyingOptions createFromParcel(Parcel d) {
            return new BuyingOptions(d);
        }

        @Override
        public BuyingOptions[] newArray(int size) {
            return new BuyingOptions[size];
        }
    };

    /**
     * Reads in the same grouped order as writeToParcel. Because both durations are ints and the
     * three amounts are all floats, swapping two of them would not fail but would quietly exchange
     * values, for example putting cost into autoRenewAmount.
     */
    public BuyingOptions(Parcel d) {
        setMsg(d.readString());
        setType(d.readString());
        setDurationType(d.readString());
        setDescription(d.readString());
        setDuration(d.readInt());
        setAutoRenewDuration(d.readInt());
        setAutoRenewAmount(d.readFloat());
        setCost(d.readFloat());
        setDiscountedPrice(d.readFloat());
        setUnlimitedIncoming(d.readInt() == 1);
    }

    /**
     * Placed after the constructor but used by it for the last read, where only 1 becomes true.
     */
    public void setUnlimitedIncoming(boolean unlimitedIncoming) {
        this.unlimitedIncoming = unlimitedIncoming;
    }
}
