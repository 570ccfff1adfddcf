/*
 * Parcelable pair of an amount string and an active flag. The flag is written after the amount as
 * an int, 1 for true and 0 for false.
 */
package com.galdebex.vimo.model.services;

import android.os.Parcel;
import android.os.Parcelable;

public class PaySafeOption implements Parcelable {

	public boolean isActive;
	public String amount;

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Object createFromParcel(Parcel in) {
			return new PaySafeOption(in);
		}

		public Object[] newArray(int size) {
			return new PaySafeOption[size];
		}
	};

	public String getAmount() {
		return amount;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getAmount());
		// The flag is encoded as 1 or 0, and the constructor reads it second.
		dest.writeInt(isActive() ? 1 : 0);
	}

	public PaySafeOption(Parcel in) {
		setAmount(in.readString());

		// Any value other than 1 leaves isActive at its default of false.
		if (in.readInt() == 1) {
			setIsActive(true);
		}
	}
}
