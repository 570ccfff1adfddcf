package com.brivovik.contacts.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.brivovik.contacts.ContactVariable;
import com.brivovik.contacts.db.DatabaseHandler;
import com.brivovik.contacts.log.ContactsLog;
import com.brivovik.contacts.model.ContactConfig;
import com.brivovik.contacts.model.ContactId;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.contacts.model.PhoneNumber;
import com.brivovik.contacts.model.RecentCalls;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The manager for contacts
 * <p>Usage:</p>
 * <p>Use manager to load contacts from native phone book and save into our local database & fetch contacts from database</p>
 */
public class ContactsManager implements ContactVariable {

    /**
     * <p>Used to have singleton instance of {@link ContactsManager}</p>
     */
    public static ContactsManager instance;

    /**
     * <p>For loading contact from phone book, required the contactsUri to get contacts</p>
     */
    public Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;

    /**
     * <p>For loading all contacts from phone book, required the idColumnName, nameColumnName</p>
     */
    public String idColumnName = ContactsContract.Contacts._ID;
    public String nameColumnName = ContactsContract.Contacts.DISPLAY_NAME;

    /**
     * <p>Have to maintain the list of all contacts loaded from database on thread</p>
     */
    public ArrayList<ContactObject> loadedContacts = null;
    public ArrayList<String> loadedContactNames = null;

    /**
     * <p>Have to maintain list of all recent calls from database on thread</p>
     */
    public ArrayList<RecentCalls> recentCalls = new ArrayList<>();
    public ArrayList<String> recentCallIds = new ArrayList<>();

    /**
     * <p>Have to maintain nubmer and photo threads to call existing threads instead of calling each time from the app</p>
     */
    public Thread numberThread = null;
    public Thread photoThread = null;

    /**
     * <p>Current load status of contacts</p>
     */
    public int loadStatus = ContactsListener.CONTACT_NONE;

    /**
     * <p>Reads the contact info from database, used from threads</p>
     * @param manager is the manager which reads the contacts
     * @param availActivity is an activity which want to fetch from native contacts
     * @param listener is a listener instance to notify
     */
    public static void runReadContactInfo(ContactsManager manager, final Activity availActivity, final ContactsListener listener) {
        manager.readContactInfo(availActivity, listener);
    }

    /**
     * <p>Reads the numbers from phone book, used from threads</p>
     * @param manager is the manager which reads the numbers
     * @param availActivity is an activity which want to fetch from native contacts
     */
    public static void runReadNumbers(ContactsManager manager, final Activity availActivity) {
        manager.readNumbersFromPhonebook(availActivity);
    }

    /**
     * <p>Reads the photos from phone book, used from threads</p>
     * @param manager is the manager which reads the photos
     * @param availActivity is an activity which want to fetch from native contacts
     */
    public static void runReadPhotos(ContactsManager manager, final Activity availActivity) {
        manager.readPhotosFromPhonebook(availActivity);
    }

    /**
     * <p>Used to get the current timestamp formatted milliseconds time</p>
     *
     * @return double milliseconds time long
     */
    public static double getCurrentTime() {

        // Current epoch milliseconds are far below 2^53, so callers that cast this back to long
        // get the exact value.
        return System.currentTimeMillis();
    }

    /**
     * <p>Used to get the singleton instance of {@link ContactsManager}</p>
     */
    public static ContactsManager getManager() {

        // The instance is created on the first call and reused afterwards.
        if (instance == null) {
            instance = new ContactsManager();
        }

        return instance;
    }

    /**
     * <p>Used to reset the manager to call fresh instance</p>
     */
    public static void resetManager() {

        // Any reference obtained before the reset keeps the old instance, along with its lists and
        // thread fields.
        instance = new ContactsManager();
    }

    /**
     * <p>Used to add a new recent call details</p>
     * <p>Checks if same recent call exists already to increase call count</p>
     *
     * @param recentCall is a {@link RecentCalls} object which wants to add as recent call
     */
    public void addRecentCall(RecentCalls recentCall) {

        ContactsLog.method(this, "addRecentCall :: " + recentCall.getDialedNumber());

        //Add call into local database
        DatabaseHandler.dbHandler().addRecentCall(recentCall);
        // This records the remote call id so isAlreadyExist reports it. Null ids are ignored and
        // an id is stored only once.
        addRecentCallId(recentCall.getRemoteCallId());

        // The in-memory list is checked for 50 or more entries both before and after a reload from
        // the database. When it reaches that size, DatabaseHandler.removeRecentCalls is called.
        if (recentCalls.size() >= 50) {

            DatabaseHandler.dbHandler().removeRecentCalls();
        }

        // On this path the new call has already been written to the database above. It is not also
        // inserted into the in-memory list here; the list is only reloaded from the database.
        if (recentCalls.size() == 0) {

            getRecentCalls();

            if (recentCalls.size() >= 50) {

                DatabaseHandler.dbHandler().removeRecentCalls();
            }
        }
        else {

            if (recentCall.getPhoneNumber() == null) {

                PhoneNumber availNumber = new PhoneNumber();
                availNumber.setActualNumber(recentCall.getActualNumber());
                availNumber.setPhNumber(recentCall.getDialedNumber());
                recentCall.setPhoneNumber(availNumber);
            }

            RecentCalls callHistory = recentCalls.get(0);
            // Calls merge only with the newest entry, and only when both the dialed number and the
            // call type match. recentCall and its dialed number must not be null.
            if (recentCall.getDialedNumber().equals(callHistory.getDialedNumber()) && recentCall.getCallType() == callHistory.getCallType()) {

                ContactsLog.message("Increasing Missed Call Count");
                // The count is raised on the earlier entry and copied to the new one, which then
                // takes the earlier entry's place at the top.
                callHistory.addCallCount();
                ContactsLog.message("Call Count : " + callHistory.getCallCount());
                recentCall.setCallCount(callHistory.getCallCount());

                // An earlier entry with no history starts a history of [new call, earlier call].
                // Otherwise the new call takes over the earlier history and puts itself first.
                if (callHistory.getHistoryList().size() == 0) {

                    recentCall.addRecentCall(recentCall);
                    recentCall.addRecentCall(callHistory);
                }
                else {

                    recentCall.setHistoryList(callHistory.getHistoryList());
                    recentCall.addRecentCallAt(recentCall, 0);
                }

                recentCalls.add(0, recentCall);
                recentCalls.remove(callHistory);
            }
            else {

                ContactsLog.message("Adding new call into the stack");
                recentCalls.add(0, recentCall);
            }
        }

        sendRecentCallBroadcast();
    }

