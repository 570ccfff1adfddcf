/*
 * A contacts screen with three panes: a recent-calls list, an alphabet-indexed contact list with
 * search, and a dial pad that is inflated on first use. Contacts come from ContactsManager.
 * groupContacts copies them into a backing list with a parallel list of section letters, and the
 * adapter shows a further copy that search replaces with filtered results. onCreateView builds the
 * lists before initViews creates the adapter, so the adapter starts with data. onCustomIconClicked
 * switches panes by id (0 recent, 1 contacts, 2 dial pad) and tracks the recent pane in a static
 * flag.
 */
package com.galdebex.vimo.ui.module.contacts;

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
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.notifications.NotificationManager;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.ui.controls.DialpadControl;
import com.galdebex.vimo.ui.module.recent.RecentCallsAdapter;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.ContactListListener;
import com.galdebex.vimo.utils.listener.TreeObserverListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.contacts.model.PhoneNumber;
import com.brivovik.contacts.model.RecentCalls;
import com.brivovik.network.helper.Logger;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;

/**
 * Receives item clicks from the recent-calls ListView and contact picks from the adapter through
 * ContactListListener.
 */
public class ContactListScreen extends VimoBaseScreen implements AdapterView.OnItemClickListener, View.OnClickListener, ContactListListener {

	public RelativeLayout allContactsFrame = null;
	public RelativeLayout dialPadScreen = null;

	public ListView recentCallListView = null;
	public IndexFastScrollRecyclerView contactListView = null;

	public ContactListAdapter contactAdapter = null;
	public RecentCallsAdapter recentAdapter = null;

	public EditText searchBox = null;

	public ImageView btnClear = null;

	public ImageView btnRecentCalls = null;
	public ImageView btnContact = null;
	public ImageView btnDialpad = null;

	/**
	 * Runs parallel to the contact list: entry i is the section letter of contact i, or null while
	 * search results are shown.
	 */
	public ArrayList<String> sectionList = null;
	/**
	 * The list the adapter currently shows; searchContacts replaces it with matches, and
	 * groupContacts restores it from sortedContactList.
	 */
	public ArrayList<ContactObject> contactList = null;
	public ArrayList<RecentCalls> recentCalls = null;

	/**
	 * Copy of the last contact update and the source for rebuilding contactList; nothing here
	 * sorts it.
	 */
	public ArrayList<ContactObject> sortedContactList = null;

	/**
	 * Static, so it is shared by every instance; it stays true while the recent-calls pane is
	 * shown.
	 */
	public static boolean isRecentList = false;

	/**
	 * Saved by onCreateView so initDialPad can inflate the dial pad later.
	 */
	public LayoutInflater inflater = null;
	public ViewGroup container = null;
	/**
	 * Set before the view exists and used only once, in onCreateView, to open the recent pane.
	 */
	public boolean requestToShowMissedCall = false;

	public ContactListScreen() {
		screenName = "ContactListScreen";
	}

	// Builds the contact list and its section letters
	private void groupContacts(ArrayList<ContactObject> contactsUpdate, boolean hasUpdate) {

		// With no update and both lists empty, native contacts are fetched. A reset such as
		// groupContacts(null, false) with data already present only copies sortedContactList into
		// contactList again.
		if (!hasUpdate && ((sortedContactList == null) || (sortedContactList.size() == 0)) && ((contactList == null) || (contactList.size() == 0))) {
			contactsUpdate = ContactsManager.getManager().getNativeContacts();
			hasUpdate = true;
		}

		if (hasUpdate) {
			if (contactsUpdate == null) {
				sortedContactList = new ArrayList<ContactObject>();
			} else {
				sortedContactList = new ArrayList<ContactObject>(contactsUpdate);
			}

			sectionList = new ArrayList<String>();

			// Each name's first character is compared case-insensitively with the current letter,
			// and the first-seen case is kept: "anna", "Alex", "Bob" give "a", "a", "B". Every
			// name must be non-empty, because substring(0, 1) is taken.
			String prevChr = "";
			for (ContactObject contactObj : sortedContactList) {
				if (!prevChr.trim().isEmpty() && prevChr.equalsIgnoreCase(contactObj.getName().substring(0, 1))) {
					sectionList.add(prevChr);
				} else {
					prevChr = contactObj.getName().substring(0, 1);
					sectionList.add(prevChr);
				}
			}

		}

		if (contactListView != null) {
			// The index bar shows only for more than five contacts.
			if ((sortedContactList != null) && sortedContactList.size() > 5) {
				contactListView.setIndexBarVisibility(true);
			} else {
				contactListView.setIndexBarVisibility(false);
			}
		}

		// A fresh copy, so search can replace contactList without touching sortedContactList.
		if (sortedContactList != null) {
			contactList = new ArrayList<ContactObject>(sortedContactList);
		}

		// On the first call from onCreateView the adapter is still null; initViews passes these
		// lists to its constructor instead.
		if (contactAdapter != null) {
			contactAdapter.updateContacts(contactList, sectionList);
			contactAdapter.notifyDataSetChanged();
		}

	}

