// Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain SIP engine
// and the switch it talks to, with only the members the app calls.
package org.linphone.core;

/**
 * The far side of the switch: whoever the app calls, or who calls the app. Tests and the start
 * command use it to put in an incoming call, answer a ringing outgoing call, or hang up.
 */
public final class RemoteParty {

    /** When true, the far side answers each outgoing call as soon as it rings. */
    public static boolean autoAnswer = true;

    private RemoteParty() {
    }

    /**
     * The switch sends a call from callerNumber (digits) to the running core, whose account must
     * be registered; calledId is the number or "e164pextension" that was dialled. Returns the call,
     * already in getCalls(), or null when no registered core can be reached. IncomingReceived
     * reaches the listeners on the main looper.
     */
    public static Call incomingCall(String callerNumber, String calledId, boolean freeCall, boolean videoCall) {
        Core core = Core.running;
        ProxyConfig proxy = core != null ? core.getDefaultProxyConfig() : null;
        if (proxy == null || proxy.state != RegistrationState.Ok) {
            return null;
        }
        Address from = Address.parse("sip:" + callerNumber + "@" + proxy.getDomain());
        from.displayName = calledId;
        CallParams params = new CallParams();
        params.enableVideo(videoCall);
        if (freeCall) {
            params.addCustomHeader("X-freecall", "X-freecall");
        }
        if (videoCall) {
            params.addCustomHeader("X-videocall", "X-videocall");
        }
        return core.incoming(from, params);
    }

    /** Answers an outgoing call that is ringing (when autoAnswer is off). */
    public static boolean answer(Call call) {
        if (call.incoming || !call.isIn(Call.State.OutgoingRinging)) {
            return false;
        }
        call.core.connect(call);
        return true;
    }

    /** The far side hangs up; cause, if given, travels as the X-VimoCause header. */
    public static boolean hangUp(Call call, String cause) {
        if (cause != null) {
            call.remoteParams.addCustomHeader("X-VimoCause", cause);
        }
        return call.core.end(call, "Call terminated by remote") == 0;
    }
}
