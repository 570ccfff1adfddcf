package com.brivovik.sipmno;

/**
 * Told the SIP registration state (SipManager.REGISTRATION_*).
 */
public interface SipManagerListener {

    void sipRegistrationState(int currentstate, String smessage);
}
