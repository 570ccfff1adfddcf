/*
 * Uploads contacts pending sync to the server in batches and records which numbers are registered.
 * A run starts from startContactSync (all pending contacts from the database, or one contact's
 * numbers), connects to the directory service and asks it for a clientedge component. On success
 * it drops the directory socket and connects to clientedge. There the list is split into slots,
 * each sent under a random unique request id and kept in requestedParamInfo. Each answer or
 * failure advances currentSlot; answers add registered numbers and mark contacts synced. When all
 * slots are counted, checkAndUpdate sets contactSyncDone, disconnects and broadcasts.
 * isDirectoryLookup tells which phase a callback belongs to.
 */
package com.galdebex.vimo.manager.contact;

import android.content.Intent;

import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.AppVariables;
import com.brivovik.contacts.db.DatabaseHandler;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.contacts.model.PhoneNumber;
import com.brivovik.network.SocketIO;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.listener.SocketListener;
import com.brivovik.network.manager.AppController;
import com.brivovik.network.manager.DsDomainManager;
import com.brivovik.network.model.ComponentInfo;
import com.brivovik.network.model.RequestInfo;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/****************************************************************************************************
 *     Class Name           : ContactSyncManager
 *     Functionality        : It is manager to sync contact to server
 **************************************************************************************************/
public class ContactSyncManager extends SocketListener implements AppVariables{

    //region :: Variable declaration
    public static ContactSyncManager instanceManager = new ContactSyncManager();
    /**
     * Guards both startContactSync overloads; a run started by either blocks the other until it
     * stops.
     */
    public boolean isRunning = false;
    /**
     * Key used both to open the directory service socket and to recognise its callbacks by
     * component name.
     */
    public final String DS_COMPONENT_KEY = "directoryService";
    /**
     * Base slot size; a slot can grow by up to six further entries so one contact's numbers stay
     * together.
     */
    public final int MAX_SIZE_FOR_CONTACT_SYNC = 50;

    /**
     * Copy of the list for the current run, indexed by getContactArrayList.
     */
    public List<Map<String, String>> currentContactListToSync;
    /**
     * Maps each clientedge request id to the batch it carried, so markBatchSynced knows which
     * contacts an answer covers; entries are removed once handled.
     */
    public Map<Integer, List<Map<String, String>>> requestedParamInfo = new HashMap<>();

    public SocketIO directoryService = null;
    public SocketIO clientEdge = null;

    /**
     * totalSlot is set in onConnected; currentSlot counts answered or skipped slots and becomes -1
     * once completion has been handled.
     */
    public int totalSlot = 0, currentSlot = 0;
    /**
     * Counts failed slots in the current run; stopService only uses it to choose its log message.
     */
    public int failureCount = 0;
    /**
     * True from the directory connect until connectClientedge; onSuccess, onFailure and
     * onDisconnected branch on it.
     */
    public Boolean isDirectoryLookup = false;
    //endregion

    //region :: Constructor
    public ContactSyncManager() {
    }
    //endregion

    //region :: Private Utility methods
    private synchronized void connectDirectoryService() {
        // Counters are reset here so each run starts from slot zero with no failures.
        isDirectoryLookup = true;
        currentSlot = 0;
        failureCount = 0;
        directoryService = new SocketIO(DsDomainManager.getManager().myDomain(), COMP_PORT, DS_COMPONENT_KEY, true, this);
        directoryService.connect();
    }

    private synchronized void connectClientedge(ComponentInfo componentInfo) {
        Logger.method(this, "connectClientedge");
        // Without a clientedge domain there is nowhere to send contacts, so the run ends here.
        if (componentInfo == null || componentInfo.getDomain() == null) {
            Logger.error("Received invalid clientedge component detail");
            stopService("CE component info is not available");
            return;
        }

        // Switched before connecting so that clientedge callbacks are no longer handled as
        // directory lookup callbacks.
        isDirectoryLookup = false;
        Logger.data("Component IP :: " + componentInfo.getDomain());
        clientEdge = new SocketIO(componentInfo.getDomain(), componentInfo.getNport(), "clientedge+contactSync", true, this);
        clientEdge.connect();
    }

    private synchronized void stopService(String message){
        Logger.method(this, "stopService :: "+message);
        // Only the log differs by outcome; nothing is retried here.
        if(failureCount == 0){
            Logger.message("Sync Manager :: Contact sync successfully completed");
        } else{
            Logger.error("Sync Manager :: Contact sync not completed. Need to restart");
        }
        // Releasing the guard lets the next startContactSync call begin a new run.
        isRunning = false;
    }

