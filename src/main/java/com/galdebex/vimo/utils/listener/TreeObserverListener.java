/*
 * Single no-argument callback that implementers override in onTreeObserved.
 */
package com.galdebex.vimo.utils.listener;

public interface TreeObserverListener {
    void onTreeObserved();
}
