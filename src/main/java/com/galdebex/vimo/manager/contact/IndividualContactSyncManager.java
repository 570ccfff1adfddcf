/*
 * Syncs one contact's phone numbers with a remote client edge service over sockets and hands the
 * numbers the server returns to a listener. startContactSync sends at once on a connected client
 * edge socket; otherwise it queues the request in pendingList and opens a directory service socket
 * to look up the client edge address. The lookup reply in onSuccess opens the client edge, and
 * onConnected moves every queued request into requestedList before sending it. Each client edge
 * reply or failure removes its id from requestedList and calls checkAndUpdate, which closes the
 * socket once nothing awaits a reply. isDirectoryLookup tells the shared socket callbacks which of
 * the two sockets an event belongs to.
 */
package com.galdebex.vimo.manager.contact;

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
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.listener.SocketListener;
import com.brivovik.network.manager.DsDomainManager;
import com.brivovik.network.model.ComponentInfo;
import com.brivovik.network.model.RequestInfo;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class IndividualContactSyncManager extends SocketListener implements AppVariables {

  /**
   * Shared instance returned by getInstance, created when the class loads.
   */
  public static final IndividualContactSyncManager ourInstance = new IndividualContactSyncManager();
  public final String DS_COMPONENT_KEY = "dsContact";
  /**
   * Requests waiting for a client edge connection, keyed by request id.
   */
  public Map<Integer, ContactSyncRequest> pendingList;
  /**
   * Requests already sent and awaiting a reply, keyed by the same id the server echoes back as
   * requestId.
   */
  public Map<Integer, ContactSyncRequest> requestedList;
  public SocketIO directoryService, clientEdge;
  /**
   * True from connectDirectoryService until connectClientedge; onDisconnected, onFailure and
   * onSuccess route on this flag, while onConnected routes on componentName.
   */
  public boolean isDirectoryLookup;

  public IndividualContactSyncManager() {
    directoryService = null;
    clientEdge = null;
    isDirectoryLookup = false;
    pendingList = new HashMap<>();
    requestedList = new HashMap<>();
  }

  /**
   * Called after each client edge reply or failure. A connected socket is closed once no request
   * awaits a reply; one that is already down is discarded and the queues are cleared.
   */
  private synchronized void checkAndUpdate() {
    Logger.method(this, "checkAndUpdate");
    if(clientEdge != null) {
      if(clientEdge.isConnected()) {
        // Requests still in flight keep the connection open so their replies can arrive.
        if (requestedList.isEmpty()) {
          clientEdge.disconnect();
        }
      } else {
        // The socket has already dropped, so it is released and nulled; the next startContactSync
        // then starts over with a directory lookup, and stopService drops queued and in-flight
        // requests without calling their listeners.
        clientEdge.clearConnection();
        clientEdge = null;
        stopService("ICS :: component connection is not connection");
      }
    } else {
      stopService("ICS :: reference is null");
    }
  }

  /**
   * Clears isDirectoryLookup before connecting, so every later callback is handled as a client
   * edge event; a missing domain clears both queues instead.
   */
  private synchronized void connectClientedge(ComponentInfo info) {
    Logger.method(this, "connectClientedge");
    if(info != null && info.getDomain() != null) {
      isDirectoryLookup = false;
      Logger.data("ICS :: Component IP :: " + info.getDomain());
      clientEdge = new SocketIO(info.getDomain(), info.getNport(),
          "clientedge+contactSync", true, this);
      clientEdge.connect();
    } else {
      Logger.error("ICS :: Received invalid clientedge component detail");
      stopService("ICS :: component info is not available");
    }
  }

  /**
   * The flag is set before connect so the connection's callbacks take the lookup branches;
   * DS_COMPONENT_KEY is the name onConnected matches to tell this socket apart.
   */
  private synchronized void connectDirectoryService() {
    isDirectoryLookup = true;
    directoryService = new SocketIO(
        DsDomainManager.getManager().myDomain(), COMP_PORT, DS_COMPONENT_KEY, true, this);
    directoryService.connect();
  }

  public static IndividualContactSyncManager getInstance() { return ourInstance; }

  /**
   * Builds one map per phone number, each repeating the contact id, with a space appended, and the
   * name; a contact with two numbers yields two maps that differ only in "number".
   */
  private ArrayList<Map<String, String>> getList(ContactObject contact, ArrayList<PhoneNumber> phoneNumbers) {
    ArrayList<Map<String, String>> list = new ArrayList<>();
    for (PhoneNumber obj : phoneNumbers) {
      Map<String, String> params = new HashMap<>();
      params.put("id", contact.getContactId() + " ");
      params.put("name", contact.getName());
      params.put("number", obj.getPhNumber());
      list.add(params);
    }
    return list;
  }

  /**
   * Only empties the two queues; sockets are left as they are and no listener is told.
   */
  private synchronized void stopService(String reason) {
    Logger.method(this, "stopService :: " + reason);
    pendingList.clear();
    requestedList.clear();
  }

  /**
   * On the directory socket it asks for a clientedge component, marked dev when that preference is
   * set, for the user's country, under request id SERVICE_CLIENT_EDGE; on the client edge socket
   * it flushes every queued request.
   */
  @Override
  public void onConnected(String componentName) {
    Logger.method(this, "onConnected");
    if (componentName == null) {
      Logger.error("ICS :: onConnected :: Received null component name");
    } else if (componentName.equals(DS_COMPONENT_KEY)) {
      if (directoryService == null) {
        Logger.error("ICS :: onConnected :: Directory Service Socket is died");
      } else {
        RequestParam reqObj = new RequestParam();
        reqObj.addParam("componentName", "clientedge");
        if (PreferenceManager.getPreference().getBoolean("isDevComponent")) {
          reqObj.addParam("componentStatus", "dev");
        }
        reqObj.addParam("isoCountryCode",
            VimoDataManager.getManager().getIsoCountryCode());
        RequestInfo reqInfo = new RequestInfo("clientedge",
            "servicedirectory.getComponent", SERVICE_CLIENT_EDGE,
            20000, reqObj, null);
        directoryService.send(reqInfo);
      }
    } else {
      if (clientEdge == null) {
        Logger.error("ICS :: onConnected :: Client edge socket is died");
      } else {
        // A copy is iterated so pendingList can be cleared, and every entry goes into
        // requestedList before any send, so each request is already tracked when its reply or
        // failure comes back.
        Map<Integer, ContactSyncRequest> tempList = new HashMap<>(pendingList);
        Set<Integer> keys = tempList.keySet();
        for (Integer key : keys) {
          requestedList.put(key, tempList.get(key));
        }
        pendingList.clear();
        for (int requestId : keys) {
          ContactSyncRequest request = tempList.get(requestId);
          RequestParam reqObj = VimoRequestParam.myParam();
          reqObj.addParam("contactlist", getList(ContactSyncRequest.getContact(request),
              ContactSyncRequest.getPhoneNumbers(request)));
          // The request's own id is sent so onSuccess and onFailure can find it in requestedList.
          RequestInfo reqInfo = new RequestInfo(componentName, "contacts.syncUserContacts",
              ContactSyncRequest.getRequestId(request), 20000, reqObj, null);
          clientEdge.send(reqInfo);
        }
      }
    }
  }

  /**
   * For the directory socket, queues are cleared only when it dropped without the app closing it;
   * for the client edge, an app-closed or missing socket clears everything, and any other drop
   * goes through checkAndUpdate.
   */
  @Override
  public void onDisconnected(String componentName) {
    Logger.method(this, "onDisconnected");
    if (isDirectoryLookup) {
      if(directoryService != null && !directoryService.isDisconnectedByApp()) {
        Logger.error("ICS :: Directory service is not disconnected by client");
        stopService("ICS :: DS comp network is disconnected");
      }
      directoryService = null;
    } else {
      if(clientEdge == null || clientEdge.isDisconnectedByApp()) {
        clientEdge = null;
        stopService("ICS :: Interface :: onDisconnected");
      } else {
        checkAndUpdate();
      }
    }
  }

  /**
   * A connected directory socket is only disconnected here; one already down is released and the
   * queues cleared. A client edge failure drops just that request id, without calling its
   * listener.
   */
  @Override
  public void onFailure(String componentName, String failureData, int errorCode, int requestId) {
    if (isDirectoryLookup) {
      if(directoryService == null) {
        stopService(failureData);
      } else if(directoryService.isConnected()) {
        directoryService.disconnect();
      } else {
        directoryService.clearConnection();
        directoryService = null;
        stopService(failureData);
      }
    } else {
      requestedList.remove(requestId);
      checkAndUpdate();
    }
  }

  @Override
  public void onSuccess(String componentName, Object response, int requestId) {
    Logger.method(this, "onSuccess :: componentname :: " + requestId);
    if(isDirectoryLookup) {
      // A lookup reply that parses as JSON closes the directory socket and is turned into a
      // ComponentInfo; if none comes back, the queued requests stay in pendingList.
      if (VimoSocketNetwork.network().getJsonObject(response) != null) {
        if(directoryService != null) {
          directoryService.disconnect();
        }
        ComponentInfo info = (ComponentInfo) VimoSocketNetwork.network()
            .processServerResponse(response, new ConnectionListener() {
              @Override
              public void onSuccess(Object response, int id) {

              }

              @Override
              public void onFailure(String failureData, int errorCode, int requestId) {
                IndividualContactSyncManager.this.onFailure(componentName, failureData, errorCode, requestId);
              }
            }, requestId);
        if(info != null) {
          Logger.data("ICS :: info data :: " + info.getComponentIp());
          connectClientedge(info);
        }
      } else {
        if(directoryService != null) {
          directoryService.disconnect();
        }
        stopService("ICS :: Received ce info is invalid");
      }
    } else {
      Logger.message("ICS :: Received response from for contact sync");
      // A null reply drops its request without calling the listener.
      if (response == null) {
        Logger.error("ICS :: Received invalid response for " + requestId);
        requestedList.remove(requestId);
      } else if (VimoSocketNetwork.network().getJsonObject(response) != null) {
          Object result = VimoSocketNetwork.network()
              .processServerResponse(response, new ConnectionListener() {
                @Override
                public void onSuccess(Object response, int requestId) {

                }

                @Override
                public void onFailure(String failureData, int errorCode, int requestId) {
                  IndividualContactSyncManager.this.onFailure(componentName, failureData, errorCode, requestId);
                }
              }, requestId);
          // A list result is copied, passed to ContactsManager when non-empty, and handed to the
          // listener even when empty; a reply with two numbers sends both to addRegisteredNumbers
          // and to the listener.
          if (result instanceof ArrayList) {
            ArrayList numbers = new ArrayList<>((ArrayList) result);
            if(numbers.size() > 0) {
              ContactsManager.getManager().addRegisteredNumbers(numbers);
            }
            ContactSyncRequest request = requestedList.get(requestId);
            if(request != null) {
              ContactSyncRequest.getListener(request).individualContactSyncCompleted(numbers);
            }
            requestedList.remove(requestId);
          } else if (result != null) {
            onFailure(componentName, "error", -1, requestId);
          }
      } else {
        requestedList.remove(requestId);
      }
      // Runs after every client edge reply so the socket closes once requestedList empties.
      checkAndUpdate();
    }
  }

  /**
   * A null contact is ignored; a contact with no numbers is marked IS_SYNCED in the database
   * without any network call.
   */
  public void startContactSync(ContactObject contact, ArrayList<PhoneNumber> phoneNumbers, IndividualContactSyncListener listener) {
    Logger.method(this, "startContactSync");
    if (contact == null) {
      Logger.error("ICS :: startContactSync :: Invalid contact object to be synced");
      return;
    }
    if (phoneNumbers == null || phoneNumbers.size() == 0) {
      Logger.error("ICS :: startContactSync :: Invalid numbers to be synced");
      DatabaseHandler.dbHandler().updateColumnStatus(contact.getContactIdInPhoneBook(), "IS_SYNCED");
      return;
    }
    Logger.message("ICS :: startContactSync :: All fine :: CE " + clientEdge + "          ds :: " + directoryService);
    ContactSyncRequest request = new ContactSyncRequest(listener);
    ContactSyncRequest.setContact(request, contact);
    ContactSyncRequest.setPhoneNumbers(request, phoneNumbers);
    // A client edge that is no longer connected is released; the request is queued here and queued
    // again under the same id below, which just overwrites it.
    if (clientEdge != null && !clientEdge.isConnected()) {
      Logger.message("ICS :: startContactSync :: Client edge reference is available");
      clientEdge.clearConnection();
      clientEdge = null;
      pendingList.put(ContactSyncRequest.getRequestId(request), request);
    }
    // A new lookup starts only when no directory socket exists, so a lookup already running also
    // serves this queued request.
    if (clientEdge == null) {
      if (directoryService != null && !directoryService.isConnected()) {
        Logger.message("ICS :: startContactSync :: ds reference is available");
        directoryService.clearConnection();
        directoryService = null;
      }
      pendingList.put(ContactSyncRequest.getRequestId(request), request);
      if (directoryService == null) {
        Logger.message("ICS :: startContactSync :: ds is null and going to connect");
        connectDirectoryService();
      }
    } else {
      // The socket is connected: the request is sent at once and tracked for its reply.
      Logger.message("ICS :: startContactSync :: Sending individual contact sync request");
      RequestParam reqObj = VimoRequestParam.myParam();
      reqObj.addParam("contactlist", getList(contact, phoneNumbers));
      RequestInfo reqInfo = new RequestInfo("clientedge",
          "contacts.syncUserContacts", ContactSyncRequest.getRequestId(request),
          20000, reqObj, null);
      clientEdge.send(reqInfo);
      requestedList.put(ContactSyncRequest.getRequestId(request), request);
    }
  }

  /**
   * One sync request: contact, numbers, callback and the id used to match the server's reply; it
   * is an inner class so its constructor can check both of the manager's queues for ids in use.
   */
  public class ContactSyncRequest {

    public ContactObject contact;
    public ArrayList<PhoneNumber> phoneNumbers;
    public IndividualContactSyncListener listener;
    public int requestId;

    public ContactSyncRequest(IndividualContactSyncListener listener) {
      this.listener = listener;
      // nextInt(45000) gives 0–44999, so ids fall in 5000–49999; an id still in use is drawn again.
      do {
        requestId = new Random().nextInt(45000) + 5000;
      } while (pendingList.containsKey(requestId) || requestedList.containsKey(requestId));
    }

    public static ContactObject getContact(ContactSyncRequest syncObject){
      return syncObject.contact;
    }

    /**
     * Returns the stored list as a raw ArrayList, which getList accepts for its typed parameter.
     */
    public static ArrayList getPhoneNumbers(ContactSyncRequest syncObject){
      return syncObject.phoneNumbers;
    }

    public static int getRequestId(ContactSyncRequest syncObject){
      return syncObject.requestId;
    }

    public static IndividualContactSyncListener getListener(ContactSyncRequest syncObject){
      return syncObject.listener;
    }

    /**
     * Each setter returns the value it stored.
     */
    public static ContactObject setContact(ContactSyncRequest syncObject, ContactObject contact){
      syncObject.contact = contact;
      return contact;
    }

    public static ArrayList setPhoneNumbers(ContactSyncRequest syncObject, ArrayList phoneNumbers){
      syncObject.phoneNumbers = phoneNumbers;
      return phoneNumbers;
    }
  }
}
