package com.galdebex.vimo.manager.contact;

import java.util.ArrayList;

/****************************************************************************************************
 *     Class Name           : IndividualContactSyncListener
 *     Functionality        : It is an interface to notify the implemented class when an individual
 *                            contact sync is completed
 **************************************************************************************************/
public interface IndividualContactSyncListener {
    /**
     * This method will be called when individual sync is completed
     * @param list result list of the individual sync
     */
    void individualContactSyncCompleted(ArrayList<String> list);
}
