/*
 * Parcelable carrying the terms of a transfer: whether the user is new, minimum and maximum
 * amounts, a bonus and a message. The parcel layout puts the flag first as an int, then the three
 * floats, then the message string, and the constructor reads them in the same sequence.
 */
package com.galdebex.vimo.model.services;

import android.os.Parcel;
import android.os.Parcelable;

public class TransferDetail implements Parcelable {

	public boolean isNewUser;
	public float minAmount;
	public float maxAmount;
	public float transferBonus;
	public String msg;

	/**
	 * The platform calls this creator to rebuild a TransferDetail from a Parcel and to allocate
	 * arrays of them.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Object createFromParcel(Parcel in) {
			return new TransferDetail(in);
		}

		public Object[] newArray(int size) {
			return new TransferDetail[size];
		}
	};

	public float getMaxAmount() {
		return maxAmount;
	}

	public float getMinAmount() {
		return minAmount;
	}

	public String getMsg() {
		return msg;
	}

	public float getTransferBonus() {
		return transferBonus;
	}

	public boolean isNewUser() {
		return isNewUser;
	}

	public void setMaxAmount(float maxAmount) {
		this.maxAmount = maxAmount;
	}

	public void setMinAmount(float minAmount) {
		this.minAmount = minAmount;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setNewUser(boolean isNewUser) {
		this.isNewUser = isNewUser;
	}

	public void setTransferBonus(float transferBonus) {
		this.transferBonus = transferBonus;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(isNewUser() ? 1 : 0);
		dest.writeFloat(getMinAmount());
		dest.writeFloat(getMaxAmount());
		dest.writeFloat(getTransferBonus());
		dest.writeString(getMsg());
	}

	public TransferDetail(Parcel in) {
		// Maps 1 to true and any other int to false. The flag is set explicitly either way, unlike
		// in PaySafeOption's constructor.
		setNewUser(in.readInt() == 1 ? true : false);
		setMinAmount(in.readFloat());
		setMaxAmount(in.readFloat());
		setTransferBonus(in.readFloat());
		setMsg(in.readString());

	}
}
