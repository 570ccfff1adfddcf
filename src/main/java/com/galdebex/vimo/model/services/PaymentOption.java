/*
 * Parcelable holder of three strings, msg, type and url, written to and read from a Parcel in that
 * order.
 */
package com.galdebex.vimo.model.services;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentOption implements Parcelable {

	public String msg;

	public String type;

	public String url;

	/**
	 * Key string exposed to callers; nothing in this class reads it.
	 */
	public static final String KEY = "PaymentOption";

	/**
	 * This creator returns PaymentOption and PaymentOption[] directly rather than Object.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public PaymentOption createFromParcel(Parcel in) {
			return new PaymentOption(in);
		}

		public PaymentOption[] newArray(int size) {
			return new PaymentOption[size];
		}
	};

	public String getMsg() {
		return msg;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getMsg());
		dest.writeString(getType());
		dest.writeString(getUrl());
	}

	/**
	 * Reads the strings back in write order. Swapping any two calls here or in writeToParcel would
	 * swap values between msg, type and url.
	 */
	public PaymentOption(Parcel in) {
		setMsg(in.readString());
		setType(in.readString());
		setUrl(in.readString());
	}
}
