/*
 * Writes the app's own entries into the Android contacts provider as lists of
 * ContentProviderOperation, each list applied in one applyBatch. addContact inserts a raw contact
 * with a name and its numbers, updateContact replaces the phone rows of an existing contact, and
 * deleteContactFromPhoneBook removes contacts by display name. Every batch goes through apply,
 * which logs a failure instead of throwing, so callers get no result and learn of failures only
 * from the log.
 */
package com.galdebex.vimo.accountsync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;

/**
 * Keeps the app's own entries (local access numbers, customer support) in the native phone book,
 * as local contacts without an account. Numbers arrive as digits without "+" and are stored with
 * it. Callers run off the UI thread.
 * Note: updateContact receives the contacts library's row id (ContactObject.getContactId()), not
 * the phone book id; it is translated through the contacts library's database.
 */
public class VimoContactSync {

    public static void addContact(Context context, String displayName, ArrayList<String> numbers) {
        Logger.message("VimoContactSync :: addContact :: " + displayName);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Operation 0 creates the raw contact, and the rows after it take its new id through back
        // reference index 0, so this insert must stay first in the list.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        // The name row is bound to the raw contact made by operation 0.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, displayName)
                .build());
        // Passing -1 makes addNumbers use the same back reference; an empty list gives a contact
        // with a name and no numbers.
        addNumbers(ops, -1, numbers);
        apply(context.getContentResolver(), ops);
    }

    public static void updateContact(Context context, long contactId, ArrayList<String> numbers) {
        Logger.message("VimoContactSync :: updateContact :: " + contactId);
        // If this lookup returns null, the call ends with a log line and writes nothing.
        ContactObject contact = ContactsManager.getManager().getContactByContactId(contactId);
        if (contact == null) {
            Logger.error("VimoContactSync :: updateContact :: no contact with id " + contactId);
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Several raw contacts can belong to one phone book contact, so every matching row is
        // read.
        Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contact.getContactIdInPhoneBook())}, null);
        if (cursor != null) {
            // The numbers go to the first raw contact; the old numbers of all of them are removed.
            long rawContactId = -1;
            // The deletes are added as rows are read and the inserts only after the loop, so the
            // batch removes old numbers before adding new ones. Example: raw ids 12 and 17 give
            // two deletes, then the new numbers are inserted under 12.
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (rawContactId < 0)
                    rawContactId = id;
                ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                        .withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                                new String[]{String.valueOf(id), Phone.CONTENT_ITEM_TYPE})
                        .build());
            }
            cursor.close();
            // rawContactId stays -1 when no row matched; addNumbers is skipped then, because -1
            // would stand for a back reference that this batch does not have.
            if (rawContactId >= 0)
                addNumbers(ops, rawContactId, numbers);
        }
        // The list is empty when the query returned null or matched no raw contact. With raw
        // contacts found but an empty numbers list, it holds only deletes, and the contact is left
        // without phone numbers.
        if (ops.isEmpty()) {
            Logger.error("VimoContactSync :: updateContact :: contact is not in the phone book");
            return;
        }
        apply(resolver, ops);
    }

    /**
     * Matches by exact display name only, so every contact of that name goes: two contacts both
     * named the same give two deletes.
     */
    public static void deleteContactFromPhoneBook(String displayName) {
        Logger.message("VimoContactSync :: deleteContactFromPhoneBook :: " + displayName);
        ContentResolver resolver = ViMoNetApplication.getApplication().getContentResolver();
        try {
            Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
                    ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{displayName}, null);
            if (cursor == null)
                return;
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            while (cursor.moveToNext()) {
                // One delete per matching contact, selecting all of its raw contacts by
                // CONTACT_ID.
                ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
                        .withSelection(RawContacts.CONTACT_ID + "=?", new String[]{cursor.getString(0)})
                        .build());
            }
            cursor.close();
            if (!ops.isEmpty())
                apply(resolver, ops);
        } catch (SecurityException e) {
            Logger.error("VimoContactSync :: deleteContactFromPhoneBook :: no phone book permission");
        }
    }

    /** rawContactId -1 refers back to the raw contact inserted by the first operation. */
    private static void addNumbers(ArrayList<ContentProviderOperation> ops, long rawContactId, ArrayList<String> numbers) {
        // numbers must not be null. Example: "4915112345678" is stored as "+4915112345678", and a
        // number that already starts with "+" is kept as it is.
        for (String number : numbers) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
            if (rawContactId < 0)
                builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
            else
                builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
            // Every number is stored with the work phone type.
            ops.add(builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number.startsWith("+") ? number : "+" + number)
                    .withValue(Phone.TYPE, Phone.TYPE_WORK)
                    .build());
        }
    }

    private static void apply(ContentResolver resolver, ArrayList<ContentProviderOperation> ops) {
        try {
            // Operations run in list order, which is what lets back references resolve to earlier
            // inserts; any exception ends up in the log and the batch's outcome is not returned.
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Logger.error("VimoContactSync :: phone book update failed :: " + e.getMessage());
        }
    }
}
