/*
 * Holds its tables in an in-memory SQLite database made anew for each provider instance. A static
 * field points to the newest instance, which addContact writes through.
 */
package stub.contacts;

// Stand-in for the device's contacts provider (a device part: Robolectric has no phone book).
// An in-memory SQLite phone book that answers the ContactsContract queries the contacts library
// and VimoContactSync make: Contacts (also by id, its photo), RawContacts, Data, Phone and
// PhoneLookup, plus the inserts, updates and deletes of applyBatch. Tests register it with
// Robolectric.buildContentProvider(PhoneBookProvider.class).create(ContactsContract.AUTHORITY)
// and fill it with addContact. Each contact has one raw contact.

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class PhoneBookProvider extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_PHOTO = 3, RAW = 4, RAW_ID = 5,
            DATA = 6, DATA_ID = 7, PHONES = 8, LOOKUP = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "raw_contacts", RAW);
        MATCHER.addURI(a, "raw_contacts/#", RAW_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "phone_lookup/*", LOOKUP);
    }

    private static PhoneBookProvider current;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " contact_last_updated_timestamp INTEGER)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
        db.execSQL("CREATE VIEW phones AS SELECT d.*, c.display_name FROM data d JOIN contacts c"
                + " ON c._id = d.contact_id WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        current = this;
        return true;
    }

    /** Adds a contact with a display name and phone numbers (TYPE_MOBILE); returns its contact id. */
    public static long addContact(String name, String... numbers) {
        ContentValues raw = new ContentValues();
        raw.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
        long rawId = Long.parseLong(current.insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        current.insert(ContactsContract.Data.CONTENT_URI, v);
        for (String number : numbers) {
            v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, number);
            v.put(Phone.TYPE, Phone.TYPE_MOBILE);
            current.insert(ContactsContract.Data.CONTENT_URI, v);
        }
        return current.contactOfRaw(rawId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, args, null, null, sortOrder);
            case CONTACT_ID:
                return db.query("contacts", projection, and("_id=" + uri.getLastPathSegment(), selection), args, null, null, sortOrder);
            case CONTACT_PHOTO:
                return db.query("data", projection, and("contact_id=" + uri.getPathSegments().get(1)
                        + " AND mimetype='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", selection), args, null, null, sortOrder);
            case RAW:
                return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
            case RAW_ID:
                return db.query("raw_contacts", projection, and("_id=" + uri.getLastPathSegment(), selection), args, null, null, sortOrder);
            case DATA:
                return db.query("data", projection, selection, args, null, null, sortOrder);
            case DATA_ID:
                return db.query("data", projection, and("_id=" + uri.getLastPathSegment(), selection), args, null, null, sortOrder);
            case PHONES:
                return db.query("phones", projection, selection, args, null, null, sortOrder);
            case LOOKUP:
                return lookup(uri.getLastPathSegment(), projection);
            default:
                return null;
        }
    }

    /** Contacts with a number matching the given one: same digits, or the same last 7 digits. */
    private Cursor lookup(String number, String[] projection) {
        String[] columns = projection != null ? projection : new String[]{"_id", "display_name", "number"};
        MatrixCursor result = new MatrixCursor(columns);
        String wanted = number.replaceAll("[^0-9]", "");
        Cursor c = db.rawQuery("SELECT contact_id, display_name, data1 FROM phones ORDER BY contact_id", null);
        long last = -1;
        while (c.moveToNext()) {
            String digits = c.getString(2) == null ? "" : c.getString(2).replaceAll("[^0-9]", "");
            boolean match = digits.equals(wanted) || (digits.length() >= 7 && wanted.length() >= 7
                    && digits.endsWith(wanted.substring(wanted.length() - 7)));
            if (!match || c.getLong(0) == last)
                continue;
            last = c.getLong(0);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals("_id") || columns[i].equals("contact_id") ? (Object) c.getLong(0)
                        : columns[i].equals("display_name") ? c.getString(1)
                        : columns[i].equals("number") ? c.getString(2) : null;
            }
            result.addRow(row);
        }
        c.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        switch (MATCHER.match(uri)) {
            case RAW: {
                ContentValues contact = new ContentValues();
                contact.put("contact_last_updated_timestamp", System.currentTimeMillis());
                v.put("contact_id", db.insert("contacts", null, contact));
                // Each inserted raw contact gets a contact of its own. The Android contacts
                // provider instead aggregates raw contacts into contacts, so two raw contacts for
                // one person stay two contacts here.
                return Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, String.valueOf(db.insert("raw_contacts", null, v)));
            }
            case DATA: {
                long contactId = contactOfRaw(v.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
                v.put("contact_id", contactId);
                long id = db.insert("data", null, v);
                touch(contactId);
                return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, String.valueOf(id));
            }
            default:
                throw new IllegalArgumentException("Unsupported insert " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        switch (MATCHER.match(uri)) {
            case DATA:
            case DATA_ID: {
                String where = MATCHER.match(uri) == DATA_ID ? and("_id=" + uri.getLastPathSegment(), selection) : selection;
                long[] contacts = ids("SELECT DISTINCT contact_id FROM data" + (where == null ? "" : " WHERE " + where), args);
                int count = db.update("data", values, where, args);
                for (long contactId : contacts)
                    touch(contactId);
                return count;
            }
            default:
                throw new IllegalArgumentException("Unsupported update " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        switch (MATCHER.match(uri)) {
            case RAW:
            case RAW_ID: {
                String where = MATCHER.match(uri) == RAW_ID ? and("_id=" + uri.getLastPathSegment(), selection) : selection;
                long[] raws = ids("SELECT _id FROM raw_contacts" + (where == null ? "" : " WHERE " + where), args);
                for (long raw : raws)
                    db.delete("data", "raw_contact_id=?", new String[]{String.valueOf(raw)});
                int count = db.delete("raw_contacts", where, args);
                db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
                return count;
            }
            case DATA:
            case DATA_ID: {
                String where = MATCHER.match(uri) == DATA_ID ? and("_id=" + uri.getLastPathSegment(), selection) : selection;
                long[] contacts = ids("SELECT DISTINCT contact_id FROM data" + (where == null ? "" : " WHERE " + where), args);
                int count = db.delete("data", where, args);
                for (long contactId : contacts)
                    touch(contactId);
                return count;
            }
            default:
                // Deleting through a contacts URI throws here, while the Android contacts provider
                // accepts deletes on contacts.
                throw new IllegalArgumentException("Unsupported delete " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, unlike the Android contacts provider, which answers with the
        // MIME type of each contacts URI.
        return null;
    }

    private long contactOfRaw(long rawId) {
        long[] ids = ids("SELECT contact_id FROM raw_contacts WHERE _id=?", new String[]{String.valueOf(rawId)});
        if (ids.length == 0)
            throw new IllegalArgumentException("No raw contact " + rawId);
        return ids[0];
    }

    /** Refreshes the contact's display name from its structured name and its update time. */
    private void touch(long contactId) {
        db.execSQL("UPDATE contacts SET contact_last_updated_timestamp=?, display_name=(SELECT data1 FROM data"
                + " WHERE contact_id=contacts._id AND mimetype=? ORDER BY _id LIMIT 1) WHERE _id=?",
                new Object[]{System.currentTimeMillis(), StructuredName.CONTENT_ITEM_TYPE, contactId});
    }

    private long[] ids(String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        long[] ids = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++)
            ids[i] = c.getLong(0);
        c.close();
        return ids;
    }

    private static String and(String condition, String selection) {
        return selection == null || selection.isEmpty() ? condition : condition + " AND (" + selection + ")";
    }
}
