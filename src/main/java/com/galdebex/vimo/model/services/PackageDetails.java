package com.galdebex.vimo.model.services;

import java.util.ArrayList;

/**
 * Plain holder, not Parcelable. All three fields stay null until set. getPackages and
 * setPackages read and write the packages field.
 */
public class PackageDetails {

	public Package packageInfo;
	public ArrayList<PaymentOption> paymentOptions;
	public ArrayList<Package> packages;

	public Package getPackageInfo() {
		return packageInfo;
	}

	public ArrayList<PaymentOption> getPaymentOptions() {
		return paymentOptions;
	}

	public ArrayList<Package> getPackages() {
		return packages;
	}

	public void setPackageInfo(Package packageInfo) {
		this.packageInfo = packageInfo;
	}

	public void setPaymentOptions(ArrayList<PaymentOption> paymentOptions) {
		this.paymentOptions = paymentOptions;
	}

	public void setPackages(ArrayList<Package> packages) {
		this.packages = packages;
	}
}
