/*
 * Collects app-wide helpers around one shared VimoAppHelper: toasts, keyboard and window-flag
 * handling, share and SMS intents, broadcasts, and the flow for placing and showing calls.
 * makeCall(long, String, boolean) checks for an active SIP call, microphone access and SIP state,
 * then hands off to makeFreeCall or the private makeCall. Those methods either open
 * VimoCallActivity through startViMoCallActivity or fall back to a native dial through the
 * patchline. patchLineCall keeps the number in tempDialedNumber and sends a socket request with
 * this helper as listener, so onSuccess or onFailure finishes the call. Helpers that rely on
 * getActivity (addScreen, shareContent, openAppSettings, the off-main-thread toast path) need
 * setCurrentActivity to have been called first.
 */
package com.galdebex.vimo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.sip.SipHandler;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.module.call.VimoCallActivity;
import com.galdebex.vimo.ui.module.webview.WebViewScreen;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.galdebex.vimo.utils.listener.TreeObserverListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.PhoneNumber;
import com.brivovik.contacts.model.RecentCalls;
import com.brivovik.network.NetworkManager;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;
import com.brivovik.sipmno.SipManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements ConnectionListener so the shared instance itself can be passed as the callback for
 * the patch-call socket request.
 */
public class VimoAppHelper implements ConnectionListener, AppVariables {

    /**
     * Created lazily by getHelper; being public and non-final, other code can also read or assign
     * it directly.
     */
    public static VimoAppHelper instanceHelper;

    /**
     * Returned by getActivity; stays null until setCurrentActivity is called, and helpers that use
     * it either check for null or catch the failure.
     */
    public VimoBaseActivity currentActivity = null;
    /**
     * Holds the number of a pending patch call between sending ServicePatchCall and its response;
     * makeCall clears it at the start and onSuccess clears it after dialing.
     */
    public String tempDialedNumber = null;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static VimoAppHelper getHelper(){
        if(instanceHelper == null){
            instanceHelper = new VimoAppHelper();
        }
        return instanceHelper;
    }

