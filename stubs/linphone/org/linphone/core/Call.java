// Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain SIP engine
// and the switch it talks to, with only the members the app calls.
package org.linphone.core;

import android.content.Context;
import android.media.AudioManager;

/** One call. Its state changes reach the app through CoreListener.onCallStateChanged. */
public class Call {

    /** In this order, so toInt() gives the engine's numbers (Connected 6, End 13, Released 18). */
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Referred, Error, End, PausedByRemote,
        UpdatedByRemote, IncomingEarlyMedia, Updating, Released, EarlyUpdatedByRemote, EarlyUpdating;

        public int toInt() {
            return ordinal();
        }
    }

    final Core core;
    final boolean incoming;
    final Address remoteAddress;
    final CallParams remoteParams;
    final StringBuilder dtmfs = new StringBuilder();
    CallParams params;
    /** The state last reported to the listeners. */
    State state = State.Idle;
    /** The state last scheduled; the next request is checked against it. */
    State next = State.Idle;

    Call(Core core, boolean incoming, Address remoteAddress, CallParams params, CallParams remoteParams) {
        this.core = core;
        this.incoming = incoming;
        this.remoteAddress = remoteAddress;
        this.params = params;
        this.remoteParams = remoteParams;
    }

    boolean isIn(State... states) {
        for (State s : states) {
            if (next == s) {
                return true;
            }
        }
        return false;
    }

    public State getState() {
        return state;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public CallParams getRemoteParams() {
        return remoteParams;
    }

    public CallParams getCurrentParams() {
        return params;
    }

    public int accept() {
        if (!incoming || !isIn(State.IncomingReceived)) {
            return -1;
        }
        core.connect(this);
        return 0;
    }

    public int decline(Reason reason) {
        return incoming && isIn(State.IncomingReceived) ? core.end(this, reason == Reason.Busy ? "Busy here" : "Call declined") : -1;
    }

    public int terminate() {
        return core.end(this, "Call terminated");
    }

    public int pause() {
        if (!isIn(State.Connected, State.StreamsRunning)) {
            return -1;
        }
        core.fire(this, State.Pausing, "Pausing call");
        core.fire(this, State.Paused, "Call paused");
        return 0;
    }

    public int update(CallParams params) {
        if (params != null) {
            this.params = params;
        }
        return 0;
    }

    public int sendDtmf(char digit) {
        if (!isIn(State.Connected, State.StreamsRunning) || "0123456789*#ABCD".indexOf(digit) < 0) {
            return -1;
        }
        dtmfs.append(digit);
        return 0;
    }

    /** The DTMF digits the far side has received on this call. */
    public String getDtmfs() {
        return dtmfs.toString();
    }

    /** False while the core's microphone is off: the far side hears nothing. */
    public boolean micEnabled() {
        return core.micEnabled();
    }

    /** Whether the call's audio plays through the loudspeaker. */
    public boolean speakerOn() {
        return ((AudioManager) ((Context) core.context).getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
    }
}
