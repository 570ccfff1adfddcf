package com.brivovik.network.listener;

/**
 * This interface methods are use to communicate the actions of the events of socket.io events like
 * connect to url, message received from server, failed when sending message
 */
public abstract class SocketListener {

    /**
     * This abstract method implementation is communicating about the connection has established with
     * the socket server
     *
     * @param componentName component name of the socket
     */
    public abstract void onConnected(String componentName);

    /**
     * This abstract method implementation is communicating about the connection has disconnected with
     * the socket server
     *
     * @param componentName component name of the socket
     */
    public abstract void onDisconnected(String componentName);

    /**
     * This abstract method implementation is communicating about to the response of corresponding the
     * request have been received from the server event wise
     *
     * @param componentName component name of the socket
     * @param errorMsg      error message which received into listener
     * @param errorCode     error code which received into listener from server, network
     * @param reqId         request id of the failed request, 0 when the connection itself failed
     */
    public abstract void onFailure(String componentName, String errorMsg, int errorCode, int reqId);

    /**
     * This abstract method implementation is communicating about to the received to server or to client event wise
     *
     * @param componentName component name of the socket
     * @param reply         reply received from the socket server
     * @param reqId         request id of the request this reply answers
     */
    public abstract void onSuccess(String componentName, Object reply, int reqId);

}
