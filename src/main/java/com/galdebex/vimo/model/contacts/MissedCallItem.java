package com.galdebex.vimo.model.contacts;

/**
 * One missed call from the missed-call list the server sends. timestamp is in seconds; number and
 * extension are digits without "+".
 */
public class MissedCallItem {
    public String callId;
    public double timestamp;
    public String callType;
    public String extension;
    public String number;

    public String getCallId() {
        return callId;
    }

    public String getCallType() {
        return callType;
    }

    public String getExtension() {
        return extension;
    }

    public String getNumber() {
        return number;
    }

    public double getTimestamp() {
        return timestamp;
    }
}
