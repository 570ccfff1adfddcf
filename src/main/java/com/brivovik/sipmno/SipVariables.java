package com.brivovik.sipmno;

/**
 * Marker for the classes that work with the SIP library.
 */
public interface SipVariables {
}
