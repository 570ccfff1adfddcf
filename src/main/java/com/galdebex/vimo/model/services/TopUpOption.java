/*
 * Wraps a list of PaySafeOption entries so that the whole list can pass through a Parcel as one
 * object.
 */
package com.galdebex.vimo.model.services;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TopUpOption implements Parcelable {

	public ArrayList<PaySafeOption> topUpOptions;

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Object createFromParcel(Parcel in) {
			return new TopUpOption(in);
		}

		public Object[] newArray(int size) {
			return new TopUpOption[size];
		}
	};

	public ArrayList<PaySafeOption> getTopUpOptions() {
		return topUpOptions;
	}

	public void setTopUpOptions(ArrayList<PaySafeOption> topUpOptions) {
		this.topUpOptions = topUpOptions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeTypedList relies on PaySafeOption's own writeToParcel for each element.
		dest.writeTypedList(topUpOptions);
	}

	public TopUpOption() {
		setTopUpOptions(new ArrayList<PaySafeOption>());
	}

	@SuppressWarnings("unchecked")
	public TopUpOption(Parcel in) {
		// Calls the no-arg constructor first so that topUpOptions is an empty list for
		// readTypedList to fill using PaySafeOption.CREATOR.
		this();
		in.readTypedList(topUpOptions, PaySafeOption.CREATOR);
	}

}
