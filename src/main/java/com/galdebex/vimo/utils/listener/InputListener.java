package com.galdebex.vimo.utils.listener;

import android.app.Dialog;

/**
 * Passes the dialog with the typed text and the caller's extra value, so the receiver closes it.
 */
public interface InputListener {
    void didReceivedInput(Dialog dialog, String input, String extra);
}