    //endregion

    //region :: Public manager methods
    public static ContactSyncManager syncManager(){
        return instanceManager;
    }

    public void startContactSync(){
        Logger.method(this, "startContactSync");
        if(isRunning){
            Logger.message("SyncManager :: Already contact sync is running.");
            return;
        }

        Logger.message("SyncManager :: Starting contact sync...");
        isRunning = true;
        ArrayList<Map<String, String>> arrayList;

        DatabaseHandler databaseHandler = DatabaseHandler.dbHandler();
        arrayList = databaseHandler.readAllContactsTobeSynced();

        // An empty or missing list ends the run at once, releasing the guard set just above.
        if(arrayList == null || arrayList.size() == 0){
            Logger.error("SyncManager :: ArrayList for contact sync is invalid");
            isRunning = false;
            return;
        }

        currentContactListToSync = new ArrayList<>(arrayList);
        Logger.data("SyncManager :: Size of ArrayList for contact sync :: "+ currentContactListToSync.size());

        connectDirectoryService();
    }

    public void startContactSync(ContactObject contactObject, ArrayList<PhoneNumber> phoneNumbers){
        ArrayList<Map<String, String>> arrayList;

        if(contactObject == null){
            Logger.error("SyncManager :: startContactSync :: Invalid contact object to be synced");
            return;
        } else if(phoneNumbers == null || phoneNumbers.size() == 0) {
            Logger.error("SyncManager :: startContactSync :: Invalid numbers to be synced");
            // A contact with no numbers is marked IS_SYNCED and returns before the running check,
            // so this happens even during a run.
            DatabaseHandler.dbHandler().updateColumnStatus(contactObject.getContactIdInPhoneBook(), "IS_SYNCED");
            return;
        }

        if(isRunning){
            Logger.message("SyncManager :: Already contact sync is running.");
            return;
        }
        isRunning = true;

        arrayList = new ArrayList<>();
        // One entry per number, all with the same contact id; getContactArrayList relies on these
        // being adjacent.
        for(PhoneNumber data : phoneNumbers){
            Map<String, String> map = new HashMap<>();
            // The id carries a trailing space; markBatchSynced trims it before parsing.
            map.put("id", contactObject.getContactId()+" ");
            map.put("name", contactObject.getName());
            map.put("number", data.getPhNumber());
            arrayList.add(map);
        }

        currentContactListToSync = new ArrayList<>(arrayList);
        Logger.data("SyncManager :: Size of ArrayList for contact sync :: "+ currentContactListToSync.size());

        connectDirectoryService();
    }
    //endregion

    //region :: Overridden methods
    @Override
    public void onConnected(String componentName) {
        Logger.method(this, "onConnected");

        if (componentName == null) {
            Logger.error("onConnected :: Received null component name");
        } else if (componentName.equals(DS_COMPONENT_KEY)) {
            if (directoryService == null) {
                Logger.error("onConnected :: Directory Service Socket is died");
                return;
            }

            RequestParam requestParam = new RequestParam();
            requestParam.addParam("componentName", "clientedge");
            // The isDevComponent preference adds a dev component status to the lookup.
            if(PreferenceManager.getPreference().getBoolean("isDevComponent")){
                requestParam.addParam("componentStatus", "dev");
            }
            requestParam.addParam("isoCountryCode", VimoDataManager.getManager().getIsoCountryCode());
            RequestInfo requestInfo = new RequestInfo("clientedge","servicedirectory.getComponent", SERVICE_CLIENT_EDGE, 20000, requestParam, null);
            directoryService.send(requestInfo);
        } else {
            if (clientEdge == null) {
                Logger.error("onConnected :: Client edge socket is died");
                return;
            }

            // Ceiling division by the slot size, e.g. 120 entries: 120/50 is 2, 2*50=100 < 120, so
            // 3 slots; 100 entries give exactly 2.
            totalSlot = (currentContactListToSync.size()/MAX_SIZE_FOR_CONTACT_SYNC);
            Logger.data("currentContactListToSync size : "+currentContactListToSync.size());
            Logger.data("total slot : "+totalSlot);
            totalSlot = (totalSlot*MAX_SIZE_FOR_CONTACT_SYNC < currentContactListToSync.size()) ? totalSlot+1 : totalSlot;
            Logger.data("total slot : "+totalSlot);

            Random random = new Random();
            for(int i=0; i<totalSlot; i++){
                ArrayList<Map<String, String>> arrayList = getContactArrayList( i * MAX_SIZE_FOR_CONTACT_SYNC);
                // An empty slot is counted as done so currentSlot can still reach totalSlot.
                if(arrayList == null){
                    Logger.error("Got null value instead of contact list. Will try again");
                    currentSlot++;
                    checkAndUpdate();
                    continue;
                }

                Logger.data("SyncManager :: onConnected :: list size : "+arrayList.size());

                RequestParam requestParam = VimoRequestParam.myParam();
                requestParam.addParam("contactlist", arrayList);

                int requestId;
                do {
                    // Picks an id from 5000 to 49999 and retries until it is not already used by a
                    // pending batch.
                    requestId = random.nextInt(50000 - 5000) + 5000;
                } while (requestedParamInfo.containsKey(requestId));
                requestedParamInfo.put(requestId, arrayList);
                RequestInfo requestInfo = new RequestInfo(componentName, "contacts.syncUserContacts",
                        requestId, 20000, requestParam, null);
                clientEdge.send(requestInfo);
            }
        }
    }

