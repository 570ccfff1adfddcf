/*
 * Describes an extension offered for purchase, together with its buying options and payment
 * options, and carries it between Android components as a Parcel. Both lists start empty and
 * non-null. The Parcel constructor fills those same lists in place, so writeToParcel and that
 * constructor must keep the same field order, with the two lists last.
 */
package com.galdebex.vimo.model.didnumber;

import android.os.Parcel;
import android.os.Parcelable;

import com.galdebex.vimo.model.services.PaymentOption;

import java.util.ArrayList;

public class BuyExtension implements Parcelable {
    /**
     * Created empty here so the Parcel constructor can read into it; setBuyingOptions replaces the
     * reference rather than copying items.
     */
    public ArrayList<BuyingOptions> buyingOptions = new ArrayList<>();
    public ArrayList<PaymentOption> paymentOptions = new ArrayList<>();
    public String extension;
    public String currency;
    public String didDescription;
    public String terms;
    public boolean availableOffline;
    public boolean forcedOffline;

    public BuyExtension() {
        super();
    }


    public ArrayList<BuyingOptions> getBuyingOptions() {
        return buyingOptions;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDidDescription() {
        return didDescription;
    }

    public String getExtension() {
        return extension;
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

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDidDescription(String didDescription) {
        this.didDescription = didDescription;
    }

    public void setExtension(String extension) {
        this.extension = extension;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getExtension());
        dest.writeString(getCurrency());
        dest.writeString(getDidDescription());
        dest.writeString(getTerms());
        dest.writeInt(isAvailableOffline() ? 1 : 0);
        dest.writeInt(isForcedOffline() ? 1 : 0);
        dest.writeTypedList(getBuyingOptions());
        dest.writeTypedList(getPaymentOptions());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public BuyExtension createFromParcel(Parcel source) {
            return new BuyExtension(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new BuyExtension[size];
        }
    };

    /**
     * Reads fields back in write order; readTypedList adds into the lists created by the field
     * initializers, using each element type's CREATOR.
     */
    public BuyExtension(Parcel pa) {
        this();
        setExtension(pa.readString());
        setCurrency(pa.readString());
        setDidDescription(pa.readString());
        setTerms(pa.readString());
        setAvailableOffline(pa.readInt() == 1);
        setForcedOffline(pa.readInt() == 1);
        // BuyingOptions must be read before PaymentOption because writeToParcel wrote them in that
        // order; an empty list written there comes back empty.
        pa.readTypedList(buyingOptions, BuyingOptions.CREATOR);
        pa.readTypedList(paymentOptions, PaymentOption.CREATOR);
    }
}
