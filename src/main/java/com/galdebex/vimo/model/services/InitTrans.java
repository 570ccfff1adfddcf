/*
 * Carries six strings for a transaction: an id, a message, a notify text, a full extension, a
 * domain and a url, moved through a Parcel. writeToParcel writes them as id, domain, url, msg,
 * notify and full extension, which is not declaration order. The Parcel constructor reads in that
 * same write order. The no-argument constructor leaves every field null for callers that fill them
 * with setters.
 */
package com.galdebex.vimo.model.services;

import android.os.Parcel;
import android.os.Parcelable;

public class InitTrans implements Parcelable {
    public String transactionId;
    public String msg;
    public String notify;
    public String fullExtension;
    public String domain;
    public String url;

    public InitTrans() {}

    public String getDomain() {
        return domain;
    }

    public String getFullExtension() {
        return fullExtension;
    }

    public String getMsg() {
        return msg;
    }

    public String getNotify() {
        return notify;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getUrl() {
        return url;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setFullExtension(String fullExtension) {
        this.fullExtension = fullExtension;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setNotify(String notify) {
        this.notify = notify;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every value is a string, so a read in the wrong position would give no error, only a
        // value in the wrong field. For example, swapping domain and url here without changing the
        // constructor would swap them on arrival.
        dest.writeString(getTransactionId());
        dest.writeString(getDomain());
        dest.writeString(getUrl());
        dest.writeString(getMsg());
        dest.writeString(getNotify());
        dest.writeString(getFullExtension());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return new InitTrans(in);
        }

        // newArray returns InitTrans[] instead of Object[], which is a covariant override allowed
        // because the raw Creator declares Object[].
        @Override
        public InitTrans[] newArray(int size) {
            return new InitTrans[size];
        }
    };

    /**
     * Reads the six strings in the exact order writeToParcel wrote them. A new field must be added
     * at the same position on both sides.
     */
    public InitTrans(Parcel in) {
        this.setTransactionId(in.readString());
        this.setDomain(in.readString());
        this.setUrl(in.readString());
        this.setMsg(in.readString());
        this.setNotify(in.readString());
        this.setFullExtension(in.readString());
    }
}
