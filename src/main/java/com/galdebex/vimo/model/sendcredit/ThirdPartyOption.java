/*
 * Groups a provider code, a provider name and a receiver country code with three lists: products,
 * providers and payment options. The class carries all of them through a Parcel. The no-argument
 * constructor creates the three lists, and the Parcel constructor calls it first so that
 * readTypedList has lists to fill. On both sides the three strings go first and the three lists
 * follow, in the same order.
 */
package com.galdebex.vimo.model.sendcredit;

import android.os.Parcel;
import android.os.Parcelable;

import com.galdebex.vimo.model.services.PaymentOption;

import java.util.ArrayList;

public class ThirdPartyOption implements Parcelable {
    public String providerCode;
    public String receiverCountryCode;
    public String providerName;
    public ArrayList<Product> products;
    public ArrayList<Provider> providers;
    public ArrayList<PaymentOption> paymentOptions;

    /**
     * With empty lists from the start, the getters return non-null lists until a setter replaces
     * one.
     */
    public ThirdPartyOption() {
        products = new ArrayList<>();
        providers = new ArrayList<>();
        paymentOptions = new ArrayList<>();
    }

    public ArrayList<PaymentOption> getPaymentOptions() {
        return paymentOptions;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public String getProviderCode() {
        return providerCode;
    }

    public String getProviderName() {
        return providerName;
    }

    public ArrayList<Provider> getProviders() {
        return providers;
    }

    public String getReceiverCountryCode() {
        return receiverCountryCode;
    }

    public void setPaymentOptions(ArrayList<PaymentOption> paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    public void setProducts(ArrayList<Product> products) {
        this.products = products;
    }

    public void setProviderCode(String providerCode) {
        this.providerCode = providerCode;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setProviders(ArrayList<Provider> providers) {
        this.providers = providers;
    }

    public void setReceiverCountryCode(String receiverCountryCode) {
        this.receiverCountryCode = receiverCountryCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getProviderCode());
        dest.writeString(getProviderName());
        dest.writeString(getReceiverCountryCode());
        dest.writeTypedList(getProducts());
        dest.writeTypedList(getProviders());
        dest.writeTypedList(getPaymentOptions());
    }
    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new ThirdPartyOption(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new ThirdPartyOption[size];
        }
    };
    public ThirdPartyOption(Parcel in) {
        // Must run before the list reads below, because readTypedList adds into the products,
        // providers and paymentOptions fields and needs them to exist.
        this();
        this.setProviderCode(in.readString());
        this.setProviderName(in.readString());
        this.setReceiverCountryCode(in.readString());
        // These reads fill the fields directly instead of going through setters. The order
        // products, providers, payment options mirrors writeToParcel.
        in.readTypedList(products, Product.CREATOR);
        in.readTypedList(providers, Provider.CREATOR);
        in.readTypedList(paymentOptions, PaymentOption.CREATOR);
    }
}