	private void initDialPad() {

		if (getContext() != null) {
			// Needs inflater from onCreateView, and contentView must be a RelativeLayout for the
			// cast below.
			dialPadScreen = (RelativeLayout) inflater.inflate(R.layout.screen_dialpad, container, false);
			((RelativeLayout) contentView).addView(dialPadScreen);

			VimoAppHelper.viewTreeObserver(dialPadScreen, new TreeObserverListener() {

				@Override
				public void onTreeObserved() {
					// DialpadControl is created from the tree-observer callback, not straight
					// after inflation.
					new DialpadControl(getContext(), dialPadScreen);
				}
			});
		} else {
			Logger.error("Context is null. ContactListScreen has to be re-initialized");
		}

	}

	private void initRecentListView() {
		recentCallListView = (ListView) contentView.findViewById(R.id.recentCallListView);

		recentCalls = new ArrayList<RecentCalls>(ContactsManager.getManager().getRecentCalls());
		recentAdapter = new RecentCallsAdapter(getContext(), recentCalls);

		// An empty list gets no divider; updateRecentCalls switches it between 0 and 1 later.
		if ((recentCalls == null) || (recentCalls.size() == 0)) {
			recentCallListView.setDividerHeight(0);
		}

		recentCallListView.setAdapter(recentAdapter);
		recentCallListView.setOnItemClickListener(this);
	}

