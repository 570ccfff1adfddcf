/*
 * Turns push payloads into app actions and system notifications, through one shared instance.
 * processRemoteNotification hands the message's data map to processNotificationPayload, which
 * checks the action and the user id, then dispatches on the action to add recent calls, reload
 * balance or services, send broadcasts, or post a general notification. sendGeneralNotification
 * saves the title and message in preferences and posts a notification whose tap opens
 * DashboardActivity with extras; processScreenPayload and showTempNotificationAlert later read
 * those extras or preferences to navigate and show the alert, then remove the saved keys. Call
 * notifications use fixed ids so the cancel methods can remove them, and every notification is
 * posted through notify.
 */
package com.galdebex.vimo.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.BackgroundTaskManager;
import com.galdebex.vimo.manager.common.DidNumberManager;
import com.galdebex.vimo.manager.common.FeedbackManager;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.ConfirmationAlert;
import com.galdebex.vimo.manager.ui.RatingsManager;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.sip.IncomingCallManager;
import com.galdebex.vimo.sip.SipHandlerReceiver;
import com.galdebex.vimo.socket.ResponseHelper;
import com.galdebex.vimo.ui.module.call.VimoCallActivity;
import com.galdebex.vimo.ui.oneify.ConfirmNumberActivity;
import com.galdebex.vimo.ui.oneify.OneTouchRegActivity;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.ConfirmationAlertListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.contacts.model.RecentCalls;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.manager.AppController;
import com.brivovik.sipmno.SipVariables;
import com.brivovik.sipmno.VCallSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * The unqualified names used below, such as TAB_ACCOUNT, TAB_MY_NUMBER and moreOptions, are not
 * declared in this class, so they come from the implemented AppVariables and SipVariables
 * interfaces.
 */
public class NotificationManager implements AppVariables, SipVariables {

    /**
     * Used both as the "action" extra and as the PendingIntent request code. Extras do not count
     * when Android compares intents, so these two request codes are what keep the Answer and
     * Decline intents to the same activity from replacing each other under FLAG_UPDATE_CURRENT.
     */
    public static final int    ACTION_ANSWER                                = 50;
    public static final int    ACTION_DECLINE                               = 51;
    /**
     * Every builder in this class uses this channel id, and both notify and
     * showIncomingCallNotification create the channel under it.
     */
    public static final String CHANNEL_ID                                   = "vimo_channel@x";

    /**
     * Preference key for the running count of general notifications, raised by
     * updateNotificationCount.
     */
    public static final String GENERAL_NOTIFICATION_COUNT                   = "generalNotificationCount";
    /** notification types **/
    public static final String NOTIFICATION_TO_RESYNC_USER_INFO             = "resyncUserDetails";
    /**
     * The action values below are matched with exact case by the switch in
     * processNotificationPayload. The gate before it compares "registration.check" ignoring case,
     * so a differently cased value passes the gate but ends in the default branch as a general
     * notification.
     */
    public static final String NOTIFICATION_FOR_MISSED_CALL                 = "missedCall";
    public static final String NOTIFICATION_FOR_INCOMING_CALL               = "incomingCall";
    public static final String NOTIFICATION_TO_ADD_VIMO_USERS               = "contactSync";
    /**
     * Needs no data beyond the action itself; it only triggers a balance reload.
     */
    public static final String NOTIFICATION_TO_LOAD_BALANCE                 = "loadBalance";
    public static final String NOTIFICATION_TO_GET_CALL_RATINGS             = "getCallRating";
    public static final String NOTIFICATION_TO_RELOAD_ACT_SERVICE           = "reloadActiveServices";
    /**
     * Posted as a general notification with no screen extra, so tapping it opens the dashboard
     * without a sub-screen.
     */
    public static final String NOTIFICATION_TO_SHOW_FLASH                   = "flash";
    public static final String NOTIFICATION_TO_SUBMIT_FEEDBACK              = "submitfeedback";
    public static final String NOTIFICATION_TO_CHECK_VERIFICATION           = "registration.check";
    /**
     * The only action still handled when the payload's user id does not match the registered one.
     */
    public static final String NOTIFICATION_TO_SHOW_GENERAL                 = "general";
    /**
     * Unlike the other general notifications, this one also raises the notification count.
     */
    public static final String NOTIFICATION_TO_GENERAL_ALERT                = "notification";
    public static final String NOTIFICATION_TO_FUND_TRANSFER                = "fundtransfer";
    public static final String NOTIFICATION_TO_REFUND                       = "refund";
    /**
     * The payload may carry an "extension" and a "url", which are passed on as dashboard intent
     * extras.
     */
    public static final String NOTIFICATION_FOR_DID_NUMBERS                 = "didNumber";
    /**
     * Used under one name as a payload key, a dashboard intent extra and a preference key; the
     * preference copy lets showTempNotificationAlert find the url later.
     */
    public static final String NOTIFICATION_EXTRA_URL                       = "url";
    /**
     * Payload key and intent extra. When the dashboard intent carries it and no screen is set,
     * processScreenPayload opens TAB_MY_NUMBER instead of the account tab.
     */
    public static final String TEMP_EXTENSION                               = "extension";

