/*
 * Main screen listing the phone's contacts. onCreate fills the shared ContactConfig, attaches a
 * ContactMainAdapter whose list starts null, and then either asks for READ_CONTACTS or starts
 * loadPhoneContacts. A receiver, registered in onStart and removed in onStop, listens for the
 * CONTACT_BROADCAST_RECEIVER action. When a load status is success or fast load, it copies the
 * manager's native contacts into a new list and refreshes the adapter. Tapping a row opens
 * ContactDetailActivity with that contact's two ids.
 */
package com.brivovik.contacts;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brivovik.contacts.log.ContactsLog;
import com.brivovik.contacts.manager.ContactsListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactConfig;
import com.brivovik.contacts.model.ContactObject;

import java.util.ArrayList;

public class ContactsMainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, ContactVariable {

	/**
	 * Null until the first reloading broadcast; the same list is then given to the adapter, so
	 * click positions match the displayed rows.
	 */
	public ArrayList<ContactObject> contacts;
	public ContactMainAdapter adapter;
	public BroadcastReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// ContactConfig is filled in before any ContactsManager call in this method; loading
		// starts only at the end of onCreate.
		ContactConfig.getInstance().setContext(this);
		ContactConfig.getInstance().setAppName("contacts");
		ContactConfig.getInstance().setIsoCountryCode("IN");
		ContactConfig.getInstance().setNoName(R.string.no_name);
		ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, R.string.mobile);
		ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_HOME, R.string.home);
		ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, R.string.work);
		ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_MAIN, R.string.main);
		ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, R.string.other);
		// Type 0 and the work mobile, pager and fax types below all map to the same "other" label.
		ContactConfig.getInstance().addNumberType(0, R.string.other);
		ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE, R.string.other);
		ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER, R.string.other);
		ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME, R.string.other);
		ContactConfig.getInstance().addNumberType(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, R.string.other);


		// list view
		ListView listView = findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		// contacts is still null here, so the adapter's getCount reports zero rows until a
		// broadcast supplies a list.
		adapter = new ContactMainAdapter(this, contacts);
		// set adapter
		listView.setAdapter(adapter);

		// receiver
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ContactsLog.method(this, "Dashboard :: Broadcast :: Contact :: onReceive :: " + intent.getAction());
				// A missing "contact" extra reads as false and falls through to the recent branch.
				boolean isContact = intent.getBooleanExtra("contact", false);
				ContactsLog.message("Dashboard :: Broadcast :: Contact :: " + isContact);
				// load contacts
				if (isContact) {
					// A missing extra defaults to CONTACT_NONE, which does not reload; only
					// CONTACT_SUCCESS and CONTACT_FAST_LOAD do.
					int status = intent.getIntExtra("loadStatus", ContactsListener.CONTACT_NONE);
					// load contact
					if (status == ContactsListener.CONTACT_SUCCESS || status == ContactsListener.CONTACT_FAST_LOAD) {
						// Builds a new ArrayList from the manager's contacts, so the adapter's
						// list is a separate list.
						contacts = new ArrayList(ContactsManager.getManager().getNativeContacts());
						adapter.setList(contacts);
						adapter.notifyDataSetChanged();
						// The status label is hidden only when at least one contact arrived; an
						// empty result leaves it showing.
						if (contacts.size() > 0) {
							TextView status_label = findViewById(R.id.statusLabel);
							status_label.setVisibility(View.GONE);
						}
					}
				} else {
					boolean isRecent = intent.getBooleanExtra("recent", false);
					if (isRecent) {
						ContactsLog.message("Dashboard :: Broadcast :: Recent :: ");
					}
				}
			}
		};

		// check for permissions of contact
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {

			// Request code 1001 is matched in onRequestPermissionsResult, which starts the load
			// once the permission is granted.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.READ_CONTACTS},
					1001);
		}
		else {
			// The permission is already held, so loading starts at once with no prompt.
			ContactsManager.getManager().loadPhoneContacts(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
		ContactsLog.method(this, "onItemClick :: position :: " + position);
		ContactObject object = this.contacts.get(position);
		ContactsLog.message("onItemClick :: object :: " + object.getName() + " ===== " + object.getContactId());
		// go to detail activity
		Intent intent = new Intent(this,ContactDetailActivity.class);
		// These keys must match the ones ContactDetailActivity reads, including the capital B in
		// "contactIdInPhoneBook".
		intent.putExtra("contactId", object.getContactId());
        intent.putExtra("contactIdInPhoneBook", object.getContactIdInPhoneBook());
        startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ContactsLog.method(this, "onRequestPermissionsResult :: requestCode :: " + requestCode);
		switch (requestCode) {
			case 1001: {
				// An empty grantResults array, as when the request is interrupted, is treated the
				// same as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ContactsLog.message("DashboardActivity :: Permission Granted for contact sync");
					ContactsManager.getManager().loadPhoneContacts(this);
				}
				else {
					ContactsLog.error("DashboardActivity :: Permission denied for contact sync");
				}
				return;
			}
		}
	}


	@Override
	public void onStart() {
		// Registration here pairs with unregistering in onStop, so broadcasts sent while the
		// activity is stopped are not received.
		super.onStart();
		// register broadcast receiver
		// From API 33 the receiver can be kept to this app's own broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(this.receiver, new IntentFilter(CONTACT_BROADCAST_RECEIVER), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(this.receiver, new IntentFilter(CONTACT_BROADCAST_RECEIVER));
		}
	}

	@Override
	public void onStop() {
		if (this.receiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException if the receiver is not
				// registered; that is caught and only logged.
				unregisterReceiver(this.receiver);
			} catch (Exception e) {
				ContactsLog.error("Dashboard :: pause :: remove receiver :: " + e.getMessage());
			}
		}
		super.onStop();
	}
}