    public void addRecentCallId(String remoteCallId) {

        if (remoteCallId != null && !recentCallIds.contains(remoteCallId)) {

            recentCallIds.add(remoteCallId);
        }
    }

    /**
     * <p>Add a number into database which registered on the server</p>
     * @param e164Number is a number which have to add
     */
    public void addRegisteredNumber(String e164Number) {

        ArrayList<ContactId> contactIds = DatabaseHandler.dbHandler().readAllUnregisteredContactByE164(e164Number);
        for (ContactId contact : contactIds) {

            // Every unregistered contact holding this number is flagged before the number itself
            // is recorded.
            DatabaseHandler.dbHandler().updateRegisteredContact(contact.getContactId(), true);
            DatabaseHandler.dbHandler().updateRegisteredNumber(contact.getContactId(), e164Number);
        }

        DatabaseHandler.dbHandler().addRegisteredNumber(e164Number);
    }

    /**
     * <p>Add numbers into database which registered on the server</p>
     * @param e164InfoArray is a list of numbers which have to add
     */
    public void addRegisteredNumbers(ArrayList<String> e164InfoArray) {

        for (String e164Info : e164InfoArray) {

            addRegisteredNumber(e164Info);
        }
    }

    /**
     * <p>Read numbers of all stored contacts from phone book and store them into local database</p>
     * @param availActivity is activity which want to fetch contact numbers
     */
    public final void readNumbersFromPhonebook(Activity availActivity) {

        ContactsLog.method(this, "startReadingNumbersFromPhonebook");

        ArrayList<ContactId> contactIdArray = DatabaseHandler.dbHandler().readAllContactIdInfo();
        if (contactIdArray.size() > 0) {

            ContentResolver resolver = availActivity.getContentResolver();

            for (ContactId contact : contactIdArray) {

                readNumbersForContact(resolver, contact.getContactId(), contact.getContactIdInPhoneBook());
            }
        }

        // When this runs inside numberThread, the interrupt targets the current thread itself.
        // Clearing the field is what lets readContactInfo start a new number reader.
        if (numberThread != null) {

            numberThread.interrupt();
            numberThread = null;
        }
    }

    /**
     * <p>Start to read profile image(photo) from contact cursor and update on local database</p>
     * @param availActivity is activity which want to fetch contact photos
     */
    public final void readPhotosFromPhonebook(Activity availActivity) {

        ContactsLog.method(this, "startReadingPhotosFromPhonebook");

        ArrayList<Integer> contactIdArray = DatabaseHandler.dbHandler().readAllContactsToUpdatePhotos();
        if (contactIdArray.size() > 0) {

            ContentResolver contactResolver = availActivity.getContentResolver();
            for (Integer contactId : contactIdArray) {

                String availPhotoUri = loadContactPhoto(contactResolver, contactId);
                if (availPhotoUri != null) {

                    DatabaseHandler.dbHandler().updateContactPhoto(contactId, availPhotoUri);
                }
                else {

                    DatabaseHandler.dbHandler().updateColumnStatus(contactId, "IS_RED_PHOTO");
                }
            }

            // photoThread is still set at this point, so this reload never starts a second photo
            // reader. It may start a number reader if numberThread has already been cleared.
            readContactInfo(availActivity, null);
            ContactsLog.message("fetchModifiedContacts :: End loading photos for contacts");

            if (loadedContacts.size() == 0) {

                sendLoadStatusBroadcast(availActivity, ContactsListener.CONTACT_SUCCESS);
            }
        }

        if (photoThread != null) {

            photoThread.interrupt();
            photoThread = null;
        }
    }

    /**
     * <p>Used to get the {@link ContactObject} using the contact id</p>
     * @param androidContactId is long value of contact id to find report
     * @return {@link ContactObject} object which found for given contact id
     */
    public ContactObject getContactByContactId(long androidContactId) {

        return DatabaseHandler.dbHandler().readContactByContactId(androidContactId);
    }

    /**
     * <p>Used to get the {@link ContactObject} using the e164 format of number</p>
     * @param e164Number is number value to get the contact object
     * @return {@link ContactObject} object which found for given number
     */
    public ContactObject getContactByE164(String e164Number) {

        if (e164Number == null || e164Number.length() == 0) {

            ContactsLog.error("getContact :: Invalid e164 number");
        }

        return DatabaseHandler.dbHandler().readContactByE164(e164Number);
    }

