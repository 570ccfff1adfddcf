/*
 * Plain, non-Parcelable holder for a header and an info string plus minimum, maximum and bonus
 * amounts. It has the same numeric fields as TransferDetail and does not check that minAmount is
 * below maxAmount.
 */
package com.galdebex.vimo.model.services;

public class TransferOptions {

	public String header;
	public String info;
	public float minAmount;
	public float maxAmount;
	public float transferBonus;

	public String getHeader() {
		return header;
	}

	public String getInfo() {
		return info;
	}

	public float getMaxAmount() {
		return maxAmount;
	}

	public float getMinAmount() {
		return minAmount;
	}

	public float getTransferBonus() {
		return transferBonus;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setMaxAmount(float maxAmount) {
		this.maxAmount = maxAmount;
	}

	public void setMinAmount(float minAmount) {
		this.minAmount = minAmount;
	}

	public void setTransferBonus(float transferBonus) {
		this.transferBonus = transferBonus;
	}

}
