/*
 * Passes each log call unchanged to the app's Logger, so all SIP logging goes through one place;
 * sipLog is sipTrace with the fixed tag "SIP".
 */
package com.brivovik.sipmno;

import com.brivovik.network.helper.Logger;

/**
 * Logging for the SIP library; every line goes to the app logger.
 */
public final class SipLog {

    /**
     * No instances are made; every member is static.
     */
    private SipLog() {
    }

    public static void sipTrace(String tag, String msg) {
        Logger.sipTrace(tag, msg);
    }

    public static void sipLog(String msg) {
        Logger.sipTrace("SIP", msg);
    }

    public static void method(Object owner, String name) {
        Logger.method(owner, name);
    }

    public static void message(String msg) {
        Logger.message(msg);
    }

    public static void error(String msg) {
        Logger.error(msg);
    }

    public static void data(String msg) {
        Logger.data(msg);
    }
}
