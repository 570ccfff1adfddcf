/*
 * Carries one enabled flag across an Android Parcel as a single int, writing 1 when enabled and 0
 * otherwise. The Parcel constructor reads it back, so the two must stay in step.
 */
package com.galdebex.vimo.model.sync;

import android.os.Parcel;
import android.os.Parcelable;

public class DidNumber implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    public boolean enabled=false;

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        if(enabled)
            parcel.writeInt(1);
        else
            parcel.writeInt(0);
    }
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){

        @Override
        public Object createFromParcel(Parcel parcel) {
            return new DidNumber(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return new DidNumber[i];
        }
    };

    /**
     * Only 1 turns the flag on; every other value leaves enabled false.
     */
    public DidNumber(Parcel parcel) {
        if (parcel.readInt()==1)
            this.enabled = true;
    }

}
