package com.brivovik.network.model;

import com.brivovik.network.listener.ConnectionListener;

/**
 * One request to send over a SocketIO: the remote call, its parameters, the id its reply is
 * reported under and how long to wait for that reply (ms). With a listener the reply goes to that
 * listener, otherwise to the SocketListener of the socket.
 */
public class RequestInfo {

    private final String name;
    private final String rpc;
    private final int reqId;
    private final int timeout;
    private final RequestParam param;
    private final ConnectionListener listener;

    public RequestInfo(String name, String rpc, int reqId, int timeout, RequestParam param, ConnectionListener listener) {
        this.name = name;
        this.rpc = rpc;
        this.reqId = reqId;
        this.timeout = timeout;
        this.param = param != null ? param : new RequestParam();
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public String getRpc() {
        return rpc;
    }

    public int getReqId() {
        return reqId;
    }

    public int getTimeout() {
        return timeout;
    }

    public RequestParam getParam() {
        return param;
    }

    public ConnectionListener getListener() {
        return listener;
    }
}
