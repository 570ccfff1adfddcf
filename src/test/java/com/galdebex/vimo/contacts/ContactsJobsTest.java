/*
 * Drives the dashboard's Contacts tab and the contacts library's own sample activities against a
 * stub phone book and backend. Each test seeds PhoneBookProvider, then signs in through
 * contactsTab. It then either reads the rendered list and detail screens, or calls fullSync and
 * inspects the number batches the backend recorded. fullSync waits for the dashboard's own
 * phone-book read and first device sync, so contactsTab has to run before it. marks and the
 * ContactsManager lookups read the library's store after the sync has written it.
 */
package com.galdebex.vimo.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivovik.contacts.ContactDetailActivity;
import com.brivovik.contacts.ContactsMainActivity;
import com.brivovik.contacts.db.DatabaseHandler;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactConfig;
import com.brivovik.contacts.model.ContactObject;
import com.galdebex.vimo.R;
import com.galdebex.vimo.VimoTestBase;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.contact.ContactSyncManager;
import com.galdebex.vimo.manager.devicesync.DeviceSyncManager;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.ui.module.contacts.ContactDetailScreen;
import com.galdebex.vimo.ui.module.contacts.ContactListScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.contacts.PhoneBookProvider;

/** Contacts tab: browse, search and detail; contact sync; the contacts library's sample. */
public class ContactsJobsTest extends VimoTestBase {

    /**
     * contactsTab sets this field; screen and later syncs read it. It stays null until contactsTab
     * has run.
     */
    private DashboardActivity dashboard;

