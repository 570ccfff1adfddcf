/*
 * A parcelable credit product with an id, display text, a credit and a deduct currency, a
 * description, three float amounts, a balance flag and a string map of deductions. writeToParcel
 * and the Parcel constructor move the fields in one fixed order: five strings, then three floats,
 * then the flag as an int, then the map. Each read must line up with its write. Apart from the
 * Parcel code, the getters and setters only read and write the public fields.
 */
package com.galdebex.vimo.model.sendcredit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class Product implements Parcelable {
    public String id;
    public String displayText;
    public String creditCurrency;
    public String deductCurrency;
    public String description;
    public float deductAmount;
    public float creditAmount;
    public float transferAmount;
    public boolean hasBalance;
    public Map<String, String> deductions;

    public String getId() {
        return id;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getCreditCurrency() {
        return creditCurrency;
    }

    public String getDeductCurrency() {
        return deductCurrency;
    }

    public String getDescription() {
        return description;
    }

    public float getDeductAmount() {
        return deductAmount;
    }

    public float getCreditAmount() {
        return creditAmount;
    }

    public float getTransferAmount() {
        return transferAmount;
    }

    public boolean isHasBalance() {
        return hasBalance;
    }

    public Map<String, String> getDeductions() {
        return deductions;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public void setCreditCurrency(String creditCurrency) {
        this.creditCurrency = creditCurrency;
    }

    public void setDeductCurrency(String deductCurrency) {
        this.deductCurrency = deductCurrency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeductAmount(float deductAmount) {
        this.deductAmount = deductAmount;
    }

    public void setCreditAmount(float creditAmount) {
        this.creditAmount = creditAmount;
    }

    public void setTransferAmount(float transferAmount) {
        this.transferAmount = transferAmount;
    }

    public void setHasBalance(boolean hasBalance) {
        this.hasBalance = hasBalance;
    }

    public void setDeductions(Map<String, String> deductions) {
        this.deductions = deductions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getDisplayText());
        dest.writeString(getCreditCurrency());
        dest.writeString(getDeductCurrency());
        dest.writeString(getDescription());
        dest.writeFloat(getDeductAmount());
        dest.writeFloat(getCreditAmount());
        dest.writeFloat(getTransferAmount());
        // The flag is sent as the int 1 or 0, and the constructor treats only 1 as true.
        dest.writeInt(isHasBalance() ? 1 : 0);
        // writeValue puts a type tag before the map, which lets readValue rebuild it as a map on
        // the other side.
        dest.writeValue(getDeductions());
    }
    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new Product[size];
        }
    };
    /**
     * Each read goes through a setter, in exactly the order writeToParcel wrote the values. For
     * example, swapping the first two reads would put the display text into id and the id into
     * display text.
     */
    public Product(Parcel in) {
        this.setId(in.readString());
        this.setDisplayText(in.readString());
        this.setCreditCurrency(in.readString());
        this.setDeductCurrency(in.readString());
        this.setDescription(in.readString());
        this.setDeductAmount(in.readFloat());
        this.setCreditAmount(in.readFloat());
        this.setTransferAmount(in.readFloat());
        this.setHasBalance(in.readInt() == 1);
        // readValue returns an Object, so the result is cast unchecked to a map with string keys
        // and string values.
        this.setDeductions((Map<String, String>) in.readValue(Map.class.getClassLoader()));
    }
}
