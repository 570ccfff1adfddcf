/*
 * Callback with two no-argument notifications, one for caller id updates and one for title
 * updates.
 */
package com.galdebex.vimo.utils.listener;

public interface CallerIdListener {
    void didUpdatedCallerId();

    void didUpdatedTitle();
}
