// Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain SIP engine
// and the switch it talks to, with only the members the app calls.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine: accounts, calls and settings. Everything it reports is posted to the main looper
 * and handed to the listeners there, in order (a Robolectric test runs them with
 * shadowOf(getMainLooper()).idle()).
 */
public class Core {

    public enum LogCollectionUploadState {}

    /** The started core the switch delivers incoming calls to. */
    static Core running;

    final Object context;
    final Handler handler = new Handler(Looper.getMainLooper());
    final List<CoreListener> listeners = new ArrayList<>();
    final List<Call> calls = new ArrayList<>();
    final List<ProxyConfig> proxies = new ArrayList<>();
    final List<AuthInfo> authInfos = new ArrayList<>();
    /** Paths, gains, user agent and the like, kept as set. */
    final Map<String, Object> settings = new HashMap<>();
    final PayloadType[] audioPayloadTypes = {new PayloadType("opus", 48000), new PayloadType("PCMU", 8000),
            new PayloadType("PCMA", 8000), new PayloadType("G729", 8000), new PayloadType("speex", 16000)};
    ProxyConfig defaultProxy;
    boolean on;
    boolean networkReachable = true;
    boolean micEnabled = true;

    Core(Object context) {
        this.context = context;
    }

    interface Delivery {
        void fire(CoreListener listener);
    }

    /** Hands an event to the listeners on the main looper, unless the core has stopped by then. */
    void post(Runnable before, Delivery event) {
        handler.post(() -> {
            if (!on) {
                return;
            }
            if (before != null) {
                before.run();
            }
            for (CoreListener listener : new ArrayList<>(listeners)) {
                event.fire(listener);
            }
        });
    }

    void fire(Call call, Call.State state, String message) {
        call.next = state;
        post(() -> {
            call.state = state;
            if (Factory.instance().debug) {
                Log.d(Factory.instance().tag, "call " + call.remoteAddress.asStringUriOnly() + " " + state);
            }
        }, l -> l.onCallStateChanged(this, call, state, message));
    }

    void connect(Call call) {
        fire(call, Call.State.Connected, "Connected");
        fire(call, Call.State.StreamsRunning, "Streams running");
    }

    /** Ends a call: out of getCalls() at once, then End and Released are reported. */
    int end(Call call, String message) {
        if (call.isIn(Call.State.End, Call.State.Released, Call.State.Error)) {
            return -1;
        }
        calls.remove(call);
        fire(call, Call.State.End, message);
        fire(call, Call.State.Released, "Call released");
        return 0;
    }

    Call incoming(Address from, CallParams remoteParams) {
        Call call = new Call(this, true, from, new CallParams(), remoteParams);
        calls.add(call);
        fire(call, Call.State.IncomingReceived, "Incoming call");
        return call;
    }

    /** The switch registers an account: Ok, or Failed with why, checked when it gets there. */
    void register(ProxyConfig proxy) {
        if (!proxy.registerEnabled || proxy.registering || proxy.state == RegistrationState.Ok) {
            return;
        }
        proxy.registering = true;
        post(() -> proxy.state = RegistrationState.Progress,
                l -> l.onRegistrationStateChanged(this, proxy, RegistrationState.Progress, "Registration in progress"));
        String[] failure = new String[1];
        post(() -> {
            proxy.registering = false;
            failure[0] = registrationFailure(proxy);
            proxy.state = failure[0] == null ? RegistrationState.Ok : RegistrationState.Failed;
        }, l -> l.onRegistrationStateChanged(this, proxy, proxy.state,
                failure[0] == null ? "Registration successful" : failure[0]));
    }

    String registrationFailure(ProxyConfig proxy) {
        if (!networkReachable) {
            return "network down";
        }
        if (proxy.identity == null || Address.parse(proxy.serverAddr) == null) {
            return "Service unavailable";
        }
        String user = proxy.identity.username;
        if (user == null || user.isEmpty() || user.equals("null")) {
            return "Forbidden";
        }
        for (AuthInfo info : authInfos) {
            if (user.equals(info.username) && info.password != null && !info.password.isEmpty()) {
                return null;
            }
        }
        return "Unauthorized";
    }

    public void addListener(CoreListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        on = true;
        running = this;
        // Only On is reported here, while the SDK passes through Startup and Configuring before
        // On.
        post(null, l -> l.onGlobalStateChanged(this, GlobalState.On, "Ready"));
    }

