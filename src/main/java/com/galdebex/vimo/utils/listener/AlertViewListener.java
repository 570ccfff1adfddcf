/*
 * Callback with one method per alert choice, OK or cancel.
 */
package com.galdebex.vimo.utils.listener;

public interface AlertViewListener {
    void alertViewOkClicked();

    void alertViewCancelClicked();
}
