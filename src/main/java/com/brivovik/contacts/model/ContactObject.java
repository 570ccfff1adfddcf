/*
 * Plain record for one contact: its two ids, display name, photo URI, four status flags and two
 * timestamps. Callers read and write them through the getters and setters or directly through the
 * public fields. Nothing in the class ties the flags or timestamps to each other, so callers keep
 * them consistent.
 */
package com.brivovik.contacts.model;

public class ContactObject
{
    public long contactId;
    /**
     * Kept apart from contactId; both are unchecked longs that start at 0, so 0 cannot be told
     * apart from an id that was never set.
     */
    public long contactIdInPhoneBook;
    public boolean red;
    public boolean synced;
    public boolean registered;
    public boolean noAvailable;
    public double loadedTimestamp;
    public double lastSyncTimestamp;
    public String name;

    public String photoUri;

    /**
     * Sets the flags to false and both timestamps to 0, the same as Java's defaults; the ids stay
     * 0 and name and photoUri stay null until set.
     */
    public ContactObject()
    {
        setRed(false);
        setSynced(false);
        setRegistered(false);
        setNoAvailable(false);
        setLoadedTimestamp(0);
        setLastSyncTimestamp(0);
    }

    public long getContactId()
    {
        return contactId;
    }

    public long getContactIdInPhoneBook()
    {
        return contactIdInPhoneBook;
    }

    public double getLastSyncTimestamp()
    {
        return lastSyncTimestamp;
    }

    public double getLoadedTimestamp()
    {
        return loadedTimestamp;
    }

    public String getName()
    {
        return name;
    }

    public String getPhotoUri()
    {
        return photoUri;
    }

    public boolean isNoAvailable()
    {
        return noAvailable;
    }

    public boolean isRed()
    {
        return red;
    }

    public boolean isRegistered()
    {
        return registered;
    }

    public boolean isSynced()
    {
        return synced;
    }

    public void setContactId(long contactId)
    {
        this.contactId = contactId;
    }

    public void setContactIdInPhoneBook(long contactIdInPhoneBook)
    {
        this.contactIdInPhoneBook = contactIdInPhoneBook;
    }

    public void setLastSyncTimestamp(double lastSyncTimestamp)
    {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }

    public void setLoadedTimestamp(double loadedTimestamp)
    {
        this.loadedTimestamp = loadedTimestamp;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setNoAvailable(boolean noAvailable)
    {
        this.noAvailable = noAvailable;
    }

    public void setPhotoUri(String photoUri)
    {
        this.photoUri = photoUri;
    }

    public void setRed(boolean red)
    {
        this.red = red;
    }

    public void setRegistered(boolean registered)
    {
        this.registered = registered;
    }

    public void setSynced(boolean synced)
    {
        this.synced = synced;
    }
}