    @Override
    public void onDisconnected(String componentName) {
        Logger.method(this, "onDisconnected");
        // The component name check routes the directory socket's disconnect here even after
        // connectClientedge set isDirectoryLookup to false.
        if(isDirectoryLookup || DS_COMPONENT_KEY.equals(componentName)){
            // A disconnect started by the app, as after receiving the clientedge details, only
            // drops the reference; any other ends the run.
            if(directoryService == null || directoryService.isDisconnectedByApp()){
                directoryService = null;
            } else{
                Logger.error("Directory service is not disconnected by client");
                directoryService = null;
                stopService("DS comp network is disconnected");
            }
        } else {
            // An app-initiated clientedge disconnect, as from checkAndUpdate, ends the run; an
            // unexpected one goes through checkAndUpdate, which stops the run when slots remain
            // unanswered.
            if (clientEdge == null || clientEdge.isDisconnectedByApp()) {
                clientEdge = null;
                stopService("Interface :: onDisconnected");
            } else {
                checkAndUpdate();
            }
        }
    }

    @Override
    public void onFailure(String componentName, String message, int reason, int reqId) {
        // In the lookup phase a connected socket is disconnected and left to onDisconnected;
        // otherwise the connection is cleared and the run stops.
        if(isDirectoryLookup){
            if(directoryService == null){
                stopService(message);
            } else if(directoryService.isConnected()){
                directoryService.disconnect();
            } else{
                directoryService.clearConnection();
                directoryService = null;
                stopService(message);
            }
        } else{
            // In the clientedge phase a failed request still counts as an answered slot.
            currentSlot++;
            failureCount++;
            checkAndUpdate();
        }

    }

    @Override
    public void onSuccess(String componentName, Object data, int reqId) {
        Logger.method(this, "onSuccess :: componentname :: "+reqId);
        if(isDirectoryLookup){
            if(VimoSocketNetwork.network().getJsonObject(data) != null) {
                // Parse failures are routed to this class's onFailure, which takes the lookup
                // branch while isDirectoryLookup is true.
                ComponentInfo componentInfo = (ComponentInfo) VimoSocketNetwork.network().processServerResponse(data, new ConnectionListener() {
                    @Override
                    public void onFailure(String message, int errorCode, int requestId) {
                        ContactSyncManager.this.onFailure(componentName, message, errorCode, requestId);
                    }

                    @Override
                    public void onSuccess(Object response, int requestId) {

                    }
                }, reqId);
                if(componentInfo != null) {
                    Logger.data("info data :: " + componentInfo.getComponentIp());
                    if(directoryService != null){
                        // The directory socket is closed before connecting to clientedge, so only
                        // one component socket is in use at a time.
                        directoryService.disconnect();
                    }
                    connectClientedge(componentInfo);
                }
            } else{
                if(directoryService != null){
                    directoryService.disconnect();
                }
                stopService("Received ce info is invalid");
            }
        } else {
            // Every clientedge answer, whether usable or not, advances the slot count by one.
            currentSlot++;
            Logger.message("Received response from for contact sync");
            if(data == null){
                failureCount++;
            } else{
                if(VimoSocketNetwork.network().getJsonObject(data) != null){
                    Object object = VimoSocketNetwork.network().processServerResponse(data, new ConnectionListener() {
                        @Override
                        public void onFailure(String message, int errorCode, int requestId) {
                            failureCount++;
                        }

                        @Override
                        public void onSuccess(Object response, int requestId) {

                        }
                    },reqId);
                    if(object != null){
                        // The parsed answer is treated as the list of registered numbers; only
                        // non-empty lists are passed on.
                        ArrayList<String> arrayList = new ArrayList<>((ArrayList<String>) object);
                        if(arrayList.size() > 0){
                            ContactsManager.getManager().addRegisteredNumbers(arrayList);
                        }
                        // The batch is marked synced whenever parsing produced an object,
                        // including an empty list.
                        markBatchSynced(reqId);
                    }
                } else{
                    failureCount++;
                }
            }
            checkAndUpdate();
        }
    }