	private void initViews() {

		// All Contact Frame
		allContactsFrame = (RelativeLayout) contentView.findViewById(R.id.allContactsFrame);

		// Search clear button
		btnClear = (ImageView) contentView.findViewById(R.id.btnClear);
		btnClear.setOnClickListener(this);

		// contactList and sectionList were already filled by groupContacts in onCreateView.
		contactAdapter = new ContactListAdapter(this, contactList, sectionList);
		contactListView = (IndexFastScrollRecyclerView) contentView.findViewById(R.id.listView);
		contactListView.setIndexBarColor(R.color.white);
		contactListView.setIndexBarTextColor(R.color.gray_text);
		contactListView.setIndexbarHighLightTextColor(R.color.black);
		contactListView.setIndexBarHighLightTextVisibility(true);
		contactListView.setIndexbarMargin(0);
		contactListView.setIndexBarTransparentValue(0);
		contactListView.setIndexBarStrokeVisibility(false);
		contactListView.setLayoutManager(new LinearLayoutManager(getContext()));
		contactListView.setItemAnimator(new DefaultItemAnimator());
		contactListView.setAdapter(contactAdapter);

		// Search box
		searchBox = (EditText) contentView.findViewById(R.id.searchBox);
		ThemeManager.getManager().setRegularFont(searchBox);
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Typing only filters when native contacts exist; otherwise the list stays as it
				// is.
				if ((ContactsManager.getManager().getNativeContacts() != null) && (ContactsManager.getManager().getNativeContacts().size() > 0)) {
					searchContacts(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	public static boolean isRecentList() {
		return isRecentList;
	}

	private void searchContacts(String strSearchData) {

		// A blank or whitespace-only query resets the list instead of filtering.
		if ((strSearchData != null) && (strSearchData.trim().length() != 0)) { // Enter valid search data

			btnClear.setVisibility(View.VISIBLE);

			// Names are matched by index: name i must belong to native contact i.
			ArrayList<String> nameList = (ContactsManager.getManager().getNamesForNativeContacts() == null) ? new ArrayList<String>()
					: new ArrayList<String>(ContactsManager.getManager().getNamesForNativeContacts());
			ArrayList<ContactObject> contactList = (ContactsManager.getManager().getNativeContacts() != null) ? new ArrayList<ContactObject>(
					ContactsManager.getManager().getNativeContacts()) : new ArrayList<ContactObject>();
			ArrayList<ContactObject> searchedContacts = new ArrayList<ContactObject>();

			for (int counter = 0; counter < nameList.size(); counter++) {
				int start = nameList.get(counter).toLowerCase().indexOf(strSearchData.toLowerCase());
				// A match is a case-insensitive substring (start >= 0). The size check stops
				// lookups past the end of the contact copy when the name list is longer.
				if ((nameList.get(counter).length() > start) && (start >= 0) && (contactList.size() > counter)) {
					searchedContacts.add(contactList.get(counter));
					// Both copies drop the match and counter steps back, so the element that moved
					// into this index is tested next and the lists stay aligned. Names "Ann",
					// "Bob", "Dan" with query "an": "Ann" matches at 0, then "Bob" at 0 fails,
					// then "Dan" at 1 matches.
					nameList.remove(counter);
					contactList.remove(counter);
					counter--;
				}
			}

			// Results are not grouped, so the index bar is hidden and null sections are passed.
			contactListView.setIndexBarVisibility(false);

			// Assigns the field; the local contactList above shadows it.
			this.contactList = new ArrayList<ContactObject>(searchedContacts);

			contactAdapter.updateContacts(this.contactList, null);
			contactAdapter.notifyDataSetChanged();
		} else {
			Logger.message("Resetting contact list");
			btnClear.setVisibility(View.INVISIBLE);

			this.groupContacts(null, false);
		}
	}

	private void showDetailedContact(ContactObject contactObject) {
		// Hides the keyboard, then opens ContactDetailScreen with both contact ids in its
		// arguments.
		hideKeyboard(); // Hide keyboard if exists

		ContactDetailScreen contactScreen = new ContactDetailScreen();
		Bundle contactBundle = new Bundle();
		contactBundle.putLong("contactId", contactObject.getContactId());
		contactBundle.putLong("contactIdInPhoneBook", contactObject.getContactIdInPhoneBook());

		contactScreen.setArguments(contactBundle); // Send contactId to find and render details

		addScreen(contactScreen);
	}

	public void gotPermissionResult() {
		// Re-sends the current lists to the adapter without rebuilding them.
		if (contactAdapter != null) {
			contactAdapter.updateContacts(contactList, sectionList);
			contactAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void hideKeyboard() {
		VimoAppHelper.hideKeyboard(getVimoActivity(), searchBox);
	}

	@Override
	public void onClick(View v) {

		// The base class handles action bar events first.
		if (isActionButtonEvent(v)) {
			return;
		}

		switch (v.getId()) {
			case R.id.btnClear:
				// The text change fires the TextWatcher, whose empty query resets the list, but
				// only if native contacts exist.
				searchBox.setText("");
				break;

			case R.id.btnRecentCalls:
				onCustomIconClicked(0);
				break;

			case R.id.btnContact:
				onCustomIconClicked(1);
				break;

			case R.id.btnDialpad:
				onCustomIconClicked(2);
				break;

			case R.id.btnInvite:
				if (getVimoActivity() != null) {
					((DashboardActivity) getVimoActivity()).showScreenPage(TAB_ACCOUNT);
				} else {
					Logger.error("Dashboard activity reference is null");
				}
				break;

		}

	}

	@Override
	public void onContactChosen(ContactObject contactObject) {
		showDetailedContact(contactObject);
	}

	@Override
	public void onContactItemSelected(PhoneNumber phoneNumber, int position, ContactOption option) {

		// The contact is taken from the chosen phone number, not from a list position.
		ContactObject contactObject = (ContactObject) phoneNumber.getContactObject();

		switch (option) {

			case cDetail:
				showDetailedContact(contactObject);
				break;

			case cCall:
				VimoAppHelper.getHelper().makeCall(contactObject.getContactId(), phoneNumber.getPhNumber(), false);
				break;

			case cFreeCall:
				// Only the last argument differs from cCall: true marks a free call.
				VimoAppHelper.getHelper().makeCall(contactObject.getContactId(), phoneNumber.getPhNumber(), true);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		this.container = container;

		// contentView is kept, so setup runs only on the first call and later calls return the
		// same view.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.screen_contactlist, container, false);

			// Initialize list views
			this.groupContacts(ContactsManager.getManager().getNativeContacts(), true);
			initRecentListView();

			this.initViews();

			btnDialpad = (ImageView) contentView.findViewById(R.id.btnDialpad);
			btnDialpad.setOnClickListener(this);

			// The pending request is applied once the list views exist.
			if (requestToShowMissedCall) {
				onCustomIconClicked(0);
				requestToShowMissedCall = false;
			}
		}

		return contentView;
	}

	/**
	 * Unknown ids fall through to the contacts pane. Both icons are reset to inactive before the
	 * chosen one is highlighted, and the dial pad button shows only on the contacts pane.
	 */
	public void onCustomIconClicked(int id) {
		hideKeyboard();

		if (btnRecentCalls != null) {
			btnRecentCalls.setImageResource(R.drawable.ab_call_history);
		}

		if (btnContact != null) {
			btnContact.setImageResource(R.drawable.ab_contacts);
		}

		if (btnDialpad != null) {
			if (id == 1) {
				btnDialpad.setVisibility(View.VISIBLE);
			} else {
				btnDialpad.setVisibility(View.INVISIBLE);
			}
		}

		// Checked before the switch changes the flag, so the missed-call notification is cancelled
		// only when leaving the recent pane.
		if (isRecentList && (id != 0)) {
			NotificationManager.getManager().cancelMissedCallNotification();
		}

		switch (id) {
			case 0:
				isRecentList = true;

				if (btnRecentCalls != null) {
					btnRecentCalls.setImageResource(R.drawable.ab_call_history_active);
				}

				if (recentCallListView != null) {
					recentCallListView.setVisibility(View.VISIBLE);
				}
				if (allContactsFrame != null) {
					allContactsFrame.setVisibility(View.GONE);
				}
				if (dialPadScreen != null) {
					dialPadScreen.setVisibility(View.GONE);
				}
				break;

			case 1:
			default:
				isRecentList = false;

				if (btnContact != null) {
					btnContact.setImageResource(R.drawable.ab_contacts_active);
				}

				if (recentCallListView != null) {
					recentCallListView.setVisibility(View.GONE);
				}
				if (allContactsFrame != null) {
					allContactsFrame.setVisibility(View.VISIBLE);
				}
				if (dialPadScreen != null) {
					dialPadScreen.setVisibility(View.GONE);
				}
				break;

			case 2:
				isRecentList = false;

				if (recentCallListView != null) {
					recentCallListView.setVisibility(View.GONE);
				}
				if (allContactsFrame != null) {
					allContactsFrame.setVisibility(View.GONE);
				}
				if (dialPadScreen != null) {
					dialPadScreen.setVisibility(View.VISIBLE);
				} else {
					// The first visit inflates the dial pad; later visits only toggle its
					// visibility.
					initDialPad();
				}
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// The parent id tells the recent-calls list apart from other sources.
		if (R.id.recentCallListView == parent.getId()) { // List selected from recent calls

			if ((recentCalls.size() == 0) || (position >= recentCalls.size())) {
				return; // No recent calls to show
			}

			RecentCalls call = recentCalls.get(position);
			// Recent calls have no contact here, so -1 is passed as the contact id.
			VimoAppHelper.getHelper().makeCall(-1, call.getDialedNumber(), VimoAppHelper.isFreeCall(call));
		} else { // List selected from contact view

			// Position is checked against the list currently shown, which may be search results.
			if ((contactList != null) && (contactList.size() > position)) { // Valid number of contacts for selection
				showDetailedContact(contactList.get(position));
			}
		}

	}

	public void setRequestToShowMissedCall() {
		requestToShowMissedCall = true;
	}

	@Override
	public void updateActionBar(RelativeLayout actionBar) {
		super.updateActionBar(actionBar);

		if (actionBar != null) {

			// The action bar buttons are only found here, so they stay null until this runs;
			// onCustomIconClicked null-checks them for that reason.
			btnRecentCalls = (ImageView) actionBar.findViewById(R.id.btnRecentCalls);
			btnRecentCalls.setOnClickListener(this);

			btnContact = (ImageView) actionBar.findViewById(R.id.btnContact);
			btnContact.setOnClickListener(this);
		}
	}

	public void updateContacts(ArrayList<ContactObject> contactsUpdate) {
		// Rebuilds from the update, then reapplies any search text. The filter reads native
		// contacts, not contactsUpdate.
		this.groupContacts(contactsUpdate, true);

		if ((contactAdapter != null) && (contactListView != null)) {
			// searchBox is set in initViews together with the adapter and list view, so it exists
			// once both are non-null.
			if (searchBox.getText().length() > 0) {
				this.searchContacts(searchBox.getText().toString());
			}
		}
	}

	public void updateRecentCalls() {

		Logger.method(this, "updateRecentCalls()");

		// Refetched on every call and handed to the adapter only when the view is built.
		this.recentCalls = new ArrayList<RecentCalls>(ContactsManager.getManager().getRecentCalls());

		if ((recentAdapter != null) && (recentCallListView != null)) {
			if (recentCalls.size() == 0) {
				recentCallListView.setDividerHeight(0);
			} else {
				recentCallListView.setDividerHeight(1);
			}

			recentAdapter.updateCalls(recentCalls);
			recentAdapter.notifyDataSetChanged();
		}
	}

	public void viewerUpdate() {
		Logger.method(this, "viewerUpdate");
		// Only visible lists are refreshed; each list view is set in the same init method as its
		// adapter.
		if ((recentAdapter != null) && (recentCallListView.getVisibility() == View.VISIBLE)) {
			recentAdapter.notifyDataSetChanged();
		}

		if ((contactAdapter != null) && (contactListView.getVisibility() == View.VISIBLE)) {
			contactAdapter.notifyDataSetChanged();
		}
	}
}
