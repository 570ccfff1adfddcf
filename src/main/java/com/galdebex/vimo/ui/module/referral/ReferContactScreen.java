/*
 * Lets the user pick contacts that are not registered yet and invite them by SMS, showing how many
 * are picked and the total referral bonus. onCreateView builds the view once, loads the
 * unregistered contacts into three parallel native lists (objects, ids, names), then selects all
 * of them. Row taps toggle membership in two parallel selection lists: the ids drive the adapter's
 * check marks and the objects feed the invite. The select button selects all or clears, and the
 * search box filters the shown rows by name while keeping the selection. Each selection change
 * refreshes the count and cost labels through updateCost.
 */
package com.galdebex.vimo.ui.module.referral;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.db.DatabaseHandler;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.contacts.model.PhoneNumber;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;

public class ReferContactScreen extends VimoBaseScreen implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Rows currently shown, either all native contacts or a search result; resetAdapter hands the
     * same reference to the adapter.
     */
    public ArrayList<ContactObject> contactList;
    public ArrayList<Long> nativeContactIds;
    public ArrayList<ContactObject> nativeContacts;
    public ArrayList<String> nativeContactNames;
    /**
     * Kept in step with selectedContacts: a tap adds to or removes from both, and selectAll or
     * reset replaces or clears both.
     */
    public ArrayList<Long> selectedContactIds;
    public ArrayList<ContactObject> selectedContacts;
    public ReferContactAdapter referContactAdapter;

    public EditText searchBox;
    public ImageView btnClear;
    public TextView btnUnselect;
    public TextView lblSelection, lblTotalCost;

    public ReferContactScreen() {
        selectedContacts = new ArrayList<>();
        selectedContactIds = new ArrayList<>();

        screenName = "ReferContactScreen";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_refer_contact, container, false);

            TextView lblTitle = (TextView) contentView.findViewById(R.id.lblTitle);
            ThemeManager.getManager().setBoldFont(lblTitle);

            TextView btnBack = (TextView) contentView.findViewById(R.id.btnBack);
            ThemeManager.getManager().setRegularFont(btnBack);
            btnBack.setOnClickListener(this);

            btnUnselect = (TextView) contentView.findViewById(R.id.btnUnselect);
            ThemeManager.getManager().setRegularFont(btnUnselect);
            btnUnselect.setOnClickListener(this);

            searchBox = (EditText) contentView.findViewById(R.id.searchBox);
            ThemeManager.getManager().setRegularFont(searchBox);
            btnClear = (ImageView) contentView.findViewById(R.id.btnClear);
            btnClear.setOnClickListener(this);

            lblSelection = (TextView) contentView.findViewById(R.id.lblSelection);
            ThemeManager.getManager().setBoldFont(lblSelection);

            TextView lblMessage = (TextView) contentView.findViewById(R.id.lblMessage);
            ThemeManager.getManager().setRegularFont(lblMessage);
            lblTotalCost = (TextView) contentView.findViewById(R.id.lblTotalCost);
            ThemeManager.getManager().setBoldFont(lblTotalCost);

            Button btnInvite = (Button) contentView.findViewById(R.id.btnInvite);
            ThemeManager.getManager().setBoldFont(btnInvite);
            btnInvite.setOnClickListener(this);

            ListView contactListView = (ListView) contentView.findViewById(R.id.contactListView);
            // contactList is still null here, so the adapter first shows its single message row
            // until resetAdapter gives it a list.
            referContactAdapter = new ReferContactAdapter(getContext(), contactList, selectedContactIds);
            contactListView.setAdapter(referContactAdapter);
            contactListView.setOnItemClickListener(this);

            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on each keystroke, and also when btnClear sets the text to "", which
                    // restores the full list.
                    searchContacts(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // loadContacts must run before selectAll, which returns early while the native lists
            // are null.
            loadContacts();

            selectAll();
        }
        return contentView;
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Rejects positions outside the shown list, such as a tap on the lone message row at
        // position 0 when the list is empty.
        if (contactList != null && contactList.size() > i && i >= 0) {

            ContactObject contactObject = contactList.get(i);

            if (selectedContactIds.contains(contactObject.getContactId())) {
                // Long.valueOf makes this call ArrayList.remove(Object), so the id is removed by
                // value rather than treated as a position.
                selectedContactIds.remove(Long.valueOf(contactObject.getContactId()));
                selectedContacts.remove(contactObject);
            } else {
                selectedContactIds.add(contactObject.getContactId());
                selectedContacts.add(contactObject);
            }
            referContactAdapter.setSelectedContactIds(selectedContactIds);
            referContactAdapter.notifyDataSetChanged();
        }
        // Runs even when the position was rejected, so the labels always match the current
        // selection size.
        updateCost();
        if (selectedContactIds.size() > 0)
            btnUnselect.setText(R.string.ics_unselect);
        else
            btnUnselect.setText(R.string.ics_select);
    }

    @Override
    public void onClick(View v) {
        // When the base screen's isActionButtonEvent returns true, the click is not handled here.
        if (isActionButtonEvent(v))
            return;
        switch (v.getId()) {
            case R.id.btnUnselect:
                // selectAll toggles: it selects every native contact when none is selected, and
                // clears the selection otherwise.
                selectAll();
                break;
            case R.id.btnInvite:
                Logger.message("Trying to invite selected contacts");
                ArrayList<PhoneNumber> phoneNumbers = new ArrayList<>();
                // Numbers are read for each selected contact from the contacts database, so a
                // contact with several numbers adds all of them. The whole list is sent with the
                // message stored under the "referralMsg" preference.
                for (ContactObject contactObject : selectedContacts) {
                    phoneNumbers.addAll(DatabaseHandler.dbHandler().readContactNumbers(contactObject.getContactId()));
                }
                VimoAppHelper.inviteFriendsViaSMS(phoneNumbers, PreferenceManager.getPreference().getString("referralMsg"));
                break;

            case R.id.btnBack:
                Logger.message("Going back from invite contacts");
                getVimoActivity().goBack();
                break;
            case R.id.btnClear:
                Logger.message("Clearing searched contacts");
                // Clearing the text fires the TextWatcher, which hides this button and shows every
                // native contact again.
                searchBox.setText("");
                break;
        }
    }

    /**
     * Called to select all contacts, or to clear the selection if any contact is selected
     */
    private void selectAll() {
        // There is nothing to select before loadContacts has filled the native lists.
        if (nativeContactIds == null || nativeContacts == null)
            return;
        if (selectedContactIds.size() == 0) {
            // Copies are used so that later taps do not change the native lists. The id list is a
            // new object, which is why resetAdapter passes it to the adapter again.
            selectedContactIds = new ArrayList<>(nativeContactIds);
            selectedContacts = new ArrayList<>(nativeContacts);
            btnUnselect.setText(R.string.ics_unselect);
            updateCost();
            // Shows all native contacts again, even if a search filter was applied.
            resetAdapter(nativeContacts);
        } else {
            reset();
            btnUnselect.setText(R.string.ics_select);
        }
    }

    /**
     * A null argument keeps the current contactList; otherwise the shown list becomes a copy of
     * the argument. Both lists are then pushed to the adapter and the ListView is redrawn.
     */
    private void resetAdapter (ArrayList<ContactObject> filteredContacts) {

        if (filteredContacts != null) {
            contactList = new ArrayList<>(filteredContacts);
        }

        referContactAdapter.setContactList(contactList);
        referContactAdapter.setSelectedContactIds(selectedContactIds);
        referContactAdapter.notifyDataSetChanged();
    }

    /**
     * Search native contacts by name
     */
    private void searchContacts(String cs) {

        // A null, empty or whitespace-only query shows every native contact and hides the clear
        // button.
        if (cs == null || cs.trim().length() == 0) {
            btnClear.setVisibility(View.INVISIBLE);
            resetAdapter(nativeContacts);
        } else {
            btnClear.setVisibility(View.VISIBLE);
            // Working copies, so matched entries can be removed without touching the native lists.
            ArrayList<String> contactNames;
            if(nativeContactNames == null)
                contactNames = new ArrayList<>();
            else
                contactNames = new ArrayList<>(nativeContactNames);

            ArrayList<ContactObject> contactObjects;
            if(nativeContacts != null)
                contactObjects = new ArrayList<>(nativeContacts);
            else
                contactObjects = new ArrayList<>();
            ArrayList<ContactObject> temporaryContactList;
            temporaryContactList = new ArrayList<>();

            // Case-insensitive substring match on names, which run parallel to the contact
            // objects. A match is moved to the result and removed from both copies, and i steps
            // back so the entry that shifts into slot i is checked next. Example: for names Ann,
            // Bob, Anna and the query "an", Ann matches at 0 and is removed. Bob then sits at 0
            // and fails, and Anna at 1 matches, giving Ann and Anna in their original order.
            for (int i = 0; i < contactNames.size(); i++) {
                int index = contactNames.get(i).toLowerCase().indexOf(cs.toLowerCase());
                if (contactNames.get(i).length() > index && index >= 0 && contactObjects.size() > i) {
                    temporaryContactList.add(contactObjects.get(i));
                    contactNames.remove(i);
                    contactObjects.remove(i);
                    i--;
                }
            }
            resetAdapter(temporaryContactList);
        }
    }

    /**
     * Clear the selection and show all native contacts
     */
    private void reset() {
        Logger.method(this, "reset on unselect button clicked");
        // clear() empties the same list objects, so the adapter, which holds the id list, sees the
        // change without a new reference.
        selectedContactIds.clear();
        selectedContacts.clear();
        updateCost();
        // null takes the empty-query branch, so any filter is dropped and all native contacts are
        // shown.
        searchContacts(null);
    }

    /**
     * Contacts Data Loading ------------------------------------------------------------------------------
     */
    private void loadContacts() {
        ArrayList<ContactObject> unregisteredContacts = new ArrayList<>();
        ArrayList<Long> unregisteredContactIds = new ArrayList<>();
        ArrayList<String> unregisteredContactNames = new ArrayList<>();

        // Loading native contacts that are not registered yet
        if (ContactsManager.getManager().getNativeContacts() != null) {
            // Registered contacts are skipped. The three lists get entries in the same order, so
            // index i refers to one contact in each.
            for (ContactObject obj : ContactsManager.getManager().getNativeContacts()) {
                if (!obj.isRegistered()) {
                    unregisteredContacts.add(obj);
                    unregisteredContactIds.add(obj.getContactId());
                    unregisteredContactNames.add(obj.getName());
                }
            }
        }

        nativeContacts = new ArrayList<>(unregisteredContacts);
        nativeContactIds = new ArrayList<>(unregisteredContactIds);
        nativeContactNames = new ArrayList<>(unregisteredContactNames);
    }

    /**
     * Display Views ------------------------------------------------------------------------------
     */
    private void updateCost() {
        // Without a non-blank "ReferrerBonus" preference the bonus stays 0 and the total shows
        // getCost(0).
        float cost = 0;
        if (PreferenceManager.getPreference().getString("ReferrerBonus") != null
                && !PreferenceManager.getPreference().getString("ReferrerBonus").trim().isEmpty()) {
            cost = Float.parseFloat(PreferenceManager.getPreference().getString("ReferrerBonus"));
        }
        // "****" in the template becomes the selection count. The total is bonus times count; for
        // example, a bonus of "2.5" with 4 selected passes 10.0 to getCost.
        lblSelection.setText(getString(R.string.ics_selected).replace("****", "" + selectedContactIds.size()));
        lblTotalCost.setText(VimoDataManager.getManager().getCost(cost * selectedContactIds.size()));
    }
}
