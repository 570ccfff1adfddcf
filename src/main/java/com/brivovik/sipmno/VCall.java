package com.brivovik.sipmno;

import org.linphone.core.Call;
import org.linphone.core.Reason;

/**
 * One call of the engine with what the app keeps about it: direction, free (app-to-app) or paid,
 * video, and when it was answered.
 */
public class VCall {

    private final boolean incomingCall;
    private boolean appCall;
    private boolean videoCall;
    private boolean callAnswered;
    private double startedAt;
    private Call linphoneCall;

    public VCall(boolean isIncoming) {
        incomingCall = isIncoming;
    }

    public void setAppCall(boolean appCall) {
        this.appCall = appCall;
    }

    public void setLinphoneCall(Call call, boolean isVideoCall) {
        linphoneCall = call;
        videoCall = isVideoCall;
    }

    public Call getLinphoneCall() {
        return linphoneCall;
    }

    /**
     * The far side's number as dialled, without '+' (the user part of its SIP address).
     */
    public String getRemoteNumber() {
        String user = linphoneCall.getRemoteAddress().getUsername();
        return user != null && user.startsWith("+") ? user.substring(1) : user;
    }

    /**
     * "free" for app calls, else the number called, as "<e164>" or "<e164>p<extension>".
     */
    public String getCallerId() {
        return appCall ? "free" : linphoneCall.getRemoteAddress().getDisplayName();
    }

    /**
     * Recent-call type: outgoing 1/0, incoming answered 3/2, incoming not answered 5/4 (free/paid).
     */
    public int getCallType() {
        if (!incomingCall) {
            return SipManager.getCallType(appCall);
        }
        return callAnswered ? SipManager.getIncomingCallType(appCall) : SipManager.getMissedCallType(appCall);
    }

    public boolean isAppCall() {
        return appCall;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public boolean isIncomingCall() {
        return incomingCall;
    }

    public boolean acceptCall() {
        return isValidCall() && linphoneCall.accept() == 0;
    }

    public boolean rejectCall() {
        return isValidCall() && linphoneCall.decline(Reason.Declined) == 0;
    }

    public boolean busy() {
        return isValidCall() && linphoneCall.decline(Reason.Busy) == 0;
    }

    public boolean terminateCall() {
        return isValidCall() && linphoneCall.terminate() == 0;
    }

    public void callStarted() {
        if (!callAnswered) {
            callAnswered = true;
            startedAt = SipManager.getCurrentTime();
        }
    }

    /**
     * Epoch milliseconds of the answer, 0 if never answered.
     */
    public double callStartAt() {
        return startedAt;
    }

    public boolean isCallAnswered() {
        return callAnswered;
    }

    public boolean isRinging() {
        return incomingCall && !callAnswered && isValidCall();
    }

    public boolean isValidCall() {
        if (linphoneCall == null) {
            return false;
        }
        Call.State state = linphoneCall.getState();
        return state != Call.State.Error && state != Call.State.End && state != Call.State.Released;
    }

    public boolean isCallOnHold() {
        Call.State state = linphoneCall.getState();
        return state == Call.State.Pausing || state == Call.State.Paused;
    }

    public void sendDtmf(char digit) {
        if (isValidCall()) {
            linphoneCall.sendDtmf(digit);
        }
    }
}
