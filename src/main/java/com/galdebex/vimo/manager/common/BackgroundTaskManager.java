/*
 * Refreshes the user's details from the server through a shared instance that also receives the
 * responses. fetchUserDetails sends the request, and onSuccess hands a valid reply to
 * ResponseHelper, clears the RESYNC_USER_INFO preference and reloads the balance.
 * processPendingTask resends the request while that preference is true, so a failed or empty reply
 * leaves the refresh pending for the next call.
 */
package com.galdebex.vimo.manager.common;

import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.ResponseHelper;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;

public class BackgroundTaskManager implements ConnectionListener {

    /**
     * Preference key whose true value marks a user refresh as still pending.
     */
    public static final String RESYNC_USER_INFO = "fetchUserDetails";

    public static final BackgroundTaskManager backgroundTaskManager = new BackgroundTaskManager();

    public static BackgroundTaskManager getManager() {
        return backgroundTaskManager;
    }

    /**
     * Requests the user's details from the server so that the locally held
     * user information can be refreshed.
     */
    public synchronized void fetchUserDetails()
    {
        Logger.method(this , "fetchUserDetails");
        VimoSocketNetwork.send(VimoRequestParam.myParam(), RequestID.ServiceFetchUserDetail, this);
    }

    @Override
    public void onFailure(String message, int errorCode, int requestID)
    {
        Logger.method(this, "onFailure");
        Logger.error("Background task manager received an error " + message + "      " + "for " + requestID);
    }

    @Override
    public void onSuccess(Object object, int requestID)
    {
        Logger.method(this, "onSuccess");

        // Every reply goes through processServerResponse before the request id is checked, but
        // only the user-detail reply is acted on.
        Object userInfoObject = VimoSocketNetwork.network().processServerResponse(object, this, requestID);
        if(requestID == RequestID.ServiceFetchUserDetail.myReqId()){
            if(userInfoObject == null){
                Logger.error("onSuccess :: userInfo not found");
            }else{
                ResponseHelper.processResponse(userInfoObject , requestID);
                PreferenceManager.getPreference().removePreference(RESYNC_USER_INFO);
                SyncServiceManager.getManager().loadBalance();
            }
        }
    }

    public void processPendingTask() {
        Logger.method(this, "processPendingTask");
        if (PreferenceManager.getPreference().getBoolean(RESYNC_USER_INFO)) {
            fetchUserDetails();
        }
    }

}
