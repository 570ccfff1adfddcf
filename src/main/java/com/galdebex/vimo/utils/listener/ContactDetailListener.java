/*
 * Callback for contact detail actions: invite, a free call, or a call to a given PhoneNumber.
 */
package com.galdebex.vimo.utils.listener;

import com.brivovik.contacts.model.PhoneNumber;

public interface ContactDetailListener {
    void onInviteClicked();
    
    void onPstnCallClicked(PhoneNumber phoneNumber);
    
    void onFreeCallClicked();
}