    /** Signs in (Austria), grants the phone book and opens the dashboard on its Contacts tab. */
    private ContactListScreen contactsTab(String myNumber) {
        signIn(myNumber, "AT");
        // The test skips the country screen, so the library's country is set here. Local numbers
        // such as "0660 5550402" are then read as Austrian and sent as 436605550402.
        ContactConfig.getInstance().setIsoCountryCode("AT"); // as ChooseCountryActivity sets it
        shadowOf((Application) app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // idle runs the startup work the dashboard queued on the main looper before the tab's
        // screen is returned.
        idle();
        return dashboard.contactListScreen;
    }

    /** Adds a number of the given type to a phone-book contact. */
    private static void addNumber(long contactId, String number, int type) {
        // A phone row must hang off a raw contact, not the aggregate contact, so the raw contact
        // id is looked up first. The contact needs at least one raw contact, because the code
        // reads the first row without checking for one.
        Cursor raw = app().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id"},
                "contact_id=" + contactId, null, null);
        raw.moveToFirst();
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, raw.getLong(0));
        v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, number);
        v.put(Phone.TYPE, type);
        // The raw id has already been copied into v, so the cursor can be closed before the
        // insert.
        raw.close();
        app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    /** Waits for the phone book read and the first sync, then runs the full contact sync as GetNumberActivity starts it. */
    private static List<List<String>> fullSync(int contacts) {
        // The sync starts only when all four conditions hold together: exactly the expected number
        // of phone contacts has been read, the library's contact-id table still reads empty, and
        // the dashboard's device sync has reached SyncCompleted.
        waitFor("phone book read", () -> ContactsManager.getManager().getNativeContacts() != null
                && ContactsManager.getManager().getNativeContacts().size() == contacts
                && DatabaseHandler.dbHandler().readAllContactIdInfo().isEmpty()
                && DeviceSyncManager.getSyncManager().deviceSyncStatus == DeviceSyncManager.SyncState.SyncCompleted);
        // The backend's batch count is noted first, so only this run's batches are returned. This
        // is what lets syncSendsBatchesOf50 call fullSync a second time.
        int before = server.backend.contactBatches.size();
        ContactSyncManager.syncManager().startContactSync();
        // The test waits for both the done flag and isRunning to be false, so that no batch is
        // still being added when the list is sliced.
        waitFor("contact sync", () -> PreferenceManager.getPreference().getBoolean("contactSyncDone")
                && !ContactSyncManager.syncManager().isRunning);
        // subList gives a view of the backend's list from the noted count to its current end. For
        // example, 3 earlier batches and 5 now return batches 3 and 4.
        return server.backend.contactBatches.subList(before, server.backend.contactBatches.size());
    }

    /** Name -> marked as using the app, from the contacts library's store. */
    private static Map<String, Boolean> marks() {
        Map<String, Boolean> marks = new HashMap<>();
        // Names are the keys, so two contacts with the same name would collapse into one entry.
        // Each test gives its contacts unique names.
        for (ContactObject c : DatabaseHandler.dbHandler().readAllContacts()) marks.put(c.getName(), c.isRegistered());
        return marks;
    }

    /**
     * The helper forces a measure and a layout over a 1000 by 10000 area, so the RecyclerView
     * binds rows as child views. Only the rows it laid out as children are read.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    /**
     * Returns the first fragment whose simple class name matches and that is still added, or null.
     * Fragments the manager still lists but that have been removed are skipped.
     */
    private Fragment screen(String name) {
        for (Fragment f : dashboard.getSupportFragmentManager().getFragments())
            if (f.getClass().getSimpleName().equals(name) && f.isAdded()) return f;
        return null;
    }

    /** The phone book listed A-Z with its index, a search, a contact's detail marking the number that uses the app (found by the single-contact sync). */
    @Test
    public void browseSearchAndDetail() {
        // Berta's mobile number, 0660 5550102, becomes a backend user, so the detail screen's sync
        // can mark it.
        server.backend.addUser("436605550102", "AT");
        // Each number is built from the name's initial: 'A' gives 1, so Anna gets "0660 555 0119",
        // Bruno "0660 555 0129", and so on up to Franz with 0169.
        for (String name : new String[]{"Anna Adler", "Bruno Berg", "Clara Cerny", "Dora Dorn", "Emil Egger", "Franz Fuchs"})
            PhoneBookProvider.addContact(name, "0660 555 01" + (name.charAt(0) - 'A' + 1) + "9");
        // Berta has the app user's mobile plus a second data row of type car. "Berta" sorts before
        // "Bruno", so she is row 1.
        addNumber(PhoneBookProvider.addContact("Berta Brunner", "0660 5550102"), "+43 1 5550103", Phone.TYPE_CAR);
        ContactListScreen list = contactsTab("436605550101");
        RecyclerView view = list.contactListView;
        // The 7 rows are the six contacts from the loop plus Berta.
        waitFor("contacts listed", () -> list.contactAdapter.getItemCount() == 7);
        assertEquals("Anna Adler", rows(view).get(0));
        assertEquals("Berta Brunner", rows(view).get(1));
        assertEquals(List.of("A", "B", "C", "D", "E", "F"), List.of((Object[]) list.contactAdapter.getSections()));
        // The sections are only the initials present. Section index 2 is "C", and Anna, Berta and
        // Bruno fill positions 0 to 2.
        assertEquals(3, list.contactAdapter.getPositionForSection(2)); // the index's "C": Clara, after two B's

        // "ber" matches Berta Brunner and Bruno Berg whatever the case, and the result stays in
        // A-Z order.
        list.searchBox.setText("ber");
        idle();
        assertEquals(List.of("Berta Brunner", "Bruno Berg"), rows(view));
        list.btnClear.performClick();
        idle();
        assertEquals(7, list.contactAdapter.getItemCount());

        // The list is laid out again after the clear, so that child 1 (Berta) exists as a view
        // that can be clicked.
        rows(view);
        view.getChildAt(1).performClick();
        idle();
        // The detail screen is redrawn once its single-contact sync returns. Waiting for exactly
        // one app number means the final layout is the one being read.
        waitFor("detail redrawn after its sync", () -> {
            ContactDetailScreen d = (ContactDetailScreen) screen("ContactDetailScreen");
            return d != null && d.vimoNumbers.size() == 1;
        });
        ContactDetailScreen detail = (ContactDetailScreen) screen("ContactDetailScreen");
        assertEquals("Berta Brunner", detail.name.getText().toString());
        ViewGroup cells = detail.contactList;
        List<String> texts = new ArrayList<>();
        // Only children that hold a number view are number rows; any other child of the detail
        // layout is skipped.
        for (int i = 0; i < cells.getChildCount(); i++) {
            TextView number = cells.getChildAt(i).findViewById(R.id.number);
            if (number != null)
                texts.add(((TextView) cells.getChildAt(i).findViewById(R.id.lblNumber)).getText() + " " + number.getText());
        }
        // a type the app doesn't name (car) shows as "Other"
        assertEquals(List.of("Mobile +43 660 5550102", "Other +43 1 5550103"), texts);
        assertEquals("Free ViMo call", ((TextView) cells.getChildAt(1).findViewById(R.id.lblNumber)).getText().toString());
        // The marked number is stored as bare E.164 digits, with no "+".
        assertEquals("436605550102", detail.vimoNumbers.get(0).getPhNumber());
    }

    /** The full sync (batches of contacts.syncUserContacts) marks the contacts that use the app; a later device sync marks one who joined since. */
    @Test
    public void contactSync() {
        // Before the full sync only Bob's number is a backend user, so he is the only one marked.
        server.backend.addUser("436605550202", "AT");
        PhoneBookProvider.addContact("Bob Bauer", "0660 5550202");
        PhoneBookProvider.addContact("Carl Cech", "0660 5550203");
        PhoneBookProvider.addContact("Dana Dietl", "0660 5550204");
        contactsTab("436605550201");
        fullSync(3);
        assertEquals(Map.of("Bob Bauer", true, "Carl Cech", false, "Dana Dietl", false), marks());
        assertTrue(PreferenceManager.getPreference().getBoolean("isDeviceSync")); // the next sync is contacts.deviceSync
        // Dana joins after the full sync. From now on the preference routes syncs to the device
        // sync, which doSync starts.
        server.backend.addUser("436605550204", "AT");
        dashboard.doSync();
        waitFor("device sync marks Dana", () -> marks().get("Dana Dietl"));
        assertEquals(Map.of("Bob Bauer", true, "Carl Cech", false, "Dana Dietl", true), marks());
    }

    /** Sync rule: batches of 50 numbers, each number once; a contact's numbers at a batch's end stay in that batch. */
    @Test
    public void syncSendsBatchesOf50() {
        // The loop creates contacts C000 to C119, each with number 5551000+i. C049 also has two
        // extra numbers, so 122 numbers go out in all.
        for (int i = 0; i < 120; i++) {
            String name = String.format("C%03d", i), number = "0660 555" + (1000 + i);
            if (i == 49) PhoneBookProvider.addContact(name, number, "0660 5559001", "0660 5559002");
            else PhoneBookProvider.addContact(name, number);
        }
        contactsTab("436605550301");
        List<List<String>> batches = fullSync(120);
        Set<String> all = new HashSet<>();
        List<Integer> sizes = new ArrayList<>();
        List<String> first = null;
        for (List<String> batch : batches) {
            assertEquals("a number twice in " + batch, batch.size(), new HashSet<>(batch).size());
            all.addAll(batch);
            sizes.add(batch.size());
            if (batch.contains("436605551000")) first = batch;
        }
        sizes.sort(null);
        // The sizes are sorted, because batch order isn't checked. 52+48+22 = 122. The 52 is a
        // batch that went past 50 to keep all three of C049's numbers together.
        assertEquals(List.of(22, 48, 52), sizes);
        // With each batch checked for repeats above, 122 distinct numbers means every number went
        // out exactly once across all batches.
        assertEquals(122, all.size());
        // first is the batch holding C000's number; it must also hold all three of C049's numbers.
        assertTrue(first.containsAll(List.of("436605551049", "436605559001", "436605559002")));
        // The new contact reaches the library only after loadPhoneContacts. The second run waits
        // for 121 contacts.
        PhoneBookProvider.addContact("C120", "0660 5552000"); // a contact added later goes out in a second run
        ContactsManager.getManager().loadPhoneContacts(dashboard);
        // The second run sends a single batch with only the new number; contacts already synced
        // are not sent again.
        assertEquals(List.of(List.of("436605552000")), fullSync(121));
    }

    /** Sync rule: numbers go out as E.164 digits, from local, "00" and "+" forms with punctuation; a contact's same number once. */
    @Test
    public void syncSendsNumbersInE164() {
        // Eva's first two entries are the same mobile in local and "+" form, so only one goes out.
        // Hans's numbers cover the "00" and "+" prefixes.
        PhoneBookProvider.addContact("Eva Eder", "0660 555-0402", "+43 (660) 5550402", "01/5550403");
        PhoneBookProvider.addContact("Hans Huber", "0049 30 5550404", "+44 20 7946 0405");
        contactsTab("436605550401");
        List<String> sent = fullSync(2).get(0);
        // Five numbers are written but four are sent, because Eva's repeated mobile collapses into
        // one.
        assertEquals(4, sent.size());
        assertEquals(Set.of("436605550402", "4315550403", "49305550404", "442079460405"), new HashSet<>(sent));
    }

    /** Sync rule: a contact with a number that uses the app is marked, and only that number; the others are synced unmarked. */
    @Test
    public void syncMarksUsersAndTheirNumbers() {
        // Only Ida's mobile is a backend user. Her landline and Jan's number are not.
        server.backend.addUser("436605550502", "AT");
        PhoneBookProvider.addContact("Ida Illes", "0660 5550502", "01 5550503");
        PhoneBookProvider.addContact("Jan Jung", "0660 5550504");
        contactsTab("436605550501");
        fullSync(2);
        ContactObject ida = ContactsManager.getManager().getContactByName("Ida Illes");
        ContactObject jan = ContactsManager.getManager().getContactByName("Jan Jung");
        assertTrue(ida.isRegistered() && ida.isSynced());
        assertTrue(!jan.isRegistered() && jan.isSynced());
        Map<String, Boolean> numbers = new HashMap<>();
        for (com.brivovik.contacts.model.PhoneNumber n : ContactsManager.getManager().getContactNumbers(ida.getContactId()))
            numbers.put(n.getPhNumber(), n.isRegistered());
        // The flag is per number: Ida's registered mobile is true, and her landline, 01 5550503,
        // goes out as 4315550503 and stays false.
        assertEquals(Map.of("436605550502", true, "4315550503", false), numbers);
    }

    /** The contacts library's sample: ContactsMainActivity lists the phone book; a tap opens ContactDetailActivity with the numbers. */
    @Test
    public void sampleListsPhoneBookAndOpensDetail() {
        // The sample reads the phone book on its own, so numbers show as stored, "+" form and
        // spaces included.
        PhoneBookProvider.addContact("Kurt Kern", "+43 660 5550602", "+43 1 5550603");
        PhoneBookProvider.addContact("Lea Lang", "+43 660 5550604");
        shadowOf((Application) app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsMainActivity main = Robolectric.buildActivity(ContactsMainActivity.class).setup().get();
        ListView list = main.findViewById(com.brivovik.contacts.R.id.listView);
        waitFor("sample list", () -> list.getAdapter().getCount() == 2);
        // populateItems makes the ListView create its rows, so the click at position 0 reaches
        // Kurt's row.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // The tap only records the started intent. The test builds ContactDetailActivity itself
        // from that intent to read what it shows.
        Intent next = shadowOf(main).getNextStartedActivity();
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, next).setup().get();
        assertEquals("Kurt Kern", detail.nameView.getText().toString());
        List<String> numbers = new ArrayList<>();
        for (View row : detail.numberViews)
            numbers.add(((TextView) row.findViewById(com.brivovik.contacts.R.id.lblNumber)).getText().toString());
        assertEquals(List.of("+43 660 5550602", "+43 1 5550603"), numbers);
    }
}