    /**
     * <p>Used to get the {@link ContactObject} using the contact name</p>
     * @param contactName is string value to get the contact object
     * @return {@link ContactObject} object which found for given name
     */
    public ContactObject getContactByName(String contactName) {

        if (contactName == null || contactName.length() == 0) {

            ContactsLog.error("readContactByName :: Invalid contact name");
        }

        return DatabaseHandler.dbHandler().readContactByName(contactName);
    }

    /**
     * <p>Used to get the {@link ContactObject} using the e164 format of number</p>
     * <p><b>CAUTION: Use only when contact has to load from phone book</b></p>
     * <p>Use this method if contact is not available in local database to read</p>
     * @param availActivity is argument which is feed the contact object
     * @param e164Number is number value to get the contact object
     * @return {@link ContactObject} object which found for given number
     */
    public ContactObject getContactInfoByE164(Activity availActivity, String e164Number) {

        ContactsLog.method(this, "getContactInfoByE164 :: phone book");
        Cursor contactLookup = availActivity.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(e164Number)),
                new String[]{"_id"}, null, null, null);

        String androidContactId = null;
        if (contactLookup != null) {

            // Only the first PhoneLookup match is used. The number is URI-encoded so characters
            // like "+" or "#" stay in the path segment.
            if (contactLookup.moveToNext()) {

                androidContactId = contactLookup.getString(contactLookup.getColumnIndexOrThrow("_id"));
            }

            contactLookup.close();
        }

        ContactObject contactInfo = null;
        if (androidContactId != null) {

            // This variant reads from the phone book and also stores the contact locally.
            contactInfo = getContactByContactId(availActivity, Long.valueOf(androidContactId));
        }

        return contactInfo;
    }

    /**
     * @param androidContactId is long value of contact id to find report
     * @return {@link ArrayList<PhoneNumber>}
     */
    public ArrayList<PhoneNumber> getContactNumbers(long androidContactId) {

        return DatabaseHandler.dbHandler().readContactNumbers(androidContactId);
    }

    public String getCountryCode(String phoneNumber) {

        String countryCode = "";

        try {

            PhoneNumberUtil numberUtil = PhoneNumberUtil.getInstance();
            // The input is expected as digits without "+", since one is added here. For example,
            // "447911000000" gives "44". An empty string is returned when parsing fails.
            phoneNumber = "+" + phoneNumber;
            Phonenumber.PhoneNumber numberProto = numberUtil.parse(phoneNumber, ContactConfig.getInstance().getIsoCountryCode());
            countryCode += numberProto.getCountryCode();
        } catch (NumberParseException e) {

            ContactsLog.error("getCountryCode :: e :: " + e);
        }

        return countryCode;
    }

    /**
     * <p>Provides the formatted number using library of Google that can be used after calling</p>
     *
     * @param phoneNumber is string value which have to format
     * @return is string value of already formatted
     */
    public String getFormattedNumber(String phoneNumber) {

        if (phoneNumber == null) {

            return null;
        }

        String formattedValue = null;

        try {

            Phonenumber.PhoneNumber numberProto;
            // A leading "00" is replaced by "+" before parsing. For example, "0044207946000" is
            // parsed as "+44207946000". The length check leaves a bare "00" to the plain parse. If
            // parsing fails, the input is returned unchanged.
            if (phoneNumber.startsWith("00") && phoneNumber.length() > 2) {

                numberProto = PhoneNumberUtil.getInstance().parse("+" +
                        phoneNumber.substring(2), ContactConfig.getInstance().getIsoCountryCode());
            }
            else {

                numberProto = PhoneNumberUtil.getInstance().parse(phoneNumber, ContactConfig.getInstance().getIsoCountryCode());
            }

            formattedValue = PhoneNumberUtil.getInstance().format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {

            ContactsLog.error("getFormattedNumber :: e :: " + e.getLocalizedMessage());
        } catch (Exception e) {

            ContactsLog.error("getFormattedNumber Exception :: " + e.getLocalizedMessage());
        }

        if (formattedValue == null) {

            formattedValue = phoneNumber;
        }

        return formattedValue;
    }

    /**
     * <p>Provides the region ISO code of the number using library of Google, or the configured one if not found</p>
     *
     * @param phoneNumber is string value which have to check
     * @return is string value of the ISO country code
     */
    public String getIsoCode(String phoneNumber) {

        String isoCode = ContactConfig.getInstance().getIsoCountryCode();

        try {

            PhoneNumberUtil numberUtil = PhoneNumberUtil.getInstance();
            // With an empty region, the phone number library can only parse numbers written with a
            // leading "+". Others fail and keep the configured ISO code.
            Phonenumber.PhoneNumber numberProto = numberUtil.parse(phoneNumber, "");
            String tempIsoCode = numberUtil.getRegionCodeForNumber(numberProto);
            if(tempIsoCode != null && tempIsoCode.trim().length() != 0) {

                isoCode = tempIsoCode;
            }
        } catch (NumberParseException e) {

            ContactsLog.error("getIsoCode :: e :: " + e);
        }

        return isoCode;
    }

    /**
     * @return {@link ArrayList<>} native names
     */
    public ArrayList<String> getNamesForNativeContacts() {

        return loadedContactNames;
    }

    /**
     * <p>Provides the national number using library of Google that can be used after calling</p>
     *
     * @param phoneNumber is string value which have to format
     * @return is string value of already formatted
     */
    public String getNationalFormatNumber(String phoneNumber) {

        String formattedValue = null;

        try {

            Phonenumber.PhoneNumber numberProto = PhoneNumberUtil.getInstance().parse(phoneNumber, ContactConfig.getInstance().getIsoCountryCode());
            formattedValue = PhoneNumberUtil.getInstance().format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (NumberParseException e) {

            ContactsLog.error("nationalFormatNumber :: e :: " + e.getLocalizedMessage());
        } catch (Exception e) {

            ContactsLog.error("nationalFormatNumber Exception :: " + e.getLocalizedMessage());
        }

        if (formattedValue == null) {

            formattedValue = phoneNumber;
        }

        return formattedValue;
    }

    /**
     * @return {@link ArrayList<>} native contacts
     */
    public ArrayList<ContactObject> getNativeContacts() {

        return loadedContacts;
    }

    /**
     * <p>Used to get the {@link PhoneNumber} for given needed e164 format of number</p>
     * @param e164Number is number value to get the correct {@link PhoneNumber}
     * @return is actual {@link PhoneNumber} object
     */
    public PhoneNumber getPhoneNumberByE164(String e164Number) {

        if (e164Number == null || e164Number.length() == 0) {

            ContactsLog.error("getPhoneNumber :: Invalid e164 number");
            return null;
        }

        return DatabaseHandler.dbHandler().readNumberByE164(e164Number);
    }

    /**
     * <p>Used to get the recent calls</p>
     *
     * @return all {@link RecentCalls} object
     */
    public ArrayList<RecentCalls> getRecentCalls() {

        recentCalls = new ArrayList<>(DatabaseHandler.dbHandler().getRecentCallList());
        return recentCalls;
    }

    /**
     * <p>Provides the unformatted number from Google formatted which can be E164 format too</p>
     *
     * @param formattedNumber is string value which have to format
     * @return is string value of unformatted number for actual phone dialing
     */
    public String getUnformattedNumber(String formattedNumber) {

        // This strips - + . ^ : , ( ) # and spaces. For example, "+44 (20) 7946-0000" becomes
        // "442079460000". Null stays null.
        return formattedNumber != null ? formattedNumber.replaceAll("[-+.^:,()#]","").replace(" " ,"") : null;
    }

    /**
     * <p>Used to get the call id for received call which have to check already exist</p>
     *
     * @param remoteCallId is string value which have to check existence
     * @return boolean value
     */
    public boolean isAlreadyExist(String remoteCallId) {

        // A null id is never reported as existing.
        return remoteCallId != null && recentCallIds.contains(remoteCallId);
    }

    /**
     * <p>Needs to call whenever to want to fetch contacts (includes new updations and deletions)</p>
     * @param availActivity is an activity which want to fetch from native contacts
     */
    public void loadPhoneContacts(Activity availActivity) {

        ContactsLog.method(this, "loadPhoneContacts");

        // While loadStatus is CONTACT_LOADING, only the current status is broadcast and no new
        // load thread is started. loadPhoneContacts passes a null listener, so a started load
        // always goes on to fetchContacts.
        if (loadStatus == ContactsListener.CONTACT_LOADING) {

            ContactsLog.message("Contact load status :: LOADING...");
            sendLoadStatusBroadcast(availActivity, loadStatus);
        }
        else {

            loadContactsAsync(availActivity, false, null);
        }
    }

    /**
     * <p>Loads the contacts stored in local database and notifies the listener</p>
     *
     * @param availActivity is an activity which is basically home screen activity
     * @param listener is {@link ContactsListener} instance
     */
    public void loadPhoneContactsFromDatabase(Activity availActivity, ContactsListener listener) {

        ContactsLog.method(this, "loadPhoneContactsFromDatabase");
        readContactInfo(availActivity, listener);
    }

    /**
     * <p>Marks the contacts in local database as needing a sync again</p>
     */
    public void needContactSyncAgain() {

        ContactsLog.method(this, "needContactSyncAgain");
        DatabaseHandler.dbHandler().needContactSyncAgain();
    }

    /**
     * <p>Read numbers from the given {@link ContactObject} id and store them into local database</p>
     * @param availActivity contains the activity object which provides the content resolver
     * @param androidContactId is the long-typed value of {@link ContactObject} id
     * @param phoneBookContactId is the contact id in the phone book
     */
    public void readContactNumbersFromPhonebook(Activity availActivity, long androidContactId, long phoneBookContactId) {

        ContactsLog.method(this, "readContactNumbersFromPhonebook");
        ContentResolver resolver = availActivity.getContentResolver();
        readNumbersForContact(resolver, androidContactId, phoneBookContactId);
    }

    /**
     * <p>Used to remove the number details from table</p>
     * @param contactId is long value of {@link ContactObject} id
     */
    public void removeNumberByPhonebookId(long contactId) {

        DatabaseHandler.dbHandler().removeNumberByPhonebookId(contactId);
    }

    /**
     * <p>Used to remove the specific recent call details from table</p>
     * @param recentCall is {@link RecentCalls} object which have to remove from table
     */
    public void removeRecentCall(RecentCalls recentCall) {

        DatabaseHandler.dbHandler().removeRecentCall(recentCall);
        recentCalls.remove(recentCall);
        sendRecentCallBroadcast();
    }

    /**
     * <p>Used to mark the given contact as synced in database, keeping its registered state</p>
     *
     * @param androidContactId is long value of {@link ContactObject} id
     */
    public void updateSyncedCompleted(long androidContactId) {

        ContactsLog.method(this, "updateSyncedCompleted");
        ContactObject contact = DatabaseHandler.dbHandler().readContactByContactId(androidContactId);
        DatabaseHandler.dbHandler().updateRegisteredContact(androidContactId, contact != null && contact.isRegistered());
    }

    /**
     * <p>Need to call fetch contacts from thread</p>
     * @param manager is the manager which fetches the contacts
     * @param availActivity is an activity which want to fetch from native contacts
     */
    public static void runFetchContacts(ContactsManager manager, final Activity availActivity) {

        manager.fetchContacts(availActivity);
    }

    /**
     * <p>Broadcast is to listen from the other activities which can be used to update the UI</p>
     * <p>Called whenever recent calls change</p>
     */
    public final void sendRecentCallBroadcast() {

        ContactsLog.method(this, "sendRecentCallBroadcast");
        if (isAppForeground()) {

            // Both broadcasts use the "contactReceiver" action. Receivers tell them apart by the
            // "recent" extra or the "contact" extra with "loadStatus".
            Intent recentCallIntent = new Intent("contactReceiver");
            recentCallIntent.putExtra("recent", true);
            ContactConfig.getInstance().getContext().sendBroadcast(recentCallIntent);
        }
    }

    /**
     * <p>Marks the contacts which are no longer in the phone book as removed in local database</p>
     * @param availActivity is an activity which want to fetch from native contacts
     */
    public final void findRemovedContacts(Activity availActivity) {

        ContactsLog.method(this, "findRemovedContacts");

        ContentResolver contactResolver = availActivity.getContentResolver();
        String[] projection = new String[] {idColumnName};

        try {

            Cursor contactCursor = contactResolver.query(contactsUri,
                    projection, null, null, idColumnName + " ASC");

            // An empty phone book result marks nothing as removed, because the comparison only
            // runs when the cursor has rows.
            if (contactCursor != null && contactCursor.getCount() != 0) {

                ContactsLog.message("findRemovedContacts :: Start checking removed contacts");

                ArrayList<String> androidContactIds = new ArrayList<>();
                while (contactCursor.moveToNext()) {

                    // Ids are collected as strings to match the form returned by
                    // readAllContactIds.
                    androidContactIds.add(contactCursor.getString(contactCursor.getColumnIndex(idColumnName)));
                }

                contactCursor.close();

                ArrayList<String> dbContactIds = DatabaseHandler.dbHandler().readAllContactIds();
                // What remains is the ids that are in the local database but not in the phone
                // book. For example, phone book [1, 2, 4] and database [1, 2, 3, 4] leave [3]. Ids
                // are compared as strings, and each remove drops one matching entry.
                for (String androidContactId : androidContactIds) {

                    dbContactIds.remove(androidContactId);
                }

                ContactsLog.message("findRemovedContacts :: End checking removed contacts");

                if (dbContactIds.size() > 0) {

                    for (String removedContactId : dbContactIds) {

                        // A non-numeric id makes Long.valueOf throw. The catch below then logs it,
                        // and the remaining ids are not marked.
                        DatabaseHandler.dbHandler().updateColumnStatus(Long.valueOf(removedContactId), "IS_REMOVED");
                    }

                    ContactsLog.message("findRemovedContacts :: Removed contacts from local database");
                    // The timestamp is stored before the reload, so a later fetchModifiedContacts
                    // measures from this point.
                    ContactPreferences.getPreference().addPreference("loadedContactTimestamp", (long)getCurrentTime());
                    readContactInfo(availActivity, null);

                    if (loadedContacts.size() == 0) {

                        sendLoadStatusBroadcast(availActivity, ContactsListener.CONTACT_SUCCESS);
                    }
                }
            }
            else {

                ContactsLog.error("findRemovedContacts :: No contacts to check");
                if (contactCursor != null) {

                    contactCursor.close();
                }
            }
        } catch (Exception e) {

            ContactsLog.error("findRemovedContacts :: Something went wrong :: " + e.getMessage());
        }
    }

    /**
     * <p>Used to get the {@link ContactObject} using the contact id</p>
     * <p><b>CAUTION: Use only when contact has to load from phone book</b></p>
     * <p>Use this method if contact is not available in local database to read</p>
     *
     * @param availActivity contains the activity object which provides the content resolver
     * @param androidContactId is the long-typed value of {@link ContactObject} id
     * @return is {@link ContactObject} object which found from contact cursor for given id
     */
    public ContactObject getContactByContactId(Activity availActivity, long androidContactId) {

        ContactsLog.method(this, "getContactByContactId");

        String[] projection = new String[] {idColumnName, nameColumnName, "contact_last_updated_timestamp"};

        ContactObject contact = null;
        try {

            Cursor contactCursor = availActivity.getContentResolver().
                    query(contactsUri, projection, idColumnName + "=" + androidContactId, null, null);

            if (contactCursor != null && contactCursor.getCount() != 0) {

                ContactsLog.message("getContactByContactId :: Start loading contact");
                if (contactCursor.moveToNext()) {

                    // A timestamp of 0 disables the update-time filter, so contactFromCursor
                    // returns a contact for the matched row.
                    contact = contactFromCursor(contactCursor, 0);
                    if (contact != null) {

                        DatabaseHandler.dbHandler().addContacts(contact);
                    }
                }

                ContactsLog.message("getContactByContactId :: End loading contact");
                contactCursor.close();
            }
            else {

                ContactsLog.error("getContactByContactId :: Contact is not available to read");
                if (contactCursor != null) {

                    contactCursor.close();
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            ContactsLog.error("getContactByContactId :: Contact has to be loaded. But error occurred to fetch contacts");
        }

        return contact;
    }

    /**
     * <p>Used to check the app runs on foreground or background</p>
     */
    public final boolean isAppForeground() {

        // getMyMemoryState fills in this process's own importance. Only foreground or visible
        // counts, so broadcasts are dropped while the app is in the background.
        ActivityManager.RunningAppProcessInfo contactProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(contactProcessInfo);

        if (contactProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || contactProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {

            return true;
        }

        return false;
    }

    /**
     * <p>Broadcast is to listen from the other activities which can be used to update the UI</p>
     * @param availActivity is a context which sends the broadcast
     * @param serviceStatus load status of contact manager
     */
    public final void sendLoadStatusBroadcast(Context availActivity, int serviceStatus) {

        ContactsLog.method(this, "sending broadcast on loading contacts");
        if (isAppForeground()) {

            Intent contactIntent = new Intent("contactReceiver");
            contactIntent.putExtra("contact", true);
            contactIntent.putExtra("loadStatus", serviceStatus);
            availActivity.sendBroadcast(contactIntent);
        }
    }

    /**
     * <p>Fetch contacts which are newly updated after last contact loaded time in milliseconds</p>
     * @param availActivity is an activity which want to fetch from native contacts
     */
    public final void fetchModifiedContacts(Activity availActivity) {

        ContactsLog.method(this, "fetchModifiedContacts");

        String[] projection = new String[] {idColumnName, nameColumnName, "contact_last_updated_timestamp"};
        try {

            Cursor contactCursor = availActivity.getContentResolver().
                    query(contactsUri, projection, null, null, "contact_last_updated_timestamp DESC");

            if (contactCursor != null && contactCursor.getCount() != 0) {

                ContactsLog.message("fetchModifiedContacts :: Start loading modified contacts");
                long lastContactLoadedTime = ContactPreferences.getPreference().getLong("loadedContactTimestamp");

                // The cursor is sorted by update time, newest first, so the first null from
                // contactFromCursor means every later row is older too. That is why the loop
                // breaks instead of continuing.
                while (contactCursor.moveToNext()) {

                    ContactObject updatedContact = contactFromCursor(contactCursor, lastContactLoadedTime);
                    if (updatedContact == null) {

                        ContactsLog.message("fetchModifiedContacts :: No more modified contacts");
                        break;
                    }

                    DatabaseHandler.dbHandler().updateContactInfo(updatedContact);
                }

                contactCursor.close();
                // The load timestamp is moved forward only after all modified rows have been
                // written.
                ContactPreferences.getPreference().addPreference("loadedContactTimestamp", (long)getCurrentTime());

                readContactInfo(availActivity, null);
                ContactsLog.message("fetchModifiedContacts :: End loading modified contacts");

                if (loadedContacts.size() == 0) {

                    sendLoadStatusBroadcast(availActivity, ContactsListener.CONTACT_SUCCESS);
                }
            }
            else {

                ContactsLog.error("fetchModifiedContacts :: No contacts available to read");
                if (contactCursor != null) {

                    contactCursor.close();
                }
            }
        } catch (Exception e) {

            ContactsLog.error("fetchModifiedContacts :: Contact has to be loaded. But error occurred to load modified contacts");
        }

        long lastContactLoadedTime = ContactPreferences.getPreference().getLong("loadedContactTimestamp");
        // getCurrentTime is in milliseconds, so the removal check runs when more than 10 ms have
        // passed since the stored load timestamp.
        if (getCurrentTime() > lastContactLoadedTime + 10L) {

            findRemovedContacts(availActivity);
        }
    }

    /**
     * <p>Load contacts thread and notify listeners</p>
     * @param availActivity is an activity which want to fetch from native contacts
     * @param callbackNeeded is a boolean value to check want to notify listeners or not
     * @param listener is a listener instance to notify
     */
    public final void loadContactsAsync(final Activity availActivity,
                                   final boolean callbackNeeded, final ContactsListener listener) {

        new Thread() {

            @Override
            public void run() {
                //Contact read happens in background
                runReadContactInfo(ContactsManager.this, availActivity, listener);

                // With a null listener, readContactInfo has already started the number and photo
                // readers, and the phone book is then searched for new ids. A non-null listener
                // was already notified by readContactInfo when the table has contacts. With
                // callbackNeeded it is notified once more here.
                if(listener == null) {

                    //Fetch new contacts from phone book
                    runFetchContacts(ContactsManager.this, availActivity);
                }
                else if(callbackNeeded) {

                    //Callback needed
                    listener.didFinishContactLoading();
                }

            }
        }.start();
    }

    /**
     * <p>To have copy of all contacts loaded from the database</p>
     * @param availActivity is an activity which need to fetch from native contact phone book
     * @param listener is {@link ContactsListener} instance
     */
    public final void readContactInfo(final Activity availActivity, final ContactsListener listener) {

        ContactsLog.method(this, "readContactInfo");

        // loadedContacts and loadedContactNames are replaced only when the table has rows. An
        // empty table keeps the previous lists.
        ArrayList<ContactObject> availContacts = DatabaseHandler.dbHandler().readAllContacts();

        if (availContacts.size() > 0) {

            loadedContacts = new ArrayList<>(availContacts);
            ArrayList<String> names = new ArrayList<>();

            for (ContactObject contact : availContacts) {

                names.add(contact.getName());
            }
            
            loadedContactNames = new ArrayList<>(names);
            
            if(listener != null) {

                //When listener not null, send callback
                listener.didFinishContactLoading();
            }
            else {

                //When listener is null, load photos and numbers from phone book
                synchronized (this) {
                if(numberThread == null) {

                    numberThread = new Thread() {

                        @Override
                        public void run() {
                            runReadNumbers(ContactsManager.this, availActivity);
                        }
                    };

                    numberThread.start();
                }

                if (photoThread == null) {

                    photoThread = new Thread() {

                        @Override
                        public void run() {
                            runReadPhotos(ContactsManager.this, availActivity);
                        }
                    };

                    photoThread.start();
                }
                }

                // CONTACT_FAST_LOAD is broadcast right after the reader threads start, without
                // waiting for them.
                sendLoadStatusBroadcast(availActivity, ContactsListener.CONTACT_FAST_LOAD);
            }
        }
        else {

            //Log only when contacts are not being loaded
            if (loadStatus != ContactsListener.CONTACT_LOADING) {

                ContactsLog.error("Contact Manager :: readContactInfo :: No contacts available in table");
            }
        }
    }

    /**
     * <p>Called automatically to do actual work of fetch from native contact</p>
     * @param availActivity is an activity which want to fetch from native contacts
     */
    public final void fetchContacts(Activity availActivity) {

        ContactsLog.method(this, "fetchContacts");

        String[] projection = new String[] {idColumnName, nameColumnName, "contact_last_updated_timestamp"};
        try {

            long lastStoredId = DatabaseHandler.dbHandler().getLastInsertedContactId();
            ContactsLog.data("Fetch Contacts - last loaded contact id " + lastStoredId);

            // Only phone book ids above the last stored id are asked for, in ascending order, so
            // this picks up new contacts only. Edits to existing contacts are handled by
            // fetchModifiedContacts.
            Cursor contactCursor = availActivity.getContentResolver().
                    query(contactsUri, projection, idColumnName + ">" + lastStoredId, null, idColumnName + " ASC");

            if (contactCursor != null && contactCursor.getCount() != 0) {

                ContactsLog.message("fetchContacts :: Start loading contacts");
                ArrayList<ContactObject> updatedContacts = new ArrayList<>();
                ArrayList<String> updatedContactNames = new ArrayList<>();

                while (contactCursor.moveToNext()) {

                    ContactObject validContact = contactFromCursor(contactCursor, 0);
                    if (validContact != null) {

                        updatedContacts.add(validContact);
                        updatedContactNames.add(validContact.getName());
                    }
                }

                // When lastStoredId is -1, the contacts are put in name order before storing. Each
                // sorted name is found with indexOf and that entry is removed from both parallel
                // lists, so duplicate names each match a different contact. For example, names
                // [Bob, Ann, Bob] sort to [Ann, Bob, Bob]. Ann is taken from index 1, then the
                // first Bob from index 0, then the second Bob from index 0 again.
                if (lastStoredId == -1) {

                    ArrayList<String> sortedContactNames = new ArrayList<>(updatedContactNames);
                    Collections.sort(sortedContactNames);
                    loadedContacts = new ArrayList<>();
                    loadedContactNames = new ArrayList<>();

                    for (String validName : sortedContactNames) {

                        int index = updatedContactNames.indexOf(validName);

                        loadedContacts.add(updatedContacts.get(index));
                        loadedContactNames.add(updatedContactNames.get(index));

                        updatedContacts.remove(index);
                        updatedContactNames.remove(index);
                    }

                    sendLoadStatusBroadcast(availActivity, ContactsListener.CONTACT_FAST_LOAD);
                }

                ContactsLog.message("fetchContacts :: Need to store loaded contacts into local database");
                // In the -1 case the loop above has emptied updatedContacts, so the sorted
                // loadedContacts must be what gets stored. Otherwise only the contacts newly found
                // in this query are stored.
                ArrayList<ContactObject> storedContacts = (lastStoredId == -1) ?
                        loadedContacts : updatedContacts;

                for (ContactObject contact : storedContacts) {

                    DatabaseHandler.dbHandler().addContacts(contact);
                }

                ContactPreferences.getPreference().addPreference("loadedContactTimestamp", (long)getCurrentTime());
                ContactsLog.message("fetchContacts :: End loading contacts");

                //Close the cursor
                contactCursor.close();

                readContactInfo(availActivity, null);
                if (loadedContacts.size() == 0) {

                    sendLoadStatusBroadcast(availActivity, ContactsListener.CONTACT_SUCCESS);
                }
            }
            else {

                ContactsLog.error("fetchContacts :: No contacts available to read");
                if (contactCursor != null) {

                    contactCursor.close();
                }

                // With no new ids, modified contacts are checked only if a load timestamp above 0
                // was stored before.
                long lastContactLoadedTime = ContactPreferences.getPreference().getLong("loadedContactTimestamp");
                if (lastContactLoadedTime > 0) {

                    fetchModifiedContacts(availActivity);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            ContactsLog.error("fetchContacts :: Contact has to be loaded. But error occurred to fetch contacts");
        }
    }

    /**
     * <p>Used to create {@link ContactObject} object using cursor</p>
     * @param contactCursor contains the native phone book cursor which have the column index and data
     * @param lastContactLoadedTime is the last loaded time; contacts updated before it are skipped when positive
     * @return is {@link ContactObject} object which have the information from cursor
     */
    public final ContactObject contactFromCursor(Cursor contactCursor, long lastContactLoadedTime) {

        // With a positive timestamp, a row is turned into a contact only if it was updated at or
        // after that time. For example, with a last load of 1000, a row at 1200 or 1000 is
        // returned and a row at 900 gives null. With 0 or less, a contact is always returned.
        if (lastContactLoadedTime > 0) {

            // The update time is read as a double and compared with the stored long in
            // milliseconds.
            double cursorValue = contactCursor.getDouble(contactCursor.getColumnIndex("contact_last_updated_timestamp"));
            if (lastContactLoadedTime <= cursorValue) {

                ContactObject contact = new ContactObject();
                contact.setLoadedTimestamp(getCurrentTime());
                contact.setContactIdInPhoneBook(Long.valueOf(contactCursor.getString(contactCursor.getColumnIndex(idColumnName))));

                String contactName = contactCursor.getString(contactCursor.getColumnIndex(nameColumnName));
                if (contactName == null || contactName.trim().length() == 0) {

                    contactName = ContactConfig.getInstance().getNoName();
                }

                contact.setName(contactName);

                return contact;
            }

            return null;
        }

        ContactObject contact = new ContactObject();
        contact.setLoadedTimestamp(getCurrentTime());
        // The phone book id is parsed from its string form. A non-numeric value throws
        // NumberFormatException, which the calling methods catch and log.
        contact.setContactIdInPhoneBook(Long.valueOf(contactCursor.getString(contactCursor.getColumnIndex(idColumnName))));

        String contactName = contactCursor.getString(contactCursor.getColumnIndex(nameColumnName));
        // A null or blank display name is replaced with the configured no-name text.
        if (contactName == null || contactName.trim().length() == 0) {

            contactName = ContactConfig.getInstance().getNoName();
        }

        contact.setName(contactName);
        return contact;
    }

    /**
     * <p>Used to read the numbers of particular contact and to store into table</p>
     * @param contactResolver is native content resolver which can be used to read phone book
     * @param androidContactId is long value of contact
     * @param phoneBookContactId is the contact id in the phone book
     */
    public final void readNumbersForContact(ContentResolver contactResolver, long androidContactId, long phoneBookContactId) {

        Cursor phoneCursor = null;
        boolean isContactRead = false;

        try {

            phoneCursor = contactResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[] {"" + phoneBookContactId}, null);
            // This is set only when the query did not throw. A null cursor still counts as read
            // and gets IS_RED_CONTACT, while a failed query leaves the status unchanged.
            isContactRead = true;

        } catch ( Exception e ) {

            ContactsLog.error("Error occurred to fetch contact phone numbers");
        }

        if (phoneCursor != null) {

            ArrayList<String> availNumbers = new ArrayList<>();

            while (phoneCursor.moveToNext()) {

                String formattedNumber = getFormattedNumber(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                String phoneNumber = getUnformattedNumber(formattedNumber);
                // Duplicates are detected on the unformatted form. For example, "(020) 7946-0000"
                // and "020 7946 0000" both become "02079460000" and are stored once, using the
                // type of the first.
                if (availNumbers.contains(phoneNumber)) {

                    continue;
                }

                availNumbers.add(phoneNumber);
                String phoneNumberType = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                // A null or empty type is treated as "0". A non-numeric type also leaves
                // numberType at 0, because the catch skips the mapping below.
                if (phoneNumberType == null || phoneNumberType.equalsIgnoreCase("")) {

                    phoneNumberType = "0";
                }

                int numberType = 0;
                try {

                    numberType = Integer.parseInt(phoneNumberType);
                    numberType = getNumberTypeOrDefault(numberType);
                }
                catch (NumberFormatException e) {}

                DatabaseHandler.dbHandler().addNumbers(androidContactId, phoneBookContactId, formattedNumber, phoneNumber, numberType);
            }

            phoneCursor.close();
        }

        if (isContactRead) {

            DatabaseHandler.dbHandler().updateColumnStatus(phoneBookContactId, "IS_RED_CONTACT");
        }
    }

    /**
     * <p>Used to fetch the avatar photo of given contact id</p>
     *
     * @param contactResolver is native content resolver which can be used to read phone book
     * @param androidContactId is long value of contact
     * @return is string value of the contact photo content uri, or null when the contact has no photo
     */
    public final String loadContactPhoto(ContentResolver contactResolver, long androidContactId) {

        // The stream is opened only to test whether a photo exists and is closed right away. It is
        // null when the contact has no photo, and then null is returned.
        InputStream photoDataInputStream = ContactsContract.Contacts.openContactPhotoInputStream(contactResolver,
                ContentUris.withAppendedId(contactsUri, androidContactId));

        String photoPath = null;
        if (photoDataInputStream != null) {

            Uri androidPhotoUri = ContentUris.withAppendedId(contactsUri, androidContactId);
            androidPhotoUri = Uri.withAppendedPath(androidPhotoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            String androidContactUri = androidPhotoUri.getPath();
            photoPath = buildContactsProviderPath(androidContactUri);

            try {

                photoDataInputStream.close();
            } catch (IOException e) {

                ContactsLog.error("Error to get contact avatar image");
            }
        }

        return photoPath;
    }

    public final String buildContactsProviderPath(String contactUri) {

        StringBuilder photoUriBuilder = new StringBuilder();
        photoUriBuilder.append("content://com.android.contacts").append(contactUri);
        return photoUriBuilder.toString();
    }

    /**
     * <p>Maps the phone book number type, falling back to the mapping of type 7 (other) when it is not known</p>
     *
     * @param numberType is int value to get actual number type
     * @return is integer value of number type
     */
    public final int getNumberTypeOrDefault(int numberType) {

        int actualType = ContactConfig.getInstance().getNumberType(numberType);
        // ContactConfig gives 0 for a type never added.
        if (actualType <= 0) {

            actualType = ContactConfig.getInstance().getNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
        }

        return actualType;
    }
}
