/*
 * Holds the choices gathered for a purchase (buying options, transfer, payment method, extension
 * details, payment options, an offline flag and a request ID) and carries them between Android
 * components as a Parcelable. Callers fill it through the public fields or setters. writeToParcel
 * then flattens each field in a fixed sequence, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same sequence. The order in writeToParcel and in the Parcel
 * constructor must stay in lockstep, because adding or moving a field on one side only shifts
 * every later read.
 */
package com.galdebex.vimo.model.didnumber;

import android.os.Parcel;
import android.os.Parcelable;

import com.galdebex.vimo.model.sendcredit.V2OTransfer;
import com.galdebex.vimo.model.services.PaymentOption;
import com.galdebex.vimo.socket.RequestID;

import java.util.ArrayList;

public class SelectedInfo implements Parcelable {
    public BuyingOptions buyingOptions;
    public V2OTransfer transfer;
    public String id;
    public String paymentMethod;
    public String extension;
    public String rawExtension;
    public String extensionType;
    public ArrayList<PaymentOption> paymentOptions;
    public boolean offlineOpted;
    /**
     * Must be non-null before writeToParcel runs, because the write calls name() on it; it is
     * stored as the enum constant's name and restored with RequestID.valueOf.
     */
    public RequestID requestId;

    public BuyingOptions getBuyingOptions() {
        return buyingOptions;
    }

    public void setBuyingOptions(BuyingOptions buyingOptions) {
        this.buyingOptions = buyingOptions;
    }

    public V2OTransfer getTransfer() {
        return transfer;
    }

    public void setTransfer(V2OTransfer transfer) {
        this.transfer = transfer;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getExtensionType() {
        return extensionType;
    }

    public void setExtensionType(String extensionType) {
        this.extensionType = extensionType;
    }

    public ArrayList<PaymentOption> getPaymentOptions() {
        return paymentOptions;
    }

    public void setPaymentOptions(ArrayList<PaymentOption> paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    public String getRawExtension() {
        return rawExtension;
    }

    public void setRawExtension(String rawExtension) {
        this.rawExtension = rawExtension;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isOfflineOpted() {
        return offlineOpted;
    }

    public void setOfflineOpted(boolean offlineOpted) {
        this.offlineOpted = offlineOpted;
    }

    @Override
    public int describeContents() {
        // Zero means no special objects such as file descriptors are flattened.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence here is the wire format: two parcelables, five strings, a typed list, an
        // int, then the request ID name.
        dest.writeParcelable(getBuyingOptions(), flags);
        dest.writeParcelable(getTransfer(), flags);
        dest.writeString(getId());
        dest.writeString(getPaymentMethod());
        dest.writeString(getExtension());
        dest.writeString(getRawExtension());
        dest.writeString(getExtensionType());
        dest.writeTypedList(getPaymentOptions());
        // The boolean is stored as an int, 1 for true and 0 for false, and the reader treats only
        // 1 as true.
        dest.writeInt(isOfflineOpted() ? 1 : 0);
        dest.writeString(getRequestId().name());
    }

    /**
     * Raw Creator the platform uses to rebuild instances; newArray only allocates the array and
     * leaves each slot null.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Object createFromParcel(Parcel in) {
            return new SelectedInfo(in);
        }

        public Object[] newArray(int size) {
            return new SelectedInfo[size];
        }
    };

    public SelectedInfo() {
    }

    public SelectedInfo(Parcel in) {
        this();
        setBuyingOptions(in.readParcelable(BuyingOptions.class.getClassLoader()));
        setTransfer(in.readParcelable(V2OTransfer.class.getClassLoader()));
        setId(in.readString());
        setPaymentMethod(in.readString());
        setExtension(in.readString());
        setRawExtension(in.readString());
        setExtensionType(in.readString());
        // A fresh list is always set here, so paymentOptions is non-null after unparceling.
        ArrayList<PaymentOption> paymentOptions = new ArrayList<>();
        in.readTypedList(paymentOptions, PaymentOption.CREATOR);
        setPaymentOptions(paymentOptions);
        setOfflineOpted(in.readInt() == 1);
        // valueOf throws IllegalArgumentException if the stored name matches no RequestID
        // constant, so renaming a constant breaks reading of data written under the old name.
        setRequestId(RequestID.valueOf(in.readString()));
    }

    public RequestID getRequestId() {
        return requestId;
    }

    public void setRequestId(RequestID requestId) {
        this.requestId = requestId;
    }
}
