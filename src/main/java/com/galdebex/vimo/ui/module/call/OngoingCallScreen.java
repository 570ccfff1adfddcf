/*
 * Runs the screen for one SIP call, from ringing or dialling through to hang-up. onCreateView
 * reads the call arguments, resolves the contact and number, and builds a RecentCalls record. It
 * then adopts SipManager's current session, shows answer and reject controls, or places an
 * outgoing call. The session reports state through onCall, which leads either to callAnswered
 * (swap to in-call controls and start a duration timer) or to callDisconnected (save the record,
 * play an end tone and finish the activity). Button taps, swipe-to-answer, a broadcast receiver
 * registered between onStart and onStop, and the control views' listener callbacks all funnel into
 * these methods. Meanwhile two Handler loops animate the status and wave icons until the call is
 * answered or the screen stops.
 */
package com.galdebex.vimo.ui.module.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.InputManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.PopupManager;
import com.galdebex.vimo.manager.ui.RatingsManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.CallerIdInfo;
import com.galdebex.vimo.notifications.NotificationManager;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.ui.controls.MoreControlView;
import com.galdebex.vimo.ui.controls.OngoingCallControl;
import com.galdebex.vimo.ui.controls.OngoingKeypadScreen;
import com.galdebex.vimo.ui.controls.OutgoingCallControl;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.contacts.model.PhoneNumber;
import com.brivovik.contacts.model.RecentCalls;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.manager.AppController;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.SipVariables;
import com.brivovik.sipmno.VCall;
import com.brivovik.sipmno.VCallListener;
import com.brivovik.sipmno.VCallSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays the call screen for incoming or outgoing calls.
 * It creates the outgoing or ongoing call controls depending on the call state
 * and keeps the references of VCallSession, PhoneNumber and RecentCall.
 */

