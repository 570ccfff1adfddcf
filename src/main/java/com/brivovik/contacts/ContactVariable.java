package com.brivovik.contacts;

/**
 * Shared keys; CONTACT_BROADCAST_RECEIVER is also the intent action the main activity filters on.
 */
public interface ContactVariable {
	// contact receiver name
	String CONTACT_BROADCAST_RECEIVER = "contactReceiver";

	/**
	 * Key for last loaded datetime.
	 */
	String LOADED_CONTACT_TIMESTAMP = "loadedContactTimestamp";
}
