/*
 * Shows a searchable list of contacts and returns the phone number the user taps. onCreateView
 * builds the view once. An AsyncTask then fills three parallel full lists (numbers, contacts,
 * names), either from the local number database sorted by name or from the native contacts with
 * one row per number. onPostExecute hands copies of those lists to the adapter. Each change in the
 * search box rebuilds the two display lists through searchContacts, and onItemClick reads the
 * tapped position from those display lists, so the full and display lists must stay index-aligned.
 * A listener must be set through setListener for a selection to be delivered.
 */
package com.galdebex.vimo.ui.module.contacts;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.utils.listener.InputListener;
import com.brivovik.contacts.db.DatabaseHandler;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.contacts.model.PhoneNumber;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Contains contacts picker view.
 */
public class VimoContactPickerScreen extends VimoBaseScreen implements View.OnClickListener, AdapterView.OnItemClickListener {

    public ImageView btnClear;
    public InputListener listener;
    public EditText searchBox;

    /**
     * Full result of the last load, kept as three lists in which one index refers to one row: the
     * number, its contact and that contact's name. The load methods replace these lists with new
     * ones instead of changing them in place.
     */
    public ArrayList<ContactObject> vimoContacts;
    public ArrayList<String> vimoContactNames;
    public ArrayList<String> vimoNumbers;

    /**
     * Rows currently shown: copies of the full lists, or the subset whose names match the search
     * keyword. On first creation they are null until a load finishes, which makes the adapter show
     * its waiting row.
     */
    public ArrayList<ContactObject> displayVimoContacts;
    public ArrayList<String> displayVimoNumbers;

    public VimoContactsAdapter adapter;

    /**
     * Selects the source for the background load: true reads the local number database, false
     * reads native contacts. It is set from the "isVimoContacts" fragment argument and stays false
     * when there are no arguments.
     */
    public boolean isVimoContacts = false;

