/*
 * Callback from CallPopup, run when the user taps the popup's message.
 */
package com.galdebex.vimo.ui.oneify;

public interface CallPopupListener {
    void dismissedWithOk();
}
