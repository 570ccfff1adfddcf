/*
 * Callback that receives the selected popup item as an Object, together with its index.
 */
package com.galdebex.vimo.utils.listener;

public interface PopupListener {
    void onItemSelected(Object item, int itemIndex);
}
