/*
 * Holds the settings and status from a device sync and moves them through an Android Parcel:
 * support, delimiter and top-up strings, a nested Features object, three string lists, two double
 * values and boolean flags. writeToParcel emits the fields, and the Parcel constructor, reached
 * through CREATOR, reads them back. Features travels by writeValue, so its own Parcelable code
 * runs inside this layout.
 */
package com.galdebex.vimo.model.sync;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcel layout is four strings, Features, three string lists, two doubles and five boolean ints. The
 * constructor must read them back in exactly this order.
 */
public class DeviceSync implements Parcelable {

	public String dtmfDelimiter;
	public String customerSupport;
	public Features features;
	public String topupPrefix;
	public ArrayList<String> patchline;
	public ArrayList<String> vimoContactList;
	public ArrayList<String> fbPermissions;
	public String verificationStatus;
	public boolean forceUpdate;
	public boolean enabledVoipCall;
	public boolean isVoipDefault;
	public double lastContactSync;
	public double planLastUpdated;
	public boolean termsAccepted;
	public boolean hasPaysafecard;

	public String getCustomerSupport() {
		return customerSupport;
	}

	public String getDtmfDelimiter() {
		return dtmfDelimiter;
	}

	public ArrayList<String> getFbPermissions() {
		return fbPermissions;
	}

	public Features getFeatures() {
		return features;
	}

	public double getLastContactSync() {
		return lastContactSync;
	}

	public ArrayList<String> getPatchline() {
		return patchline;
	}

	public double getPlanLastUpdated() {
		return planLastUpdated;
	}

	public String getTopupPrefix() {
		return topupPrefix;
	}

	public String getVerificationStatus() {
		return verificationStatus;
	}

	public ArrayList<String> getVimoContactList() {
		return vimoContactList;
	}

	public boolean isEnabledVoipCall() {
		return enabledVoipCall;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public boolean isHasPaysafecard() {
		return hasPaysafecard;
	}

	public boolean isTermsAccepted() {
		return termsAccepted;
	}

	public boolean isVoipDefault() {
		return isVoipDefault;
	}

	public void setCustomerSupport(String customerSupport) {
		this.customerSupport = customerSupport;
	}

	public void setDtmfDelimiter(String dtmfDelimiter) {
		this.dtmfDelimiter = dtmfDelimiter;
	}

	public void setEnabledVoipCall(boolean enabledVoipCall) {
		this.enabledVoipCall = enabledVoipCall;
	}

	public void setFbPermissions(ArrayList<String> fbPermissions) {
		this.fbPermissions = fbPermissions;
	}

	public void setFeatures(Features features) {
		this.features = features;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public void setHasPaysafecard(boolean hasPaysafecard) {
		this.hasPaysafecard = hasPaysafecard;
	}

	public void setLastContactSync(double lastContactSync) {
		this.lastContactSync = lastContactSync;
	}

	public void setPatchline(ArrayList<String> patchline) {
		this.patchline = patchline;
	}

	public void setPlanLastUpdated(double planLastUpdated) {
		this.planLastUpdated = planLastUpdated;
	}

	public void setTermsAccepted(boolean termsAccepted) {
		this.termsAccepted = termsAccepted;
	}

	public void setTopupPrefix(String topupPrefix) {
		this.topupPrefix = topupPrefix;
	}

	public void setVerificationStatus(String verificationStatus) {
		this.verificationStatus = verificationStatus;
	}

	public void setVimoContactList(ArrayList<String> vimoContactList) {
		this.vimoContactList = vimoContactList;
	}

	public void setVoipDefault(boolean voipDefault) {
		isVoipDefault = voipDefault;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(this.getDtmfDelimiter());
		parcel.writeString(this.getTopupPrefix());
		parcel.writeString(this.getCustomerSupport());
		parcel.writeString(this.getVerificationStatus());
		// writeValue tags the object with its type before writing it, so a null Features is
		// written as a null marker and comes back as null.
		parcel.writeValue(this.getFeatures());
		// writeList writes each element with writeValue, and a list written as null comes back
		// from readArrayList as null, not as an empty list.
		parcel.writeList(this.getPatchline());
		parcel.writeList(this.getVimoContactList());
		parcel.writeList(this.getFbPermissions());
		// The two doubles are written plan-update first, then contact-sync, which is the reverse
		// of their field declaration order. The constructor follows this write order, not the
		// declarations.
		parcel.writeDouble(this.getPlanLastUpdated());
		parcel.writeDouble(this.getLastContactSync());
		// Each boolean becomes an int, 1 or 0, and the constructor treats only 1 as true. Example:
		// forceUpdate true writes 1 and reads back as true.
		parcel.writeInt(this.isForceUpdate()?1:0);
		parcel.writeInt(this.isEnabledVoipCall()?1:0);
		parcel.writeInt(this.isVoipDefault()?1:0);
		parcel.writeInt(this.isTermsAccepted()?1:0);
		parcel.writeInt(this.isHasPaysafecard()?1:0);

	}

	/**
	 * CREATOR is a raw type, so createFromParcel returns Object and callers must cast the result
	 * to DeviceSync. newArray only allocates an array of nulls.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){

		@Override
		public Object createFromParcel(Parcel parcel) {
			return new DeviceSync(parcel);
		}

		@Override
		public Object[] newArray(int i) {
			return new DeviceSync[i];
		}
	};

	/**
	 * Reads in the same sequence that writeToParcel writes. Reading one item out of place shifts
	 * every later read; for example, swapping the first two readString calls would put the top-up
	 * prefix into dtmfDelimiter.
	 */
	public DeviceSync(Parcel parcel) {
		this.setDtmfDelimiter(parcel.readString());
		this.setTopupPrefix(parcel.readString());
		this.setCustomerSupport(parcel.readString());
		this.setVerificationStatus(parcel.readString());
		// The cast expects a Features or null. Passing Features' class loader lets readValue find
		// Features.CREATOR to rebuild the object.
		this.setFeatures((Features)parcel.readValue(Features.class.getClassLoader()));
		// String's class loader is enough here because the elements are plain strings. A list
		// written as null is returned as null.
		this.setPatchline(parcel.readArrayList(String.class.getClassLoader()));
		this.setVimoContactList(parcel.readArrayList(String.class.getClassLoader()));
		this.setFbPermissions(parcel.readArrayList(String.class.getClassLoader()));
		this.setPlanLastUpdated(parcel.readDouble());
		this.setLastContactSync(parcel.readDouble());
		this.setForceUpdate((parcel.readInt()==1));
		this.setEnabledVoipCall((parcel.readInt()==1));
		this.setVoipDefault((parcel.readInt()==1));
		this.setTermsAccepted((parcel.readInt()==1));
		this.setHasPaysafecard((parcel.readInt()==1));

	}

}
