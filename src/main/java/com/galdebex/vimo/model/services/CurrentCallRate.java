/*
 * Holds a call rate: a package flag, a connection fee, a cost per pulse, a pulse rate and two
 * transaction ids. All of them are plain fields with getters and setters, and there is no
 * parceling.
 */
package com.galdebex.vimo.model.services;

public class CurrentCallRate {
    public boolean hasPackage;
    public double connectionFee;
    public double costPerPulse;
    public double pulseRate;
    /**
     * This id and mainTransactionId are both doubles, so whole-number ids are exact only up to
     * 2^53 (9,007,199,254,740,992).
     */
    public double transactionId;
    public double mainTransactionId;

    public boolean isHasPackage() {
        return hasPackage;
    }

    public double getConnectionFee() {
        return connectionFee;
    }

    public double getCostPerPulse() {
        return costPerPulse;
    }

    public double getMainTransactionId() {
        return mainTransactionId;
    }

    public double getPulseRate() {
        return pulseRate;
    }

    public double getTransactionId() {
        return transactionId;
    }

    public void setConnectionFee(double connectionFee) {
        this.connectionFee = connectionFee;
    }

    public void setCostPerPulse(double costPerPulse) {
        this.costPerPulse = costPerPulse;
    }

    public void setHasPackage(boolean hasPackage) {
        this.hasPackage = hasPackage;
    }

    public void setMainTransactionId(double mainTransactionId) {
        this.mainTransactionId = mainTransactionId;
    }

    public void setPulseRate(double pulseRate) {
        this.pulseRate = pulseRate;
    }

    public void setTransactionId(double transactionId) {
        this.transactionId = transactionId;
    }
}
