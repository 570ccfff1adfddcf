/*
 * Holds one subscribed package, including a list of LineDetail entries, and makes it Parcelable.
 * writeToParcel writes four strings, then three doubles, then the offer flag as an int, and last
 * the typed list. The Parcel constructor, reached through CREATOR, reads these back in that exact
 * order.
 */
package com.galdebex.vimo.model.activeservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Model class for storing subscribed packages details
 */

public class ActivePackage extends ActiveInfo implements Parcelable {

    /**
     * Android finds this static CREATOR by name when unmarshalling, and createFromParcel hands the
     * parcel to the reading constructor.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public ActivePackage createFromParcel(Parcel parcel) {

            return new ActivePackage(parcel);
        }

        @Override
        public ActivePackage[] newArray(int i) {

            return new ActivePackage[i];
        }
    };

    public double created;
    public String description;
    public double duration;
    public double expiryDate;
    public boolean isOffer;
    public ArrayList<LineDetail> lineDetails;
    public String name;
    public String packageId;
    public String unit;

    /**
     * Obtain the creation date of the package
     * @return Package creation date
     */
    public double getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public double getDuration() {
        return duration;
    }

    public double getExpiryDate() {
        return expiryDate;
    }

    /**
     * Obtain the list of line details for the package
     * @return Line details for the package
     */
    public ArrayList<LineDetail> getLineDetails() {

        return lineDetails;
    }

    /**
     * Obtain the name of the package
     * @return Package name
     */
    public String getName() {

        return name;
    }

    /**
     * Obtain the unique package ID
     * @return Unique package ID
     */
    public String getPackageId() {

        return packageId;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isOffer() {
        return isOffer;
    }

    public void setCreated(double created) {
        this.created = created;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setExpiryDate(double expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setLineDetails(ArrayList<LineDetail> lineDetails) {
        this.lineDetails = lineDetails;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOffer(boolean offer) {
        isOffer = offer;
    }

    /**
     * Set the unique package ID
     * @param packageId Unique package ID
     */
    public void setPackageId(String packageId) {

        this.packageId = packageId;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeString(getPackageId());
        parcel.writeString(getName());
        parcel.writeString(getDescription());
        parcel.writeString(getUnit());
        parcel.writeDouble(getCreated());
        parcel.writeDouble(getExpiryDate());
        parcel.writeDouble(getDuration());
        parcel.writeInt(isOffer() ? 1 : 0);
        // The line list is written last with writeTypedList, which records the element count and
        // then each element's own parceled form.
        parcel.writeTypedList(getLineDetails());
    }

    /**
     * Leaves strings and the list null, numbers 0 and isOffer false, for callers that fill the
     * object through setters.
     */
    public ActivePackage() {}

    public ActivePackage(Parcel parcel) {

        setPackageId(parcel.readString());
        setName(parcel.readString());
        setDescription(parcel.readString());
        setUnit(parcel.readString());
        setCreated(parcel.readDouble());
        setExpiryDate(parcel.readDouble());
        setDuration(parcel.readDouble());

        // Only a stored 1 sets the flag; any other value leaves isOffer at its default false,
        // which gives the same result as setOffer(false).
        boolean isOffer = (parcel.readInt() == 1);
        if (isOffer) {
            setOffer(true);
        }

        // A fresh list is always created and assigned, so after unparceling lineDetails is never
        // null, even when the written list had no entries.
        ArrayList<LineDetail> lineDetail = new ArrayList<>();
        // readTypedList needs LineDetail.CREATOR to rebuild each element, and it must run after
        // the offer flag is read, matching the writer's order.
        parcel.readTypedList(lineDetail, LineDetail.CREATOR);
        setLineDetails(lineDetail);
    }
}
