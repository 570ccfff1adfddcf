package com.brivovik.network.listener;

/**
 * This is the communication interface to handle preApi, API and socket events callbacks.
 */
public interface ConnectionListener extends NetworkCodes {

    /**
     * This interface method will provide success callback to all requests like preApi, API, Socket
     * @param response contains json string when receives from preApi, API, or the socket message object
     * @param requestType integer value to investigate what api call has received success
     */
    void onSuccess(Object response, int requestType);

    /**
     * This interface method will provide failure callbacks to all requests like preApi, API, Socket
     * @param responseMessage Message for the failure
     * @param responseCode response code from the server or networking
     * @param requestType integer value to investigate what api call has received failure
     */
    void onFailure(String responseMessage, int responseCode, int requestType);
}
