package com.brivovik.network;

import android.os.Handler;
import android.os.Looper;

import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.listener.NetworkCodes;
import com.brivovik.network.listener.SocketListener;
import com.brivovik.network.model.RequestInfo;

import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import io.socket.client.AckWithTimeout;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * One socket.io connection to one host and port. A request is emitted as the event named by its
 * rpc with its parameters as one JSON object; the server answers through the acknowledgement with
 * one JSON object. Every callback names the socket by the component name it was made with.
 */
public class SocketIO implements NetworkCodes {

    private static Handler mainHandler;
    private static OkHttpClient httpClient;

    private final String componentName;
    private final SocketListener listener;
    private Socket socket;
    private volatile boolean disconnectedByApp = false;

    /**
     * @param domain        host name of the server
     * @param port          port of the server
     * @param componentName name given back in every callback
     * @param forceNew      a connection of its own, not shared with other sockets to the same server
     * @param listener      receives connect, disconnect, replies and failures
     */
    public SocketIO(String domain, int port, String componentName, boolean forceNew, SocketListener listener) {
        this.componentName = componentName;
        this.listener = listener;
        IO.Options options = new IO.Options();
        options.forceNew = forceNew;
        // a dropped connection is reported; the owner decides whether to connect again
        options.reconnection = false;
        options.callFactory = httpClient();
        options.webSocketFactory = httpClient();
        try {
            socket = IO.socket("http://" + domain + ":" + port, options);
        } catch (URISyntaxException e) {
            Logger.error("SocketIO :: invalid server " + domain + ":" + port + " :: " + e.getMessage());
            return;
        }
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Logger.message("SocketIO :: connected :: " + componentName);
                listener.onConnected(componentName);
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String reason = args.length > 0 ? String.valueOf(args[0]) : "";
                Logger.error("SocketIO :: connect error :: " + componentName + " :: " + reason);
                int code = reason.contains("timeout") ? EC_CONNECT_TIMEOUT : EC_CONNECT_ERROR;
                listener.onFailure(componentName, reason, code, 0);
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Logger.message("SocketIO :: disconnected :: " + componentName
                        + " :: " + (args.length > 0 ? args[0] : ""));
                listener.onDisconnected(componentName);
            }
        });
    }

    public void connect() {
        if (socket == null) {
            listener.onFailure(componentName, "invalid server", EC_SOCKET_ERROR, 0);
            return;
        }
        disconnectedByApp = false;
        socket.connect();
    }

    /**
     * Closes the connection; onDisconnected follows with isDisconnectedByApp() true.
     */
    public void disconnect() {
        disconnectedByApp = true;
        if (socket != null) {
            socket.disconnect();
        }
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    public boolean isDisconnectedByApp() {
        return disconnectedByApp;
    }

    /**
     * Drops the socket without any further callback.
     */
    public void clearConnection() {
        disconnectedByApp = true;
        if (socket != null) {
            socket.off();
            socket.close();
        }
    }

    /**
     * Emits the request. The reply, or a failure after the request's timeout, goes to the
     * request's ConnectionListener on the main thread, or else to this socket's SocketListener.
     */
    public void send(final RequestInfo request) {
        Logger.message("SocketIO :: send :: " + componentName + " :: " + request.getRpc() + " :: " + request.getReqId());
        if (socket == null) {
            failure(request, "invalid server", EC_SOCKET_ERROR);
            return;
        }
        socket.emit(request.getRpc(), new Object[]{request.getParam().toJSONObject()},
                new AckWithTimeout(request.getTimeout()) {
                    @Override
                    public void onSuccess(Object... args) {
                        Object reply = args.length > 0 ? args[0] : null;
                        if (!(reply instanceof JSONObject)) {
                            failure(request, "invalid reply", EC_INVALID_RESPONSE);
                            return;
                        }
                        Logger.message("SocketIO :: reply :: " + componentName + " :: " + request.getReqId());
                        final ConnectionListener connectionListener = request.getListener();
                        if (connectionListener == null) {
                            listener.onSuccess(componentName, reply, request.getReqId());
                            return;
                        }
                        post(new Runnable() {
                            @Override
                            public void run() {
                                connectionListener.onSuccess(reply, request.getReqId());
                            }
                        });
                    }

                    @Override
                    public void onTimeout() {
                        Logger.error("SocketIO :: timeout :: " + componentName + " :: " + request.getReqId());
                        failure(request, "request timeout", EC_REQUEST_TIMEOUT);
                    }
                });
    }

    private void failure(final RequestInfo request, String reason, final int code) {
        final ConnectionListener connectionListener = request.getListener();
        if (connectionListener == null) {
            listener.onFailure(componentName, reason, code, request.getReqId());
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(code), code, request.getReqId());
            }
        });
    }

    /**
     * Every open connection holds one call of its client's dispatcher for as long as it is open,
     * so the dispatcher's limit of 5 calls per host must not make a new socket wait for another's
     * close.
     */
    private static synchronized OkHttpClient httpClient() {
        if (httpClient == null) {
            Dispatcher dispatcher = new Dispatcher();
            dispatcher.setMaxRequests(Integer.MAX_VALUE);
            dispatcher.setMaxRequestsPerHost(Integer.MAX_VALUE);
            // a poll waits up to the server's ping interval for data
            httpClient = new OkHttpClient.Builder().dispatcher(dispatcher).readTimeout(1, TimeUnit.MINUTES).build();
        }
        return httpClient;
    }

    /**
     * Runs the task on the main thread, where listeners may touch views.
     */
    static synchronized void post(Runnable task) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(task);
    }
}
