/*
 * Plain holder for one rate row: country name, rate type, pulse rate, connection fee and cost, all
 * kept as strings with no parsing or checks.
 */
package com.galdebex.vimo.model.services;

public class Rates {

	public String countryName;
	public String rateType;
	public String pulseRate;
	/**
	 * Unlike Package, fee and cost here are strings, so any numeric use requires the caller to
	 * parse them.
	 */
	public String connectionFee;
	public String cost;

	public String getConnectionFee() {
		return connectionFee;
	}

	public String getCost() {
		return cost;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getPulseRate() {
		return pulseRate;
	}

	public String getRateType() {
		return rateType;
	}

	public void setConnectionFee(String connectionFee) {
		this.connectionFee = connectionFee;
	}

	public void setCost(String cost) {
		this.cost = cost;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setPulseRate(String pulseRate) {
		this.pulseRate = pulseRate;
	}

	public void setRateType(String rateType) {
		this.rateType = rateType;
	}
}
