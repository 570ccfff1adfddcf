/*
 * Groups the rates for one country with its name, code, flag icon id and an offer flag. addRates
 * appends to a list that starts empty when the object is created.
 */
package com.galdebex.vimo.model.services;

import java.util.ArrayList;

public class RateSheet {

	public String countryName;
	public String countryCode;
	/**
	 * Starts at -1 rather than 0 until setCountryFlagIconId assigns an id.
	 */
	public int countryFlagIconId = -1;
	public boolean hasYoopiOffer;
	public ArrayList<Rates> rates = new ArrayList<Rates>();

	/**
	 * Appends without checking for duplicates or null, so the list keeps insertion order.
	 */
	public void addRates(Rates rates) {
		this.rates.add(rates);
	}

	public String getCountryCode() {
		return countryCode;
	}

	public int getCountryFlagIconId() {
		return countryFlagIconId;
	}

	public String getCountryName() {
		return countryName;
	}

	public ArrayList<Rates> getRates() {
		return rates;
	}

	public boolean isHasYoopiOffer() {
		return hasYoopiOffer;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setCountryFlagIconId(int countryFlagIconId) {
		this.countryFlagIconId = countryFlagIconId;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setHasYoopiOffer(boolean hasYoopiOffer) {
		this.hasYoopiOffer = hasYoopiOffer;
	}
}
