/*
 * Callback that receives the list of contact ids when a contact sync completes.
 */
package com.galdebex.vimo.utils.listener;

import java.util.ArrayList;

public interface ContactSyncListener {
   void contactSyncCompleted(ArrayList<String> contactIdList);
}
