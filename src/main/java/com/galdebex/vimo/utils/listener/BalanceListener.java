/*
 * Callback that receives an updated balance as a string.
 */
package com.galdebex.vimo.utils.listener;

public interface BalanceListener {
    void didBalanceUpdated(String balance);
}
