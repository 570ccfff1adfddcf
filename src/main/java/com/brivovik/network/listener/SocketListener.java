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
     * @param url url of the server is returning
     */
    public abstract void onConnected(String url);

    /**
     * This abstract method implementation is communicating about the connection has disconnected with
     * the socket server
     *
     * @param url url of the server is returning
     */
    public abstract void onDisconnected(String url);

    /**
     * This abstract method implementation is communicating about to the response of corresponding the
     * request have been received from the server event wise
     *
     * @param url        url of the server is returning
     * @param errorMsg   error message which received into listener
     * @param errorCode  error code which received into listener from server, network
     * @param eventIndex event index of the socket when emitting, sending message
     */
    public abstract void onFailure(String url, String errorMsg, int errorCode, int eventIndex);

    /**
     * This abstract method implementation is communicating about to the received to server or to client event wise
     *
     * @param url               url of the server is returning
     * @param socketIoMessage   receiving from socket server response goes here in this listener
     * @param eventIndex        This is the event index value will be returned for identified the event what is emitted
     */
    public abstract void onSuccess(String url, Object socketIoMessage, int eventIndex);

}
