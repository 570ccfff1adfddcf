/*
 * Holds one shared listener that handles three kinds of server request (balance, device token
 * registration and referral info) and tells them apart by request id in onSuccess and onFailure. A
 * balance result is normalised, stored in preferences and VimoDataManager, then pushed on the UI
 * thread to registered BalanceListeners or straight to the dashboard. A failed balance load is
 * retried once after ten seconds through a Handler, and each new loadBalance cancels any pending
 * retry first. Device token registration sends at most once, guarded by a preference flag set on
 * success.
 */
package com.galdebex.vimo.manager.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.galdebex.vimo.model.referral.ReferralInfo;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.BalanceListener;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;
import java.util.Iterator;

/****************************************************************************************************
 *     Class Name           : SyncServiceManager
 *     Functionality        : It is a singleton class which
 *                            1> Loads balance from server and updates it in local storage
 *                            2> Registers the device token and loads referral info
 **************************************************************************************************/
public class SyncServiceManager implements ConnectionListener, AppVariables {

    //region :: Variable Declaration
    public static SyncServiceManager ourInstance = new SyncServiceManager();
    /**
     * Receivers of the balance string; when empty, the dashboard's account tab is updated directly
     * instead.
     */
    public ArrayList<BalanceListener> stackToUpdateBalance = new ArrayList<>();

    /**
     * Non-null only while a retry is pending; scheduleToLoadBalance treats null as "no retry
     * pending" and cancelScheduledLoadBalance resets it along with balanceRunnable.
     */
    public Handler balanceHandler = null;
    public Runnable balanceRunnable = null;
    //endregion

    //region :: Manager to access the single instance
    public static SyncServiceManager getManager() {
        return ourInstance;
    }
    //endregion

    public void addListener(BalanceListener listener){
        // Null listeners are rejected with only a log entry.
        if(listener == null){
            Logger.error("Trying to add a bull balance listener");
        } else{
            stackToUpdateBalance.add(listener);
        }
    }

    /**
     * Removes the three notification bubble preferences together, but only when notifyMessage is
     * present; called when a positive balance arrives.
     */
    public void clearBubblePopup() {
        if(PreferenceManager.getPreference().getString("notifyMessage") != null){
            PreferenceManager.getPreference().removePreference("notifyMessage");
            PreferenceManager.getPreference().removePreference("messageType");
            PreferenceManager.getPreference().removePreference("screenName");
        }
    }

    public synchronized void loadBalance(){
        Logger.method(this, "loadBalance");
        // Cancelling first stops a pending retry from sending a second request and clears the
        // handler, so a later failure can schedule a fresh retry.
        cancelScheduledLoadBalance();
        VimoSocketNetwork.send(VimoRequestParam.myParam(), RequestID.ServiceBalance, this);
    }

    /**
     * onFailure will be triggered when socket failure (send/receive) for the particular request.
     *
     * @param failureMessage error message
     * @param failureReason failure reason code
     * @param reqId Current Request Id while client side socket sending/receiving failure
     */
    @Override
    synchronized public void onFailure(String failureMessage, int failureReason, int reqId){
        // Only balance failures are retried; the other two requests are logged and dropped.
        if(reqId == RequestID.ServiceBalance.myReqId()){
            scheduleToLoadBalance();
        } else if(reqId == RequestID.ServiceRegisterDeviceToken.myReqId()){
            Logger.error("Device Token registration is failed");
        } else if(reqId == RequestID.ServiceReferralInfo.myReqId()){
            Logger.error("Loading referral info is failed");
        }
    }

