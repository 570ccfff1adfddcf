/*
 * Groups three nested feature objects and one boolean, and parcels them for DeviceSync.
 * writeToParcel stores each nested object with writeValue, which delegates to that object's own
 * writeToParcel, then stores the flag as an int. The Parcel constructor must read the values back
 * in the same order.
 */
package com.galdebex.vimo.model.sync;

import android.os.Parcel;
import android.os.Parcelable;

public class Features implements Parcelable {
	
	public BuyCredit buyCredit;
	public Packages packages;
	public DidNumber didNumber;
	public boolean fetchVimoSellers;

	public BuyCredit getBuyCredit() {
		return buyCredit;
	}

	public DidNumber getDidNumber() {
		return didNumber;
	}

	public Packages getPackages() {
		return packages;
	}

	public boolean isFetchVimoSellers() {
		return fetchVimoSellers;
	}

	public void setBuyCredit(BuyCredit buyCredit) {
		this.buyCredit = buyCredit;
	}

	public void setDidNumber(DidNumber didNumber) {
		this.didNumber = didNumber;
	}

	public void setFetchVimoSellers(boolean fetchVimoSellers) {
		this.fetchVimoSellers = fetchVimoSellers;
	}

	public void setPackages(Packages packages) {
		this.packages = packages;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// writeValue records each object's type before its contents, so any of the three may be
		// null. The constructor must read them in this exact order: buy credit, packages, DID
		// number, then the flag.
		parcel.writeValue(this.getBuyCredit());
		parcel.writeValue(this.getPackages());
		parcel.writeValue(this.getDidNumber());
		// The flag is stored as 1 or 0, and only 1 reads back as true.
		parcel.writeInt(this.isFetchVimoSellers()?1:0);
	}
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){

		@Override
		public Object createFromParcel(Parcel parcel) {
			return new Features(parcel);
		}

		@Override
		public Object[] newArray(int i) {
			return new Features[i];
		}
	};

	public Features(Parcel parcel) {

		// Each cast relies on readValue rebuilding the matching type through its CREATOR with the
		// given class loader. A value written as null comes back as null and is stored as null.
		this.setBuyCredit((BuyCredit)parcel.readValue(BuyCredit.class.getClassLoader()));
		this.setPackages((Packages)parcel.readValue(Packages.class.getClassLoader()));
		this.setDidNumber((DidNumber)parcel.readValue(DidNumber.class.getClassLoader()));
		this.setFetchVimoSellers(parcel.readInt()==1);
	}

}
