/*
 * Callback through which DialpadControl passes on each character typed on a dialpad key.
 */
package com.galdebex.vimo.ui.controls;

public interface DialpadListener {
    void onClickDialPad(char number);
}