    /**
     * Adds the four flags that let the window show over the lock screen, dismiss it, turn the
     * screen on and keep it on; clearFlag removes the same set, and a null activity does nothing.
     */
    public static void addFlags(VimoBaseActivity activity) {
        if (activity != null) {
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * resId of -1 means "no resource"; when both a message and a resource are given the message
     * wins, and when neither is given only an error is logged.
     */
    public static void changeToastFont(String message, int resId) {
        if( message == null && resId == -1){
            Logger.error("ChangeToastFont :: received null message to display");
            return;
        }
        Toast toast = null;
        if( message != null ){
            toast = Toast.makeText(ViMoNetApplication.getApplication(), message, Toast.LENGTH_SHORT);
        }else{
            toast = Toast.makeText(ViMoNetApplication.getApplication(), resId, Toast.LENGTH_SHORT);
        }

        TextView textView = null;

        // The first child of the toast layout is taken as its text; a null view, another layout
        // type or a non-text child throws and is caught, leaving textView null so the toast keeps
        // its default font.
        try {
            View view = toast.getView();
            if (view instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) toast.getView();
                //Get TextView
                textView = (TextView) linearLayout.getChildAt(0);
            } else {
                RelativeLayout relativeLayout = (RelativeLayout) toast.getView();
                textView = (TextView) relativeLayout.getChildAt(0);
            }
        } catch (Exception e) {
            Logger.message("Cannot get the view from toast");
        }
        if (textView != null) {
            ThemeManager.getManager().setRegularFont(textView);
        }
        toast.show();
    }

    /**
     * Clears exactly the flags set by addFlags; a null activity does nothing.
     */
    public static void clearFlag(VimoBaseActivity activity) {
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Puts the number on the clipboard as plain text labelled "activeNumber"; context must not be
     * null.
     */
    public static void copyText(Context context, String activeNumber) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("activeNumber", activeNumber);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Epoch milliseconds widened to double; showIncomingCall uses it as the call timestamp.
     */
    public static double getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Provides the string for the given resource id, taken from the current activity
     * when there is one, otherwise from the application.
     * @param resId
     *          resource id of the string
     * @return
     *          the resource string
     */
    public static String getString(int resId) {
        Activity activity = VimoAppHelper.getHelper().getActivity();
        if (activity != null)
            return activity.getString(resId);
        else
            return ViMoNetApplication.getApplication().getString(resId);
    }

    /**
     * This method used to hide keyboard of the currently focused view.
     * @param activity
     *          Current Activity instance
     */
    public static void hideKeyboard(final Activity activity) {
        // The focused view's window token is needed to hide the keyboard, so nothing happens when
        // there is no activity, no focused view or no token.
        if (activity == null || activity.getCurrentFocus() == null || activity.getCurrentFocus().getWindowToken() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Delegates to shareContent, which opens a plain-text share chooser.
     */
    public static void inviteFriends(String message) {
        shareContent(message);
    }

    /**
     * Passing a null activity makes the full overload start the SMS screen from the helper's
     * current activity.
     */
    public static void inviteFriendsViaSMS(ArrayList<PhoneNumber> numbers, String message) {
        inviteFriendsViaSMS(null ,numbers,message);
    }

    /**
     * True only for a non-null call whose type is 1, 3 or 5; for example type 3 gives true, type 4
     * gives false and a null call gives false.
     */
    public static boolean isFreeCall(RecentCalls call){
        return !(call == null || ( call.getCallType() != 1 && call.getCallType() !=3
                && call.getCallType() != 5));
    }

    /**
     * True for type 4 or 5, so a type-5 call counts as both free and missed.
     */
    public static boolean isMissedCall(RecentCalls call) {
        return (call.getCallType() == 5 || call.getCallType() == 4);
    }

    /**
     * Shows the invalid-number toast itself when the number is null or empty, so callers only need
     * to return on false.
     */
    private boolean isValidNumber(final String number) {
        if( number != null && number.length() > 0){
            return true;
        }else {
            showToast(getString(R.string.cs_dialed_an_invalid_number));
            return false;
        }
    }

    /**
     * Validates the number, then requires network, then SIP registration through canMakeCall; the
     * call screen opens as an outgoing, user-dialed VoIP call with recent id -1.
     */
    private void makeFreeCall(final long contactId, final String number) {
        Logger.method(this, "makeFreeCall");
        if (!isValidNumber(number)) return;
        Logger.data("Trying to call vimo registered number");
        if (NetworkManager.getManager().isNetworkAvailable()) {
            if (canMakeCall())
                startViMoCallActivity(contactId, number, -1, true, false, true);
        } else {
            showToast(R.string.please_check_your_internet_connection);
        }
    }

    /**
     * This method used to open application settings
     */
    public static void openAppSettings() {
        // Any exception, including one from having no current activity, is logged and swallowed.
        Logger.method(VimoAppHelper.getHelper(),"openAppSettings");
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" URI naming this app opens its own details page in the system settings.
            Uri uri = Uri.fromParts("package", ViMoNetApplication.getApplication().getPackageName(), null);
            intent.setData(uri);
            VimoAppHelper.getHelper().getActivity().startActivity(intent);
        } catch (Exception e) {
            Logger.error("openAppSettings ::: " + e.getMessage());
        }
    }

    /**
     * Requires a non-blank patchline. With network, the number goes to the server as patchTo and
     * the call is finished in onSuccess or onFailure; without it, patchline P, delimiter D and
     * number N are dialed natively as the single string "PDN".
     */
    private void patchLineCall(String dialedNumber) {
        Logger.method(this, "patchLineCall");
        if (VimoDataManager.getManager().getPatchline() == null || VimoDataManager.getManager().getPatchline().trim().length() == 0) {
            showToast(R.string.cs_no_local_access_number_avaialble);
            return;
        }
        Logger.message("Check whether internet is there or not");
        if (NetworkManager.getManager().isNetworkAvailable()) {
            // If user has network connection, then hold an informaiton in the server
            tempDialedNumber = dialedNumber;
            Logger.message("You have network connection.. Updating info in server...");
            LoaderManager.showLoader(getActivity(), getString(R.string.cs_progressing));
            RequestParam requestParam = VimoRequestParam.myParam();
            requestParam.addParam("patchTo", dialedNumber);
            VimoSocketNetwork.send(requestParam, RequestID.ServicePatchCall, this);
        } else {
            // If user does not have net connection, only have to open Native phone services. Using patch way
            Logger.message("Your network is unreachable.. Going to use native phone app");
            String nonSipNumber = VimoDataManager
                    .getManager()
                    .getPatchline()
                    + VimoDataManager
                    .getManager()
                    .getDtmfDelimiter()
                    + dialedNumber;
            makeNativeCall(nonSipNumber);
        }
    }

    /**
     * Returns true when the permission is missing, checked against the application context.
     */
    public static boolean permissionNotGranted(String permission){
        return  ContextCompat.checkSelfPermission(ViMoNetApplication.getApplication(), permission) != PackageManager.PERMISSION_GRANTED;
    }

    /** Registers a receiver for the app's own broadcasts; from API 33 other apps can't reach it. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    /**
     * Sent from the application context, so it does not depend on a current activity; when both
     * arguments are null nothing is sent.
     */
    public static void sendBroadcast(String action,Intent intent) {
        // At least one of action or intent is required. When both are given the action is set on
        // the intent.
        if (action != null || intent != null) {
            if (intent == null) {
                intent = new Intent(action);
            } else if (action != null) {
                intent.setAction(action);
            }
            ViMoNetApplication.getApplication().sendBroadcast(intent);

        }
    }

    /**
     * A null message shows the retry toast; otherwise a plain-text ACTION_SEND chooser, titled
     * with the invite-friends string, is started from the current activity, and any failure,
     * including a missing activity, is only logged.
     */
    public static void shareContent(String message){
        if (message == null) {
            showToast(R.string.unable_to_process_your_request_please_try_again_later);
        } else {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
            sharingIntent.setType("text/plain");
            try {
                VimoAppHelper.getHelper().getActivity().
                        startActivity(
                                Intent.createChooser(sharingIntent, VimoAppHelper.getString(R.string.ifs_invite_friends))
                        );
            } catch (Exception e) {
                Logger.error("Unable to create chooser -- inviteFriends");
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the target package is absent; that path
     * shows a toast and falls back to the generic share chooser through inviteFriends.
     */
    public static void shareViaMessenger(Activity activity, String chooserTitle, String message) {
        Logger.method(VimoAppHelper.getHelper(),"shareViaMessenger");
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.facebook.orca", PackageManager.GET_META_DATA);
            if (info == null) {
                Logger.error("Facebook is not installed");
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // setPackage limits the share to that one package, and the message is sent as both
            // text and subject.
            intent.setPackage("com.facebook.orca");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.putExtra(Intent.EXTRA_SUBJECT, message);
            // chooserTitle titles the chooser only; it names no package.
            activity.startActivity(Intent.createChooser(intent, chooserTitle));
        } catch (PackageManager.NameNotFoundException e) {
            showToast("Messenger app is not Installed. You can use other apps.");
            inviteFriends(message);
        }
    }

    /**
     * Same pattern as shareViaMessenger for a different package, sending the message only as text;
     * a missing package leads to a toast and the generic chooser.
     */
    public static void shareViaWhatsApp(Activity activity, String chooserTitle, String message) {
        Logger.method(VimoAppHelper.getHelper(),"shareViaWhatsApp");
        PackageManager pm = activity.getPackageManager();
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            PackageInfo info = pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            if (info == null) {
                Logger.error("Whatsapp is not installed");
            }
            i.setPackage("com.whatsapp");
            i.putExtra(Intent.EXTRA_TEXT, message);
            activity.startActivity(Intent.createChooser(i, chooserTitle));
        } catch (PackageManager.NameNotFoundException e) {
            showToast("WhatsApp not Installed. You can use other apps to share message.");
            inviteFriends(message);
        }
    }

    public static void showAlertView(final Activity activity,
                                        final String title, final String message) {
        if (activity == null) {
            Logger.error("App Helper :: show alert view :: no activity reference");
            return;
        }
        // On the main thread the alert shows at once; from another thread it is posted to the
        // activity's UI thread only while DashboardActivity.isActive, otherwise it is dropped
        // after logging.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AlertViewManager.showAlert(activity, title, message);
        } else if (DashboardActivity.isActive) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AlertViewManager.showAlert(activity, title, message);
                }
            });
        } else {
            Logger.error("Dashboard activity is not running to show this alert");
        }
    }

