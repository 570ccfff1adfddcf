/*
 * Routes each request either to the directory service or to a cached socket for its component, and
 * reports every outcome to the request's ConnectionListener on the main thread. `send` checks
 * connectivity first, then sends ids from `dsRequestIds` through a one-off `DirectoryRequest` and
 * all others to the `Component` for their name. A `Component` queues requests, runs a
 * `DirectoryLookup` to learn the host and port, opens a `SocketIO` there, and flushes the queue on
 * connect. The `components` map is guarded by its own lock and each `Component` by itself; the map
 * lock is never held while calling into a `Component`. `configureNetworkManager` should run first,
 * or codes map to null text and no id counts as a directory request.
 */
package com.brivovik.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.SparseArray;

import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.listener.NetworkCodes;
import com.brivovik.network.listener.SocketIoManagerListener;
import com.brivovik.network.listener.SocketListener;
import com.brivovik.network.manager.DsDomainManager;
import com.brivovik.network.manager.VimoEncryption;
import com.brivovik.network.model.ComponentInfo;
import com.brivovik.network.model.RequestInfo;
import com.brivovik.network.model.RequestParam;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the app's requests. Each request names a server (component); the directory service
 * (DsDomainManager's host and port) tells where that component runs, and one SocketIO per
 * component is kept open for the requests that follow. Requests whose id was given to
 * configureNetworkManager are answered by the directory service itself, and their listener gets
 * the ComponentInfo. Replies and failures reach the ConnectionListener on the main thread.
 */
public class NetworkManager implements NetworkCodes {

    /**
     * Name that directory sockets report in their callbacks, and the `RequestInfo` name of each
     * lookup.
     */
    private static final String DS_COMPONENT_NAME = "directoryService";
    /**
     * Event a `Component` emits to find its host; a `DirectoryRequest` emits the caller's own rpc
     * instead.
     */
    private static final String DS_RPC = "servicedirectory.getComponent";

    private static final NetworkManager manager = new NetworkManager();

    private Context context;
    /**
     * Empty until configured, so `getLocalizedString` returns null for every code before then.
     */
    private SparseArray<String> messages = new SparseArray<>();
    private SocketIoManagerListener socketIoManagerListener;
    private List<Integer> dsRequestIds = new ArrayList<>();
    /**
     * At most one `Component` per name is registered at a time; a closed one removes itself via
     * `forget`.
     */
    private final Map<String, Component> components = new HashMap<>();

    public static NetworkManager getManager() {
        return manager;
    }

    /**
     * @return the component name of sockets to the directory service
     */
    public static String getDsComponentName() {
        return DS_COMPONENT_NAME;
    }

    /**
     * @param context    context for the network state
     * @param messages   user-visible message per failure code
     * @param listener   told when a component's socket drops, may be null
     * @param requestIds ids of requests the directory service answers with a ComponentInfo
     */
    public void configureNetworkManager(Context context, SparseArray<String> messages,
                                        SocketIoManagerListener listener, List<Integer> requestIds) {
        this.context = context;
        this.messages = messages;
        this.socketIoManagerListener = listener;
        // A null list becomes empty so the `contains` check in `send` needs no null test.
        this.dsRequestIds = requestIds != null ? requestIds : new ArrayList<Integer>();
    }

    public String getLocalizedString(int code) {
        return messages.get(code);
    }

    public boolean isNetworkAvailable() {
        Context ctx = context != null ? context : ViMoNetApplication.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both give false, which `send` turns
        // into `EC_NETWORK_DOWN`.
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public boolean isAirplaneModeOn(Context context) {
        // When the setting is absent the default 0 makes this false.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Sends rpc with param to the component serverName. The listener gets the server's reply
     * (a JSONObject) or a failure, under reqId.
     */
    public static void send(RequestParam param, int reqId, int timeout, String rpc, String serverName,
                            ConnectionListener listener) {
        manager.send(new RequestInfo(serverName, rpc, reqId, timeout, param, listener));
    }

    private void send(RequestInfo request) {
        Logger.message("NetworkManager :: send :: " + request.getName() + " :: " + request.getRpc() + " :: " + request.getReqId());
        // Checked before any socket is made, so offline requests fail at once with no lookup.
        if (!isNetworkAvailable()) {
            fail(request, null, EC_NETWORK_DOWN);
            return;
        }
        if (dsRequestIds.contains(request.getReqId())) {
            RequestParam param = request.getParam();
            // The caller's own `RequestParam` is modified; e.g. a request to "billing" flagged
            // `isDevComponent` is sent with componentName "billing" and componentStatus "dev".
            param.addParam("componentName", request.getName());
            addComponentStatus(param, param);
            // Each such request opens and closes its own directory socket; nothing is cached.
            new DirectoryRequest(request).start();
            return;
        }
        Component component;
        // Get-or-create under the map lock, so two threads sending to one name share a single
        // `Component`.
        synchronized (components) {
            component = components.get(request.getName());
            if (component == null) {
                component = new Component(request.getName());
                components.put(request.getName(), component);
            }
        }
        // Called after the map lock is released; a `Component` closed in between resends the
        // request itself.
        component.send(request);
    }

    /**
     * Closes the socket of the component; its next request looks the component up again.
     */
    public void destroySocketComponent(String componentName) {
        Component component;
        synchronized (components) {
            // Removed first, so a request arriving during the close builds a fresh `Component`
            // instead of reaching this one.
            component = components.remove(componentName);
        }
        if (component != null) {
            // Closed outside the map lock because `close` takes the `Component` lock and then,
            // through `forget`, the map lock; holding them in the other order here could deadlock.
            component.close();
        }
    }

    public void destroyAllSocketConnections() {
        List<Component> all;
        synchronized (components) {
            // Snapshot and clear under the lock, then close each outside it for the same
            // lock-order reason.
            all = new ArrayList<>(components.values());
            components.clear();
        }
        for (Component component : all) {
            component.close();
        }
    }

    private void forget(Component component) {
        synchronized (components) {
            // Identity check: a stale `Component` must not remove a newer one registered under the
            // same name.
            if (components.get(component.name) == component) {
                components.remove(component.name);
            }
        }
    }

    /**
     * The request flag isDevComponent asks the directory service for the dev component, as
     * componentStatus "dev" in the lookup.
     */
    private static void addComponentStatus(RequestParam request, RequestParam lookup) {
        // Only a Boolean true counts; a missing value or a string "true" adds nothing.
        if (Boolean.TRUE.equals(request.getParam("isDevComponent"))) {
            lookup.addParam("componentStatus", "dev");
        }
    }

    private void fail(final RequestInfo request, String message, final int code) {
        // A server-given message wins; otherwise the configured text for the code, which may be
        // null.
        final String text = message != null ? message : getLocalizedString(code);
        Logger.error("NetworkManager :: failure :: " + request.getReqId() + " :: " + code + " :: " + text);
        SocketIO.post(new Runnable() {
            @Override
            public void run() {
                request.getListener().onFailure(text, code, request.getReqId());
            }
        });
    }

    /**
     * One request to the directory service: connects, sends the lookup, reads the ComponentInfo
     * from the reply {"response": hex AES} and disconnects.
     */
    private abstract class DirectoryLookup extends SocketListener {
        private final RequestInfo lookup;
        private final SocketIO directory;
        /**
         * Set once by `finish`, so only the first of success, failure, disconnect or `stop`
         * produces an outcome.
         */
        private boolean done = false;

        DirectoryLookup(String rpc, int reqId, int timeout, RequestParam param) {
            // No ConnectionListener, so `SocketIO` hands the reply to this object's `onSuccess`
            // rather than posting it.
            lookup = new RequestInfo(DS_COMPONENT_NAME, rpc, reqId, timeout, param, null);
            directory = new SocketIO(DsDomainManager.getManager().myDomain(),
                    DsDomainManager.getManager().getDsPortNo(), DS_COMPONENT_NAME, true, this);
        }

        abstract void found(ComponentInfo info);

        abstract void failed(String message, int code);

        void start() {
            // The lookup is emitted only once `onConnected` fires.
            directory.connect();
        }

        void stop() {
            // `finish` runs before `disconnect` so neither `found` nor `failed` follows a stop.
            finish();
            directory.disconnect();
        }

        private synchronized boolean finish() {
            if (done) {
                return false;
            }
            done = true;
            return true;
        }

        @Override
        public void onConnected(String name) {
            directory.send(lookup);
        }

        @Override
        public void onDisconnected(String name) {
            // Disconnects this class started (stop, after a reply, after a failure) are ignored;
            // only unexpected drops report.
            if (!directory.isDisconnectedByApp() && finish()) {
                failed(null, EC_DISCONNECTED);
            }
        }

        @Override
        public void onFailure(String name, String message, int code, int reqId) {
            if (finish()) {
                // A socket that never connected is dropped with `clearConnection`, which silences
                // later callbacks.
                if (directory.isConnected()) {
                    directory.disconnect();
                } else {
                    directory.clearConnection();
                }
                // Null message means the configured text for the code, e.g. `EC_CONNECT_TIMEOUT`
                // from `SocketIO`.
                failed(null, code);
            }
        }

        @Override
        public void onSuccess(String name, Object reply, int reqId) {
            if (!finish()) {
                return;
            }
            // One reply per lookup socket, so it is closed as soon as the reply arrives.
            directory.disconnect();
            String message = null;
            // Defaults: any path that yields no `ComponentInfo` with a domain fails as
            // `EC_COMPONENT_INVALID`.
            int code = EC_COMPONENT_INVALID;
            ComponentInfo info = null;
            try {
                // A missing "response", a non-JSON decryption result or a failed cast all land in
                // the catch and keep the defaults.
                JSONObject body = new JSONObject(VimoEncryption.decrypt(((JSONObject) reply).getString("response")));
                // Absent or 200 status means success; e.g. status 404 with no "msg" gives
                // failed(null, 404), so the text comes from the configured messages.
                if (body.has("status") && body.getInt("status") != 200) {
                    code = body.getInt("status");
                    message = body.optString("msg", null);
                } else {
                    info = new Gson().fromJson(body.toString(), ComponentInfo.class);
                }
            } catch (Exception e) {
                Logger.error("NetworkManager :: component info :: " + e);
            }
            if (info != null && info.getDomain() != null) {
                found(info);
            } else {
                failed(message, code);
            }
        }
    }

    /**
     * A request the directory service answers itself; its listener gets the ComponentInfo.
     */
    private class DirectoryRequest extends DirectoryLookup {
        private final RequestInfo request;

        DirectoryRequest(RequestInfo request) {
            // The caller's rpc, id, timeout and parameters go to the directory service unchanged.
            super(request.getRpc(), request.getReqId(), request.getTimeout(), request.getParam());
            this.request = request;
        }

        @Override
        void found(final ComponentInfo info) {
            SocketIO.post(new Runnable() {
                @Override
                public void run() {
                    // The listener receives the `ComponentInfo` as its reply object.
                    request.getListener().onSuccess(info, request.getReqId());
                }
            });
        }

        @Override
        void failed(String message, int code) {
            fail(request, message, code);
        }
    }

    /**
     * The socket to one component. Requests wait while the component is looked up and connected,
     * and go out at once while it is connected.
     */
    private class Component extends SocketListener {
        private final String name;
        /**
         * Requests waiting for lookup and connect; emptied on connect or on failure.
         */
        private final List<RequestInfo> pending = new ArrayList<>();
        /**
         * Non-null only while a directory lookup is running.
         */
        private DirectoryLookup lookup;
        private SocketIO socket;
        /**
         * Once true it stays true; later requests are routed to a new `Component`.
         */
        private boolean closed = false;

        Component(String name) {
            this.name = name;
        }

        synchronized void send(RequestInfo request) {
            // A closed `Component` is no longer in the map, so resending through the manager
            // reaches a new one.
            if (closed) {
                // closed while the request was on its way here
                NetworkManager.this.send(request);
                return;
            }
            if (socket != null && socket.isConnected()) {
                socket.send(request);
                return;
            }
            pending.add(request);
            // A non-null but unconnected socket means a connect is in flight, so the request only
            // waits; only the first waiting request starts a lookup.
            if (lookup == null && socket == null) {
                RequestParam param = new RequestParam();
                param.addParam("componentName", name);
                // Country code, dev flag and timeout come from the request that starts the lookup,
                // not from later ones.
                param.addParam("isoCountryCode", request.getParam().getParam("isoCountryCode"));
                addComponentStatus(request.getParam(), param);
                // Id 0, since the reply goes to `found` or `failed` and never to a
                // ConnectionListener.
                lookup = new DirectoryLookup(DS_RPC, 0, request.getTimeout(), param) {
                    @Override
                    void found(ComponentInfo info) {
                        connectComponent(info);
                    }

                    @Override
                    void failed(String message, int code) {
                        failAll(message, code);
                    }
                };
                lookup.start();
            }
        }

        private synchronized void connectComponent(ComponentInfo info) {
            // If `close` ran while the reply was arriving, `closed` is set and no socket is
            // opened.
            lookup = null;
            if (closed) {
                return;
            }
            Logger.message("NetworkManager :: component " + name + " at " + info.getDomain() + ":" + info.getNport());
            socket = new SocketIO(info.getDomain(), info.getNport(), name, true, this);
            // Queued requests go out in `onConnected`.
            socket.connect();
        }

        /**
         * Ends this component: its waiting requests fail, and later ones get a new lookup.
         */
        private synchronized void failAll(String message, int code) {
            closed = true;
            lookup = null;
            // Takes the map lock while this `Component`'s lock is held, the same order as the
            // resend in `send`.
            forget(this);
            for (RequestInfo request : pending) {
                fail(request, message, code);
            }
            pending.clear();
        }

        synchronized void close() {
            if (lookup != null) {
                // `stop` suppresses the lookup's `found`/`failed`, leaving `failAll` below as the
                // only outcome.
                lookup.stop();
                lookup = null;
            }
            if (socket != null) {
                // Marks the disconnect as app-initiated, so `onDisconnected` returns early.
                socket.disconnect();
            }
            failAll(null, EC_DISCONNECTED);
        }

        @Override
        public synchronized void onConnected(String componentName) {
            for (RequestInfo request : pending) {
                // Later requests see a connected socket in `send` and go out directly.
                socket.send(request);
            }
            pending.clear();
        }

        @Override
        public void onDisconnected(String componentName) {
            if (socket.isDisconnectedByApp()) {
                return;
            }
            failAll(null, EC_DISCONNECTED);
            if (socketIoManagerListener != null) {
                // Only server-side drops reach the listener, with code 0.
                socketIoManagerListener.didDisconnected(componentName, "disconnected by server", 0);
            }
        }

        @Override
        public void onFailure(String componentName, String message, int code, int reqId) {
            // only connection failures come here: each request has its own listener
            socket.clearConnection();
            // `clearConnection` first drops the socket's listeners, so no disconnect callback
            // follows this failure.
            failAll(null, code);
        }

        @Override
        public void onSuccess(String componentName, Object reply, int reqId) {
        }
    }
}
