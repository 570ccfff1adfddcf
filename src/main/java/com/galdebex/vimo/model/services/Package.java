/*
 * Carries one service package across Android Parcels: name, id, description, cost, connection fee
 * and its minutes, duration, and a list of line items. writeToParcel writes the fields in a fixed
 * order and the Parcel constructor reads them back in that same order, so any change to one must
 * be made to the other.
 */
package com.galdebex.vimo.model.services;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Package implements Parcelable {

	public String packageName;
	public String packageId;
	public String description;
	public float cost;
	public float connectionFee;
	public int connectionFeeInMins;
	public int duration;
	public ArrayList<LineItem> lineItems;

	/**
	 * The platform uses this creator to rebuild a Package from a Parcel and to allocate arrays of
	 * them.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Object createFromParcel(Parcel in) {
			return new Package(in);
		}

		public Object[] newArray(int size) {
			return new Package[size];
		}
	};

	public float getConnectionFee() {
		return connectionFee;
	}

	public int getConnectionFeeInMins() {
		return connectionFeeInMins;
	}

	public float getCost() {
		return cost;
	}

	public String getDescription() {
		return description;
	}

	public int getDuration() {
		return duration;
	}

	public ArrayList<LineItem> getLineItems() {
		return lineItems;
	}

	public String getPackageId() {
		return packageId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setConnectionFee(float connectionFee) {
		this.connectionFee = connectionFee;
	}

	public void setConnectionFeeInMins(int connectionFeeInMins) {
		this.connectionFeeInMins = connectionFeeInMins;
	}

	public void setCost(float cost) {
		this.cost = cost;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setLineItems(ArrayList<LineItem> lineItems) {
		this.lineItems = lineItems;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Starts with an empty list, so getLineItems returns non-null until setLineItems replaces it.
	 */
	public Package() {
		setLineItems(new ArrayList<LineItem>());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getPackageName());
		dest.writeString(getPackageId());
		dest.writeString(getDescription());
		dest.writeFloat(getCost());
		dest.writeFloat(getConnectionFee());
		dest.writeInt(getConnectionFeeInMins());
		dest.writeInt(getDuration());
		// The list is written last, and the constructor reads it last.
		dest.writeTypedList(getLineItems());
	}

	@SuppressWarnings("unchecked")
	public Package(Parcel in) {
		// Runs the no-arg constructor first so that lineItems is an empty list readTypedList can
		// fill in place.
		this();
		setPackageName(in.readString());
		setPackageId(in.readString());
		setDescription(in.readString());
		setCost(in.readFloat());
		setConnectionFee(in.readFloat());
		setConnectionFeeInMins(in.readInt());
		setDuration(in.readInt());
		// Fills the existing list using LineItem's creator. Reads match the write order: three
		// strings, two floats, two ints, then the list.
		in.readTypedList(lineItems, LineItem.CREATOR);
	}
}
