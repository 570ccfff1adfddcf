/*
 * A parcelable transfer made of a phone number, a receiver country code, a chosen provider and a
 * chosen product. The two strings are written first. The provider and the product follow as nested
 * parcelables, each read back with its own class loader and in the same order.
 */
package com.galdebex.vimo.model.sendcredit;

import android.os.Parcel;
import android.os.Parcelable;

public class V2OTransfer implements Parcelable {
    public String phoneNumber;
    public Product product;
    public Provider provider;
    public String receiverCountryCode;

    /**
     * Leaves every field null, for callers that build the transfer through setters.
     */
    public V2OTransfer() {}

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Product getProduct() {
        return product;
    }

    public Provider getProvider() {
        return provider;
    }

    public String getReceiverCountryCode() {
        return receiverCountryCode;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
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
        dest.writeString(getPhoneNumber());
        dest.writeString(getReceiverCountryCode());
        // writeParcelable stores the class name ahead of the object's own fields, so
        // readParcelable can find the matching CREATOR. A null provider or product is written as
        // null and read back as null.
        dest.writeParcelable(getProvider(), flags);
        dest.writeParcelable(getProduct(), flags);
    }
    public static final Creator CREATOR =  new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new V2OTransfer(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new V2OTransfer[size];
        }
    };
    public V2OTransfer(Parcel in) {
        this.setPhoneNumber(in.readString());
        this.setReceiverCountryCode(in.readString());
        // Provider's class loader is passed so that readParcelable can resolve the class name that
        // writeParcelable stored. The provider must be read before the product to match the write
        // order.
        this.setProvider(in.readParcelable(Provider.class.getClassLoader()));
        this.setProduct(in.readParcelable(Product.class.getClassLoader()));
    }

}
