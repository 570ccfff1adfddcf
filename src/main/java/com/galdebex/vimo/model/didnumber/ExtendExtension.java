/*
 * Holds the options for extending an extension: buying options, payment options, description,
 * terms and two offline flags. It mirrors BuyExtension without the extension and currency fields.
 * It is not Parcelable and leaves both lists null until set, so reading either list before its
 * setter runs yields null.
 */
package com.galdebex.vimo.model.didnumber;

import com.galdebex.vimo.model.services.PaymentOption;

import java.util.ArrayList;

public class ExtendExtension {
    /**
     * Unlike in BuyExtension, no list is created here, so getBuyingOptions returns null until
     * setBuyingOptions is called; the setter stores the given reference as is.
     */
    public ArrayList<BuyingOptions> buyingOptions;
    public ArrayList<PaymentOption> paymentOptions;
    public String didDescription;
    public String terms;
    public boolean availableOffline;
    public boolean forcedOffline;

    public ArrayList<BuyingOptions> getBuyingOptions() {
        return buyingOptions;
    }

    public String getDidDescription() {
        return didDescription;
    }

    public ArrayList<PaymentOption> getPaymentOptions() {
        return paymentOptions;
    }

    public String getTerms() {
        return terms;
    }

    public boolean isAvailableOffline() {
        return availableOffline;
    }

    public boolean isForcedOffline() {
        return forcedOffline;
    }

    public void setAvailableOffline(boolean availableOffline) {
        this.availableOffline = availableOffline;
    }

    public void setBuyingOptions(ArrayList<BuyingOptions> buyingOptions) {
        this.buyingOptions = buyingOptions;
    }

    public void setDidDescription(String didDescription) {
        this.didDescription = didDescription;
    }

    public void setForcedOffline(boolean forcedOffline) {
        this.forcedOffline = forcedOffline;
    }

    public void setPaymentOptions(ArrayList<PaymentOption> paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }
}