    /**
     * FROM_HTML_MODE_LEGACY exists from API 24; older devices use the single-argument fromHtml.
     */
    public static void showHtml(TextView textView, String rawText){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            textView.setText(Html.fromHtml(rawText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(rawText));
        }
    }

    /**
     * Passes a null message so the two-argument showToast falls through to the resource id.
     */
    public static void showToast(int resId){
        VimoAppHelper.showToast(null, resId);
    }

    /**
     * The screen reads its page from the "url" and "title" arguments and is pushed through
     * addScreen, so with no current activity it is only logged and not shown.
     */
    public static void showWebView(String heading,String url){
        WebViewScreen webViewScreen = new WebViewScreen();
        Bundle data = new Bundle();
        data.putString("url",url);
        data.putString("title",heading);
        webViewScreen.setArguments(data);
        VimoAppHelper.getHelper().addScreen(webViewScreen);
    }

    /**
     * One-shot layout callback: the listener removes itself on the first global layout before
     * calling back, so onTreeObserved runs once after the view has been laid out; a null listener
     * only removes the observer.
     */
    public static void viewTreeObserver(final View view, final TreeObserverListener listener){
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if(listener != null){
                            listener.onTreeObserved();
                        }
                    }
                }
        );
    }
    
    /**
     * Delegates to the current activity; with none set, the screen is not added and an error is
     * logged.
     */
    public void addScreen(VimoBaseScreen vimoBaseScreen){
        if(getActivity() != null){
            getActivity().addScreen(vimoBaseScreen);
        }else {
            Logger.error("Current activity is null.. can not add new screen");
        }
    }

    /**
     * This method used to get activity
     * @return
     *          Return null or instance of {@link VimoBaseActivity} */
    public VimoBaseActivity getActivity(){
        return currentActivity;
    }

    /**
     * Resolves path under the application's cache directory; no file or directory is created here.
     */
    public File getCacheDir(String path){
        return new File(ViMoNetApplication.getApplication().getCacheDir(), path);
    }

    public void makeCall(long contactId, String number, boolean isViMoCall){
        Logger.method(this,"makeCall :: is Vimo Call :: "+isViMoCall);

        // Clears any number left from an earlier patch call before this call starts.
        this.tempDialedNumber = null;

        if (SipManager.getManager().anyActiveCall()) {
            showToast(R.string.cs_can_not_make_2_calls_at_a_time);
            return;
        }
        // When local-access mode is on and the call is not a VimoCall, the microphone and SIP
        // checks below are skipped and control goes straight to the two-argument makeCall.
        if (VimoDataManager.getManager().isLocalAccessCall() && !isViMoCall) {
        } else {
            if (!VimoDataManager.hasMicrophoneAccess()) {
                Logger.error("makeCall :: Microphone access is disabled by user");
                AlertViewManager.showAlert(getString(R.string.alert), getString(R.string.cs_need_access_for_record_audio));
                return;
            }
            // With no SIP registration the call is not placed: online, it shows a loading toast
            // while the auth token or switch is still loading, otherwise it starts SIP and asks
            // the user to wait; offline, it shows the network toast. The user has to dial again
            // afterwards.
            if (SipManager.getManager().getCurrentStatus() == SipManager.REGISTRATION_NONE) {
                if (NetworkManager.getManager().isNetworkAvailable()) {
                    int msgResId = R.string.please_wait;
                    if (SipHandler.getSipHandler().isLoadingAuthToken()) {
                        Logger.message("makeCall :: Trying to load auth token");
                        msgResId = R.string.cls_loading;
                    } else if (SipHandler.getSipHandler().isLoadingVimoSwitch()) {
                        Logger.message("makeCall :: Trying to load vimoswitch component");
                        msgResId = R.string.cls_loading;
                    } else {
                        msgResId = R.string.please_wait;
                        //Try to start SIP
                        SipHandler.getSipHandler().startSipWithConfiguration(null);
                    }
                    showToast(msgResId);
                } else {
                    Logger.error("Showing Toast :: Please check your internet connection");
                    showToast(R.string.please_check_your_internet_connection);
                }
                return;
            } else if (SipManager.getLinphoneCore() == null) {
                showToast(R.string.please_wait);
                SipHandler.getSipHandler().startSipWithConfiguration(null);
                return;
            }
        }
        if (isViMoCall) {
            makeFreeCall(contactId, number);
        } else {
            makeCall(contactId,number);
        }
    }

    /**
     * Dials through the system phone app. The number is expected without a leading plus, since
     * "tel:+" is prepended; "4471" becomes tel:+4471.
     */
    public void makeNativeCall(final String number) {
        Logger.message("makeNativeCall :: " + number);

        Uri uri = Uri.parse("tel:+"+number);
        Intent dialIntent = new Intent(Intent.ACTION_CALL, uri);
        // NEW_TASK is needed because the intent is started from the application context rather
        // than an activity.
        dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if( ContextCompat.checkSelfPermission(ViMoNetApplication.getApplication(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            try {
                ViMoNetApplication.getApplication().startActivity(dialIntent);
            }catch (ActivityNotFoundException noActivityException){
                Logger.error("Unable to call using action call intent. Going to use action dial");
                try {
                    dialIntent = new Intent(Intent.ACTION_DIAL, uri);
                    dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ViMoNetApplication.getApplication().startActivity(dialIntent);
                }catch (Exception e){
                    Logger.error("Unable to call using action dial intent.");
                    Logger.message("Going to show error to make call");
                    showToast(R.string.cs_unable_to_call_number);
                }
            }
        }else {
            showToast(R.string.cs_not_given_perimission_for_your_native_call);
        }
    }

    /**
     * Any failure of the patch request dismisses the loader and dials the patchline, delimiter and
     * stored number natively, so the target is passed as DTMF digits instead; tempDialedNumber is
     * not cleared here.
     */
    @Override
    public void onFailure(String errorMessage, int code, int requestId) {
        Logger.method(this,"onFailure");
        Logger.error("Request ID : "+requestId+" ==> "+errorMessage);
        LoaderManager.dismiss();
        makeNativeCall(VimoDataManager.getManager().getPatchline()  + VimoDataManager.getManager().getDtmfDelimiter()+ tempDialedNumber );
    }

    /**
     * If processServerResponse returns null, nothing is dialed. Otherwise the target number has
     * already been sent as patchTo, so only the patchline itself is dialed before tempDialedNumber
     * is cleared.
     */
    @Override
    public void onSuccess(Object response, int requestId) {
        Logger.method(this,"onSuccess");
        LoaderManager.dismiss();
        if(VimoSocketNetwork.network().processServerResponse(response,this,requestId) == null){
            return;
        }
        makeNativeCall(VimoDataManager.getManager().getPatchline());
        tempDialedNumber = null;
    }

    /**
     * Activities register themselves here; getActivity, addScreen and the UI-thread helpers read
     * this value.
     */
    public void setCurrentActivity(VimoBaseActivity currentActivity){
        this.currentActivity = currentActivity;
    }

    /**
     * Call this to show the call screen for an incoming call
     * @param call
     *          The incoming call from back end
     * @return
     *          Always returns true
     */
    public boolean showIncomingCall(RecentCalls call) {
        Logger.method(this,"showIncomingCall");
        // Stamps the call time, stores a display form of the number by formatting it with a "+"
        // prefix, and attaches the saved contact for that E.164 number, or a new PhoneNumber built
        // from the call when none exists.
        call.setTimestamp(VimoAppHelper.getCurrentTime());
        call.setActualNumber(
                ContactsManager.getManager().getFormattedNumber("+"+call.getDialedNumber())
        );
        PhoneNumber contact =ContactsManager.getManager().getPhoneNumberByE164(call.getDialedNumber());
        Logger.message("Received existing contact info");
        if(contact == null){
            Logger.message("Received contact is null. Need to create object");
            contact = new PhoneNumber();
            contact.setPhNumber(call.getDialedNumber());
            contact.setActualNumber(call.getActualNumber());
        }
        call.setPhoneNumber(contact);
        // Opens the call screen as incoming, with contact id -1, the call's own recent id and its
        // VoIP flag.
        startViMoCallActivity(-1,
                call.getDialedNumber(),call.getRecentId(),
                call.isVoipCall(),true, true);
        return true;
    }

    /**
     * Packs the arguments into a "callData" bundle under the keys contactId, e164, recentId,
     * isVimoCall, isIncomingCall and userDialed, then starts VimoCallActivity.
     */
    public void startViMoCallActivity(long contactId, final String dialedNumber,
                                         int currentRecentId, boolean isVimoCall,
                                         boolean isIncomingCall, boolean userDialed) {
        Logger.method(this,"startViMoCallActivity");
        Bundle callData = new Bundle();
        callData.putLong("contactId", contactId);
        callData.putString("e164", dialedNumber);
        callData.putInt("recentId", currentRecentId);
        callData.putBoolean("isVimoCall", isVimoCall);
        callData.putBoolean("isIncomingCall", isIncomingCall);
        callData.putBoolean("userDialed", userDialed);

        //When no activity is available, the application context is used
        //so the call screen can still be opened
        Intent intent = new Intent();
        intent.putExtra("callData", callData);
        intent.setClass(ViMoNetApplication.getApplication(), VimoCallActivity.class);
        // This checks the application's current activity, not this helper's currentActivity. With
        // none, the call screen is started from the application context with NEW_TASK, and the
        // class name is set as the action.
        if(ViMoNetApplication.getApplication().getCurrentActivity() == null){
            Logger.message("Dashboard is not available");
            intent.setAction(VimoCallActivity.class.getName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ViMoNetApplication.getApplication().startActivity(intent);
        }else {
            Logger.message("Dashboard screen is available to start call activity");
            ViMoNetApplication
                    .getApplication()
                    .getCurrentActivity()
                    .startActivity(intent);
        }
    }

    /**
     * A null message shows the retry toast. Otherwise, each number's actual number is added
     * followed by a comma, so numbers A and B give "smsto:A,B,"; a null list gives "sms:" so the
     * user picks recipients. A null activity falls back to the current activity, and any exception
     * is only logged.
     */
    public static void inviteFriendsViaSMS(Activity activity,ArrayList<PhoneNumber> numbers, String message) {
        Logger.method(VimoAppHelper.getHelper(),"inviteFriendsViaSMS");
        if (message == null) {
            VimoAppHelper.showToast(R.string.unable_to_process_your_request_please_try_again_later);
        } else {
            Intent sharingIntent = new Intent(Intent.ACTION_VIEW);
            sharingIntent.putExtra("sms_body", message);
            if(numbers != null ){
                String phoneNumbers = "";
                for(PhoneNumber phoneNumber : numbers){
                    phoneNumbers += phoneNumber.getActualNumber()+",";
                }
                sharingIntent.setData(Uri.parse("smsto:" + phoneNumbers));
            }else {
                sharingIntent.setData(Uri.parse("sms:"));
            }

            try {
                if(activity != null){
                    activity.startActivity(sharingIntent);
                }else {
                    VimoAppHelper.getHelper().getActivity().
                            startActivity(sharingIntent);
                }
            } catch (Exception e) {
                Logger.error("Unable to create chooser -- inviteFriendsViaSMS");
            }
        }
    }

    /**
     * Uses -1 as the resource id to mean "no resource", so only the text is shown.
     */
    public static void showToast(final String message) {
        showToast(message,-1);
    }

    /**
     * Off the main thread the toast is posted through the current activity's UI thread; with no
     * current activity it is dropped without logging.
     */
    public static void showToast(final String message, final int resId) {
        if (message == null && resId == -1) {
            Logger.error("ChangeToastFont :: received null message to display");
            return;
        }
        if( Looper.myLooper() == Looper.getMainLooper()) {
            changeToastFont(message,resId);
        } else if (VimoAppHelper.getHelper().getActivity() != null) {
            VimoAppHelper.getHelper().getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            changeToastFont(message,resId);
                        }
                    }
            );
        }
    }

    /**
     * Hides the keyboard using the given EditText's window token rather than the focused view's; a
     * null activity or field does nothing.
     */
    public static void hideKeyboard(final Activity activity, final EditText editText) {
        Logger.method(instanceHelper,"hideKeyboard");
        if (activity == null || editText == null) {
            return;
        }
        Logger.message("hideKeyboard current Focus is not null");
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * After validating the number, local-access mode needs CALL_PHONE on API levels above 22. The
     * patchline confirmation is then shown only until the user accepts once, since accepting
     * stores "patchCallAlert" as true.
     */
    private void makeCall(long contactId, final String dialedE164) {
        Logger.method(this,"makeCall");
        if (!isValidNumber(dialedE164)) return;
        Logger.data("Trying to call a number");
        if (VimoDataManager.getManager().isLocalAccessCall()) {
            if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(ViMoNetApplication.getApplication(),
                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Logger.error("makeCall :: Telephone access is disabled by user");
                AlertViewManager.showAlert(getString(R.string.alert), getString(R.string.cs_need_access_for_telephone));
                return;
            }
            if (PreferenceManager.getPreference().getBoolean("patchCallAlert")) {
                patchLineCall(dialedE164);
            } else {
                // The confirmation text has its "****" placeholder replaced by the patchline in
                // parentheses, so patchline P appears as "(P)"; No only dismisses the alert, and
                // Yes records the choice before dialing.
                AlertViewManager.showAlert(new AlertViewListener() {
                    @Override
                    public void alertViewCancelClicked() {
                        Logger.message("Declined to use native phone line for local call");
                        AlertViewManager.dismiss();
                    }

                    @Override
                    public void alertViewOkClicked() {
                        PreferenceManager.getPreference().addPreference("patchCallAlert",true);
                        patchLineCall(dialedE164);
                        AlertViewManager.dismiss();
                    }
                }, getString(R.string.ss_confirmation), getString(R.string.cs_want_to_use_native_phone_line).replace("****","("+VimoDataManager.getManager().getPatchline()+")"),
                        getString(R.string.alert_yes), getString(R.string.alert_no));
            }
        } else {
            // Outside local-access mode an online call opens the call screen as a non-VoIP,
            // outgoing, user-dialed call, but only once SIP registration has succeeded.
            if (NetworkManager.getManager().isNetworkAvailable()) {
                if (canMakeCall())
                    startViMoCallActivity(contactId, dialedE164, -1, false, false, true);
            } else {
                // Without network, the native fallback through the patchline is used only when
                // enabledLocalCall is set and a patchline is stored. Otherwise only a toast is shown.
                if(!PreferenceManager.getPreference().getBoolean("enabledLocalCall")){
                    showToast(R.string.please_check_your_internet_connection);
                } else if (VimoDataManager.getManager().getPatchline() == null || VimoDataManager.getManager().getPatchline().trim().length() == 0) {
                    showToast(R.string.cs_no_local_access_number_avaialble);
                } else {
                    Logger.message("No internet connection. Going to make local call (auto call)");
                    makeNativeCall(VimoDataManager.getManager().getPatchline() + VimoDataManager.getManager().getDtmfDelimiter() +dialedE164);
                }
            }
        }
    }

    /**
     * Only REGISTRATION_SUCCESS allows the call; any other state shows the wait toast and returns
     * false, so the caller drops the call.
     */
    private boolean canMakeCall() {
        if (SipManager.getManager().getCurrentStatus() == SipManager.REGISTRATION_SUCCESS) {
            return true;
        } else {
            Logger.error("canMakeCall :: Showing Toast :: Please wait...");
            showToast(R.string.please_wait);
            return false;
        }
    }
}
