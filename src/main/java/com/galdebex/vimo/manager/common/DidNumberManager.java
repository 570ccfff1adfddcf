/*
 * Keeps the in-memory list of the user's active numbers in step with the local database and the
 * server. The list is read from the database when the shared instance is created. loadMyNumbers or
 * reloadMyNumbers asks the server for the current list, and onSuccess replaces the database rows,
 * rebuilds the banner through AppBannerManager.filterNumber and reloads the dashboard.
 * getNumberStatus classifies a number by its expiry and first-call state, and receivedIncomingCall
 * clears the first-call flag once a matching call arrives.
 */
package com.galdebex.vimo.manager.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.galdebex.vimo.db.MyDatabaseHandler;
import com.galdebex.vimo.model.activeservice.ActiveExtension;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.module.did.ActiveExtensionScreen;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;

import java.util.ArrayList;

public class DidNumberManager implements ConnectionListener
{
    public static final DidNumberManager ourInstance = new DidNumberManager();

    /**
     * Null until the database or server supplies numbers. An empty database read clears an
     * existing list but leaves a null one null, so callers must handle both cases.
     */
    public ArrayList<ActiveExtension> activeExtensions = null;

    /**
     * Extension that showExtensionDetailedScreen opens once and then resets to null.
     */
    public String updatedFullExtension = null;

    /**
     * Status codes returned by getNumberStatus.
     */
    public static final int FREE_ACTIVATION_ALERT = 0;
    public static final int PRE_EXPIRY_ALERT = 1;
    public static final int NUMBER_NONE = -1;

    public static final int EXPIRED_NUMBER = 2;

    public static DidNumberManager getManager()
    {
        return ourInstance;
    }

    /***
     * Read active extensions from database and load for further use.
     */
    public DidNumberManager()
    {
        readNumbersFromDatabase();
    }

    /**
     * Returns the active extension with the given iso country code, or null if none matches.
     */
    public ActiveExtension findActiveExtension(String isoCountryCode)
    {
        Logger.method(this , "findActiveExtension :: for "+ isoCountryCode);
        if(isoCountryCode == null){
            Logger.error("Received iso country code as null to find active extension");
            return null;
        }

        // Returns the first match, compared case-insensitively.
        if(activeExtensions != null && activeExtensions.size() > 0){
            for (ActiveExtension activeExtension : activeExtensions) {
                if(activeExtension.getIsoCountryCode().equalsIgnoreCase(isoCountryCode)){
                    return activeExtension;
                }
            }
        }
        return null;
    }

    /**
     * Returns existing active extension list
     */
    public ArrayList<ActiveExtension> getActiveExtensions()
    {
        return activeExtensions;
    }

    /**
     * Returns one of EXPIRED_NUMBER, FREE_ACTIVATION_ALERT, PRE_EXPIRY_ALERT or NUMBER_NONE.
     */
    public int getNumberStatus(double currentTime , double saleDate , double expiryDate , int firstIncomingCall, int preGracePeriod)
    {
        Logger.method(this , "getNumberStatus");

        int diffInDays = VimoDataManager.getManager().getDifferenceInDays(expiryDate*1000d , currentTime*1000d);

        if(diffInDays <= 0)
        {
            return EXPIRED_NUMBER;
        }
        else
        {
            // not expired, check its status
            int hours = VimoDataManager.getManager().getDifferenceInHours(saleDate * 1000d);
            Logger.data("First incoming call " + firstIncomingCall);
            Logger.data("hours ::::: "+hours);
            if((firstIncomingCall > 0) && (firstIncomingCall > hours))
            {
                Logger.data("getNumberStatus :: First incoming call " + firstIncomingCall);
                return FREE_ACTIVATION_ALERT;
            }
            if(preGracePeriod > diffInDays)
            {
                return PRE_EXPIRY_ALERT;
            }
        }
        return NUMBER_NONE;
    }

    /**
     * Requests all the active numbers of the user from the server.
     */
    public void loadMyNumbers()
    {
        Logger.method(this, "loadMyNumbers");
        loadRequest();

        // The reply arrives through onSuccess; until then the current list stays in place.
        if(activeExtensions != null)
        {
            Logger.message("Active did numbers are available in local database.");
        }
    }

    @Override
    public void onFailure(String message, int errorCode, int requestID)
    {
        Logger.method(this, "onFailure");
        Logger.error("Request ID : " + requestID + " ==> " + message);
    }

