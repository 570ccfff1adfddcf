/*
 * Parcelable record of one account transaction: identifiers, call and extension details, payment
 * method, package name, money amounts, call duration, a creation value and a package flag.
 * writeToParcel and the Parcel constructor must handle the fields in the same sequence: nine
 * strings, four floats, two doubles, then the flag as an int. A Parcel is read by position and
 * carries no field names.
 */
package com.galdebex.vimo.model.services;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionHistory implements Parcelable {

	/**
	 * Money amounts are floats, while callDuration and dateCreated below are doubles. The write
	 * and read calls must keep each field's width.
	 */
	public float balance;
	public double callDuration;
	public float cost;
	public double dateCreated;
	public String dialledExtension;
	public String extension;
	public boolean hasPackage;
	public String packageName;
	public String paymentMethod;
	public String phoneNumber;
	public float totalCredit;
	public float totalDebit;
	public String transationId;
	public String type;
	public String callId;
	/**
	 * The string dateTime is kept separate from the numeric dateCreated, and each is parceled on
	 * its own.
	 */
	public String dateTime;

	/**
	 * The platform uses this creator to rebuild instances from a Parcel and to allocate arrays of
	 * them.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Object createFromParcel(Parcel in) {
			return new TransactionHistory(in);
		}

		public Object[] newArray(int size) {
			return new TransactionHistory[size];
		}
	};

	public float getBalance() {
		return balance;
	}

	public double getCallDuration() {
		return callDuration;
	}

	public String getCallId() {
		return callId;
	}

	public float getCost() {
		return cost;
	}

	public double getDateCreated() {
		return dateCreated;
	}

	public String getDateTime() {
		return dateTime;
	}

	public String getDialledExtension() {
		return dialledExtension;
	}

	public String getExtension() {
		return extension;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public float getTotalCredit() {
		return totalCredit;
	}

	public float getTotalDebit() {
		return totalDebit;
	}

	public String getTransationId() {
		return transationId;
	}

	public String getType() {
		return type;
	}

	public boolean isHasPackage() {
		return hasPackage;
	}

	public void setBalance(float balance) {
		this.balance = balance;
	}

	public void setCallDuration(double callDuration) {
		this.callDuration = callDuration;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public void setCost(float cost) {
		this.cost = cost;
	}

	public void setDateCreated(double dateCreated) {
		this.dateCreated = dateCreated;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public void setDialledExtension(String dialledExtension) {
		this.dialledExtension = dialledExtension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setHasPackage(boolean hasPackage) {
		this.hasPackage = hasPackage;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setTotalCredit(float totalCredit) {
		this.totalCredit = totalCredit;
	}

	public void setTotalDebit(float totalDebit) {
		this.totalDebit = totalDebit;
	}

	public void setTransationId(String transationId) {
		this.transationId = transationId;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Strings go first in this order: transationId, dialledExtension, callId, type, extension,
		// paymentMethod, packageName, dateTime, phoneNumber. A null string comes back as null
		// through writeString and readString.
		dest.writeString(getTransationId());
		dest.writeString(getDialledExtension());
		dest.writeString(getCallId());
		dest.writeString(getType());
		dest.writeString(getExtension());
		dest.writeString(getPaymentMethod());
		dest.writeString(getPackageName());
		dest.writeString(getDateTime());
		dest.writeString(getPhoneNumber());
		// Next come cost, balance, totalCredit and totalDebit as floats, matching the four
		// readFloat calls in the constructor.
		dest.writeFloat(getCost());
		dest.writeFloat(getBalance());
		dest.writeFloat(getTotalCredit());
		dest.writeFloat(getTotalDebit());
		dest.writeDouble(getCallDuration());
		dest.writeDouble(getDateCreated());
		// The flag is written last, as 1 or 0.
		dest.writeInt(isHasPackage() ? 1 : 0);
	}

	/**
	 * This class has no no-arg constructor, so instances are built only from a Parcel.
	 */
	public TransactionHistory(Parcel in) {
		setTransationId(in.readString());
		setDialledExtension(in.readString());
		setCallId(in.readString());
		setType(in.readString());
		setExtension(in.readString());
		setPaymentMethod(in.readString());
		setPackageName(in.readString());
		setDateTime(in.readString());
		setPhoneNumber(in.readString());
		setCost(in.readFloat());
		setBalance(in.readFloat());
		setTotalCredit(in.readFloat());
		setTotalDebit(in.readFloat());
		setCallDuration(in.readDouble());
		setDateCreated(in.readDouble());
		// Only 1 sets the flag; 0 or any other value leaves hasPackage at its default of false.
		if (in.readInt() == 1) {
			setHasPackage(true);
		}
	}
}
