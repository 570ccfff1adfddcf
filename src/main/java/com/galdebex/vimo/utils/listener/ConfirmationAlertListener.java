/*
 * Single-method callback that asks the implementer to dismiss a confirmation alert.
 */
package com.galdebex.vimo.utils.listener;

public interface ConfirmationAlertListener {
    void dismissConfirmationAlert();
}