    /**
     * onSuccess will be called when socket successfully sends and receives for the particular request
     *
     * @param data response received from server side
     * @param reqId Current Request Id while client side socket success in sending/receiving
     */
    @Override
    synchronized public void onSuccess(Object data, int reqId) {
        Logger.method(this, "onSuccess :: "+reqId);
        // The response is parsed once before dispatch; for the balance request the parsed object
        // is used as text.
        Object object = VimoSocketNetwork.network().processServerResponse(data, this, reqId);
        if(reqId == RequestID.ServiceBalance.myReqId()) {
            if (object != null) {
                // Decimal commas become dots so parseFloat accepts them, e.g. "12,50" becomes
                // "12.50", which is 12.5.
                String balance = (object + "").replace(",", ".");

                // Zero or negative balances are stored as "0.0", e.g. "-3,00" is stored as "0.0";
                // only a positive balance clears the bubble.
                if (Float.parseFloat(balance) > 0) {
                    clearBubblePopup();
                } else {
                    balance = "0.0";
                }

                final String currentBalance = balance;
                Logger.data(" Service balance : " + currentBalance);

                //Storing current balance in Preference
                PreferenceManager.getPreference().addPreference("current_balance", currentBalance);

                // Storing balance to DataManager for quick access
                VimoDataManager.getManager().setMyBalance(currentBalance);

                // The balance is stored either way, but the UI is updated only when the current
                // activity is the dashboard.
                VimoBaseActivity activity = VimoAppHelper.getHelper().getActivity();
                if (activity != null && activity instanceof DashboardActivity) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Checked inside the runnable, so the dashboard state when the UI
                            // thread runs it decides whether listeners are called.
                            if (DashboardActivity.isActive) {
                                if (stackToUpdateBalance.size() > 0) {
                                    for (BalanceListener listener : stackToUpdateBalance) {
                                        listener.didBalanceUpdated(currentBalance);
                                    }
                                } else {
                                    Logger.error("Listeners are not available to update the current balance");
                                    ((DashboardActivity) activity).updateBalanceInAccountTab(currentBalance);
                                }
                            } else{
                                Logger.error("Dashboard is not active ("+DashboardActivity.isActive+")");
                            }
                        }
                    });
                } else{
                    Logger.error("Dashboard reference is not found to update the current balance");
                }
            }
        } else if(reqId == RequestID.ServiceRegisterDeviceToken.myReqId()){
            Logger.message("Device Token registered successfully");
            // Setting this flag makes every later registerClient call skip the request.
            PreferenceManager.getPreference().addPreference("deviceTokenUpdated", true);
        } else if(reqId == RequestID.ServiceReferralInfo.myReqId()){
            // The referral response is expected to parse to ReferralInfo; only the referrer bonus
            // is kept.
            ReferralInfo referralInfo = (ReferralInfo) object;
            if(referralInfo != null){
                PreferenceManager.getPreference().addPreference("ReferrerBonus", referralInfo.getReferrerBonus());
            } else{
                Logger.error("Unable to fetch referral info.");
            }
        }
    }

    /**
     * registerClient method will call the server to register the client which has been validated.
     */
    synchronized public void registerClient(){
        Logger.method(this, "registerClient");
        PreferenceManager preference = PreferenceManager.getPreference();
        // Registration is skipped entirely once a previous one succeeded.
        if(preference.getBoolean("deviceTokenUpdated")){
            Logger.message("Device token is already updated");
        } else{
            SharedPreferences tokenPreferences = ViMoNetApplication.getApplication().getSharedPreferences("deviceToken"
                    , Context.MODE_PRIVATE);

            // Needs a stored userId and a device token in the separate "deviceToken" preferences
            // file; without either, nothing is sent.
            if(preference.getBoolean("deviceTokenUpdated") || preference.getString("userId") == null
                    || tokenPreferences.getString("deviceToken", null) == null){
                Logger.error("Don't have required data to update device token");
                return;
            }

            Logger.message("Device Token :: "+tokenPreferences.getString("deviceToken", null));
            RequestParam param = VimoRequestParam.myParam();
            param.addParam("deviceToken", tokenPreferences.getString("deviceToken", null));
            VimoSocketNetwork.send(param, RequestID.ServiceRegisterDeviceToken, this);
        }
    }
    /**
     * The plan id comes from VimoDataManager; the answer is handled in onSuccess, which stores
     * ReferrerBonus.
     */
    synchronized public void loadReferralInfo(){
        RequestParam param = VimoRequestParam.myParam();
        param.addParam("planId", VimoDataManager.getManager().getPlanId());
        VimoSocketNetwork.send(param, RequestID.ServiceReferralInfo, this);
    }

    /**
     * Null is ignored; removal of a listener that was never added has no effect on the list.
     */
    public void removeListener(BalanceListener listener){
        if(listener == null){
            Logger.error("Trying to add a bull balance listener");
        } else{
            stackToUpdateBalance.remove(listener);
        }
    }

    //region :: Private Utility Methods
    private synchronized void scheduleToLoadBalance(){
        // With no current activity no retry is scheduled, so the balance is fetched only by a
        // later explicit loadBalance call.
        if(VimoAppHelper.getHelper().getActivity() == null){
            Logger.error("App is not running. It will try again when the app is in active state");
            return;
        }
        // At most one retry is pending: further failures while one waits post nothing new; the
        // delay is 10000 ms.
        if(balanceHandler == null){
            balanceHandler = new Handler();
            balanceRunnable = new Runnable() {
                public void run() {
                    // Load balance from server again after the delay
                    loadBalance();
                }
            };

            // Schedules the task to be run after set time delay
            balanceHandler.postDelayed(balanceRunnable, 10000L);
        }
    }

    /**
     * Both fields must be set to cancel; afterwards both are null so scheduleToLoadBalance can
     * post again.
     */
    private synchronized void cancelScheduledLoadBalance(){
        if(balanceHandler != null && balanceRunnable != null) {
            balanceHandler.removeCallbacks(balanceRunnable);
            balanceHandler = null;
            balanceRunnable = null;
        }
    }
    //endregion
}