    /**
     * Stores the active extension list received from the server, saves it to the
     * database and refreshes the banner and the dashboard.
     *
     * @param object    response from server
     * @param requestID
     */
    @Override
    public void onSuccess(Object object, int requestID)
    {
        Logger.method(this, "onSuccess");

        Object extensionObj = VimoSocketNetwork.network().processServerResponse(object, this, requestID);

        if(extensionObj != null)
        {
            Logger.message("DNM :: Received non empty active service list");
            final ArrayList<ActiveExtension> extensions = (ArrayList<ActiveExtension>) extensionObj;

            // Copying keeps later changes to the list from the network layer out of the stored
            // list.
            activeExtensions = new ArrayList<>(extensions);

            if(activeExtensions.size() > 0){
                SyncServiceManager.getManager().clearBubblePopup();
            }
            // The rows are cleared and rewritten even for an empty reply, so the database mirrors
            // the server.
            MyDatabaseHandler.dbHandler().clearActiveExtensions();
            MyDatabaseHandler.dbHandler().addDidNumber(activeExtensions);
            // Runs after the list is replaced, so the banner reflects the new numbers.
            AppBannerManager.getManager().filterNumber();

            final Activity activity = VimoAppHelper.getHelper().getActivity();
            if(DashboardActivity.isActive && (activity instanceof DashboardActivity))
            {
                final DashboardActivity dashboardActivity = (DashboardActivity) activity;
                if(Looper.myLooper() == Looper.getMainLooper())
                {
                    dashboardActivity.reloadMyNumbers();
                } else
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dashboardActivity.reloadMyNumbers();
                        }
                    });
                }
            }

        }else{
            Logger.error("Received invalid response (null)");
        }
    }

    public void readNumbersFromDatabase()
    {
        Logger.method(this , "readNumbersFromDatabase");
        ArrayList<ActiveExtension> extensions = MyDatabaseHandler.dbHandler().getActiveExtensions();
        Logger.message("Extension list :: "+extensions.size());

        if(extensions.size() > 0)
        {
            activeExtensions = new ArrayList<>(extensions);
        }
        else
        {
            if(activeExtensions != null){
                activeExtensions.clear();
            }
        }
    }

    public void receivedIncomingCall(String incomingCall)
    {
        Logger.method(this , "receivedIncomingCall :: "+ incomingCall);

        if(incomingCall == null || incomingCall.length() == 0)
        {
            Logger.error("Received incoming call number is not valid");
            return;
        }

        if(activeExtensions == null || activeExtensions.size() <= 0)
        {
            Logger.message("Currently there are no active numbers");
            return;
        }

        // Everything from the first p onward is dropped, so 15551234p12 is matched as 15551234. A
        // string made only of p characters splits to nothing and is kept as it is.
        String splitValue[] = incomingCall.split("p");
        if(splitValue.length > 0){
            incomingCall = splitValue[0];
        }

        // Only numbers still awaiting their first call are checked, matching the E.164 number
        // alone or with the appended extension. The first match is cleared in the database and in
        // memory, which stops getNumberStatus from reporting FREE_ACTIVATION_ALERT for it.
        for (ActiveExtension extension : activeExtensions)
        {
            Logger.message("e164 :: "+extension.getE164Number()+"     full :: "+extension.getExtension());

            if(extension.getFirstIncomingCall() > 0)
            {
                if((extension.getE164Number().equals(incomingCall) ||
                        ((extension.getAppendExtension() != null) && (extension.getAppendExtension().length() > 0) &&
                                (extension.getE164Number()+extension.getAppendExtension()).equalsIgnoreCase(incomingCall))))
                {
                    MyDatabaseHandler.dbHandler().updateDidNumber(extension.getExtension());

                    extension.setFirstIncomingCall(0);

                    break;
                }
            }
        }
    }

    private void loadRequest(){
        VimoRequestParam requestParam = VimoRequestParam.myParam();
        VimoSocketNetwork.send(requestParam, RequestID.ServiceActiveNumbers, this);
    }

    public void reloadMyNumbers()
    {
        loadRequest();
    }

    public void setUpdatedFullExtension(String updatedFullExtension)
    {
        Logger.method(this ,"setUpdatedFullExtension :: "+ updatedFullExtension);
        this.updatedFullExtension = updatedFullExtension;
    }

    /**
     * The screen receives the extension string under the key extension, the same key that
     * showExtensionDetailedScreen uses.
     */
    public void showActiveExtensionScreen(ActiveExtension extension) {
        Logger.method(this ,"showActiveExtensionScreen");

        ActiveExtensionScreen activeNumberScreen = new ActiveExtensionScreen();
        Bundle bundle = new Bundle();
        bundle.putString("extension", extension.getExtension());
        activeNumberScreen.setArguments(bundle);
        VimoAppHelper.getHelper().addScreen(activeNumberScreen);
    }

    /**
     * Opens the screen only for a non-blank stored extension, then clears the value in every case,
     * so each stored value opens the screen at most once.
     */
    public synchronized void showExtensionDetailedScreen()
    {
        Logger.method(this , "showExceptionDetailedScreen :: " + updatedFullExtension);

        if(updatedFullExtension != null && updatedFullExtension.trim().length() > 0)
        {
            ActiveExtensionScreen activeExtensionScreen = new ActiveExtensionScreen();
            Bundle bundle = new Bundle();
            bundle.putString("extension", updatedFullExtension);
            activeExtensionScreen.setArguments(bundle);
            VimoAppHelper.getHelper().addScreen(activeExtensionScreen);
        }
        setUpdatedFullExtension(null);
    }
}