    public void stop() {
        // Unlike the SDK, which ends its calls and reports Shutdown and Off, stopping reports
        // nothing: calls vanish with no End or Released, and because post checks on, events still
        // queued are dropped.
        on = false;
        if (running == this) {
            running = null;
        }
        calls.clear();
    }

    /** Nothing waits here: events are delivered through the main looper. */
    public void iterate() {
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig();
    }

    public int addProxyConfig(ProxyConfig proxy) {
        proxies.add(proxy);
        if (networkReachable) {
            register(proxy);
        }
        // Always 0 here; the SDK returns -1 for a proxy config it rejects.
        return 0;
    }

    public void setDefaultProxyConfig(ProxyConfig proxy) {
        defaultProxy = proxy;
    }

    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxy;
    }

    public void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    public void clearProxyConfig() {
        proxies.clear();
        defaultProxy = null;
    }

    /** Coming back on line re-registers every account that is not registered. */
    public void setNetworkReachable(boolean reachable) {
        boolean changed = reachable != networkReachable;
        networkReachable = reachable;
        if (changed) {
            post(null, l -> l.onNetworkReachable(this, reachable));
        }
        if (reachable) {
            for (ProxyConfig proxy : proxies) {
                register(proxy);
            }
        }
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public Address interpretUrl(String url) {
        // Only text starting with sip: or sips: parses here; the SDK also accepts a bare user name
        // or phone number, adding the scheme and the default proxy's domain.
        return Address.parse(url);
    }

    public CallParams createCallParams(Call call) {
        // The call argument is ignored and defaults always come back; given a call, the SDK builds
        // the params from that call's current ones.
        return new CallParams();
    }

    /** The call is in getCalls() at once; the far side rings and, with RemoteParty.autoAnswer, answers. */
    public Call inviteAddressWithParams(Address to, CallParams params) {
        if (!on || to == null) {
            return null;
        }
        Call call = new Call(this, false, to, params, new CallParams());
        calls.add(call);
        fire(call, Call.State.OutgoingInit, "Starting outgoing call");
        fire(call, Call.State.OutgoingProgress, "Outgoing call in progress");
        fire(call, Call.State.OutgoingRinging, "Remote ringing");
        if (RemoteParty.autoAnswer) {
            connect(call);
        }
        return call;
    }

    public int resumeCall(Call call) {
        if (!call.isIn(Call.State.Paused)) {
            return -1;
        }
        fire(call, Call.State.Resuming, "Resuming");
        fire(call, Call.State.StreamsRunning, "Streams running");
        return 0;
    }

    public int updateCall(Call call, CallParams params) {
        return call.update(params);
    }

    public void enableMic(boolean enable) {
        micEnabled = enable;
    }

    public boolean micEnabled() {
        return micEnabled;
    }

    public PayloadType[] getAudioPayloadTypes() {
        // A fixed list of five codecs; the SDK lists the codecs its build supports.
        return audioPayloadTypes;
    }

    /** This engine captures no video. */
    public String[] getVideoDevicesList() {
        return new String[0];
    }

    public void setVideoDevice(String device) {
        settings.put("video_device", device);
    }

    public void setUserAgent(String name, String version) {
        settings.put("user_agent", name + "/" + version);
    }

    public void setZrtpSecretsFile(String path) {
        settings.put("zrtp_secrets_file", path);
    }

    public void setRingback(String path) {
        settings.put("ringback", path);
    }

    public void setPlayFile(String path) {
        settings.put("play_file", path);
    }

    public void setUserCertificatesPath(String path) {
        settings.put("user_certificates_path", path);
    }

    public void enableEchoCancellation(boolean enable) {
        settings.put("echo_cancellation", enable);
    }

    public void setMicGainDb(float gain) {
        settings.put("mic_gain_db", gain);
    }

    public void setPlaybackGainDb(float gain) {
        settings.put("playback_gain_db", gain);
    }

    public void enableVideoCapture(boolean enable) {
        settings.put("video_capture", enable);
    }

    public void enableVideoPreview(boolean enable) {
        settings.put("video_preview", enable);
    }

    public void enableKeepAlive(boolean enable) {
        settings.put("keep_alive", enable);
    }

    public void setNativePreviewWindowId(Object view) {
        settings.put("preview_window", view);
    }

    public void setNativeVideoWindowId(Object view) {
        settings.put("video_window", view);
    }
}
