/*
 * Holds a single enabled flag and passes it through an Android Parcel as one int, 1 for true and 0
 * for false. The Parcel constructor reads that int back, so it must stay in step with
 * writeToParcel.
 */
package com.galdebex.vimo.model.sync;

import android.os.Parcel;
import android.os.Parcelable;

public class BuyCredit implements Parcelable {

    public boolean enabled=false;

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        if (enabled)
            parcel.writeInt(1);
        else
            parcel.writeInt(0);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){

        @Override
        public Object createFromParcel(Parcel parcel) {
            return new BuyCredit(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return new BuyCredit[i];
        }
    };

    public BuyCredit(Parcel parcel) {
        // Only the value 1 sets the flag; 0 or any other int leaves enabled at its default false.
        if (parcel.readInt()==1)
            this.enabled = true;
    }
}
