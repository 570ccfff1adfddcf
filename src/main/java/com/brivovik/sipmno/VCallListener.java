package com.brivovik.sipmno;

/**
 * Told each state of a call (Call.State.toInt()) with the far side's end cause, if any.
 */
public interface VCallListener {

    void onCall(int callState, String callId);
}
