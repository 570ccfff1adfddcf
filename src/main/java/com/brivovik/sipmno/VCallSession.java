/*
 * Groups the calls of one session: addCall makes each call the current one and appends it to the
 * calls list. Accept, reject, busy and the answered, ringing and video checks go to currentCall
 * alone, while hold checks, pause and resume, video direction changes and termination loop over
 * every call in the list. The constructor marks the session active and gives it a random UUID id
 * and a timestamp from SipManager. State events come in through onCall, which marks the current
 * call started on connect and then passes the event to the registered listener, if any.
 */
package com.brivovik.sipmno;

import android.view.TextureView;

import com.brivovik.contacts.model.RecentCalls;

import java.util.ArrayList;
import java.util.UUID;

import org.linphone.core.CallParams;
import org.linphone.core.MediaDirection;

/**
 * This class will represent all the call details
 */
public class VCallSession implements VCallListener {
    /**
     * Set true by the constructor; in this class only setIsActive changes it afterwards.
     */
    public boolean isActive;
    public String sessionId;
    public double timestamp;
    public VCall currentCall;
    /**
     * Holds each call passed to addCall, in order. This class never removes entries, so ended
     * calls stay in the list and the loops below skip them through isValidCall.
     */
    public ArrayList<VCall> calls = new ArrayList<>();
    /**
     * Set only by rejectCall, before the reject is sent, so it stays true even when that reject
     * returns false.
     */
    public boolean rejectedByUser = false;
    public RecentCalls recentCall;
    /**
     * Receives every event after onCall has handled it; may be null, in which case events stop
     * here.
     */
    public VCallListener listener;

    public VCallSession() {
        setIsActive(true);
        setSessionId(UUID.randomUUID().toString());
        setTimestamp(SipManager.getCurrentTime());
    }

    /**
     * The call becomes current first and is then appended: adding A and then B gives calls [A, B]
     * with currentCall B.
     */
    public void addCall(VCall call) {
        setCurrentCall(call);
        this.calls.add(getCurrentCall());
    }

    /**
     * The flag is set before delegating, so it reads true even if the reject fails. A call must
     * have been added first, because currentCall is used directly.
     */
    public boolean rejectCall() {
        rejectedByUser = true;
        return currentCall.rejectCall();
    }

    public boolean busy() {
        return currentCall.busy();
    }

    public boolean acceptCall() {
        return currentCall.acceptCall();
    }

