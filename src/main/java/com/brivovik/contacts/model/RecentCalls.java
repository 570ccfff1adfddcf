/*
 * Holds one call-log record with a list of related records and moves them between Android
 * components as a Parcel. writeToParcel and the Parcel constructor must keep the same field order.
 * The phone number is not written, so on reading it is looked up again from the dialed number
 * through ContactsManager. newRecentCall gives a copy that shares the phone number and the history
 * entries but owns its history list.
 */
package com.brivovik.contacts.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivovik.contacts.manager.ContactsManager;

import java.util.ArrayList;

/**
 * RecentCalls is to hold recent calls data, along with a history list of related calls.
 */

public class RecentCalls implements Parcelable
{

    /**
     * Raw Creator Android uses to rebuild records; readTypedList also uses it for each history
     * entry.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public RecentCalls createFromParcel(Parcel in)
        {
            return new RecentCalls(in);
        }

        @Override
        public RecentCalls[] newArray(int size)
        {
            return new RecentCalls[size];
        }
    };
    public String dialedNumber;
    public String callerId;
    public PhoneNumber phoneNumber;
    /**
     * Starts at 1 and addCallCount raises it by one per call.
     */
    public int callCount = 1;
    public int recentId;
    public double duration;
    public double groupId;
    public double timestamp;
    public String dateTime;
    public String remoteCallId;
    public int callType;
    public boolean isVoipCall;
    public boolean isPatchLine;

    /**
     * setHistoryList replaces this with the caller's own list object, not a copy.
     */
    public ArrayList<RecentCalls> historyList = new ArrayList<RecentCalls>();

    public String actualNumber;

    public RecentCalls()
    {
        // newRecentCall overwrites this current-time stamp with the source record's timestamp.
        setTimestamp(ContactsManager.getCurrentTime());
    }

    /**
     * Reads in exactly the order writeToParcel writes, so changing one without the other misreads
     * every later field. Field initializers still run, so callCount comes back as 1 because it is
     * not parcelled.
     */
    public RecentCalls(Parcel in)
    {
        setRecentId(in.readInt());
        setTimestamp(in.readDouble());
        setDuration(in.readDouble());
        setGroupId(in.readDouble());
        setDialedNumber(in.readString());
        setActualNumber(in.readString());
        setDateTime(in.readString());
        setRemoteCallId(in.readString());
        setCallType(in.readInt());
        // Only a value of exactly 1 sets a flag; any other value leaves it false.
        int voip = in.readInt();
        if (voip == 1)
        {
            setIsVoipCall(true);
        }
        int patchLine = in.readInt();
        if (patchLine == 1)
        {
            setIsPatchLine(true);
        }
        setCallerId(in.readString());
        // Each entry is rebuilt through this same constructor, so nested entries also resolve
        // their phone numbers.
        in.readTypedList(historyList, RecentCalls.CREATOR);
        // phoneNumber is still null here, so the lookup always runs.
        resolvePhoneNumber();
    }

