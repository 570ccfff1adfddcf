package com.galdebex.vimo.utils.listener;

import android.app.Dialog;

/**
 * Passes the dialog with the entered email and name, so the receiver closes it.
 */
public interface InputListener {
    void didReceivedInput(Dialog dialog, String email, String name);
}