    /**
     * Filters the rows by a case-insensitive substring match on the contact name and pushes the
     * result to the adapter. A null or blank keyword restores the full lists and hides the clear
     * button. Matching removes entries only from local copies, so the full lists are left
     * unchanged.
     */
    private void searchContacts(String keyword) {
        if (keyword == null || keyword.trim().length() == 0) {
            Logger.message("Resetting contact list");
            btnClear.setVisibility(View.INVISIBLE);
            displayVimoNumbers = new ArrayList<>(vimoNumbers);
            displayVimoContacts = new ArrayList<>(vimoContacts);
        } else {
            btnClear.setVisibility(View.VISIBLE);
            ArrayList<String> vimoContactsNameArray;
            ArrayList<String> vimoNumbersArray;
            ArrayList<ContactObject> vimoContactsArray;
            // Before any load the name list is null, and the search then yields an empty result.
            if (vimoContactNames == null) {
                vimoContactsNameArray = new ArrayList<>();
                vimoNumbersArray = new ArrayList<>();
                vimoContactsArray = new ArrayList<>();
            } else {
                vimoContactsNameArray = new ArrayList<>(vimoContactNames);
                vimoNumbersArray = new ArrayList<>(vimoNumbers);
                vimoContactsArray = new ArrayList<>(vimoContacts);
            }
            // Containing the result representation
            ArrayList<String> numberSet = new ArrayList<>();
            ArrayList<ContactObject> contactSet = new ArrayList<>();

            int indexPos;
            for (int i = 0; i < vimoContactsNameArray.size(); i++) {
                // indexOf returns -1 when the name does not contain the keyword. For names Ann,
                // Bob, Dan and keyword "AN", both sides lower-cased give "an", which is found at 0
                // in "ann" and at 1 in "dan", so Ann and Dan are kept in their existing order.
                indexPos = vimoContactsNameArray.get(i).toLowerCase().indexOf(keyword.toLowerCase());
                if (vimoContactsNameArray.get(i).length() > indexPos && indexPos >= 0 && vimoContactsArray.size() > i) {
                    // Add data to result set
                    numberSet.add(vimoNumbersArray.get(i));
                    contactSet.add(vimoContactsArray.get(i));
                    // Remove from running list
                    vimoContactsNameArray.remove(i);
                    vimoNumbersArray.remove(i);
                    vimoContactsArray.remove(i);
                    // Removing the match shifts the next element into index i, so i is stepped
                    // back to examine that element on the next pass instead of skipping it.
                    i--;
                }
            }
            displayVimoNumbers = new ArrayList<>(numberSet);
            displayVimoContacts = new ArrayList<>(contactSet);
        }
        // The adapter holds these display lists by reference, and notifyDataSetChanged makes the
        // list view redraw with them.
        adapter.setVimoNumbers(displayVimoNumbers);
        adapter.setVimoContacts(displayVimoContacts);
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the background thread. It builds a row for every number the database returns for the
     * country code from VimoDataManager, then reorders all three lists together by contact name.
     */
    private void loadVimoContacts() {
        Logger.method(this, "loadVimoContacts");
        ArrayList<String> vimoNumberList = new ArrayList<>();
        ArrayList<ContactObject> vimoContactList = new ArrayList<>();
        ArrayList<String> vimoNameList = new ArrayList<>();
        ArrayList<PhoneNumber> vimoNumberObjectList = DatabaseHandler.dbHandler().readLocalNumbers(
                VimoDataManager.getManager().getCountryCode(), true);
        if (vimoNumberObjectList.size() > 0) {
            for (PhoneNumber phone : vimoNumberObjectList) {
                vimoNumberList.add(phone.getActualNumber());
                // Each row takes its name from the contact attached to its number, so a contact
                // with several numbers contributes one row per number.
                ContactObject contact = (ContactObject) phone.getContactObject();
                vimoContactList.add(contact);
                vimoNameList.add(contact.getName());
            }
        } else {
            Logger.error("Vimo contacts are not available");
        }
        if (vimoNameList.size() > 0) {
            // Sort the names
            ArrayList<String> sortedName = new ArrayList<>(vimoNameList);
            // String natural order compares character codes, so for example "Zoe" sorts before
            // "adam".
            Collections.sort(sortedName);
            ArrayList<String> vimoNumberSortList = new ArrayList<>();
            ArrayList<ContactObject> vimoContactSortList = new ArrayList<>();
            ArrayList<String> vimoNameSortList = new ArrayList<>();
            // Now map the numbers and contacts
            int indexPos;
            String name;
            for (int i = 0; i < sortedName.size(); i++) {
                name = sortedName.get(i);
                // indexOf finds the first unused entry with this name. For names Bob, Ann, Bob
                // with numbers n1, n2, n3, the sorted names Ann, Bob, Bob pick index 1 (n2), then
                // index 0 (n1), then index 2 (n3), because index 0 has been overwritten by the
                // marker.
                indexPos = vimoNameList.indexOf(name);
                if (indexPos >= 0 && vimoNameList.size() > indexPos) {
                    // Add the data to sorted list
                    vimoNumberSortList.add(vimoNumberList.get(indexPos));
                    vimoContactSortList.add(vimoContactList.get(indexPos));
                    vimoNameSortList.add(name);
                    // Replace the used name in the earlier list with a marker
                    vimoNameList.remove(indexPos);
                    // The used name is replaced rather than only removed so that the remaining
                    // names keep their indexes into the number and contact lists.
                    vimoNameList.add(indexPos, "++++****++++");
                }
            }
            vimoNumbers = new ArrayList<>(vimoNumberSortList);
            vimoContacts = new ArrayList<>(vimoContactSortList);
            vimoContactNames = new ArrayList<>(vimoNameSortList);
        } else {
            vimoNumbers = new ArrayList<>();
            vimoContacts = new ArrayList<>();
            vimoContactNames = new ArrayList<>();
        }
        // The display lists start as full copies, so the screen opens unfiltered.
        displayVimoNumbers = new ArrayList<>(vimoNumbers);
        displayVimoContacts = new ArrayList<>(vimoContacts);
    }

    /**
     * Background-thread load of native contacts with one row per phone number of each contact. The
     * rows keep the order the contacts manager returns and are not sorted.
     */
    private void loadAllContacts() {
        Logger.method(this, "loadAllContacts");
        ArrayList<String> vimoNumberList = new ArrayList<>();
        ArrayList<ContactObject> vimoContactList = new ArrayList<>();
        ArrayList<String> vimoNameList = new ArrayList<>();
        ArrayList<ContactObject> contacts = ContactsManager.getManager().getNativeContacts();
        if (contacts != null) {
            ArrayList<PhoneNumber> numbers;
            for (ContactObject contact : contacts) {
                numbers = ContactsManager.getManager().getContactNumbers(contact.getContactId());
                for (PhoneNumber phone : numbers) {
                    vimoNumberList.add(phone.getActualNumber());
                    vimoContactList.add(contact);
                    vimoNameList.add(contact.getName());
                }
            }
        } else {
            Logger.error("Native contacts are not available");
        }
        if (vimoNameList.size() > 0) {
            // Assign
            vimoNumbers = new ArrayList<>(vimoNumberList);
            vimoContacts = new ArrayList<>(vimoContactList);
            vimoContactNames = new ArrayList<>(vimoNameList);
        } else {
            vimoNumbers = new ArrayList<>();
            vimoContacts = new ArrayList<>();
            vimoContactNames = new ArrayList<>();
        }
        displayVimoNumbers = new ArrayList<>(vimoNumbers);
        displayVimoContacts = new ArrayList<>(vimoContacts);
    }

    @Override
    public void onClick(View view) {
        // The clear button is the only view this screen registers for clicks. Views for which
        // isActionButtonEvent returns true are ignored. Emptying the search box fires the text
        // watcher, which restores the full list through searchContacts.
        if (!isActionButtonEvent(view)) {
            searchBox.setText("");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // contentView is reused when present, so the view is inflated, its listeners wired and the
        // load started only on the first call.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_vimocontacts, container, false);
            searchBox = contentView.findViewById(R.id.searchBox);
            ThemeManager.getManager().setRegularFont(searchBox);
            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Search is skipped until a load has produced at least one number. Before
                    // that, typing only logs an error.
                    if (vimoNumbers != null && vimoNumbers.size() > 0) {
                        searchContacts(s.toString());
                    } else {
                        Logger.error("Vimo number stack is null or empty");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            btnClear = contentView.findViewById(R.id.btnClear);
            btnClear.setOnClickListener(this);
            // Load list view
            ListView listView = contentView.findViewById(R.id.contactListView);
            // Prepare the adapter
            adapter = new VimoContactsAdapter(getContext(), displayVimoNumbers, displayVimoContacts);
            // Set the adapter
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            if (getArguments() != null) {
                isVimoContacts = getArguments().getBoolean("isVimoContacts");
            }
            // Show loader
            LoaderManager.showLoader(getVimoActivity(), null);
            // Load the contacts
            new AsyncTask<String, String, String>() {

                @Override
                public String doInBackground(String... strings) {
                    if (isVimoContacts) {
                        loadVimoContacts();
                    } else {
                        loadAllContacts();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(String s) {
                    Logger.message("Trying to reload vimo contact list view");
                    LoaderManager.dismiss();
                    // onPostExecute runs on the UI thread, so the lists filled in the background
                    // reach the adapter only at this point.
                    adapter.setVimoNumbers(displayVimoNumbers);
                    adapter.setVimoContacts(displayVimoContacts);
                    adapter.notifyDataSetChanged();
                }
            }.execute("");
        }
        return contentView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every tap navigates back, before the callback and even when the range check below fails.
        if (getVimoActivity() != null) {
            getVimoActivity().goBack();
        }
        // The position indexes the display lists, so a tap on a filtered list returns the number
        // of the row shown, not the number at that position in the full list.
        if (position >= 0 && displayVimoNumbers.size() > position && listener != null) {
            listener.didReceivedInput(null, displayVimoNumbers.get(position), null);
        }
    }

    /**
     * Sets a listener for calling back when contact selected.
     *
     * @param listener listener that receives the selected number
     */
    public void setListener(InputListener listener) {
        this.listener = listener;
    }

}
