/*
 * Fetches an auth token and then the SIP switch configuration over the socket network, and starts
 * the SIP stack with that configuration. startSwitchHandler begins the chain. A successful token
 * response stores the token and requests the switch info. A successful switch response saves the
 * address, port and TLS choice into contact preferences, then hands the ComponentInfo to
 * SipHandler. The loading flags kept on SipHandler mark which request is in flight and block
 * duplicate sends, and failures other than a network-down error retry after four seconds on a new
 * thread.
 */
package com.galdebex.vimo.sip;

import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.AppVariables;
import com.brivovik.contacts.manager.ContactPreferences;
import com.brivovik.network.NetworkManager;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.listener.NetworkCodes;
import com.brivovik.network.model.ComponentInfo;
import com.brivovik.network.model.RequestParam;
import com.brivovik.sipmno.SipVariables;

public class SwitchHandlerService implements ConnectionListener,
        SipVariables, AppVariables {

    /**
     * Eagerly created shared instance returned by switchHandler(); both requests register it as
     * their response listener.
     */
    public static SwitchHandlerService instanceSwitchHandler = new SwitchHandlerService();

    public static SwitchHandlerService switchHandler() {
        return instanceSwitchHandler;
    }


    /**
     * The flag is set before sending so that startSwitchHandler and the retry threads skip a
     * second token request while this one is pending.
     */
    private void loadAuthToken() {
        Logger.method(this, "loadAuthToken");
        SipHandler.getSipHandler().setLoadingAuthToken(true);
        VimoSocketNetwork.send(VimoRequestParam.myParam(), RequestID.ServiceAuthToken,
                20000, "authorization", this);
    }

    private void loadVimoSwitchInfo() {
        Logger.method(this, "loadVimoSwitchInfo");
        SipHandler.getSipHandler().setLoadingVimoSwitch(true);
        RequestParam param = VimoRequestParam.myParam();
        // The extra sip flag is the only parameter added to the common set; the success body for
        // this request is cast to ComponentInfo in onSuccess.
        param.addParam("sip", true);
        VimoSocketNetwork.send(param, RequestID.ServiceVimoSwitch,
                20000, "vimoswitch", this);
    }


    @Override
    public void onFailure(String message, int errorCode, int requestId) {
        Logger.method(this, "onFailure : request id : " + requestId);
        Logger.error(message);
        // The token flag is cleared for every failed request, including switch failures, so a
        // later startSwitchHandler call may start a new token request.
        SipHandler.getSipHandler().setLoadingAuthToken(false);
        if (requestId == RequestID.ServiceAuthToken.myReqId()) {
            // On a network-down error nothing is scheduled, and the chain only restarts when
            // startSwitchHandler is called again.
            if (errorCode == NetworkCodes.EC_NETWORK_DOWN) {
                Logger.message("EC_NETWORK_DOWN :: Not going to reschedule" +
                        " Service AuthToken");
                return;
            }
            // Retries after 4000 ms on its own thread; the flag check drops the retry if another
            // caller already started a token request during the wait.
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(4000);
                        if (!SipHandler.getSipHandler().isLoadingAuthToken()) {
                            loadAuthToken();
                        }
                    } catch (InterruptedException e) {
                        Logger.error("VSipHandler :: onFailure :: " + e.toString());
                    }
                }
            }.start();
        }
        else {
            // Same pattern as the token branch: clear the switch flag, give up on network-down,
            // otherwise retry after 4000 ms unless a switch request started meanwhile.
            SipHandler.getSipHandler().setLoadingVimoSwitch(false);
            if (errorCode == NetworkCodes.EC_NETWORK_DOWN) {
                Logger.message("EC_NETWORK_DOWN :: Not going to reschedule" +
                        " Service VimoSwitch");
                return;
            }
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(4000);
                        if (!SipHandler.getSipHandler().isLoadingVimoSwitch()) {
                            loadVimoSwitchInfo();
                        }
                    } catch (InterruptedException e) {
                        Logger.error("VSipHandler :: onFailure :: "
                                + e.toString());
                    }
                }
            }.start();
        }
    }

    @Override
    public void onSuccess(Object body, int requestId) {
        Logger.method(this, "onSuccess");
        // Cleared for switch responses too; the switch flag itself is cleared only after the SIP
        // stack has been started below.
        SipHandler.getSipHandler().setLoadingAuthToken(false);
        if (requestId == RequestID.ServiceAuthToken.myReqId()) {
            Logger.message("Received auth token info");
            // Yields the token string, or null for a response that cannot be used, which takes the
            // else branch.
            Object respObj = VimoSocketNetwork.network().
                    processServerResponse(body, this, requestId);
            if (respObj != null) {
                // Releases the socket component under the same authorization name that
                // loadAuthToken passed to send.
                NetworkManager.getManager().
                        destroySocketComponent("authorization");
                String token = (String) respObj;
                VimoDataManager.getManager().setToken(token);
                PreferenceManager.getPreference().addPreference("token",
                        VimoDataManager.getManager().getToken());
                // Chains straight into the switch request, which is how a token refresh started by
                // startSwitchHandler reaches the switch.
                loadVimoSwitchInfo();
            }
            else {
                Logger.error("SipHandler :: onsuccess :: received invalid " +
                        "response");
                // Retries immediately, without the 4000 ms delay used by onFailure.
                loadAuthToken();
            }
        }
        else {
            Logger.message("Trying to refresh SIP stack");
            ComponentInfo cmpInfo = (ComponentInfo) body;
            if (cmpInfo == null) {
                // A null body goes through onFailure with code -1, which clears the switch flag
                // and decides there whether to retry.
                onFailure("Received null Component Info", -1, requestId);
                return;
            }
            ContactPreferences pref = ContactPreferences.getPreference();
            // The component's token timestamp is what gets stored as the switch password.
            pref.addPreference("vimoSwitchPassword", cmpInfo.getTokenTimeStamp());
            pref.addPreference("vimoSwitchDomain", cmpInfo.getDomain());
            pref.addPreference("vimoSwitchIp", cmpInfo.getComponentIp());
            // A TLS port of 0 selects plain SIP. For example, tlsPort 0 with sipPort P stores P
            // with TLS off, while any nonzero TLS port is stored as the port with TLS on.
            if (cmpInfo.getTlsPort() == 0) {
                pref.addPreference("vimoSwitchPort", cmpInfo.getSipPort());
                pref.addPreference("vimoSwitchTlsEnabled", false);
            }
            else {
                pref.addPreference("vimoSwitchPort", cmpInfo.getTlsPort());
                pref.addPreference("vimoSwitchTlsEnabled", true);
            }
            SipHandler.getSipHandler().startSipWithConfiguration(cmpInfo);
            // Clearing the flag only after startSipWithConfiguration keeps further switch requests
            // blocked while the stack is being configured.
            SipHandler.getSipHandler().setLoadingVimoSwitch(false);
        }
    }


    /**
     * With refreshToken true and no token load running, the token request sets its flag, so the
     * check below skips the switch request and onSuccess sends it once the token arrives. With
     * refreshToken false and both flags clear, the switch info is requested at once with the
     * stored token. If either flag is set, no switch request is sent here.
     */
    public void startSwitchHandler(boolean refreshToken) {
        Logger.message("Loading token status :: " + SipHandler
                .getSipHandler().isLoadingAuthToken());
        if (refreshToken && !SipHandler.getSipHandler().isLoadingAuthToken()) {
            loadAuthToken();
        }
        Logger.message("Loading switch status :: " + SipHandler
                .getSipHandler().isLoadingVimoSwitch());
        if (!SipHandler.getSipHandler().isLoadingAuthToken()
                && !SipHandler.getSipHandler().isLoadingVimoSwitch()) {
            loadVimoSwitchInfo();
        }
    }


}
