/*
 * Turns an incoming-call payload into a status report sent to the call manager host named in that
 * payload. processPayload registers the shared callManager instance as the SIP listener and
 * validates the payload. It then either connects at once, when SIP is registered or the microphone
 * is denied, or keeps the payload pending until sipRegistrationState reports success or failure.
 * connectCallManager consumes the pending payload and opens one SocketIO per callId, kept in
 * stackForSocket. onConnected sends this device's registration state, and the server's answer, a
 * failure or a disconnect then tears that socket down.
 */
package com.galdebex.vimo.sip;

import com.galdebex.vimo.R;
import com.galdebex.vimo.notifications.NotificationManager;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.utils.AppVariables;
import com.brivovik.contacts.manager.ContactPreferences;
import com.brivovik.network.SocketIO;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.SocketListener;
import com.brivovik.network.manager.AppController;
import com.brivovik.network.model.RequestInfo;
import com.brivovik.network.model.RequestParam;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.SipManagerListener;
import com.brivovik.sipmno.SipVariables;

import java.util.HashMap;
import java.util.Map;

/**
 * The socket callbacks and the SIP registration callback all arrive on the one static instance, so
 * incomingCallPayload and stackForSocket are shared between them.
 */
public class IncomingCallManager extends SocketListener implements AppVariables, SipVariables, SipManagerListener {
    public static IncomingCallManager callManager = new IncomingCallManager();
    /**
     * Maps a callId to its open call manager socket, because socket callbacks only identify the
     * connection by the componentId given at construction (the callId).
     */
    public Map<String, SocketIO> stackForSocket = new HashMap<>();
    /**
     * Holds at most one pending payload; non-null means a connection is still owed for it.
     */
    public Map<String, String> incomingCallPayload;

    /**
     * Does nothing when no payload is pending. Otherwise it nulls the payload after connecting, so
     * a later registration callback cannot open a second socket for the same call.
     */
    private void connectCallManager() {
        Logger.method(this, "connectCallManager :: " + incomingCallPayload);
        if (incomingCallPayload != null) {
            // Only blankness of the port is checked before this, so a non-numeric callManagerPort
            // makes Integer.parseInt throw NumberFormatException here.
            SocketIO vimoSocket = new SocketIO(incomingCallPayload.get("callManagerDomain"), Integer.parseInt(incomingCallPayload.get("callManagerPort")), incomingCallPayload.get("callId"), true, callManager);
            stackForSocket.put(incomingCallPayload.get("callId"), vimoSocket);
            vimoSocket.connect();
            incomingCallPayload = null;
        }
    }

    /**
     * Returns true for null, empty or whitespace-only text, e.g. "  " is invalid.
     */
    private boolean isInvalidString(String inputText) {
        return inputText == null || inputText.trim().length() == 0;
    }

    private void processIncomingCall(Map<String, String> payloadMap) {
        Logger.method(this, "processIncomingCall");
        // Clears any earlier pending payload first, so an invalid new payload leaves nothing
        // pending.
        incomingCallPayload = null;
        // Without microphone access SIP is not started. A valid payload is still connected
        // immediately, so the server hears about the call with whatever registration state SIP
        // currently has.
        if (!SipHandler.hasMicrophoneAccess()) {
            Logger.error("Incoming Call Manager :: App doesn't have microphone access");
            // Same three required fields as the microphone-granted branch: port, domain and callId
            // must all be non-blank.
            if (payloadMap != null && !isInvalidString(payloadMap.get("callManagerPort")) && !isInvalidString(payloadMap.get("callManagerDomain")) && !isInvalidString(payloadMap.get("callId"))) {
                incomingCallPayload = payloadMap;
            }
            NotificationManager.getManager().sendGeneralNotification(ViMoNetApplication.getApplication().getString(R.string.alert), ViMoNetApplication.getApplication().getString(R.string.cs_need_access_for_record_audio), null);
            connectCallManager();
        } else {
            if (payloadMap == null) {
                Logger.error("Incoming Call Manager :: Received null payload to process incoming call request");
            } else if (isInvalidString(payloadMap.get("callManagerPort")) || isInvalidString(payloadMap.get("callManagerDomain")) || isInvalidString(payloadMap.get("callId"))) {
                Logger.error("Incoming Call Manager :: Received invalid payload to process incoming call request");
            } else {
                // The payload stays pending until startSipIfNotRunning or a later
                // sipRegistrationState callback connects it.
                incomingCallPayload = payloadMap;
                Logger.message("Incoming Call Manager :: Added valid payload to process incoming call request");
                startSipIfNotRunning();
            }
        }
    }

    /**
     * Entry point for incoming-call payloads; the listener must be set before processing so
     * registration callbacks triggered by starting SIP reach this instance.
     */
    public static void processPayload(Map<String, String> payloadMap) {
        SipManager.getManager().setSipListener(callManager);
        callManager.processIncomingCall(payloadMap);
    }