public class OngoingCallScreen extends VimoBaseScreen implements View.OnClickListener, View.OnTouchListener, AppVariables, SipVariables, VCallListener,
        CallControlListener {

    /**
     * Shows the cycling status frames from imageArray while the call rings or dials; callAnswered
     * hides it.
     */
    public ImageView callStatusIcon;
    public LinearLayout ongoingCallControl;
    public LinearLayout outgoingCallControl;
    /**
     * Created on the first keypad tap and reused afterwards, so it stays null until
     * onKeypadClicked runs.
     */
    public OngoingKeypadScreen keypadControlContainer;


    public RelativeLayout ongoingCallMainScreen;

    public RelativeLayout incomingCallControl;

    public LinearLayout durationLayout;

    public TextView callInfoStatus;

    /**
     * Set only for unanswered outgoing calls; callAnswered reads its mute and speaker state to
     * seed the in-call controls.
     */
    public OutgoingCallControl outgoingCallControlContainer;

    public OngoingCallControl ongoingCallControlContainer;

    /**
     * Each handler and runnable pair is created together by its start method and cleared together
     * by its stop method; a non-null handler is what stops a second loop from starting.
     */
    public Handler callStatusHandler = null;

    public Runnable runnableCallStatus = null;

    public Handler waveHandler = null;

    public Runnable runnableWave = null;

    public ImageView btnEndCall;
    public TextView callerIdInfo;

    /**
     * The session this screen listens to; callDisconnected sets it to null after removing it from
     * SipManager, so later disconnects take the early-exit path.
     */
    public VCallSession callSession;

    public PhoneNumber phoneNumber;

    /**
     * Both flags come from the fragment arguments and select texts, images and the recent call
     * type throughout the screen.
     */
    public boolean isIncomingCall = false;

    public boolean isVimoCall = false;

    /**
     * Maps the callAction extra of "updateOngoingCallScreen" broadcasts to disconnect (1) or
     * minimize (2); any other value, including the -1 default, is ignored.
     */
    public BroadcastReceiver updateOncallReceiver;

    /**
     * Saved to the recent calls list when the call ends. Its type is 0/1 for outgoing, 2/3 for
     * answered incoming and 4/5 for unanswered incoming calls, with Vimo calls taking the higher
     * value of each pair.
     */
    public RecentCalls recentCall;

    public TextView lblCallDuration;

    /**
     * Drives CallDurationTask; created in callAnswered and cancelled in callDisconnected or
     * onDestroy.
     */
    public Timer currentCallTimer;

    public static final String ON_CALL_ACTION = "callAction";
    public static final int ON_CALL_ACTION_DISCONNECT = 1;
    public static final int ON_CALL_ACTION_MINIMIZE = 2;

    /**
     * Becomes true when the adopted session is already answered or when callAnswered runs;
     * onCreateView and onStart use it to decide whether ringing animations are shown.
     */
    public boolean isAnswered = false;

    /**
     * Start time read from the current call; the duration label counts from it.
     */
    public double callStartedAt = 0;

    public ImageView waveIcon;

    /**
     * Three status frames and four wave frames, filled in onCreateView by call direction and type
     * before the loops read them.
     */
    public int[] imageArray = new int[3];

    public int[] waveArray = new int[4];

    public int currentIndex = 0;

    public int currentWaveIndex = 0;

    /**
     * Raw screen X where the answer button was first touched; the swipe distance is measured from
     * it.
     */
    public float oldXvalue = 0;

    /**
     * Only names the screen for the base class; all call state is set up later in onCreateView.
     */
    public OngoingCallScreen() {
        screenName = "OngoingCallScreen";
    }

    /**
     * Idle shows the message as an alert and then falls through, so Idle, Error, End and Released
     * all end in callDisconnected. Connected switches to the answered layout, and any other state
     * is only logged.
     */
    @Override
    public void onCall(int state, String errorMessage) {
        Logger.method(this, "onCall :: " + state);
        if (errorMessage != null) {
            Logger.error("Call disconnected with reason " + errorMessage);
        } else {
            Logger.error("Call state " + state + " with null reason");
        }
        switch (state) {
            case SipManager.SipCallIdle:
                showAlert(errorMessage);
            case SipManager.SipCallError:
            case SipManager.SipCallEnd:
            case SipManager.SipCallReleased:
                callDisconnected(errorMessage);
                break;

            case SipManager.SipCallConnected:
                callAnswered(false);
                break;
        }
    }

    /**
     * A null, empty or whitespace-only message shows no alert.
     */
    private void showAlert(String errorMessage) {
        if (errorMessage != null && !errorMessage.trim().equals("")) {
            AlertViewManager.showAlert(errorMessage);
        }
    }

    /**
     * Function is used to establish the call
     */
    private void establishCall() {
        // Places the call through SipManager with the carrier name and connected network as extra
        // headers. On success the new session gets this screen as listener, is registered with
        // SipManager and is stored in callSession. On failure callSession keeps its earlier value
        // and an error is logged. In both cases the record type becomes 1 for Vimo calls and 0
        // otherwise.
        Logger.method(this, "establishCall");

        AppController.getMcc();
        AppController.getMnc();

        Map<String, String> customHeaders = new HashMap<String, String>();
        customHeaders.put("X-Carrier", AppController.getCarrierName());
        customHeaders.put("X-Network", AppController.getConnectedNetwork());
        VCall call = SipManager.getManager().makeCall(phoneNumber.getPhNumber(), false, isVimoCall, customHeaders);
        if (call != null) {
            VCallSession callSession = SipManager.getManager().newCallSession(call);
            callSession.setListener(this);
            SipManager.getManager().addCallSession(callSession);
            setCallSession(callSession);
        } else {
            Logger.error("Current call is failed");
        }
        recentCall.setCallType(isVimoCall ? 1 : 0);
    }

    private void setCallSession(VCallSession callSession) {
        this.callSession = callSession;
    }

    /**
     * Initialize the Recent call Object
     */
    private void initRecentCall() {
        // The record is created only once, stamped with the current time and both the dialled and
        // display numbers; when a session exists it is linked to the same record object.
        Logger.method(this, "initRecentCall");
        if (recentCall == null) {
            Logger.message("initRecentCall :: creating new recent call object");
            recentCall = new RecentCalls();
            recentCall.setPhoneNumber(phoneNumber);
            recentCall.setDialedNumber(phoneNumber.getPhNumber());
            recentCall.setActualNumber(phoneNumber.getActualNumber());
            recentCall.setTimestamp(VimoAppHelper.getCurrentTime());
        }
        if (callSession != null) {
            callSession.setRecentCall(recentCall);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only on the first call; later calls reuse it and only refresh
        // callSession. Missing arguments or a missing "e164" value leave the bare layout with back
        // enabled, and nothing else is set up.
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.screen_ongoing_call, container, false);
            Bundle bundle = this.getArguments();
            if (null == bundle) {
                Logger.error("OngoingCall :: No parameters found to make this call");
                getVimoActivity().enableBack();
                return contentView;
            }
            String number = bundle.getString("e164");
            if (null == number) {
                Logger.error("OngoingCall :: No Phone Number found to make this call");
                getVimoActivity().enableBack();
                return contentView;
            }

            updateOncallReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        int action = intent.getIntExtra(ON_CALL_ACTION, -1);
                        Logger.message("Received call action " + action);
                        if (action == ON_CALL_ACTION_DISCONNECT) {
                            onDisconnectClicked();
                        } else if (action == ON_CALL_ACTION_MINIMIZE) {
                            onMinimizeClicked();
                        }
                    }
                }
            };

            // -1 is used when no contactId argument is given.
            long contactId = bundle.getLong("contactId", -1);

            ContactsManager contactsManager = ContactsManager.getManager();
            String e164PhoneNumber = bundle.getString("e164");
            ContactObject contactObject = contactsManager.getContactByContactId(contactId);

            // The number is looked up by E.164 first. When it is unknown, a bare PhoneNumber is
            // built whose display form is the number formatted with a leading "+". A contact found
            // by id is attached to the number; otherwise any contact already linked to the number
            // is used.
            phoneNumber = contactsManager.getPhoneNumberByE164(e164PhoneNumber);
            if (phoneNumber == null) {
                Logger.message("Ongoing Call :: couldn't find the contact detail for " + e164PhoneNumber);
                phoneNumber = new PhoneNumber();
                phoneNumber.setPhNumber(e164PhoneNumber);
                phoneNumber.setActualNumber(contactsManager.getFormattedNumber("+" + e164PhoneNumber));
            }
            if (contactObject == null) {
                contactObject = (ContactObject) phoneNumber.getContactObject();
            } else {
                phoneNumber.setContactObject(contactObject);
            }

            // Both flags default to false, so a bundle with neither describes an outgoing,
            // non-Vimo call.
            isVimoCall = bundle.getBoolean("isVimoCall");
            isIncomingCall = bundle.getBoolean("isIncomingCall");

            boolean shouldEstablishCall = bundle.getBoolean("userDialed");

            // Runs after phoneNumber is set because the new record copies its numbers.
            initRecentCall();

            ongoingCallMainScreen = (RelativeLayout) contentView.findViewById(R.id.ongoingCallMainScreen);

            // Screen Intialization
            TextView contactName = (TextView) contentView.findViewById(R.id.contactName);
            TextView contactNumber = (TextView) contentView.findViewById(R.id.contactNumber);
            ThemeManager.getManager().setRegularFont(contactName);
            ThemeManager.getManager().setRegularFont(contactNumber);
            ImageView contactAvatar = (ImageView) contentView.findViewById(R.id.avatarImage);

            // Without a contact, the formatted number becomes the main label and the second line
            // reads as unknown; with a contact, its name is shown above the number.
            if (contactObject == null) {
                if (e164PhoneNumber == null) {
                    Logger.error("OngoingCall :: Invalid phone number. Going to remove ongoing call screen..");
                    callDisconnected(null);
                } else {
                    contactName.setText(phoneNumber.getActualNumber());
                    contactNumber.setText(R.string.rcs_unknown_number);
                }
            } else {
                Logger.data("OngoingCall :: contactObject.getName() :: " + contactObject.getName());
                contactName.setText(contactObject.getName());
                contactNumber.setText(phoneNumber.getActualNumber());
                if (contactObject.getPhotoUri() != null
                        && contactObject.getPhotoUri().length() > 0) {
                    // The default avatar is also set when the photo URI leaves the view without a
                    // drawable.
                    contactAvatar.setImageURI(Uri.parse(contactObject.getPhotoUri()));
                    if (contactAvatar.getDrawable() == null) contactAvatar.setImageResource(R.drawable.avatar_large);
                } else {
                    contactAvatar.setImageResource(R.drawable.avatar_large);
                }
            }

            callStatusIcon = (ImageView) contentView.findViewById(R.id.callStatusIcon);

            durationLayout = (LinearLayout) contentView.findViewById(R.id.durationLayout);

            callInfoStatus = (TextView) contentView.findViewById(R.id.callInfoStatus);

            // Ongoing call control container
            ongoingCallControl = (LinearLayout) contentView.findViewById(R.id.ongoingCallControl);

            // Outgoing call control container
            outgoingCallControl = (LinearLayout) contentView.findViewById(R.id.outgoingCallControl);

            // End Call
            btnEndCall = (ImageView) contentView.findViewById(R.id.btnEndCall);
            btnEndCall.setOnClickListener(this);

            // Call Duration
            lblCallDuration = (TextView) contentView.findViewById(R.id.lblCallDuration);
            ThemeManager.getManager().setRegularFont(lblCallDuration);

            // Caller Id
            callerIdInfo = (TextView) contentView.findViewById(R.id.callerIdInfo);
            // Kept invisible until callAnswered shows it; updateCallerId fills its text before
            // then.
            callerIdInfo.setVisibility(View.INVISIBLE);
            ThemeManager.getManager().setRegularFont(callerIdInfo);

            incomingCallControl = (RelativeLayout) contentView.findViewById(R.id.incomingCallControl);

            SipManager sipManager = SipManager.getManager();
            // The session already current in SipManager, if any, is adopted, and its answered flag
            // decides which of the three layouts follows.
            callSession = sipManager.getCurrentCallSession();
            if (callSession != null) {
                callSession.setListener(this);
                isAnswered = callSession.isCallAnswered();
            }

            // An answered call goes straight to the in-call layout without a new notification. A
            // ringing incoming call hides the end button and shows answer and reject. An outgoing
            // call dials only when the user dialled; otherwise it just waits on the adopted
            // session.
            if (isAnswered) {
                callAnswered(true);
            } else if (isIncomingCall) {

                btnEndCall.setVisibility(View.GONE);

                // Incoming call control
                incomingCallControl.setVisibility(View.VISIBLE);
                outgoingCallControl.setVisibility(View.GONE);

                // Answer Call
                ImageView btnAnswerCall = (ImageView) contentView.findViewById(R.id.btnAnswerCall);
                btnAnswerCall.setOnClickListener(this);
                // The touch listener adds swipe-to-answer; because onTouch returns false, a plain
                // tap still reaches onClick.
                btnAnswerCall.setOnTouchListener(this);

                // Reject Call
                ImageView btnRejectCall = (ImageView) contentView.findViewById(R.id.btnRejectCall);
                btnRejectCall.setOnClickListener(this);

                if (isVimoCall) {
                    callInfoStatus.setText(R.string.cs_calling_u_on_vimo_free);
                } else {
                    callInfoStatus.setText(R.string.cs_calling_ur_vimo_no);
                }
            } else {
                incomingCallControl.setVisibility(View.GONE);
                if (shouldEstablishCall) {
                    establishCall();
                    if (isVimoCall) {
                        callInfoStatus.setText(R.string.cs_free_vimo_call);
                    } else {
                        callInfoStatus.setText(R.string.cs_cheap_vimo_call);
                    }
                }
            }

            updateCallerId();
            // Removing the flag from the arguments means a rebuild from the same arguments does
            // not place the call again.
            if (bundle.getBoolean("userDialed")) {
                bundle.remove("userDialed");
            }
        } else { // If content view already available
            // With an existing view only the session is refreshed; flags, record and controls from
            // the first build are kept.
            SipManager sipManager = SipManager.getManager();
            callSession = sipManager.getCurrentCallSession();
        }
        // Runs on every onCreateView. Back is blocked, VimoAppHelper.addFlags is applied and the
        // keyboard is hidden. The overlays of MoreControlView and the Input, Popup, AlertView,
        // Ratings and Loader managers are also dismissed.
        getVimoActivity().disableBack();
        VimoAppHelper.addFlags(getVimoActivity());

        getVimoActivity().hideKeyboard();

        MoreControlView.dismiss();
        InputManager.dismiss();
        PopupManager.dismiss();
        AlertViewManager.dismiss();
        RatingsManager.dismiss();
        LoaderManager.dismiss();

        // An answered call copies the current call's type into the record; if no session or
        // current call exists, the screen closes at once.
        if (isAnswered) {
            if (callSession != null && callSession.getCurrentCall() != null) {
                recentCall.setCallType(callSession.getCurrentCall().getCallType());
            } else {
                Logger.error("OngoingCall :: call session or current call is null. Going to remove ongoing call screen");
                callDisconnected(null);
            }
        } else {
            if (isIncomingCall) {
                // The wave loop starts before its frames are chosen; its first frame is drawn 500
                // ms later, by which time the array is filled.
                waveIcon = (ImageView) contentView.findViewById(R.id.waveIcon);
                startWaveAnimation();
                if (callSession != null) {
                    recentCall.setCallType(callSession.getCurrentCall().getCallType());
                    waveArray[0] = 0;
                    // Call type 4 selects the first image set. Any other type selects the "free"
                    // set and gives the answer button a blue rounded background. Wave entry 0
                    // stays 0 in both cases.
                    if (recentCall.getCallType() == 4) {
                        imageArray[0] = R.drawable.incoming1;
                        imageArray[1] = R.drawable.incoming2;
                        imageArray[2] = R.drawable.incoming3;
                        waveArray[1] = R.drawable.ocs_wave_1;
                        waveArray[2] = R.drawable.ocs_wave_2;
                        waveArray[3] = R.drawable.ocs_wave_3;
                    } else {
                        imageArray[0] = R.drawable.incoming_free_1;
                        imageArray[1] = R.drawable.incoming_free_2;
                        imageArray[2] = R.drawable.incoming_free_3;
                        waveArray[1] = R.drawable.ocs_wave_free_1;
                        waveArray[2] = R.drawable.ocs_wave_free_2;
                        waveArray[3] = R.drawable.ocs_wave_free_3;
                        ImageView btnAnswerCall = (ImageView) contentView.findViewById(R.id.btnAnswerCall);
                        btnAnswerCall.setBackgroundResource(R.drawable.rounded_blue);
                    }
                } else {
                    // No call session: close the screen after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callDisconnected(null);
                        }
                    }, 2000);
                }
            } else {

                // Vimo calls get the "free" frames; the outgoing control view is then created with
                // this screen as its listener.
                if (isVimoCall) {
                    imageArray[0] = R.drawable.outgoing_free_1;
                    imageArray[1] = R.drawable.outgoing_free_2;
                    imageArray[2] = R.drawable.outgoing_free_3;
                } else {
                    imageArray[0] = R.drawable.outgoing1;
                    imageArray[1] = R.drawable.outgoing2;
                    imageArray[2] = R.drawable.outgoing3;
                }
                outgoingCallControlContainer = new OutgoingCallControl(contentView, isVimoCall);
                outgoingCallControlContainer.addListener(this);
            }
            // The status animation runs for every unanswered call, incoming or outgoing.
            startAnimation();
        }
        return contentView;
    }

    /**
     * isActivityResumed is true when the screen is rebuilt for an already answered call; that
     * skips the on-call notification and leaves the animation alone. The session gets a copy of
     * the record, and a timer updates the duration label every 100 ms starting at once. The
     * in-call control is created only once and, when an outgoing control exists, copies its mute
     * and speaker state.
     */
    private void callAnswered(boolean isActivityResumed) {
        Logger.method(this, "callAnswered");

        if (callSession.isIncomingCall()) {
            // Disable speaker for incoming calls
            onSpeakerClicked(false);
        }
        // Save current call
        callSession.setRecentCall(recentCall.newRecentCall());

        // Initialize the start time
        callStartedAt = callSession.getCurrentCall().callStartAt();
        isAnswered = true;
        if (!isActivityResumed) {
            NotificationManager.getManager().sendOnCallNotification(isVimoCall);
            stopAnimation();
        }
        currentCallTimer = new Timer();
        currentCallTimer.schedule(new CallDurationTask(), 0, 100);
        recentCall.setCallType(callSession.getCurrentCall().getCallType());
        if (ongoingCallControlContainer == null) {
            ongoingCallControlContainer = new OngoingCallControl(contentView, isVimoCall);
            ongoingCallControlContainer.addListener(this);
            if (outgoingCallControlContainer != null) {
                ongoingCallControlContainer.updateMute(outgoingCallControlContainer.getMuteStatus());
                ongoingCallControlContainer.updateSpeaker(outgoingCallControlContainer.getSpeakerStatus());
            }
        }
        // Playin around of UI elements' view
        callStatusIcon.setVisibility(View.GONE);
        incomingCallControl.setVisibility(View.GONE);
        callInfoStatus.setVisibility(View.GONE);
        outgoingCallControl.setVisibility(View.GONE);
        durationLayout.setVisibility(View.VISIBLE);
        ongoingCallControl.setVisibility(View.VISIBLE);
        callerIdInfo.setVisibility(View.VISIBLE);
        btnEndCall.setVisibility(View.VISIBLE);

        updateCallerId();

        // The host is cast to VimoCallActivity to show its minimize button; a detached screen
        // skips this.
        if (getVimoActivity() != null) {
            ((VimoCallActivity) getVimoActivity()).showMinimizeButton();
        }
    }

    /**
     * Starts a loop only when none is running, drawing one frame every 500 ms. Outgoing calls loop
     * until stopped. For incoming calls, frames 0, 1 and 2 are drawn, the index wraps to 0 and
     * nothing more is posted, so each start plays one pass. onStop's stopAnimation clears the
     * handler so onStart can play it again.
     */
    private void startAnimation() {
        Logger.method(this, "startAnimation");
        if (callStatusHandler == null) {
            callStatusHandler = new Handler();
            runnableCallStatus = new Runnable() {
                @Override
                public void run() {
                    callStatusIcon.setImageResource(imageArray[currentIndex]);
                    currentIndex++;
                    if (currentIndex >= imageArray.length) {
                        currentIndex = 0;
                    }
                    if (isIncomingCall) {
                        if (currentIndex != 0) {
                            callStatusHandler.postDelayed(runnableCallStatus, 500);
                        }
                    } else {
                        callStatusHandler.postDelayed(runnableCallStatus, 500);
                    }
                }
            };
            callStatusHandler.postDelayed(runnableCallStatus, 500);
        }
    }

    /**
     * Cycles the four wave entries at 500 ms each until stopWaveAnimation runs; if waveIcon is
     * null, nothing is reposted and the loop ends.
     */
    private void startWaveAnimation() {
        Logger.method(this, "startAnimation");
        if (waveHandler == null) {
            waveHandler = new Handler();
            runnableWave = new Runnable() {
                @Override
                public void run() {
                    if (waveIcon != null) {
                        waveIcon.setImageResource(waveArray[currentWaveIndex]);
                        currentWaveIndex++;
                        if (currentWaveIndex >= waveArray.length) {
                            currentWaveIndex = 0;
                        }
                        waveHandler.postDelayed(runnableWave, 500);
                    }
                }
            };
            waveHandler.postDelayed(runnableWave, 500);
        }
    }


    /**
     * Removing pending callbacks and nulling both fields lets startAnimation build a fresh loop
     * later.
     */
    private void stopAnimation() {
        Logger.method(this, "stopAnimation");
        if (callStatusHandler != null && runnableCallStatus != null) {
            callStatusHandler.removeCallbacks(runnableCallStatus);
            callStatusHandler = null;
            runnableCallStatus = null;
        }
    }

    /**
     * Called when answer is tapped and in onStop; the status loop is stopped separately.
     */
    private void stopWaveAnimation() {
        Logger.method(this, "stopAnimation");
        if (waveHandler != null && runnableWave != null) {
            waveHandler.removeCallbacks(runnableWave);
            waveHandler = null;
            runnableWave = null;
        }
    }

    /**
     * updates the callerID data which will be available !
     */
    private void updateCallerId() {
        // Sets the caller id label and stores the shown value in the record. Vimo calls show the
        // free text and record "free". Otherwise an id already in the record is reused and
        // reformatted; without one, the current caller id from VimoDataManager is used.
        Logger.method(this, "updateCallerId");
        String callerId = null;
        if (isVimoCall) {
            callerId = VimoAppHelper.getString(R.string.cs_vimo_free);
            recentCall.setCallerId("free");
        } else {
            if (recentCall.getCallerId() != null) {
                Logger.data("Already caller id is available in recentcall reference :: " + recentCall.getCallerId());
                // Only an all-digit id is formatted as an international number, and only digits with
                // a "p" extension as a number with its extension. Any other id (a label, or one
                // already formatted) is kept unchanged.
                if (recentCall.getCallerId().matches("[0-9]+")) {
                    Logger.message("Just need to format the caller id");
                    callerId = ContactsManager.getManager().getFormattedNumber("+" + recentCall.getCallerId());
                } else {
                    Logger.error("Looks like number has alphabets.");
                    if (recentCall.getCallerId().matches("[0-9]+p[0-9]+")) {
                        callerId = VimoDataManager.getMyExtensionNumber(recentCall.getCallerId());
                    }
                    if (callerId != null) {
                        recentCall.setCallerId(callerId);
                    }
                }
                if (null == callerId) {
                    callerId = recentCall.getCallerId();
                }
            } else {
                VimoDataManager vimoDataManager = VimoDataManager.getManager();
                CallerIdInfo callerIdInfo = vimoDataManager.getCurrentCallerId();
                boolean isLabel = false;

                Logger.message("Received callerid info");
                if (callerIdInfo != null) {
                    // Type 0 shows a number, preferring the international form. Other types show
                    // the label unless it is blank or equals the generic phone number text, and
                    // then fall back to a number the same way.
                    if (callerIdInfo.getCallerIdType() == 0) {
                        if (callerIdInfo.getIntNumber() != null) {
                            callerId = callerIdInfo.getIntNumber();
                        } else {
                            callerId = callerIdInfo.getNumber();
                        }
                    } else {
                        if (callerIdInfo.getLabel() != null && callerIdInfo.getLabel().trim().length() > 0
                                && !callerIdInfo.getLabel().equals(VimoAppHelper.getString(R.string.cis_phone_number))) {
                            Logger.data("It has label for caller id :: " + callerIdInfo.getLabel());
                            callerId = callerIdInfo.getLabel();
                            isLabel = true;
                        } else {
                            Logger.message("No label available for caller id");
                            if (callerIdInfo.getIntNumber() != null) {
                                callerId = callerIdInfo.getIntNumber();
                            } else {
                                callerId = callerIdInfo.getNumber();
                            }
                        }
                    }
                } else {
                    // With no caller id info, the number stored under "number" in preferences is
                    // used.
                    callerId = PreferenceManager.getPreference().getString("number");
                    Logger.error("No CallerId found. Trying to use registered no as caller id");
                }
                // A number is formatted (the raw id is kept when formatting returns null); a label
                // is shown as it is.
                String formattedCallerId = isLabel ? null : ContactsManager.getManager().getFormattedNumber("+" + callerId);
                if (formattedCallerId != null) {
                    callerId = formattedCallerId;
                }
                recentCall.setCallerId(callerId);
            }
        }
        // The local CallerIdInfo variable is scoped to the else branch, so this line writes to the
        // callerIdInfo TextView field.
        callerIdInfo.setText(callerId);
    }

    /**
     * Synchronized so session callbacks, taps, broadcasts and the delayed close cannot run it at
     * the same time. Without a session, it only cancels the notification and finishes the
     * activity. Otherwise it sets the record's final type and duration, removes the session and
     * stops the timer. It then saves the record, plays an end tone and finishes with
     * ONGOING_CALL_SCREEN_REMOVED and the message.
     */
    public synchronized void callDisconnected(String errorMessage) {
        Logger.method(this, "callDisconnected");
        NotificationManager.getManager().cancelOnCallNotification();

        if (this.callSession == null) {
            if (getVimoActivity() != null) {
                Logger.message("Call session is not available. Clearing call activity");
                ((VimoCallActivity) getVimoActivity()).finishWithResult(ONGOING_CALL_SCREEN_REMOVED, errorMessage);
            } else {
                Logger.error("Call session is not available and call screen is not attached with its activity");
            }
            return;
        }
        // Update recent call type
        if (isIncomingCall) {
            // A missed call notification is sent when the app is in the background, when the
            // screen is detached, or when its activity is the task root.
            if (callSession.isCallAnswered()) {
                recentCall.setCallType(isVimoCall ? 3 : 2);
            } else {
                recentCall.setCallType(isVimoCall ? 5 : 4);
                if (!AppController.isRunningInForeground()) {
                    NotificationManager.getManager().sendMissedCallNotification();
                } else if (getVimoActivity() == null || getVimoActivity().isTaskRoot()) {
                    NotificationManager.getManager().sendMissedCallNotification();
                }
            }
        }

        // A start time of 0 stores no duration; otherwise duration is now minus the start time.
        if (callSession.getCurrentCall().callStartAt() > 0) {
            recentCall.setDuration(VimoAppHelper.getCurrentTime() - callSession.getCurrentCall().callStartAt());
        }

        SipManager.getManager().removeCallSession(callSession);
        // Clearing the field here makes any later call of this method take the early-exit branch.
        callSession = null;
        if (currentCallTimer != null) {
            currentCallTimer.cancel();
            currentCallTimer = null;
        }
        if (recentCall != null) {
            ContactsManager.getManager().addRecentCall(recentCall);
        }
        try {
            // Plays the raw callend resource on the voice call stream, and the player releases
            // itself on completion; an IOException only skips the tone.
            MediaPlayer callEndMediaplayer = new MediaPlayer();
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.callend);
            callEndMediaplayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            callEndMediaplayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            callEndMediaplayer.prepare();
            callEndMediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            callEndMediaplayer.start();
        } catch (IOException e) {
            Logger.error("IO Exception :: " + e.getMessage());
        }
        VimoCallActivity activity = (VimoCallActivity) getVimoActivity();
        if (activity == null) {
            Logger.error("Call screen is not attached with its activity");
            return;
        }
        // After a paid outgoing call the balance is reloaded, and a reloadServiceReceiver
        // broadcast is sent only while the app is in the foreground.
        if (!VimoAppHelper.isFreeCall(recentCall) && !isIncomingCall) {
            Logger.message("Sending broadcast to reload all active service detail in account tab");
            SyncServiceManager.getManager().loadBalance();

            if (AppController.isRunningInForeground()) {
                VimoAppHelper.sendBroadcast("reloadServiceReceiver", null);
            }
        }
        Logger.message("Trying to close call activity with result");
        // A detached screen returned earlier, after the record was saved and the tone started.
        activity.hideMinimizeButton();
        activity.finishWithResult(ONGOING_CALL_SCREEN_REMOVED, errorMessage);
    }

    /* Call Features */

    @Override
    public boolean onMuteClicked(boolean isMuted) {
        // Mutes or unmutes through the session; with no session it only logs, and the result is
        // false in every case.
        Logger.method(this, "onMuteClicked --> " + isMuted);
        if (callSession != null) {
            callSession.muteCall(isMuted);
        } else {
            Logger.error("No active call session to mute/unmute");
        }
        return false;
    }

    @Override
    public boolean onSpeakerClicked(boolean isSpeakerOn) {
        // The speaker changes only when the SIP core exists and the current call is valid; the
        // result is false in every case.
        Logger.method(this, "onSpeakerClicked --> " + isSpeakerOn);
        if (SipManager.getLinphoneCore() != null) {
            if (callSession != null && callSession.getCurrentCall() != null && callSession.getCurrentCall().isValidCall()) {
                SipManager.getManager().enableSpeaker(isSpeakerOn);
            } else {
                Logger.error("Speaker :: Can not enable speaker for invalid call");
            }

        } else {
            Logger.error("Speaker :: Core is not initialized");
        }
        return false;
    }

    @Override
    public void onDisconnectClicked() {
        // Terminates every call in the session before closing the screen; with no session the
        // screen closes directly.
        Logger.method(this, "onDisconnectClicked");
        if (callSession != null) {
            callSession.terminateAllCalls();
        }
        callDisconnected(null);
    }

    /**
     * Hides the minimize button and main screen, then shows the keypad, created on first use with
     * this screen as listener, and refreshes it with the current number.
     */
    @Override
    public void onKeypadClicked() {
        // Playin around of UI elements' view
        ((VimoCallActivity) getVimoActivity()).hideMinimizeButton();
        Logger.method(this, "onKeypadClicked");
        ongoingCallMainScreen.setVisibility(View.INVISIBLE);

        if (keypadControlContainer == null) {
            keypadControlContainer = new OngoingKeypadScreen(getContext(), contentView, this);
        }
        keypadControlContainer.showKeypadScreen(getContext(), contentView);
        keypadControlContainer.updateInfo(phoneNumber);
    }

    @Override
    public void onNumberClicked(char number) {
        // Sends each keypad digit as DTMF on the current call; ignored without a session.
        Logger.method(this, "onNumberClicked");
        if (callSession != null) {
            callSession.getCurrentCall().sendDtmf(number);
        }
    }

    @Override
    public void onAvatarClicked() {
        // Returns from the keypad to the main screen; the minimize button comes back only for an
        // answered call.
        if (callSession == null) {
            Logger.error("onAvatarClicked :: call session is null");
        } else if (callSession.isCallAnswered()) {
            ((VimoCallActivity) getVimoActivity()).showMinimizeButton();
        }
        if (keypadControlContainer != null) {
            keypadControlContainer.hideKeypadScreen();
        }
        ongoingCallMainScreen.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMinimizeClicked() {
        // Always returns to the main screen; only an answered call is then minimized with
        // ONGOING_CALL_SCREEN_MINIMIZED, so a ringing call stays on screen.
        onAvatarClicked();
        if (callSession == null) {
            Logger.error("onMinimizeClicked :: call session is null");
        } else if (callSession.isCallAnswered()) {
            ((VimoCallActivity) getVimoActivity()).finishWithResult(ONGOING_CALL_SCREEN_MINIMIZED, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // From API level TIRAMISU the receiver is registered as not exported; earlier versions
        // require senders to hold the app's ONGOING_CALL_UPDATE permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(updateOncallReceiver, new IntentFilter("updateOngoingCallScreen"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(updateOncallReceiver, new IntentFilter("updateOngoingCallScreen"),
                    getActivity().getPackageName() + ".permission.ONGOING_CALL_UPDATE", null);
        }

        // Both loops restart only for an incoming call that is still ringing.
        if (isIncomingCall && !isAnswered) {
            startWaveAnimation();
            startAnimation();
        }
    }

    @Override
    public void onStop() {
        // The session keeps a fresh copy of the record after this screen stops.
        if (callSession != null && recentCall != null) {
            // Save current call
            callSession.setRecentCall(recentCall.newRecentCall());
        }
        // unregisterReceiver throws when the receiver is not registered, so the exception is
        // caught and logged.
        try {
            if (updateOncallReceiver != null)
                getActivity().unregisterReceiver(updateOncallReceiver);
        } catch (Exception e) {
            Logger.error("Ongoing call screen :: on stop exception " + e.getMessage());
        }
        // Both loops stop so no frames are posted while the screen is stopped, and the start
        // methods can rebuild them in onStart.
        stopAnimation();
        stopWaveAnimation();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Also cancelled here so the timer stops when the screen is destroyed without a
        // disconnect.
        if (currentCallTimer != null) {
            currentCallTimer.cancel();
            currentCallTimer = null;
        }
        super.onDestroy();
    }

    /*
     * Updates the elapsed call time label.
     */
    public class CallDurationTask extends TimerTask {

        /**
         * Runs on the Timer thread every 100 ms, so it returns when detached and posts the label
         * update to the UI thread.
         */
        @Override
        public void run() {
            if (getVimoActivity() == null)
                return;
            getVimoActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    double vimoCurrentTime = VimoAppHelper.getCurrentTime();
                    // The cast applies before the division, so the difference becomes whole
                    // seconds. A difference of 125400 gives 125 seconds, min 2 and sec 5, shown as
                    // "02:05"; minutes do not roll over into hours.
                    int elapsed = (int) (vimoCurrentTime - callStartedAt) / 1000;
                    int min = elapsed / 60;
                    elapsed = elapsed - (min * 60);
                    int sec = elapsed;
                    String time = "";
                    // Right-to-left setups format both fields with the UK locale, and the others
                    // use the default locale.
                    if (VimoDataManager.isRightToLeft()) {
                        time = String.format(Locale.UK, "%02d", min) + ":" + String.format(Locale.UK, "%02d", sec);
                    } else {
                        time = String.format(Locale.getDefault(), "%02d", min) + ":" + String.format(Locale.getDefault(), "%02d", sec);
                    }
                    lblCallDuration.setText(time);
                }
            });

        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // When answer or reject returns false or there is no session, the screen closes at once;
        // otherwise the session's next state drives onCall. The wave loop stops as soon as answer
        // is tapped.
        if (id == R.id.btnAnswerCall) {
            Logger.message("User answer the call");
            stopWaveAnimation();
            if (callSession == null || !callSession.acceptCall()) {
                callDisconnected(null);
            }
        } else if (id == R.id.btnRejectCall) {
            Logger.message("User rejected the incoming call");
            if (callSession == null || !callSession.rejectCall()) {
                callDisconnected(null);
            }
        } else if (id == R.id.btnEndCall) {
            Logger.message("User disconnecting the call");
            onDisconnectClicked();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Swipe to answer: the reject button hides on touch, and the answer button follows the
        // finger to the right only. Once it is dragged further than its own width, the call is
        // answered as if the button were clicked. Releasing puts the button back at margin 0 and
        // shows the reject button again.
        if (v.getId() == R.id.btnAnswerCall) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                oldXvalue = event.getRawX();
                ImageView btnRejectCall = (ImageView) contentView.findViewById(R.id.btnRejectCall);
                btnRejectCall.setVisibility(View.INVISIBLE);


            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Only movement to the right shifts the button; its left margin equals the drag
                // distance, so with a 150 px wide button a 151 px drag answers.
                if (event.getRawX() > oldXvalue) {
                    RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    relParams.setMargins((int) (event.getRawX() - oldXvalue), relParams.topMargin, relParams.rightMargin, relParams.bottomMargin);
                    v.setLayoutParams(relParams);

                    if (event.getRawX() - oldXvalue > v.getWidth()) {
                        Logger.data("Answering call by swiping button");
                        onClick(contentView.findViewById(R.id.btnAnswerCall));
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                relParams.setMargins(0, relParams.topMargin, relParams.rightMargin, relParams.bottomMargin);
                v.setLayoutParams(relParams);
                contentView.findViewById(R.id.btnRejectCall).setVisibility(View.VISIBLE);
            }
        }
        // Returning false leaves the event unconsumed, so the button's click handling still runs.
        return false;
    }

    @Override
    public void uninitializeScreen() {
        Logger.method(this, "uninitializeScreen");
        // Clears what VimoAppHelper.addFlags set in onCreateView before the base teardown.
        VimoAppHelper.clearFlag(getVimoActivity());
        super.uninitializeScreen();
    }
}
