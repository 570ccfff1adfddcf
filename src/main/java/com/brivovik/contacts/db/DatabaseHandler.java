/*
 * Keeps the app's contact cache, phone numbers, registered-number set and call history in a local
 * SQLite database, and converts rows to and from the model objects. One shared helper instance
 * opens the database, and onCreate builds four tables. Most methods open a readable or writable
 * handle, run a query or update, and close their cursor before returning. Contacts are keyed both
 * by a local CONTACT_ID and by their phonebook id, and NUMBERS rows point back through both, so
 * updateContactInfo also drops a contact's numbers, which callers must re-add with addNumbers. The
 * 0/1 flag columns (IS_SYNCED, IS_RED_PHOTO, IS_REGISTERED) are what the read queries filter on,
 * so the update methods decide what later reads return.
 */
package com.brivovik.contacts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivovik.contacts.log.ContactsLog;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactConfig;
import com.brivovik.contacts.model.ContactId;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.contacts.model.PhoneNumber;
import com.brivovik.contacts.model.RecentCalls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DatabaseHandler extends SQLiteOpenHelper implements DatabaseInfo {
    /**
     * Built eagerly when the class is first loaded, so ContactConfig must already hold a context
     * and app name at that moment. The field is public and not final, so callers can replace it;
     * dbHandler simply returns whatever it holds.
     */
    public static DatabaseHandler instance = new DatabaseHandler(ContactConfig.getInstance().getContext());

    public DatabaseHandler(Context context) {
        // The file name is the configured app name followed by "Contact", so an app name "Dialer"
        // gives "DialerContact". deleteDatabase builds the same name, so the two must stay in
        // step. The version is fixed at 1.
        super(context, ContactConfig.getInstance().getAppName() + "Contact", null, 1);
        ContactsLog.message("Initialize DatabaseHandler Constructor");
    }

    public static DatabaseHandler dbHandler() {
        return instance;
    }

    /**
     * Logs the statement before running it; execSQL throws SQLException on invalid SQL.
     */
    public final void createTable(SQLiteDatabase db, String createQuery) {
        ContactsLog.message("DB :: createTable :: " + createQuery);
        db.execSQL(createQuery);
    }

    public final void createTables(SQLiteDatabase db) {
        // CONTACT_ID is an INTEGER PRIMARY KEY, so SQLite assigns it on insert. CONTACT_ID_IN_PB
        // is UNIQUE, so a second contact with the same phonebook id fails to insert. The IS_*
        // columns hold 0/1 flags.
        String createQuery = "CREATE TABLE IF NOT EXISTS CONTACTS ( " +
                "CONTACT_ID INTEGER PRIMARY KEY, " +
                "CONTACT_ID_IN_PB INTEGER UNIQUE, " +
                "CONTACT_NAME TEXT, " +
                "CONTACT_PHOTO TEXT, " +
                "IS_RED_CONTACT INTEGER DEFAULT 0, " +
                "IS_RED_PHOTO INTEGER DEFAULT 0, " +
                "IS_SYNCED INTEGER DEFAULT 0, " +
                "IS_REGISTERED INTEGER DEFAULT 0, " +
                "IS_REMOVED INTEGER DEFAULT 0, " +
                "LOADED_TIMESTAMP INTEGER DEFAULT 0, " +
                "LAST_SYNC_TIMESTAMP INTEGER DEFAULT 0)";

        createTable(db, createQuery);

        // Each number points at its contact both by local CONTACT_ID and by phonebook
        // PB_CONTACT_ID. removeContactByContactId deletes by the first, and
        // removeNumberByPhonebookId by the second. Nothing makes E164_NO unique, so one number may
        // sit under several contacts.
        createQuery = "CREATE TABLE IF NOT EXISTS NUMBERS ( " +
                "NUMBER_ID INTEGER PRIMARY KEY, " +
                "CONTACT_ID INTEGER, " +
                "PB_CONTACT_ID INTEGER, " +
                "ACTUAL_NO TEXT, " +
                "E164_NO TEXT, " +
                "TYPE INTEGER, " +
                "IS_REGISTERED INTEGER DEFAULT 0)";

        createTable(db, createQuery);

        // The UNIQUE E164 column makes this table a set: re-adding a number fails the insert
        // instead of creating a second row.
        createQuery = "CREATE TABLE IF NOT EXISTS REGISTERED_NUMBERS ( " +
                "REGISTERED_NUMBER_ID INTEGER PRIMARY KEY, " +
                "E164 TEXT UNIQUE)";

        createTable(db, createQuery);

        // RCALL_GROUP_ID defaults to -1. addRecentCall writes it, but neither call-history reader
        // selects it.
        createQuery = "CREATE TABLE IF NOT EXISTS CALL_HISTORY ( " +
                "RCALL_ID INTEGER PRIMARY KEY, " +
                "RCALL_ACTUAL_NO TEXT, " +
                "RCALL_DIALED_NO TEXT, " +
                "RCALL_TIMESTAMP INTEGER, " +
                "RCALL_DURATION INTEGER, " +
                "RCALL_TYPE INTEGER, " +
                "RCALL_PATCHLINE INTEGER, " +
                "RCALL_UUID TEXT, " +
                "RCALL_CALLER_ID TEXT, " +
                "RCALL_GROUP_ID INTEGER DEFAULT -1)";

        // This statement runs through execSQL directly rather than createTable, so it is not
        // logged.
        db.execSQL(createQuery);

    }

    /*
     * Contact Functions
     * */

    public void addContacts(ContactObject contact) {
        // A null contact is only logged; nothing is thrown. CONTACT_ID is not put, so SQLite
        // assigns it, while CONTACT_PHOTO and IS_RED_PHOTO take their column defaults.
        if(contact != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("CONTACT_ID_IN_PB", contact.getContactIdInPhoneBook());
            values.put("CONTACT_NAME", contact.getName());
            values.put("IS_RED_CONTACT", contact.isRed() ? 1 : 0);
            values.put("IS_SYNCED", contact.isSynced() ? 1 : 0);
            values.put("IS_REGISTERED", contact.isRegistered() ? 1 : 0);
            values.put("LOADED_TIMESTAMP", contact.getLoadedTimestamp());
            values.put("LAST_SYNC_TIMESTAMP", contact.getLastSyncTimestamp());
            // insert returns -1 on failure, for example a duplicate CONTACT_ID_IN_PB. The error is
            // logged, and the new row id is not handed back to the caller.
            if (db.insert("CONTACTS", null, values) <= 0) {
                ContactsLog.error("addContacts :: Unable to add contact into table :: " + contact.getName());
            }
        } else {
            ContactsLog.error("addContacts :: Invalid contact received");
        }
    }

    /**
     * Returns the largest CONTACT_ID_IN_PB in the table, not the local CONTACT_ID of the newest
     * row. With rows holding phonebook ids 12, 40 and 7 it returns 40 whatever the insert order,
     * and -1 when the table is empty.
     */
    public long getLastInsertedContactId() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT CONTACT_ID_IN_PB FROM CONTACTS ORDER BY CONTACT_ID_IN_PB DESC LIMIT 1";
        Cursor cursor = db.rawQuery(selectQuery, null);
        long lastInsertedId = -1;
        // LIMIT 1 means this loop runs at most once.
        while (cursor.moveToNext()) {
            lastInsertedId = cursor.getLong(0);
        }
        cursor.close();
        return lastInsertedId;
    }



    /**
     * Returns id pairs only for contacts whose IS_RED_CONTACT and IS_REMOVED flags are both 0,
     * sorted by name.
     */
    public ArrayList<ContactId> readAllContactIdInfo() {
        ContactsLog.method(this, "readAllContactIdInfo");
        ArrayList<ContactId> contacts = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT CONTACT_ID, CONTACT_ID_IN_PB FROM CONTACTS WHERE IS_RED_CONTACT=0 AND IS_REMOVED=0 ORDER BY CONTACT_NAME";
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            ContactId contact = new ContactId();
            contact.setContactId(cursor.getLong(0));
            contact.setContactIdInPhoneBook(cursor.getLong(1));
            contacts.add(contact);
        }
        cursor.close();
        return contacts;
    }

    /**
     * Unlike the other contact readers, this does not check IS_REMOVED, so removed contacts are
     * included. Ids come back as decimal strings in ascending numeric order.
     */
    public ArrayList<String> readAllContactIds() {
        ContactsLog.method(this, "readAllContactIds");
        ArrayList<String> contacts = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT CONTACT_ID_IN_PB FROM CONTACTS ORDER BY CONTACT_ID_IN_PB";
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            contacts.add("" + cursor.getLong(0));
        }
        cursor.close();
        return contacts;
    }

    /**
     * Returns every contact not flagged removed, sorted by name, with the same column-to-field
     * mapping as readContactFromCursor.
     */
    public ArrayList<ContactObject> readAllContacts() {
        ContactsLog.method(this, "readAllContacts");
        ArrayList<ContactObject> contacts = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT CONTACT_ID, CONTACT_ID_IN_PB, " +
                "CONTACT_NAME, CONTACT_PHOTO, IS_RED_CONTACT, IS_SYNCED, IS_REGISTERED, LOADED_TIMESTAMP, LAST_SYNC_TIMESTAMP" +
                " FROM CONTACTS WHERE IS_REMOVED=0 ORDER BY " +
                "CONTACT_NAME";
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            ContactObject contact = new ContactObject();
            contact.setContactId(cursor.getLong(0));
            contact.setContactIdInPhoneBook(cursor.getLong(1));
            contact.setName(cursor.getString(2));
            String photoUri = cursor.getString(3);
            // A NULL or whitespace-only photo column leaves the contact's photo unset. This
            // matters because updateContactInfo writes an empty string into this column.
            if(photoUri != null && photoUri.trim().length() > 0) {
                contact.setPhotoUri(photoUri);
            }
            contact.setRed(cursor.getInt(4) == 1);
            contact.setSynced(cursor.getInt(5) == 1);
            contact.setRegistered(cursor.getInt(6) == 1);
            // The timestamps are stored in INTEGER columns and read back as doubles.
            contact.setLoadedTimestamp(cursor.getDouble(7));
            contact.setLastSyncTimestamp(cursor.getDouble(8));
            contacts.add(contact);
        }
        cursor.close();
        return contacts;
    }

    /**
     * Lists phonebook ids whose photo has not yet been stored. updateContactPhoto sets
     * IS_RED_PHOTO to 1, which drops the contact from this list, and updateContactInfo sets it
     * back to 0.
     */
    public ArrayList<Integer> readAllContactsToUpdatePhotos() {
        ContactsLog.method(this, "readAllContactsToUpdatePhotos");
        ArrayList<Integer> contacts = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT CONTACT_ID_IN_PB FROM CONTACTS WHERE IS_RED_PHOTO=0 AND IS_REMOVED=0 ORDER BY CONTACT_NAME";
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            // The long id is turned into text and then parsed into an Integer.
            contacts.add(Integer.valueOf(""+cursor.getLong(0)));
        }
        cursor.close();
        return contacts;
    }

    /**
     * The join yields one map per matching NUMBERS row, not per contact. A contact with three
     * numbers gives three maps with the same "id", and a contact with no numbers gives none.
     * IS_REMOVED is not checked here.
     */
    public ArrayList<Map<String, String>> readAllContactsTobeSynced() {
        ContactsLog.method(this, "readAllContactsTobeSynced");
        ArrayList<Map<String, String>> unsyncedContacts = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT C.CONTACT_ID, C.CONTACT_NAME, N.E164_NO FROM "
                +"CONTACTS AS C, NUMBERS"
                +" AS N WHERE C.CONTACT_ID=N.CONTACT_ID AND C.IS_SYNCED=0"
                +" ORDER BY C.CONTACT_ID";
        ContactsLog.data("readAllContactsTobeSynced :: query :: "+query);
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            HashMap<String, String> unsynced = new HashMap<>();
            unsynced.put("id", ""+cursor.getLong(0));
            unsynced.put("name", cursor.getString(1));
            unsynced.put("number", cursor.getString(2));
            unsyncedContacts.add(unsynced);
        }
        cursor.close();
        return unsyncedContacts;
    }

    /**
     * Exact text match on the stored E164 value, so the caller must pass the same form that
     * addRegisteredNumber stored. String.valueOf turns a null argument into the text "null".
     */
    public Boolean isRegistered(String number){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT E164 FROM REGISTERED_NUMBERS where E164=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(number)});
        // True when at least one row matched; the UNIQUE constraint keeps that to at most one.
        boolean is_registered = cursor.moveToNext();
        cursor.close();
        return is_registered;
    }

    /**
     * Returns the whole set in no fixed order, since the query has no ORDER BY.
     */
    public ArrayList<String> readRegisteredNumbers() {
        ArrayList<String> registered_numbers = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT E164 FROM REGISTERED_NUMBERS";
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            registered_numbers.add(cursor.getString(0));
        }
        cursor.close();
        return registered_numbers;

    }


    public ArrayList<ContactId> readAllUnregisteredContactByE164(String e164) {
        ContactsLog.method(this, "readAllUnregisteredContactByE164");
        ArrayList<ContactId> contacts = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Only numbers not yet flagged as registered, so a number is returned until
        // updateRegisteredNumber marks it.
        String selectQuery = "SELECT CONTACT_ID, PB_CONTACT_ID FROM NUMBERS"
                + " WHERE E164_NO=? AND IS_REGISTERED=0 ORDER BY CONTACT_ID";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(e164)});
        while (cursor.moveToNext()) {
            ContactId contact = new ContactId();
            contact.setContactId(cursor.getLong(0));
            contact.setContactIdInPhoneBook(cursor.getLong(1));
            contacts.add(contact);
        }
        cursor.close();
        return contacts;
    }

    /**
     * The long id is concatenated into the SQL. Returns null when no row has that id, and a
     * contact flagged removed is still returned.
     */
    public ContactObject readContactByContactId(long contactId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT CONTACT_ID, CONTACT_ID_IN_PB, " +
                "CONTACT_NAME, CONTACT_PHOTO, IS_RED_CONTACT, IS_SYNCED, IS_REGISTERED, LOADED_TIMESTAMP, LAST_SYNC_TIMESTAMP" +
                " FROM CONTACTS WHERE CONTACT_ID="+contactId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        ContactObject contact = readContactFromCursor(cursor);
        cursor.close();
        return contact;
    }

    /**
     * If several contacts share the number, only the first joined row is mapped, and which row
     * comes first is not fixed because the query has no ORDER BY. Returns null when no number
     * matches.
     */
    public ContactObject readContactByE164(String phone) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT c.CONTACT_ID, c.CONTACT_ID_IN_PB, " +
                "c.CONTACT_NAME, c.CONTACT_PHOTO, c.IS_RED_CONTACT, c.IS_SYNCED, c.IS_REGISTERED, c.LOADED_TIMESTAMP, c.LAST_SYNC_TIMESTAMP" +
                " FROM CONTACTS c INNER JOIN NUMBERS n ON c.CONTACT_ID=n.CONTACT_ID" +
                " WHERE E164_NO=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(phone)});
        ContactObject contact = readContactFromCursor(cursor);
        cursor.close();
        return contact;
    }

    /**
     * Exact match on CONTACT_NAME under SQLite's default case-sensitive comparison. With duplicate
     * names, only the first row is returned.
     */
    public ContactObject readContactByName(String name) {
        ContactsLog.data("readContactByName :: "+name);
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT CONTACT_ID, CONTACT_ID_IN_PB, " +
                "CONTACT_NAME, CONTACT_PHOTO, IS_RED_CONTACT, IS_SYNCED, IS_REGISTERED, LOADED_TIMESTAMP, LAST_SYNC_TIMESTAMP" +
                " FROM CONTACTS WHERE CONTACT_NAME=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});
        ContactObject contact = readContactFromCursor(cursor);
        cursor.close();
        return contact;
    }

    /**
     * CONTACT_ID_IN_PB is UNIQUE, so at most one row can match; returns null if none does.
     */
    public ContactObject readContactByPhonebookId(long phoneBookContactId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT CONTACT_ID, CONTACT_ID_IN_PB, " +
                "CONTACT_NAME, CONTACT_PHOTO, IS_RED_CONTACT, IS_SYNCED, IS_REGISTERED, LOADED_TIMESTAMP, LAST_SYNC_TIMESTAMP" +
                " FROM CONTACTS WHERE CONTACT_ID_IN_PB="+phoneBookContactId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        ContactObject contact = readContactFromCursor(cursor);
        cursor.close();
        return contact;
    }

    public boolean removeContactByContactId(long contactId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Numbers go first. The contact row is then deleted whether or not it had any numbers.
        db.delete("NUMBERS", "CONTACT_ID=?", new String[]{""+contactId});
        int removed = db.delete("CONTACTS", "CONTACT_ID=?", new String[]{""+contactId});
        // True only when the CONTACTS row existed; deleted numbers alone do not count.
        return removed > 0;
    }

    // Reads the first row of the cursor as a contact, or null if there is none
    public final ContactObject readContactFromCursor(Cursor cursor) {
        // The cursor must select the nine columns in the order used by the readContactBy* queries.
        // Only one moveToNext is made, so further rows are ignored. The caller keeps ownership of
        // the cursor and closes it.
        ContactObject contact = null;
        if (cursor.moveToNext()) {
            contact = new ContactObject();
            contact.setContactId(cursor.getLong(0));
            contact.setContactIdInPhoneBook(cursor.getLong(1));
            contact.setName(cursor.getString(2));
            String photoUri = cursor.getString(3);
            if(photoUri != null && photoUri.trim().length() > 0) {
                contact.setPhotoUri(photoUri);
            }
            contact.setRed(cursor.getInt(4) == 1);
            contact.setSynced(cursor.getInt(5) == 1);
            contact.setRegistered(cursor.getInt(6) == 1);
            contact.setLoadedTimestamp(cursor.getDouble(7));
            contact.setLastSyncTimestamp(cursor.getDouble(8));
        }
        return contact;
    }

    /**
     * Only contacts with IS_REGISTERED 0 are reset to unsynced with a zero sync time, so
     * readAllContactsTobeSynced returns them again; registered contacts keep their sync state.
     */
    public void needContactSyncAgain() {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("IS_SYNCED", 0);
        values.put("LAST_SYNC_TIMESTAMP", 0);
        db.update("CONTACTS", values, "IS_REGISTERED" + "=?", new String[]{String.valueOf(0)});
    }

    /**
     * Sets the named column to 1 for the contact with this phonebook id. columnName is used as a
     * column name, so it must name an existing CONTACTS column or the update throws. Nothing
     * changes if no row matches.
     */
    public void updateColumnStatus(long phoneContactId, String columnName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(columnName, 1);
        db.update("CONTACTS", values, "CONTACT_ID_IN_PB=?", new String[]{String.valueOf(phoneContactId)});
    }

    /**
     * Keyed by phonebook id, this overwrites the name and timestamps and clears the photo to an
     * empty string. It resets IS_RED_CONTACT, IS_RED_PHOTO and IS_SYNCED to 0, so the contact is
     * picked up again for photo loading and syncing. IS_REGISTERED and IS_REMOVED are left as they
     * were.
     */
    public void updateContactInfo(ContactObject contact) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("CONTACT_NAME", contact.getName());
        values.put("CONTACT_PHOTO", "");
        values.put("IS_RED_CONTACT", 0);
        values.put("IS_RED_PHOTO", 0);
        values.put("IS_SYNCED", 0);
        values.put("LOADED_TIMESTAMP", contact.getLoadedTimestamp());
        values.put("LAST_SYNC_TIMESTAMP", contact.getLastSyncTimestamp());

        db.update("CONTACTS", values, "CONTACT_ID_IN_PB=?", new String[]{String.valueOf(contact.getContactIdInPhoneBook())});
        // Every number under this phonebook id is then deleted, so the caller must re-add the
        // current numbers with addNumbers; otherwise the contact is left with no numbers.
        removeNumberByPhonebookId(contact.getContactIdInPhoneBook());
    }

    /**
     * Storing the photo also sets IS_RED_PHOTO, which removes the contact from
     * readAllContactsToUpdatePhotos.
     */
    public void updateContactPhoto(long phoneContactId, String photoUri) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("CONTACT_PHOTO", photoUri);
        values.put("IS_RED_PHOTO", 1);
        db.update("CONTACTS", values, "CONTACT_ID_IN_PB=?", new String[]{String.valueOf(phoneContactId)});
    }

    /**
     * Keyed by local CONTACT_ID, unlike the photo and info updates, which use the phonebook id. It
     * also sets IS_SYNCED and the sync time, which keeps the contact out of
     * readAllContactsTobeSynced until needContactSyncAgain or updateContactInfo resets the flag.
     */
    public void updateRegisteredContact(long contactId, boolean isRegistered) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("IS_REGISTERED", isRegistered ? 1 : 0);
        values.put("IS_SYNCED", 1);
        values.put("LAST_SYNC_TIMESTAMP", ContactsManager.getCurrentTime());

        int i=db.update("CONTACTS", values, "CONTACT_ID=?", new String[]{String.valueOf(contactId)});

        // i is the number of rows updated; it is 0 when no contact has this id.
        ContactsLog.data("updateRegisteredContact :::: "+i+" for "+contactId);
    }

    /**
     * Only the row matching both this contact and this E164 is flagged. The same E164 under
     * another contact still appears in readAllUnregisteredContactByE164.
     */
    public void updateRegisteredNumber(long contactId, String e164) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("IS_REGISTERED", 1);
        db.update("NUMBERS", values, "CONTACT_ID=? AND E164_NO=?", new String[]{String.valueOf(contactId), e164});
    }


    /*
     * Phone Number handling
     * */

    public ArrayList<PhoneNumber> readContactNumbers(long contactId) {
        // Numbers come back in NUMBER_ID order. contactId is concatenated into the SQL and copied
        // into each PhoneNumber, since the query does not select it.
        ArrayList<PhoneNumber> phoneNumbers = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT ACTUAL_NO, E164_NO, " +
                "TYPE, IS_REGISTERED" +
                " FROM NUMBERS WHERE CONTACT_ID="+contactId+" ORDER BY NUMBER_ID";
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            PhoneNumber phoneNumber = new PhoneNumber();
            phoneNumber.setContactId(contactId);
            phoneNumber.setActualNumber(cursor.getString(0));
            phoneNumber.setPhNumber(cursor.getString(1));
            phoneNumber.setType(cursor.getInt(2));
            phoneNumber.setRegistered(cursor.getInt(3) == 1);
            phoneNumbers.add(phoneNumber);
        }
        cursor.close();
        return phoneNumbers;
    }

    public PhoneNumber readNumberByE164(String E164) {
        // Only the first matching row is used, because the loop breaks. The owning contact is
        // loaded with a second query and is null if no CONTACTS row has that id. The result is
        // null when no number matches.
        PhoneNumber ph = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT CONTACT_ID, ACTUAL_NO, TYPE" +
                " FROM NUMBERS WHERE E164_NO=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(E164)});
        while (cursor.moveToNext()) {
            ph = new PhoneNumber();
            ph.setContactId(cursor.getLong(0));
            ph.setActualNumber(cursor.getString(1));
            ph.setPhNumber(E164);
            ph.setType(cursor.getInt(2));
            ph.setContactObject(readContactByContactId(ph.getContactId()));
            break;
        }
        cursor.close();
        return ph;
    }

    public ArrayList<PhoneNumber> readLocalNumbers(String prefix, boolean ignoreUnregisteredContacts) {
        ArrayList<PhoneNumber> phones = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The join drops numbers whose contact row is gone. When ignoreUnregisteredContacts is
        // true, the condition becomes "p.IS_REGISTERED=1 AND p.ACTUAL_NO like ?", so the filter is
        // on the number's flag, not the contact's.
        String selectQuery = "SELECT p.ACTUAL_NO, p.E164_NO, p.TYPE, c.CONTACT_NAME, c.CONTACT_ID"
                +" FROM NUMBERS p INNER JOIN  CONTACTS c ON c.CONTACT_ID = p.CONTACT_ID"
                +" WHERE p."+(ignoreUnregisteredContacts? "IS_REGISTERED=1 AND p.":"")+"ACTUAL_NO like ? ORDER BY c.CONTACT_NAME";
        // The pattern is "+" then prefix then "%", so prefix "44" matches actual numbers starting
        // "+44". A % or _ inside prefix acts as a wildcard, and SQLite's LIKE ignores ASCII case.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"+" + prefix + "%"});
        while (cursor.moveToNext()) {
            PhoneNumber ph = new PhoneNumber();
            ph.setActualNumber(cursor.getString(0));
            ph.setPhNumber(cursor.getString(1));
            ph.setType(cursor.getInt(2));
            // The attached contact carries only a name and an id, not the full record.
            ContactObject contact = new ContactObject();
            contact.setName(cursor.getString(3));
            contact.setContactId(cursor.getLong(4));
            ph.setContactObject(contact);
            phones.add(ph);
        }
        cursor.close();
        return phones;
    }

    public void addNumbers(long contactId, long phoneBookContactId, String actualNumber, String e164Number, int numberType) {
        // Both number forms are required. The insert leaves IS_REGISTERED at its default of 0, so
        // a new number starts out unregistered, and SQLite assigns NUMBER_ID.
        if(actualNumber != null && e164Number != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("CONTACT_ID", contactId);
            values.put("PB_CONTACT_ID", phoneBookContactId);
            values.put("ACTUAL_NO", actualNumber);
            values.put("E164_NO", e164Number);
            values.put("TYPE", numberType);
            if (db.insert("NUMBERS", null, values) <= 0) {
                ContactsLog.error("addNumbers :: Unable to contact into table :: " + e164Number);
            }
        } else {
            ContactsLog.error("addNumbers :: Invalid contact received");
        }
    }

    public void addRegisteredNumber(String number) {

        // Null, empty and whitespace-only numbers are rejected, but an accepted value is stored
        // untrimmed.
        if(number != null && !number.trim().isEmpty()) {

            try {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("E164", number);
                // A number already present breaks the UNIQUE constraint on E164. insert then
                // returns -1 and the else branch logs it, so re-adding a number still leaves a
                // single row.
                if (db.insert("REGISTERED_NUMBERS", null, values) > 0) {

                    ContactsLog.message("addRegisteredNumber :: New number has beed added into table");

                } else {

                    ContactsLog.error("addRegisteredNumber :: Unable to add new number");

                }

            }
            catch( Exception e){

                // Exceptions, such as a failure to open the database, are printed and not
                // rethrown, so the caller gets no signal.
                e.printStackTrace();
            }
        } else {
            ContactsLog.error("addRegisteredNumber :: Invalid number");
        }
    }

    /**
     * Deletes by PB_CONTACT_ID only; the CONTACTS row is untouched. The long id is concatenated
     * into the statement.
     */
    public void removeNumberByPhonebookId(long phoneBookContactId) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("DELETE FROM NUMBERS WHERE PB_CONTACT_ID="+phoneBookContactId);
    }


    /*
     * Recent Call handling
     * */

    public void addRecentCall(RecentCalls recentCall) {
        // A call without a dialed number is not stored. The readers use the dialed number both for
        // filtering and for the phone lookup.
        if(recentCall != null && recentCall.getDialedNumber() != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("RCALL_ACTUAL_NO", recentCall.getActualNumber());
            values.put("RCALL_DIALED_NO", recentCall.getDialedNumber());
            values.put("RCALL_TIMESTAMP", recentCall.getTimestamp());
            values.put("RCALL_DURATION", recentCall.getDuration());
            values.put("RCALL_TYPE", recentCall.getCallType());
            // The boolean is stored as 1 or 0, which the readers test with == 1.
            values.put("RCALL_PATCHLINE", recentCall.isPatchLine());
            // A null remote id is skipped, so the column stays NULL and reads back as null.
            if (recentCall.getRemoteCallId() != null) {
                values.put("RCALL_UUID", recentCall.getRemoteCallId());
            }
            values.put("RCALL_CALLER_ID", recentCall.getCallerId());
            values.put("RCALL_GROUP_ID", recentCall.getGroupId());
            if (db.insert("CALL_HISTORY", null, values) > 0) {
                ContactsLog.message("addRecentCall :: Recent Call has beed added into table");
            } else {
                ContactsLog.error("addRecentCall :: Unable to add Recent Call");
            }
        } else {
            ContactsLog.error("No recent call to add into table");
        }
    }

    /**
     * Returns all stored calls, newest first by timestamp. For each row, the dialed number is
     * looked up through ContactsManager to attach a phone object.
     */
    public ArrayList<RecentCalls> getRecentCallList() {
        ArrayList<RecentCalls> recentCallList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT RCALL_ID, RCALL_ACTUAL_NO, RCALL_DIALED_NO, RCALL_TIMESTAMP" +
                ", RCALL_DURATION, RCALL_TYPE, RCALL_PATCHLINE, RCALL_UUID, RCALL_CALLER_ID" +
                " FROM CALL_HISTORY ORDER BY RCALL_TIMESTAMP DESC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            RecentCalls recentCall = new RecentCalls();
            recentCall.setRecentId(cursor.getInt(0));
            recentCall.setActualNumber(cursor.getString(1));
            recentCall.setDialedNumber(cursor.getString(2));
            recentCall.setTimestamp(cursor.getDouble(3));
            recentCall.setDuration(cursor.getInt(4));
            recentCall.setCallType(cursor.getInt(5));
            if(cursor.getInt(6) == 1) {
                recentCall.setIsPatchLine(true);
            }
            PhoneNumber phone = ContactsManager.getManager().getPhoneNumberByE164(recentCall.getDialedNumber());
            // When the lookup finds nothing, a bare PhoneNumber holding the dialed and actual
            // numbers is built, so every entry carries a phone object.
            if(phone == null) {
                phone = new PhoneNumber();
                phone.setPhNumber(recentCall.getDialedNumber());
                phone.setActualNumber(recentCall.getActualNumber());
            }
            recentCall.setPhoneNumber(phone);
            recentCall.setRemoteCallId(cursor.getString(7));
            recentCall.setCallerId(cursor.getString(8));
            recentCallList.add(recentCall);
        }
        cursor.close();
        return recentCallList;
    }

    /**
     * Same mapping as getRecentCallList, limited to rows whose dialed number equals number
     * exactly.
     */
    public ArrayList<RecentCalls> getRecentCallListOfNumber(String number) {
        ContactsLog.data("DatabaseHandler : number :"+number
        );
        ArrayList<RecentCalls> recentCallList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT RCALL_ID, RCALL_ACTUAL_NO, RCALL_DIALED_NO, RCALL_TIMESTAMP" +
                ", RCALL_DURATION, RCALL_TYPE, RCALL_PATCHLINE, RCALL_UUID, RCALL_CALLER_ID"
                +" FROM CALL_HISTORY where RCALL_DIALED_NO=? "+" ORDER BY RCALL_TIMESTAMP DESC";


        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(number)});
        while (cursor.moveToNext()) {
            RecentCalls recentCall = new RecentCalls();
            recentCall.setRecentId(cursor.getInt(0));
            recentCall.setActualNumber(cursor.getString(1));
            recentCall.setDialedNumber(cursor.getString(2));
            recentCall.setTimestamp(cursor.getDouble(3));
            recentCall.setDuration(cursor.getInt(4));
            recentCall.setCallType(cursor.getInt(5));
            if(cursor.getInt(6) == 1) {
                recentCall.setIsPatchLine(true);
            }
            PhoneNumber phone = ContactsManager.getManager().getPhoneNumberByE164(recentCall.getDialedNumber());
            if(phone == null) {
                phone = new PhoneNumber();
                phone.setPhNumber(recentCall.getDialedNumber());
                phone.setActualNumber(recentCall.getActualNumber());
            }
            recentCall.setPhoneNumber(phone);
            recentCall.setRemoteCallId(cursor.getString(7));
            recentCall.setCallerId(cursor.getString(8));

            recentCallList.add(recentCall);
        }
        cursor.close();
        return recentCallList;
    }

    /**
     * Deletes a single row, the one with the smallest RCALL_ID: with ids 3, 7 and 9 stored, it
     * removes 3. On an empty table MIN is NULL, the comparison matches nothing, and no row is
     * deleted.
     */
    public void removeRecentCalls() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("CALL_HISTORY", "RCALL_ID" + "=" +
                "(SELECT MIN(RCALL_ID) from CALL_HISTORY)", null);
    }

    /**
     * A call with a non-empty history list deletes each listed entry by its id, and its own row
     * only if the list contains it. A call with an empty list deletes just its own row.
     * getHistoryList must not return null.
     */
    public void removeRecentCall(RecentCalls recentCall) {
        if(recentCall != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            if(recentCall.getHistoryList().size() > 0) {
                for(RecentCalls rc : recentCall.getHistoryList()) {
                    db.delete("CALL_HISTORY", "RCALL_ID=?", new String[]{""+rc.getRecentId()});
                }
            } else {
                db.delete("CALL_HISTORY", "RCALL_ID=?", new String[]{"" + recentCall.getRecentId()});
            }
        } else {
            ContactsLog.error("No recent call to remove from table");
        }
    }

    /**
     * Empties all four tables but keeps the tables and the database file.
     */
    public void clearTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM CONTACTS");
        db.execSQL("DELETE FROM NUMBERS");
        db.execSQL("DELETE FROM REGISTERED_NUMBERS");
        db.execSQL("DELETE FROM CALL_HISTORY");
    }

    /**
     * Clears the contact cache and its numbers only; REGISTERED_NUMBERS and CALL_HISTORY keep
     * their rows.
     */
    public void clearContacts() {
        ContactsLog.method(this, "clearContacts");
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM CONTACTS");
        db.execSQL("DELETE FROM NUMBERS");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file is first created. Tables added
        // to createTables therefore do not appear in a database file that already exists.
        ContactsLog.method(this, "onCreate");
        createTables(db);
        ContactsLog.message("All tables are created");
    }

    /**
     * This does nothing. Raising the version number without filling it in leaves existing tables
     * as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Removes the file by the same name the constructor built. The shared instance is not closed
     * or replaced here.
     */
    public void deleteDatabase(Context ctx) {
        ctx.deleteDatabase(ContactConfig.getInstance().getAppName() + "Contact");
    }
}