    private void startSipIfNotRunning() {
        Logger.method(this, "startSipIfNotRunning");
        Logger.message("Incoming Call Manager :: Current SIP status :: " + SipManager.getManager().getCurrentStatus());
        // Registered means connect now. In progress means wait, because sipRegistrationState will
        // connect on success or failure. Any other state starts SIP, and the payload waits for the
        // resulting registration broadcast.
        if (SipManager.getManager().getCurrentStatus() == SipManager.REGISTRATION_SUCCESS) {
            Logger.message("Incoming Call Manager :: Current sip status is success");
            connectCallManager();
        } else if (SipManager.getManager().getCurrentStatus() == SipManager.REGISTRATION_PROGRESS) {
            Logger.message("Incoming Call Manager :: Current sip status is progress");
        } else {
            Logger.error("Incoming Call Manager :: SIP service is not running. Going to start now...");
            SipHandler.getSipHandler().startSipWithConfiguration(null);
        }
    }

    @Override
    public void onConnected(String componentId) {
        Logger.method(this, "onConnected :: comp name :: " + componentId);
        // Ignores connections not opened by connectCallManager.
        SocketIO vimoSocket = stackForSocket.get(componentId);
        if (vimoSocket != null) {
            RequestParam param = VimoRequestParam.myParam();
            param.addParam("callId", componentId);
            String domain = SipManager.getManager().getRegisteredDomain();
            Logger.data("Incoming Call Manager :: Registered domain :: " + domain);
            // Reports isConnected 1 only when registration succeeded and the registered domain is
            // non-blank; otherwise 0 with no switch fields.
            if (SipManager.getManager().getCurrentStatus() == SipManager.REGISTRATION_SUCCESS && domain != null && domain.trim().length() > 0) {
                Logger.message("Incoming Call Manager :: SIP registered with " + domain);
                param.addParam("isConnected", 1);
                ContactPreferences preferences = ContactPreferences.getPreference();
                // Preferences are tried in a fixed order: vimoSwitchTempIp, then
                // vimoSwitchIoErrorDomain (sending vimoSwitchIoErrorIp), then vimoSwitchDomain
                // (sending vimoSwitchIp). If none is set, the registered domain itself is sent as
                // vimoSwitchIp with no domain parameter.
                if (preferences.getString("vimoSwitchTempIp") != null) {
                    param.addParam("domain", domain);
                    param.addParam("vimoSwitchIp", preferences.getString("vimoSwitchTempIp"));
                } else if (preferences.getString("vimoSwitchIoErrorDomain") != null) {
                    param.addParam("domain", domain);
                    param.addParam("vimoSwitchIp", preferences.getString("vimoSwitchIoErrorIp"));
                } else if (preferences.getString("vimoSwitchDomain") != null) {
                    param.addParam("domain", domain);
                    param.addParam("vimoSwitchIp", preferences.getString("vimoSwitchIp"));
                } else {
                    param.addParam("vimoSwitchIp", domain);
                }
            } else {
                param.addParam("isConnected", 0);
            }
            // Sent in both the connected and the not-connected case.
            param.addParam("reachable", AppController.getConnectedNetwork());
            RequestInfo info = new RequestInfo(componentId, RequestID.ServiceUpdateSipStatus.myRpc(), RequestID.ServiceUpdateSipStatus.myReqId(), 20000, param, null);
            vimoSocket.send(info);
        }
    }

    @Override
    public void onDisconnected(String componentId) {
        Logger.method(this, "onDisconnected");
        // Clears and forgets the socket; also called directly for unknown or already-closed
        // sockets, so the remove must tolerate a missing key.
        SocketIO vimoSocket = stackForSocket.get(componentId);
        if (vimoSocket != null) {
            vimoSocket.clearConnection();
        }
        stackForSocket.remove(componentId);
    }

    @Override
    public void onFailure(String componentId, String errorMessage, int errorCode, int requestId) {
        Logger.method(this, "onFailure");
        SocketIO vimoSocket = stackForSocket.get(componentId);
        // A connected socket is disconnected; otherwise the entry is cleaned up directly through
        // onDisconnected.
        if (vimoSocket != null) {
            if (vimoSocket.isConnected()) {
                vimoSocket.disconnect();
            } else {
                onDisconnected(componentId);
            }
        } else {
            onDisconnected(componentId);
        }
    }

    @Override
    public void onSuccess(String componentId, Object data, int requestId) {
        Logger.method(this, "onSuccess");
        // The status report needs just one reply, so a success is handled exactly like a failure:
        // the socket is closed and forgotten.
        SocketIO vimoSocket = stackForSocket.get(componentId);
        if (vimoSocket != null) {
            if (vimoSocket.isConnected()) {
                vimoSocket.disconnect();
            } else {
                onDisconnected(componentId);
            }
        } else {
            onDisconnected(componentId);
        }
    }

    @Override
    public void sipRegistrationState(int currentstate, String smessage) {
        Logger.method(this, "currentstate :" + currentstate + " : smessage :" + smessage);
        // Acts only while a payload is pending. Both success and failure connect, so the server
        // gets isConnected 1 or 0 from onConnected, while other states such as progress keep
        // waiting.
        if (incomingCallPayload != null && incomingCallPayload.size() > 0) {
            switch (currentstate) {
                case SipManager.REGISTRATION_SUCCESS:
                case SipManager.REGISTRATION_FAILED:
                    connectCallManager();
                    break;
                default:
                    Logger.error("Incoming Call Manager :: sipRegistrationState :: currentState :: " + currentstate);
                    break;
            }
        }
    }
}