    // The phone number is not parcelled; look it up again from the dialed number.
    public final void resolvePhoneNumber()
    {
        // A number already set is kept; final keeps subclasses from overriding a method the
        // constructor calls.
        if (getPhoneNumber() == null)
        {
            setPhoneNumber(ContactsManager.getManager().getPhoneNumberByE164(getDialedNumber()));
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void addCallCount()
    {
        this.callCount += 1;
    }

    public void addRecentCall(RecentCalls recentCall)
    {
        this.historyList.add(recentCall);
    }

    public void addRecentCallAt(RecentCalls recentCall, int index)
    {
        // index must be from 0 to the list size inclusive or ArrayList throws
        // IndexOutOfBoundsException.
        this.historyList.add(index, recentCall);
    }

    public String getActualNumber()
    {
        return this.actualNumber;
    }

    public int getCallCount()
    {
        return this.callCount;
    }

    public int getCallType()
    {
        return this.callType;
    }

    public String getCallerId()
    {
        return this.callerId;
    }

    public String getDateTime()
    {
        return this.dateTime;
    }

    public String getDialedNumber()
    {
        return this.dialedNumber;
    }

    public double getDuration()
    {
        return this.duration;
    }

    public double getGroupId()
    {
        return this.groupId;
    }

    public ArrayList<RecentCalls> getHistoryList()
    {
        return this.historyList;
    }

    public PhoneNumber getPhoneNumber()
    {
        return this.phoneNumber;
    }

    public int getRecentId()
    {
        return this.recentId;
    }

    public String getRemoteCallId()
    {
        return this.remoteCallId;
    }

    public double getTimestamp()
    {
        return this.timestamp;
    }

    public boolean isPatchLine()
    {
        return this.isPatchLine;
    }

    public boolean isVoipCall()
    {
        return this.isVoipCall;
    }

    public RecentCalls newRecentCall()
    {
        // The constructor stamps the current time, which the copy below overwrites.
        RecentCalls instance = new RecentCalls();
        instance.setRecentId(this.getRecentId());
        instance.setTimestamp(this.getTimestamp());
        instance.setDuration(this.getDuration());
        instance.setGroupId(this.getGroupId());
        instance.setDialedNumber(this.getDialedNumber());
        instance.setActualNumber(this.getActualNumber());
        instance.setDateTime(this.getDateTime());
        instance.setRemoteCallId(this.getRemoteCallId());
        instance.setCallType(this.getCallType());
        instance.setCallCount(this.getCallCount());
        instance.setIsVoipCall(this.isVoipCall());
        instance.setIsPatchLine(this.isPatchLine());
        instance.setPhoneNumber(this.getPhoneNumber());
        instance.setCallerId(this.getCallerId());
        // The new list holds the same entries, so adding to or removing from the copy's history
        // leaves this record's history unchanged.
        ArrayList<RecentCalls> cloneHistorylist = new ArrayList<RecentCalls>(this.getHistoryList());
        // Removes the source from the copy's history by identity, since equals is not overridden,
        // and removes only the first occurrence; for example, [this, a, b] becomes [a, b].
        if (cloneHistorylist.contains(this))
        {
            cloneHistorylist.remove(this);
        }
        instance.setHistoryList(cloneHistorylist);
        return instance;
    }

    public void setActualNumber(String actualNumber)
    {
        this.actualNumber = actualNumber;
    }

    public void setCallCount(int callCount)
    {
        this.callCount = callCount;
    }

    public void setCallType(int callType)
    {
        this.callType = callType;
    }

    public void setCallerId(String callerId)
    {
        this.callerId = callerId;
    }

    public void setDateTime(String dateTime)
    {
        this.dateTime = dateTime;
    }

    public void setDialedNumber(String dialedNumber)
    {
        this.dialedNumber = dialedNumber;
    }

    public void setDuration(double duration)
    {
        this.duration = duration;
    }

    public void setGroupId(double groupId)
    {
        this.groupId = groupId;
    }

    public void setHistoryList(ArrayList<RecentCalls> historyList)
    {
        this.historyList = historyList;
    }

    public void setIsPatchLine(boolean isPatchLine)
    {
        this.isPatchLine = isPatchLine;
    }

    public void setIsVoipCall(boolean isVoipCall)
    {
        this.isVoipCall = isVoipCall;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public void setRecentId(int id)
    {
        this.recentId = id;
    }

    public void setRemoteCallId(String remoteCallId)
    {
        this.remoteCallId = remoteCallId;
    }

    public void setTimestamp(double timestamp)
    {
        this.timestamp = timestamp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // phoneNumber and callCount are not written.
        dest.writeInt(getRecentId());
        dest.writeDouble(getTimestamp());
        dest.writeDouble(getDuration());
        dest.writeDouble(getGroupId());
        dest.writeString(getDialedNumber());
        dest.writeString(getActualNumber());
        dest.writeString(getDateTime());
        dest.writeString(getRemoteCallId());
        dest.writeInt(getCallType());
        if (isVoipCall())
        {
            dest.writeInt(1);
        }
        else
        {
            dest.writeInt(0);
        }
        if (isPatchLine())
        {
            dest.writeInt(1);
        }
        else
        {
            dest.writeInt(0);
        }
        dest.writeString(getCallerId());
        // Each entry writes itself through its own writeToParcel, so nested histories are written
        // recursively.
        dest.writeTypedList(historyList);
    }

}