    /**
     * Created eagerly when the class loads, and returned by getManager.
     */
    public static NotificationManager                           ourInstance                = new NotificationManager();
    /**
     * The three call notification ids are fixed so that a later post replaces the earlier one and
     * the cancel methods can remove it. They are below 15000, so the random ids of general
     * notifications (15000 to 29999) never hit them.
     */
    public final int            INCOMING_CALL_NOTIFICATION_ID  = 12345;
    public final int            ON_CALL_NOTIFICATION_ID        = 12346;
    public final int            MISSED_CALL_NOTIFICATION_ID    = 12347;

    /**
     * Shown as the ticker on every notification here, and also as the content title of the
     * ongoing-call notification.
     */
    public final String         NOTIFICATION_TICKER                     = "ViMo";
    /**
     * Preference keys that hold the text of the last general notification. sendGeneralNotification
     * writes them, showTempNotificationAlert reads and removes them, and processScreenPayload
     * removes them after showing its alert.
     */
    public final String         ALERT_NOTIFICATION_TITLE                = "tempAlertTitle";
    public final String         ALERT_NOTIFICATION_MESSAGE              = "tempAlertMessage";

    public final String         ACTION_DISCONNECT               = "disconnect";

    /**
     * Name shown to the user for CHANNEL_ID on Android O and later.
     */
    public CharSequence         CHANNEL_NAME                    = "vimo@x";