    //endregion

    //region :: Private helper methods
    private ArrayList<Map<String, String>> getContactArrayList(int offset) {
        int toIndex = offset + MAX_SIZE_FOR_CONTACT_SYNC;
        // The end index is clamped to the list size, e.g. 120 entries at offset 100 end at 120,
        // not 150.
        if(totalSlot == 1 || toIndex > currentContactListToSync.size()){
            toIndex = currentContactListToSync.size();
        }

        int fromIndex = offset;
        // Skip entries already appended to the previous slot for the same contact
        if(offset > 0){
            String previousId = currentContactListToSync.get(offset-1).get("id");
            for(int k=0; fromIndex<toIndex && k<6 && currentContactListToSync.get(fromIndex).get("id").equalsIgnoreCase(previousId); k++){
                fromIndex++;
            }
        }

        List<Map<String, String>> arrayList = new ArrayList<>(currentContactListToSync.subList(fromIndex, toIndex));

        // Keep following entries of the same contact in this slot
        if(arrayList.size() > 0 && currentContactListToSync.size() >= toIndex){
            String currentId = arrayList.get(arrayList.size()-1).get("id");
            // Appends up to six following entries with the same id as this slot's last entry, so a
            // contact's numbers are split only when more than six overflow.
            for(int j=toIndex, k=0; j<currentContactListToSync.size() && k<6; j++, k++) {
                Map<String, String> map = currentContactListToSync.get(j);
                if (map.get("id").equalsIgnoreCase(currentId)) {
                    arrayList.add(map);
                } else{
                    break;
                }
            }
        }

        // Null marks a slot left empty after skipping, handled in onConnected by counting it done.
        if(arrayList.size() > 0){
            return new ArrayList<>(arrayList);
        } else{
            return null;
        }
    }

    /**
     * Marks each contact in the answered batch as synced, then forgets the batch.
     */
    private void markBatchSynced(int reqId){
        Logger.method(this, "updateSyncStatus");

        List<Map<String, String>> value = requestedParamInfo.get(reqId);
        if(value != null && value.size() > 0){
            // One contact's entries are adjacent, so comparing with the previous id calls
            // updateSyncedCompleted once per contact; ids carry a trailing space that trim removes
            // before parsing.
            long prevId = -1, currentId;

            for(Map<String, String> data : value){
                currentId = Long.valueOf((data.get("id")+"").trim());
                if(currentId != prevId){
                    ContactsManager.getManager().updateSyncedCompleted(currentId);
                    prevId = currentId;
                }
            }
        }

        // Removed even when no batch was found, keeping the map limited to outstanding requests.
        requestedParamInfo.remove(reqId);
    }

    private synchronized void checkAndUpdate() {
        // While slots are still unanswered, only the connection is checked; a lost connection ends
        // the run.
        if (clientEdge != null && currentSlot != totalSlot) {
            if (!clientEdge.isConnected()) {
                stopService("CE component is not in connected state");
            }
            return;
        } else if (currentSlot == -1) {
            Logger.error("Sync Manager :: duplicate check");
            return;
        } else if(currentSlot == totalSlot){
            // The flag is set when all slots are counted, whatever failureCount is.
            if(!PreferenceManager.getPreference().getBoolean("contactSyncDone")){
                Logger.message("Contact Sync :: check :: ");
                PreferenceManager.getPreference().addPreference("contactSyncDone", true);
            }
        }

        // Marks completion as handled before disconnecting, so later calls do not repeat it.
        currentSlot = -1;
        if (clientEdge != null) {
            // A connected socket is disconnected by the app, and onDisconnected then calls
            // stopService; otherwise the run stops here.
            if (clientEdge.isConnected()) {
                clientEdge.disconnect();
            } else {
                clientEdge.clearConnection();
                clientEdge = null;
                stopService("CE component connection is not connection");
            }
        } else{
            stopService("CE reference is null");
        }

        // The completion broadcast is sent only while the app is in the foreground.
        if(AppController.isRunningInForeground()){
            Intent intent = new Intent("contactReceiver");
            intent.putExtra("contact", true);
            intent.putExtra("loadStatus", 10);
            ViMoNetApplication.getApplication().sendBroadcast(intent);
        }
    }
    //endregion
}
