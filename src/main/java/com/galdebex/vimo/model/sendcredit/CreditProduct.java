/*
 * Holds a list of products and a list of payment options, and carries both through an Android
 * Parcel as two typed lists. writeToParcel writes the products first and the payment options
 * second. The Parcel constructor reads them back in that same order into new lists, so any change
 * to one side must be made on the other.
 */
package com.galdebex.vimo.model.sendcredit;

import android.os.Parcel;
import android.os.Parcelable;

import com.galdebex.vimo.model.services.PaymentOption;

import java.util.ArrayList;

public class CreditProduct implements Parcelable {

    public ArrayList<Product> products;
    public ArrayList<PaymentOption> paymentOptions;

    public ArrayList<PaymentOption> getPaymentOptions() {
        return paymentOptions;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public void setPaymentOptions(ArrayList<PaymentOption> paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    public void setProducts(ArrayList<Product> products) {
        this.products = products;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these two writes must match the reads in the Parcel constructor, because
        // typed lists carry no field names to match on.
        dest.writeTypedList(getProducts());
        dest.writeTypedList(getPaymentOptions());
    }
    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new CreditProduct(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new CreditProduct[size];
        }
    };
    public CreditProduct(Parcel in) {
        // Both lists are created before reading because readTypedList fills a list it is given
        // rather than returning a new one.
        this.products = new ArrayList<>();
        this.paymentOptions = new ArrayList<>();
        in.readTypedList(this.products, Product.CREATOR);
        in.readTypedList(this.paymentOptions, PaymentOption.CREATOR);
    }
}
