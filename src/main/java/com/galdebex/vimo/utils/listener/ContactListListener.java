/*
 * Callback for a contact list: one method for choosing a whole contact, another for acting on one
 * number at a position, with the action given by ContactOption.
 */
package com.galdebex.vimo.utils.listener;

import com.brivovik.contacts.model.ContactObject;
import com.brivovik.contacts.model.PhoneNumber;

public interface ContactListListener {

	void onContactChosen(ContactObject contact);

	void onContactItemSelected(PhoneNumber intNumber, int position, ContactOption option);

	enum ContactOption {
		cCall,
		cFreeCall,
		cDetail
	}
}
