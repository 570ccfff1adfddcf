package com.brivovik.contacts.model;

/**
 * Holds a contact's id and its id in the phone book.
 */
public class ContactId 
{
    /**
     * Both ids start at 0 and are set independently; nothing here keeps them consistent.
     */
    public long contactId;
    public long contactIdInPhoneBook;
    
    public long getContactId()
    {
        return contactId;
    }
    
    public long getContactIdInPhoneBook()
    {
        return contactIdInPhoneBook;
    }
    
    public void setContactId(long contactId)
    {
        this.contactId = contactId;
    }

    public void setContactIdInPhoneBook(long contactIdInPhoneBook)
    {
        this.contactIdInPhoneBook = contactIdInPhoneBook;
    }

}
