/*
 * A parcelable credit option that keeps an amount and a benefit, both as strings, and writes and
 * reads them in that order. Two public string constants are declared next to the fields.
 */
package com.galdebex.vimo.model.services;

import android.os.Parcel;
import android.os.Parcelable;

public class CreditOption implements Parcelable {
    public String amount;
    public String benefit;

    public static final String KEY = "keyCreditOption";
    public static final String KEY_LIST = "keyCreditOptionList";

    public String getAmount() {
        return amount;
    }

    public String getBenefit() {
        return benefit;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setBenefit(String benefit) {
        this.benefit = benefit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAmount());
        dest.writeString(getBenefit());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new CreditOption(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new CreditOption[size];
        }
    };

    /**
     * The amount is read before the benefit to match writeToParcel. A null written for either
     * field comes back from readString as null.
     */
    public CreditOption(Parcel in) {
        this.setAmount(in.readString());
        this.setBenefit(in.readString());
    }
}