    /**
     * True when any call in the list reports being on hold, not only the current one. For example,
     * [A held, B not held] gives true. An empty list logs an error and returns false.
     */
    public boolean isOnHold() {
        SipLog.method(this, "isOnHold");
        boolean onHold = false;
        if (this.calls.size() == 0) {
            SipLog.error("No calls are available to check");
        } else {
            for (VCall vCall : this.calls) {
                if (vCall.isCallOnHold()) onHold = true;
            }
        }
        return onHold;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Pauses each call that is valid and not already held. A held or invalid call only logs an
     * error and the loop goes on, so [A held, B active] pauses B alone.
     */
    public void pauseCall() {
        SipLog.method(this, "pauseCall");
        if (SipManager.getLinphoneCore() != null) {
            if (this.calls.size() == 0) {
                SipLog.error("Pause Call :: No calls are available to pause");
            } else {
                for (VCall vCall : this.calls) {
                    if (vCall.isValidCall() && !vCall.isCallOnHold())
                        vCall.getLinphoneCall().pause();
                    else
                        SipLog.error("Pause Call :: Current call is in invalid state. Can not pause");
                }
            }
        } else {
            SipLog.error("PauseCall :: Error:: Core is not initialized");
        }
    }

    /**
     * Resumes through the core every valid call that is on hold, including any held before
     * pauseCall ran. Calls that are not held are logged and skipped.
     */
    public void resumeCall() {
        SipLog.method(this, "resumeCall");
        if (SipManager.getLinphoneCore() != null) {
            if (this.calls.size() == 0) {
                SipLog.error("No calls are available to resume");
            } else {
                for (VCall vCall : this.calls) {
                    if (vCall.isValidCall() && vCall.isCallOnHold())
                        SipManager.getLinphoneCore().resumeCall(vCall.getLinphoneCall());
                    else
                        SipLog.error("Current call is in invalid state. Can not resume");
                }
            }
        } else {
            SipLog.error("Error:: Core is not initialized");
        }
    }

    /**
     * The microphone is switched on the core, not per call, so it covers every call at once;
     * mute=true turns the mic off.
     */
    public void muteCall(boolean mute) {
        SipLog.method(this, "muteCall");
        if (SipManager.getLinphoneCore() != null)
            SipManager.getLinphoneCore().enableMic(!mute);
        else
            SipLog.error("Error:: Core is not initialized");
    }

    /**
     * Keeps receiving video but stops sending it by updating each valid, not-held call with its
     * video direction set to RecvOnly.
     */
    public void pauseVideo() {
        SipLog.method(this, "pauseVideo");
        if (SipManager.getLinphoneCore() != null) {
            if (this.calls.size() == 0) {
                SipLog.error("Pause Call :: No calls are available to pause");
            } else {
                for (VCall vCall : this.calls) {
                    if (vCall.isValidCall() && !vCall.isCallOnHold()) {
                        // Starts from the call's current params, so the update carries the call's
                        // present settings with only the direction set here.
                        CallParams params = vCall.getLinphoneCall().getCurrentParams();
                        params.setVideoDirection(MediaDirection.RecvOnly);
                        vCall.getLinphoneCall().update(params);
                    } else
                        SipLog.error("Pause Call :: Current call is in invalid state. Can not pause video");
                }
            }
        } else {
            SipLog.error("Pause Video :: Error:: Core is not initialized");
        }
    }

    /**
     * The reverse of pauseVideo: it sets SendRecv again on each valid, not-held call. Held or
     * invalid calls are logged and skipped.
     */
    public void resumeVideo() {
        SipLog.method(this, "resumeVideo");
        if (SipManager.getLinphoneCore() != null) {
            if (this.calls.size() == 0) {
                SipLog.error("Resume Call :: No calls are available to resume video");
            } else {
                for (VCall vCall : this.calls) {
                    if (vCall.isValidCall() && !vCall.isCallOnHold()) {
                        CallParams params = vCall.getLinphoneCall().getCurrentParams();
                        params.setVideoDirection(MediaDirection.SendRecv);
                        vCall.getLinphoneCall().update(params);
                    } else
                        SipLog.error("Pause Call :: Current call is in invalid state. Can not resume video");
                }
            }
        } else {
            SipLog.error("Resume Video :: Error:: Core is not initialized");
        }
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isCallAnswered() {
        return currentCall.isCallAnswered();
    }

    public boolean isIncomingCall() {
        // Returns false when no call has been added yet, without reaching into currentCall.
        return currentCall != null && currentCall.isIncomingCall();
    }

    public boolean isVideoCall() {
        return currentCall.isVideoCall();
    }

    public boolean isRinging() {
        return currentCall.isRinging();
    }

    public boolean isRejectedByUser() {
        return rejectedByUser;
    }

    public RecentCalls getRecentCall() {
        return recentCall;
    }

    public void setRecentCall(RecentCalls recentCall) {
        this.recentCall = recentCall;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public VCall getCurrentCall() {
        return currentCall;
    }

    public void setCurrentCall(VCall currentCall) {
        this.currentCall = currentCall;
    }

    /**
     * Ends each call that is still valid; an empty list only logs. The list is not cleared, so
     * ended calls stay in calls.
     */
    public void terminateAllCalls() {
        SipLog.method(this, "terminateAllCalls");
        if (this.calls.size() == 0) {
            SipLog.error("No calls are available");
        } else {
            for (VCall vCall : this.calls) {
                if (vCall.isValidCall()) {
                    vCall.terminateCall();
                }
            }
        }
    }

    @Override
    public void onCall(int callState, String callId) {
        // Only SipManager.SipCallConnected marks the current call started, and it does so before
        // the listener hears of it. Every state, the connected one included, is then forwarded.
        if (callState == SipManager.SipCallConnected) currentCall.callStarted();
        if (listener != null) listener.onCall(callState, callId);
    }

    public VCallListener getListener() {
        return listener;
    }

    public void setListener(VCallListener listener) {
        this.listener = listener;
    }

    /**
     * Both view setters hand the TextureView straight to the core, for the local preview or the
     * remote video; the core must already exist.
     */
    public void setPreviewVideoView(TextureView previewView) {
        SipManager.getLinphoneCore().setNativePreviewWindowId(previewView);
    }

    public void setVideoView(TextureView videoView) {
        SipManager.getLinphoneCore().setNativeVideoWindowId(videoView);
    }

    public ArrayList<VCall> getCalls() {
        return calls;
    }
}
