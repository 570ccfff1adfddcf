/*
 * Shows one contact's name and its phone numbers as a list of rows. onCreate reads two ids from
 * the launching intent and looks the contact up first by contactId, then by the phonebook id. If
 * contact.isRed() is false, it asks the manager to read numbers from the phonebook, then fetches
 * the numbers by contactId. showNumberList inflates one row per number into contactList, drawing a
 * separator before the first row and after each row, and collects the rows in numberViews.
 */
package com.brivovik.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivovik.contacts.log.ContactsLog;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.contacts.model.PhoneNumber;

import java.util.ArrayList;

public class ContactDetailActivity extends AppCompatActivity {
	public TextView nameView = null;
	public ContactObject contact = null;
	public LinearLayout contactList = null;
	public ViewGroup listParent = null;
	/**
	 * Replaced in onCreate by whatever the manager returns for contactId, which may be null;
	 * showNumberList checks for that.
	 */
	public ArrayList<PhoneNumber> phoneNumbers = new ArrayList<>();
	/**
	 * Gets each inflated number row in the order it is added to contactList; nothing here removes
	 * rows.
	 */
	public ArrayList<RelativeLayout> numberViews = new ArrayList<>();

	// adds a thin blue separator line to the number list
	public final void addSeparator() {
		View bar = new View(this);
		bar.setBackgroundColor(Color.BLUE);
		// Height is 5 pixels, and the margins below inset the bar by 50 pixels on the left and
		// right.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5);
		params.setMargins(50, 0, 50, 0);
		bar.setLayoutParams(params);
		contactList.addView(bar);
	}

	// shows one row per phone number, separated by lines
	public final void showNumberList() {
		ContactsLog.method(this, "showNumberList :: " + phoneNumbers);
		// A null or empty list returns before any separator is drawn, so no lone line appears.
		if (phoneNumbers == null || phoneNumbers.size() == 0) {
			return;
		}
		// This leading bar plus one after every row gives N+1 bars for N numbers; for example, two
		// numbers give bar, row, bar, row, bar.
		addSeparator();
		LayoutInflater rowInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(PhoneNumber number : phoneNumbers) {
			// With attachToRoot set to false the row is not added here, so it is added to
			// contactList by hand below.
			RelativeLayout row = (RelativeLayout)rowInflater.inflate(R.layout.list_numbers_item, listParent, false);
			TextView txtNumber = row.findViewById(R.id.lblNumber);
			txtNumber.setText(number.getActualNumber());
			numberViews.add(row);
			contactList.addView(row);
			addSeparator();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactdetail);

		ImageView avatarView = findViewById(R.id.avatarImage);
		nameView = findViewById(R.id.name);
		contactList = findViewById(R.id.contactList);

		Intent intent = getIntent();
		// If an extra is missing, both ids default to 0.
		long contactId = intent.getLongExtra("contactId", 0);
		long contactIdInPhonebook = intent.getLongExtra("contactIdInPhoneBook", 0);

		// find contact locally
		this.contact = ContactsManager.getManager().getContactByContactId(contactId);
		// if contact not found, try to get contact using phonebook id
		if (contact == null) {
			contact = ContactsManager.getManager().getContactByContactId(this, contactIdInPhonebook);
		}
		nameView.setText(contact.getName());
		if (!contact.isRed()) {
			ContactsLog.message("Contact Detail :: Numbers are not available. Loading now");
			// Runs before the getContactNumbers lookup below, which reads numbers by contactId.
			ContactsManager.getManager().readContactNumbersFromPhonebook(this, contactId, contactIdInPhonebook);
		}
		// get numbers
		phoneNumbers = ContactsManager.getManager().getContactNumbers(contactId);
		// load number list
		showNumberList();
	}
}
