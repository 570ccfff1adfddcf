/*
 * Constant names for the database's tables and columns: contacts, their numbers, registered
 * numbers and call history. Schema and query code can use these constants instead of repeating the
 * literal strings.
 */
package com.brivovik.contacts.db;

public interface DatabaseInfo {

    //////////////// Table Names //////////////
    String TABLE_CONTACTS = "CONTACTS";
    String TABLE_NUMBERS = "NUMBERS";
    String TABLE_REGISTERED_NUMBER = "REGISTERED_NUMBERS";

    /////////////// Columns - Contacts /////////////
    String CONTACT_ID = "CONTACT_ID";
    String CONTACT_ID_IN_PB = "CONTACT_ID_IN_PB";
    String CONTACT_NAME = "CONTACT_NAME";
    String CONTACT_PHOTO = "CONTACT_PHOTO";
    String CONTACT_LAST_SYNC_TIMESTAMP = "LAST_SYNC_TIMESTAMP";
    String CONTACT_LOADED_TIMESTAMP = "LOADED_TIMESTAMP";
    String CONTACT_IS_SYNCED = "IS_SYNCED";
    String CONTACT_IS_REMOVED = "IS_REMOVED";
    String CONTACT_IS_REGISTERED = "IS_REGISTERED";
    String CONTACT_IS_RED = "IS_RED_CONTACT";
    String CONTACT_IS_RED_PHOTO = "IS_RED_PHOTO";


    //////////////// Columns -  Numbers Table //////////////////
    String NUMBER_ID = "NUMBER_ID";
    String NUMBER_PB_CONTACT_ID = "PB_CONTACT_ID";
    /**
     * Holds the same string as CONTACT_ID, so a query that reads both tables needs the table name
     * to tell the two columns apart.
     */
    String NUMBER_CONTACT_ID = "CONTACT_ID";
    String NUMBER_E164_NO = "E164_NO";
    String NUMBER_ACTUAL_NO = "ACTUAL_NO";
    String NUMBER_TYPE = "TYPE";
    /**
     * Also equal to the value of CONTACT_IS_REGISTERED, so the same care with table names applies.
     */
    String NUMBER_IS_REGISTERED = "IS_REGISTERED";

    //////////////// Columns - Registered Numbers Table //////////////////
    String REGISTERED_NUMBER_ID = "REGISTERED_NUMBER_ID";
    /**
     * This column is spelled E164, not E164_NO as in the numbers table.
     */
    String REGISTERED_NO = "E164";




    ////// call history ////////
    String TABLE_CALL_HISTORY = "CALL_HISTORY";

    /**
     * Every call history column shares the RCALL_ prefix, so none of them clashes with a column
     * name from the other tables.
     */
    String RECENT_CALL_ID = "RCALL_ID";
    String RECENT_CALL_UUID = "RCALL_UUID";
    String RECENT_CALLER_ID = "RCALL_CALLER_ID";
    String RECENT_TIMESTAMP = "RCALL_TIMESTAMP";
    String RECENT_ACTUAL_NO = "RCALL_ACTUAL_NO";
    String RECENT_DIALED_NO = "RCALL_DIALED_NO";
    String RECENT_CALL_DURATION = "RCALL_DURATION";
    String RECENT_CALL_TYPE = "RCALL_TYPE";
    String RECENT_PATCHLINE = "RCALL_PATCHLINE";
    String RECENT_GROUP_ID = "RCALL_GROUP_ID";



}
