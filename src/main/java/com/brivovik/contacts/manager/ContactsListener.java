/*
 * Contact-loading status codes, from CONTACT_FAILED at -1 to CONTACT_FAST_LOAD at 3, plus a
 * completion callback.
 */
package com.brivovik.contacts.manager;

public interface ContactsListener {

    public static final int CONTACT_SUCCESS = 0;
    public static final int CONTACT_FAILED = -1;
    public static final int CONTACT_LOADING = 1;
    public static final int CONTACT_NONE = 2;
    public static final int CONTACT_FAST_LOAD = 3;

    public void didFinishContactLoading();

}