    /**
     * Posts a built notification under the given id. On Android O and later it first creates the
     * high-importance, silent channel. Creating a channel that already exists does not change its
     * importance or sound, so the settings from whichever call created it first stay in force.
     */
    private void notify(Notification nt, Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.message("mynoti :: build oreo and greater");

            // Set on every post for O and later, so the ongoing-call notification, built with
            // setAutoCancel(false), also gets the auto-cancel flag on these versions.
            nt.flags |= Notification.FLAG_AUTO_CANCEL;
            android.app.NotificationManager nManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (nManager != null) {
                // On O and later the channel's sound overrides the builder's setSound. With the
                // sound set to null here, the custom notify and missed-call sounds only play on
                // older versions, unless showIncomingCallNotification created the channel first
                // with its default sound.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("vimo notification");
                channel.setSound(null, null);

                nManager.createNotificationChannel(channel);
                nManager.notify(id, nt);
            } else
                Logger.error("NotificationManager :: notify :: oreo :: invalid notification manager");
        } else {
            // Before O there is no channel, so the builder's own flags, priority and sound apply
            // unchanged.
            android.app.NotificationManager nManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (nManager != null)
                nManager.notify(id, nt);
            else
                Logger.error("NotificationManager :: notify :: invalid notification manager");
        }
    }

    private void showConfirmationDialog(String title, String message, final String url) {
        ConfirmationAlertListener confirmationAlertListener = new ConfirmationAlertListener() {
            @Override
            public void dismissConfirmationAlert() {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + url.replace("www.youtube.com/watch?v=", "")));
                // The intents are started from the application context, not an activity, and
                // Android requires FLAG_ACTIVITY_NEW_TASK for that.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Intent intentAlt = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url));
                intentAlt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // ActivityNotFoundException means no installed app handles the vnd.youtube scheme,
                // so the plain web intent is used instead.
                try {
                    ViMoNetApplication.getApplication().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ViMoNetApplication.getApplication().startActivity(intentAlt);
                }
            }
        };

        // The alert is attached to the activity that VimoAppHelper currently holds, so it needs
        // one to be available.
        ConfirmationAlert.showConfirmation(VimoAppHelper.getHelper().getActivity(), confirmationAlertListener, title, message,
                R.string.alert_ok, -1);
    }

    /**
     * Raises the stored general-notification count by one. A stored -1 is treated as "no count
     * yet" and restarts at 1; otherwise the count goes up by one, for example 3 becomes 4.
     */
    private void updateNotificationCount() {
        int notiCount = PreferenceManager.getPreference().getInteger(GENERAL_NOTIFICATION_COUNT);
        if (notiCount == -1)
            notiCount = 1;
        else
            notiCount++;

        PreferenceManager.getPreference().addPreference(GENERAL_NOTIFICATION_COUNT, notiCount);

        // Only a foreground app has a receiver to refresh, so the broadcast with the activeService
        // extra is skipped in the background.
        if (AppController.isRunningInForeground()) {
            Intent intent = new Intent();
            intent.putExtra("activeService", true);
            VimoAppHelper.sendBroadcast("reloadServiceReceiver", intent);
        }
    }

    /**
     * Builds a RecentCalls entry from push data, stores it through ContactsManager, and returns
     * its timestamp in milliseconds. The payload must have a numeric "timestamp"; if it is missing
     * or not a number, parseDouble throws and the exception leaves processNotificationPayload.
     */
    private double addRecentCallViaPush(Map<String, String> payload, String number, int type, String extension) {
        RecentCalls recentCall = new RecentCalls();
        // The push timestamp is in seconds and is scaled to milliseconds, for example "1700.5"
        // becomes 1700500.0.
        recentCall.setTimestamp(Double.parseDouble(payload.get("timestamp")) * 1000);
        recentCall.setCallType(type);
        recentCall.setCallerId(extension);

        // Duration is optional; without it the entry keeps whatever default RecentCalls has.
        if (payload.containsKey("duration"))
            recentCall.setDuration(Double.parseDouble(payload.get("duration")));

        recentCall.setRemoteCallId(payload.get("callId"));
        recentCall.setDialedNumber(number);
        // The number arrives without a plus sign, so "+" is added before formatting, for example
        // "15551234567" is looked up as "+15551234567". If formatting gives null, the raw
        // "+15551234567" is stored.
        recentCall.setActualNumber(ContactsManager.getManager().getFormattedNumber("+" + number));

        if (recentCall.getActualNumber() == null)
            recentCall.setActualNumber("+" + number);

        recentCall.setPhoneNumber(ContactsManager.getManager().getPhoneNumberByE164(number));

        ContactsManager.getManager().addRecentCall(recentCall);

        return recentCall.getTimestamp();
    }

    /**
     * Removes the incoming-call notification by its fixed id. It uses the application context, so
     * it works with no activity open.
     */
    public void cancelIncomingCallNotification() {
        Logger.method(this, "cancelIncomingCallNotification");

        Context context = ViMoNetApplication.getApplication();

        android.app.NotificationManager nManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nManager != null)
            nManager.cancel(INCOMING_CALL_NOTIFICATION_ID);
        else
            Logger.error("NotificationManager :: Cancel incoming call notification :: invalid notification manager");
    }

    /**
     * Clears the missed-call counter and notification only when the stored count is above zero; a
     * count of 0 or less does nothing. The count is reset before cancelling, so the next missed
     * call starts again at the single-call message.
     */
    public void cancelMissedCallNotification() {
        int missedCallCount = PreferenceManager.getPreference().getInteger("missedCallCount");

        if (missedCallCount > 0) {
            Logger.message("NotificationManager :: Canceling missed call notification. " + missedCallCount + " missed call(s)");
            PreferenceManager.getPreference().addPreference("missedCallCount", 0);

            Context context = ViMoNetApplication.getApplication();

            android.app.NotificationManager nManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (nManager != null)
                nManager.cancel(MISSED_CALL_NOTIFICATION_ID);
            else
                Logger.error("NotificationManager :: Cancel missed call notification :: invalid notification manager");
        }
    }

    /**
     * Removes the ongoing-call notification posted by sendOnCallNotification, using the same fixed
     * id.
     */
    public void cancelOnCallNotification() {
        Logger.method(this, "cancelOnCallNotification");

        Context context = ViMoNetApplication.getApplication();

        android.app.NotificationManager nManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nManager != null)
            nManager.cancel(ON_CALL_NOTIFICATION_ID);
        else
            Logger.error("NotificationManager :: Cancel on call notification :: invalid notification manager");
    }

    public static NotificationManager getManager() {
        return ourInstance;
    }

    /**
     * Dispatches a data payload by its "action" key. A payload with no action is dropped.
     */
    public void processNotificationPayload(Map<String, String> payload) {
        Logger.method(this, "processNotificationPayload");
        Logger.data("Payload :: " + payload);

        final String action = payload.get("action");
        if (action == null) {
            Logger.error("No action to process notification payload");
            return;
        }

        String payloadUserId = payload.get("userId");
        String registeredUserId = PreferenceManager.getPreference().getString("userId");

        // The payload's userId must match the stored userId, ignoring case. registration.check is
        // the only action let through without that match.
        if (action.equalsIgnoreCase(NOTIFICATION_TO_CHECK_VERIFICATION)
            || (payloadUserId != null && payloadUserId.equalsIgnoreCase(registeredUserId))) {

            switch (action) {
                // The flag is stored before the fetch starts, so the request stays marked in
                // preferences even if the fetch does not complete now.
                case NOTIFICATION_TO_RESYNC_USER_INFO:
                    PreferenceManager.getPreference().addPreference("fetchUserDetails", true);
                    BackgroundTaskManager.getManager().fetchUserDetails();
                    break;
                // Adds the missed call to recent calls at most once per callId and then raises the
                // missed-call notification. A payload without a number still raises the
                // notification but adds no recent entry.
                case NOTIFICATION_FOR_MISSED_CALL:
                    Logger.message("Received missed call remote notification");

                    String number = payload.get("number");
                    int type;
                    String extension;

                    if (number != null && number.trim().length() != 0) {
                        String callId = payload.get("callId");

                        if (!ContactsManager.getManager().isAlreadyExist(callId)) {
                            String cType = payload.get("callType");

                            // Call type codes: 5 for an internal "vimointernal" call, marked with
                            // the "free" caller id, and 4 for other calls, where the payload
                            // extension is passed through getMyExtensionNumber.
                            if (cType != null && cType.equals("vimointernal")) {
                                type = 5;
                                extension = "free";
                            } else {
                                type = 4;

                                extension = payload.get("extension");
                                extension = VimoDataManager.getMyExtensionNumber(extension);
                            }

                            addRecentCallViaPush(payload, number, type, extension);
                            sendMissedCallNotification();
                        } else
                            Logger.error("Missed call is already added into recent call list :: " + callId);
                    } else {
                        Logger.error("Received missed call notification without number");
                        sendMissedCallNotification();
                    }

                    break;
                // Shows the rating view and may first add the call to recent calls. A non-VoIP
                // call with isVoip, callType and callerid present is added here, with type 3 for
                // internal and 2 otherwise. A VoIP call is left out of the recent list here, and
                // if the callId already exists, nothing is added and the rating stays allowed.
                case NOTIFICATION_TO_GET_CALL_RATINGS:
                    boolean canShowRatings = true;

                    if (!ContactsManager.getManager().isAlreadyExist(payload.get("callId"))) {   // To avoid already added call...
                        if (payload.containsKey("isVoip") && payload.containsKey("callType") &&
                                payload.containsKey("callerid")) {
                            if (Boolean.parseBoolean(payload.get("isVoip")))
                                Logger.message("It would be already added to recent list via sip");
                            else {
                                String cType = payload.get("callType");
                                int rcType;
                                String ext;

                                if (cType != null && cType.equals("vimointernal")) {
                                    rcType = 3;
                                    ext = "free";
                                } else {
                                    rcType = 2;

                                    ext = payload.get(TEMP_EXTENSION);
                                    ext = VimoDataManager.getMyExtensionNumber(ext);
                                }

                                double incomingCallTime = addRecentCallViaPush(payload, payload.get("callerid"), rcType, ext);

                                // Ratings are held back when the call's timestamp is less than
                                // 15000 ms old. For example, with now at 100000 and the call at
                                // 90000, the gap is 10000, so no rating is shown.
                                if ((VimoAppHelper.getCurrentTime() - incomingCallTime) < 15000)
                                    canShowRatings = false;
                            }
                        } else {
                            Logger.error("There is no proper incoming call detail to add to recent list. It may be for call rating view...");
                        }
                    }

                    // RatingsManager shows UI, so it is posted to the UI thread of the current
                    // activity. With no activity, the rating is only logged and dropped.
                    if (VimoAppHelper.getHelper().getActivity() != null && canShowRatings) {
                        VimoAppHelper.getHelper().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RatingsManager.showAlert(payload);
                            }
                        });
                    } else
                        Logger.error("No activity to show call rating view. (or) No need to show rating view :: " + canShowRatings);

                    break;
                // Replaces the raw number in the message with the contact's name, or with the
                // formatted "+number" when no named contact exists. The balance reload and count
                // update run even when msg or number is missing.
                case NOTIFICATION_TO_FUND_TRANSFER:
                    String transferMessage = payload.get("msg");
                    String transferNumber = payload.get("number");

                    if (transferMessage != null && transferNumber != null) {
                        ContactObject contact = ContactsManager.getManager().getContactByE164(transferNumber);

                        if (contact != null && contact.getName().trim().length() > 0)
                            transferMessage = transferMessage.replace(transferNumber, contact.getName());
                        else
                            transferMessage = transferMessage.replace(transferNumber, ContactsManager.getManager().getFormattedNumber("+" + transferNumber));

                        sendGeneralNotification(payload.get("title"), transferMessage, payload.get("screen"));
                    } else
                        Logger.error("Received invalid fund transfer notification");

                    Logger.message("Received fund transfer notification. Going to reload current balance");
                    SyncServiceManager.getManager().loadBalance();
                    updateNotificationCount();

                    break;
                // Records the number as a registered user before posting, then names the user in
                // the message the same way as a fund transfer. A missing msg becomes an empty
                // body.
                case NOTIFICATION_TO_ADD_VIMO_USERS:
                    String vimoUserNumber = payload.get("number");

                    if (vimoUserNumber != null) {
                        ContactsManager.getManager().addRegisteredNumber(vimoUserNumber);

                        ContactObject contact = ContactsManager.getManager().getContactByE164(vimoUserNumber);
                        String registeredMessage = payload.get("msg");
                        if (registeredMessage == null)
                            registeredMessage = "";

                        if (contact != null && contact.getName().trim().length() > 0)
                            sendGeneralNotification(payload.get("title"), registeredMessage.replace(vimoUserNumber,
                                    contact.getName()), payload.get("screen"));
                        else {
                            String formattedNumber = ContactsManager.getManager().getFormattedNumber("+" + vimoUserNumber);
                            sendGeneralNotification(payload.get("title"), registeredMessage.replace(vimoUserNumber,
                                    formattedNumber), payload.get("screen"));
                        }
                    } else
                        Logger.error("Received payload without number for vimo user");

                    break;
                case NOTIFICATION_FOR_INCOMING_CALL:
                    Logger.message("Notification to process incoming call");

                    // The incoming-call payload is handed over unchanged to IncomingCallManager.
                    IncomingCallManager.processPayload(payload);
                    break;
                case NOTIFICATION_TO_LOAD_BALANCE:
                    Logger.message("Notification to reload current balance");
                    SyncServiceManager.getManager().loadBalance();
                    break;
                case NOTIFICATION_TO_RELOAD_ACT_SERVICE:
                    Logger.message("Notification to reload active service");

                    // Sent with no intent, unlike updateNotificationCount, which adds the
                    // activeService extra.
                    if (AppController.isRunningInForeground())
                        VimoAppHelper.sendBroadcast("reloadServiceReceiver", null);

                    break;
                case NOTIFICATION_TO_SUBMIT_FEEDBACK:
                    Logger.message("Notification to submit feedback");

                    // A fresh FeedbackManager with a null argument is made for each push and sends
                    // the payload's msg.
                    FeedbackManager feedbackManager = new FeedbackManager(null);
                    feedbackManager.send(payload.get("msg"));
                    break;
                case NOTIFICATION_TO_SHOW_FLASH:
                    Logger.message("Sending flash notification to user");
                    sendGeneralNotification(payload.get("title"), payload.get("msg"), null);
                    break;
                // Reloads the user's numbers and saves the url in preferences so
                // showTempNotificationAlert can offer it later. The extension and url are also
                // copied as intent extras; a missing value is put as a null extra, which
                // getStringExtra returns as null.
                case NOTIFICATION_FOR_DID_NUMBERS:
                    Logger.message("Notification to show did information");

                    DidNumberManager.getManager().loadMyNumbers();
                    if (payload.containsKey(NOTIFICATION_EXTRA_URL))
                        PreferenceManager.getPreference().addPreference(NOTIFICATION_EXTRA_URL, payload.get("url"));

                    Map<String, String> map = new HashMap<>();
                    map.put(TEMP_EXTENSION, payload.get(TEMP_EXTENSION));
                    map.put(NOTIFICATION_EXTRA_URL, payload.get("url"));

                    sendGeneralNotification(payload.get("title"), payload.get("msg"), null, map);
                    break;
                case NOTIFICATION_TO_REFUND:
                    Logger.message("Received refund notification");
                    SyncServiceManager.getManager().loadBalance();
                    sendGeneralNotification(payload.get("title"), payload.get("msg"), payload.get("screen"));
                    break;
                case NOTIFICATION_TO_GENERAL_ALERT:
                    sendGeneralNotification(payload.get("title"), payload.get("msg"), payload.get("screen"));
                    updateNotificationCount();
                    break;
                // Acts only when the payload's jobId matches the saved "oneifyJobId", ignoring
                // case. A missing or false "isRegistered" is passed as false.
                case NOTIFICATION_TO_CHECK_VERIFICATION:
                    Logger.message("Notification to show check oneify verificatio process");

                    String payloadJobId = payload.get("jobId");
                    String currentJobId = PreferenceManager.getPreference().getString("oneifyJobId");

                    if (payloadJobId != null && payloadJobId.equalsIgnoreCase(currentJobId)) {
                        boolean isReg = false;
                        if (payload.containsKey("isRegistered"))
                            isReg = Boolean.valueOf(payload.get("isRegistered"));

                        ResponseHelper.saveOneifyInfo(payload.get("isoCountryCode"), payload.get("number"), isReg);

                        AppCompatActivity currentActivity = ViMoNetApplication.getApplication().getCurrentActivity();
                        // Only the sign-up screen moves on; elsewhere the saved info routes the next launch.
                        if (currentActivity instanceof OneTouchRegActivity) {
                            OneTouchRegActivity activity = (OneTouchRegActivity) currentActivity;
                            Intent intent = new Intent(activity, ConfirmNumberActivity.class);
                            // Read from the "oneifyIsReg" preference rather than the local isReg,
                            // so it carries whatever is saved under that key after saveOneifyInfo.
                            intent.putExtra("isRecovery", PreferenceManager.getPreference().getBoolean("oneifyIsReg"));
                            activity.startActivity(intent);
                            activity.finish();
                        } else
                            Logger.error("NotificationManager :: App does't have active activity");
                    } else
                        Logger.error("NotificationManager :: Received invalid oneify job id :: " + payloadJobId);
                    break;
                // Any other action for the matching user is shown as a plain general notification
                // with the payload's title and msg.
                default:
                    sendGeneralNotification(payload.get("title"), payload.get("msg"), null);
                    break;
            }
        } else {
            // Reached when the user id is missing or does not match; only the general action is
            // acted on below.
            Logger.data("User Id :: " + payloadUserId + "    Reg :: " + registeredUserId);
            Logger.data("Notification action :: " + action);

            // General notifications are delivered regardless of the user id
            if (action.equalsIgnoreCase(NOTIFICATION_TO_SHOW_GENERAL)) {
                Logger.message("Sending general notification to user. (eg: offer for all ViMo users)");
                sendGeneralNotification(payload.get("title"), payload.get("msg"), null);
            }
        }
    }

    /**
     * Forwards the message's data map, so only data keys such as "action", "title" and "msg" are
     * acted on.
     */
    public void processRemoteNotification(final RemoteMessage message) {
        Logger.method(this, "processRemoteNotification");

        if (message == null)
            Logger.error("Remote notification has null data");
        else {
            Logger.message("Received valid remote notification");
            processNotificationPayload(message.getData());
        }
    }

    /**
     * Handles the intent a tapped general notification opened: it picks the dashboard screen from
     * the extras, then shows the alert text. The activity held by VimoAppHelper must be a
     * DashboardActivity, since it is cast without a check.
     */
    public void processScreenPayload(Intent intent, boolean showAccountPage) {
        Logger.method(this, "processScreenPayload");

        DashboardActivity dashboard = (DashboardActivity) VimoAppHelper.getHelper().getActivity();
        if (dashboard == null) {
            Logger.error("Dashboard activity is not available");
            return;
        }

        // A non-empty screen goes to one of three routes: a More-menu item, an account sub-screen,
        // or just the account tab for any other name.
        String screen = intent.getStringExtra("generalNotifyScreen");
        if (screen != null && screen.length() > 0) {
            int tabPosition = -1;
            // The More item is chosen by the position of its string resource in moreOptions, so
            // the order of that list decides which row is selected.
            if (screensMore.contains(screen)) {
                if (screen.equalsIgnoreCase("rates"))
                    dashboard.onItemSelected(null, moreOptions.indexOf(R.string.more_rates));
                else if (screen.equalsIgnoreCase("referral"))
                    dashboard.onItemSelected(null, moreOptions.indexOf(R.string.more_invite_friends));
                else if (screen.equalsIgnoreCase("privacy"))
                    dashboard.onItemSelected(null, moreOptions.indexOf(R.string.more_privacy_policy));
            } else if (screensAccount.contains(screen)) {
                // The same choice runs in every route below: showAccountPage selects
                // showAccountTab, otherwise showScreenPage(TAB_ACCOUNT).
                if (showAccountPage)
                    dashboard.showAccountTab();
                else
                    dashboard.showScreenPage(TAB_ACCOUNT);

                // Maps the screen name to a sub-screen index. "buypackage" is in screensAccount
                // but has no case, so it keeps -1 and only the account tab opens.
                switch (screen) {
                    case "notification":
                        tabPosition = 0;
                        break;
                    case "buyvoucher":
                        tabPosition = 1;
                        break;
                    case "topup":
                        tabPosition = 2;
                        break;
                    case "buycredit":
                        tabPosition = 3;
                        break;
                    case "buynumber":
                        tabPosition = 4;
                        break;
                    case "transfer":
                        tabPosition = 5;
                        break;
                }

                switch (tabPosition) {
                    case 0:
                        VimoDataManager.getManager().showNotificationScreen();
                        break;
                    case 1:
                        VimoDataManager.getManager().showBuyVoucherScreen();
                        break;
                    case 2:
                        VimoDataManager.getManager().showTopupScreen();
                        break;
                    case 3:
                        // Each purchase screen opens only when its preference flag is true;
                        // otherwise it is logged and the account tab stays as it is.
                        if (PreferenceManager.getPreference().getBoolean("buy_credit"))
                            VimoDataManager.getManager().showBuyCreditScreen();
                        else
                            Logger.error("Buy credit is not enabled for this user");

                        break;
                    case 4:
                        if (PreferenceManager.getPreference().getBoolean("buy_did"))
                            VimoDataManager.getManager().showBuyNumberScreen(null);
                        else
                            Logger.error("Buy number is not enabled for this user");
                        break;
                    case 5:
                        VimoDataManager.getManager().showTransferCreditScreen();
                        break;
                }
            } else {
                if (showAccountPage)
                    dashboard.showAccountTab();
                else
                    dashboard.showScreenPage(TAB_ACCOUNT);
            }
        } else {
            // With no screen, a present extension extra opens TAB_MY_NUMBER, but only after
            // clearScreen returns true. Without that extra, the account tab opens.
            if (showAccountPage) {
                if (intent.getStringExtra(TEMP_EXTENSION) != null) {
                    if (dashboard.clearScreen())
                        dashboard.showScreenPage(TAB_MY_NUMBER);
                    else
                        Logger.error("Dashboard failed to clear the screen");
                } else
                    dashboard.showAccountTab();
            }
            else {
                if (intent.getStringExtra(TEMP_EXTENSION) != null) {
                    if (dashboard.clearScreen())
                        dashboard.showScreenPage(TAB_MY_NUMBER);
                    else
                        Logger.error("Dashboard failed to clear the screen");
                } else
                    dashboard.showScreenPage(TAB_ACCOUNT);
            }
        }

        String title = intent.getStringExtra("generalNotifyTitle");
        String message = intent.getStringExtra("generalNotifyMessage");

        // The url extra turns the alert into a confirmation that opens the link. The stored title
        // and message are removed afterwards, so showTempNotificationAlert does not show the same
        // alert again.
        if (title != null && message != null) {
            Logger.message("Going to show alert view processScreenPayload");
            String url = intent.getStringExtra(NOTIFICATION_EXTRA_URL);
            if (url != null) {
                PreferenceManager.getPreference().removePreference(NOTIFICATION_EXTRA_URL);
                showConfirmationDialog(title, message, url);
            } else {
                AlertViewManager.showAlert(title, message);
            }

            PreferenceManager.getPreference().removePreference(ALERT_NOTIFICATION_TITLE);
            PreferenceManager.getPreference().removePreference(ALERT_NOTIFICATION_MESSAGE);
        }
    }

    /**
     * Shows the last general notification's alert from preferences when no intent carried it,
     * reloads the user's numbers, then removes all three stored keys. Nothing happens when no
     * title is stored.
     */
    public void showTempNotificationAlert(DashboardActivity dashboard) {
        Logger.method(this, "showTempNotificationAlert");

        PreferenceManager preference = PreferenceManager.getPreference();
        String title = preference.getString(ALERT_NOTIFICATION_TITLE);

        if (title != null) {
            String url = preference.getString(NOTIFICATION_EXTRA_URL);
            if (url != null) {
                // When a url is stored, the dashboard switches to TAB_MY_NUMBER if clearScreen
                // succeeds, and the confirmation is shown either way.
                if (dashboard.clearScreen())
                    dashboard.showScreenPage(TAB_MY_NUMBER);

                showConfirmationDialog(preference.getString(ALERT_NOTIFICATION_TITLE),
                        preference.getString(ALERT_NOTIFICATION_MESSAGE), url);
            } else
                AlertViewManager.showAlert(dashboard, preference.getString(ALERT_NOTIFICATION_TITLE),
                        preference.getString(ALERT_NOTIFICATION_MESSAGE));

            DidNumberManager.getManager().reloadMyNumbers();

            preference.removePreference(ALERT_NOTIFICATION_TITLE);
            preference.removePreference(ALERT_NOTIFICATION_MESSAGE);
            preference.removePreference(NOTIFICATION_EXTRA_URL);
        }
    }

    /**
     * Public form without extra payload; it passes null, so no additional extras are added.
     */
    public void sendGeneralNotification(String title, String message, String screen) {
        sendGeneralNotification(title, message, screen, null);
    }

    /**
     * Saves the title and message, then posts a notification whose tap opens the dashboard with
     * these values as extras, plus every entry of the optional payload map.
     */
    private void sendGeneralNotification(String title, String message, String screen, Map<String, String> payload) {
        Logger.method(this, "sendGeneralNotification");

        PreferenceManager.getPreference().addPreference(ALERT_NOTIFICATION_TITLE, title);
        PreferenceManager.getPreference().addPreference(ALERT_NOTIFICATION_MESSAGE, message);

        ViMoNetApplication application = ViMoNetApplication.getApplication();
        Intent dashboardIntent = new Intent(application, DashboardActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing dashboard, so the tap
        // returns to that dashboard with the new intent.
        dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        dashboardIntent.putExtra("generalNotification", true);
        dashboardIntent.putExtra("generalNotifyTitle", title);
        dashboardIntent.putExtra("generalNotifyMessage", message);

        if (payload != null) {
            Logger.data("NotificationManager :: payload :: " + payload);

            Iterator<String> it = payload.keySet().iterator();

            while(it.hasNext()) {
                String key = it.next();
                dashboardIntent.putExtra(key, payload.get(key));
            }
        }


        dashboardIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));

        if (screen != null)
            dashboardIntent.putExtra("generalNotifyScreen", screen);

        PendingIntent pendingIntent = PendingIntent.getActivity(application, 0, dashboardIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(application, CHANNEL_ID);

        long when = System.currentTimeMillis();
        // The cast assumes R.drawable.icon is a bitmap image; its bitmap becomes the large icon.
        BitmapDrawable draw = (BitmapDrawable) ContextCompat.getDrawable(application, R.drawable.icon);
        Bitmap largeIcon = draw.getBitmap();

        // The sound set here only plays before Android O; on O and later the channel's sound is
        // used instead.
        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE).setWhen(when)
                .setChannelId(CHANNEL_ID).setLargeIcon(largeIcon).setSmallIcon(R.drawable.app_icon_white).setTicker(NOTIFICATION_TICKER)
                .setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setContentText(message)
                .setContentIntent(pendingIntent).setSound(Uri.parse("android.resource://" + ViMoNetApplication.getApplication().getPackageName()+"/"+R.raw.notify));

        Random random = new Random();
        // nextInt(15000) gives 0 to 14999, so the id is 15000 to 29999; for example 0 gives 15000
        // and 14999 gives 29999. Each post usually gets a new id and stacks, but two posts can
        // draw the same id and replace each other.
        int uniqueId = random.nextInt(30000 - 15000) + 15000;

        notify(builder.build(), application, uniqueId);
    }

    /**
     * Raises the stored missed-call count and posts a single notification under the fixed id, so
     * each missed call replaces the previous one with the new total.
     */
    public void sendMissedCallNotification() {
        Logger.method(this, "sendMissedCallNotification");

        Context context = ViMoNetApplication.getApplication();

        // A stored -1 plus one gives 0, which the next step raises to 1. For example, a stored 2
        // becomes 3, and "****" in the plural text is replaced by "3".
        int missedCallCount = PreferenceManager.getPreference().getInteger("missedCallCount") + 1;
        if (missedCallCount == 0)
            missedCallCount = missedCallCount + 1;

        String missedCallMsg;
        if (missedCallCount == 1)
            missedCallMsg = context.getString(R.string.nc_you_have_a_missed_call);
        else
            missedCallMsg = context.getString(R.string.nc_you_have_n_missed_calls).replace("****", "" + missedCallCount);

        // The new count is saved before posting; cancelMissedCallNotification resets it to 0.
        PreferenceManager.getPreference().addPreference("missedCallCount", missedCallCount);

        Intent dashboardIntent = new Intent(context, DashboardActivity.class);
        dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        dashboardIntent.putExtra("missdedCall", true);
        // A different data URI on each post, for the same PendingIntent reason as in
        // sendGeneralNotification.
        dashboardIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, dashboardIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        long when = System.currentTimeMillis();
        BitmapDrawable draw = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.icon);
        Bitmap largeIcon = draw.getBitmap();

        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE).setWhen(when)
                .setChannelId(CHANNEL_ID).setLargeIcon(largeIcon).setSmallIcon(R.drawable.app_icon_white).setTicker(NOTIFICATION_TICKER)
                .setContentTitle(context.getString(R.string.nc_call)).setContentText(missedCallMsg).setContentIntent(pendingIntent)
                .setContentInfo(context.getString(R.string.nc_call)).setSound(Uri.parse("android.resource://" + ViMoNetApplication.getApplication()
                        .getPackageName() + "/" + R.raw.missed_call_notif));

        notify(builder.build(), context, MISSED_CALL_NOTIFICATION_ID);
    }

    /**
     * Posts the ongoing-call notification with a Disconnect action. The text depends on
     * isFreeCall.
     */
    public void sendOnCallNotification(boolean isFreeCall) {
        Logger.method(this, "sendOnCallNotification");
        Context context = ViMoNetApplication.getApplication();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        // The Disconnect action broadcasts to SipHandlerReceiver with status 2 as its extra. It
        // uses ON_CALL_NOTIFICATION_ID as the request code, which keeps it apart from the activity
        // intents that use 0.
        Intent disconnectIntent = new Intent(context, SipHandlerReceiver.class);
        disconnectIntent.setAction("com.brivovik.mno.sipStatusUpdate");
        disconnectIntent.putExtra("com.brivovik.mno.sipStatusUpdate", 2);
        PendingIntent piDisconnectBroadcast = PendingIntent.getBroadcast(context, ON_CALL_NOTIFICATION_ID, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(R.drawable.ocs_disconnect, context.getString(R.string.nc_disconnect), piDisconnectBroadcast);

        // The dashboard reads this extra and brings the call screen back (maximizeCallScreen).
        Intent callActivity = new Intent(context, DashboardActivity.class);
        callActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        callActivity.putExtra("OngoingCallScreen", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, callActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        long when = System.currentTimeMillis();
        BitmapDrawable draw = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.icon);
        Bitmap largeIcon = draw.getBitmap();

        // setOngoing keeps the notification from being swiped away. setPriority applies only
        // before O; on O and later the channel's high importance takes its place.
        builder.setContentIntent(pendingIntent).setDefaults(Notification.DEFAULT_LIGHTS).setAutoCancel(false).setPriority(Notification.PRIORITY_HIGH)
                .setWhen(when).setOngoing(true).setChannelId(CHANNEL_ID).setLargeIcon(largeIcon).setSmallIcon(R.drawable.app_icon_white)
                .setTicker(NOTIFICATION_TICKER).setContentTitle(NOTIFICATION_TICKER).setContentText(VimoAppHelper
                        .getString(isFreeCall ? R.string.nc_active_free_call : R.string.nc_active_call));

        // KITKAT_WATCH is API 20, so category and visibility are set from API 21 on. Public
        // visibility shows the full content on the lock screen.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        notify(builder.build(), context, ON_CALL_NOTIFICATION_ID);
    }

    /**
     * TargetApi(26) only silences lint for the channel calls; at run time they are guarded by the
     * SDK check. The notification offers Answer, Decline and a full-screen intent, all to
     * VimoCallActivity.
     */
    @android.annotation.TargetApi(26)
    public void showIncomingCallNotification(VCallSession call) {

        Logger.method(this, "showIncomingCallNotification");

        Context context = ViMoNetApplication.getApplication();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        // The channel is created here only when it is missing, and without the null sound that
        // notify sets, so the first creator decides the channel's sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManagerCompat.getNotificationChannel(CHANNEL_ID) == null) {

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_HIGH);
            notificationManagerCompat.createNotificationChannel(notificationChannel);
        }

        PendingIntent pendingIntentAnswer;
        Intent answerIntent = new Intent(context, VimoCallActivity.class);
        answerIntent.putExtra("VimoCallActivity", true);
        answerIntent.putExtra("action", ACTION_ANSWER);

        // Request codes 50, 51 and 0 keep the answer, decline and full-screen PendingIntents
        // separate, because their extras alone would not.
        pendingIntentAnswer = PendingIntent.getActivity(context, ACTION_ANSWER, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        PendingIntent pendingIntentDecline;

        Intent declineIntent = new Intent(context, VimoCallActivity.class);
        declineIntent.putExtra("VimoCallActivity", true);
        declineIntent.putExtra("action", ACTION_DECLINE);
        pendingIntentDecline = PendingIntent.getActivity(context, ACTION_DECLINE, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent fullScreenPendingIntent;
        Intent fullScreenIntent = new Intent(context, VimoCallActivity.class);
        fullScreenIntent.putExtra("VimoCallActivity", true);
        fullScreenPendingIntent = PendingIntent.getActivity(context, 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A known contact is shown as "Name (+number)", for example "Ann (+15551234567)"; an
        // unknown caller is shown as the raw number with no plus sign.
        ContactObject contactObject = ContactsManager.getManager().getContactByE164(call.getCurrentCall().getRemoteNumber());

        String callerName;
        if (contactObject != null) {

            callerName = contactObject.getName() + " (+" + call.getCurrentCall().getRemoteNumber() + ")";
        } else {
            callerName = call.getCurrentCall().getRemoteNumber();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);


        builder.setSmallIcon(R.drawable.app_icon_white)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Incoming call from " + callerName)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .addAction(R.drawable.ocs_answer, "Answer", pendingIntentAnswer)
                .addAction(R.drawable.ocs_disconnect, "Decline", pendingIntentDecline)
                .setAutoCancel(true)
                .setOngoing(true);

        // With true, the system may open VimoCallActivity directly, for example over the lock
        // screen, instead of only showing a heads-up.
        builder.setFullScreenIntent(fullScreenPendingIntent, true);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {

            builder.setCategory(NotificationCompat.CATEGORY_CALL);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        // Posted under the fixed id that cancelIncomingCallNotification removes.
        notify(builder.build(), context, INCOMING_CALL_NOTIFICATION_ID);
    }


    /**
     * Screen names that processScreenPayload routes to the account tab. "buypackage" is accepted
     * but has no sub-screen index.
     */
    public final ArrayList<String> screensAccount = new ArrayList<String>() {{
        add("notification");
        add("buyvoucher");
        add("topup");
        add("buycredit");
        add("buynumber");
        add("buypackage");
        add("transfer");
    }};

    /**
     * Screen names routed to More-menu items. Each must have a matching equalsIgnoreCase branch in
     * processScreenPayload, or it selects nothing.
     */
    public final ArrayList<String> screensMore = new ArrayList<String>() {{
        add("rates");
        add("referral");
        add("privacy");
    }};

}
