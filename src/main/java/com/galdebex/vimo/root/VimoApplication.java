/*
 * Runs once per process after the parent application's setup: it sets the inherited vimoKey, then
 * initialises the database handler, the SIP configuration, and the contact and network managers,
 * in that order.
 */
package com.galdebex.vimo.root;

import com.galdebex.vimo.db.MyDatabaseHandler;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.sip.SipHandler;
import com.brivovik.network.ViMoNetApplication;

public class VimoApplication extends ViMoNetApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        vimoKey = "YOUR_16_CHAR_KEY";

        MyDatabaseHandler.dbHandler();

        SipHandler.getSipHandler().doSipConfiguration();
        VimoDataManager.getManager().configureContactManager(this);
        VimoDataManager.getManager().configureNetworkManager(this);
    }
}
