/*
 * Shows the services the user can open from the balance area, with the current balance and a
 * history button placed in the action bar. The service list comes from DeviceSyncManager. The
 * user's active packages are requested over the socket and merged into the adapter when onSuccess
 * arrives. activeServiceLoadStatus and reloadStatus together limit active-package requests to one
 * at a time and let onResume retry after a failure. Tapping a service opens the matching purchase
 * screen, or for any other service refreshes the list and opens the notification screen.
 */
package com.galdebex.vimo.ui.module.balance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.DidNumberManager;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.devicesync.DeviceSyncManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.activeservice.ActivePackage;
import com.galdebex.vimo.model.services.BuyService;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.module.balance.adapter.BalanceAdapter;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.listener.BalanceListener;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;

import java.util.ArrayList;

public class BalanceScreen extends VimoBaseScreen implements
        ConnectionListener,
        AppVariables,
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        BalanceListener {

    /**
     * Shared by onCreateView, the network callbacks and updateServiceInfo; it stays null until the
     * view is first built.
     */
    public BalanceAdapter adapter;
    /**
     * Lives in the action bar rather than in contentView and is bound in updateActionBar.
     */
    public TextView lblCurrentBalance = null;

    public BalanceScreen() {
        screenName = "BalanceScreen";
    }

    public ListView serviceListView = null;

    public ArrayList<ActivePackage> activePackages = null;
    /**
     * Starts empty, so onItemClick's bounds check rejects clicks before the view has loaded
     * services.
     */
    public ArrayList<BuyService> services = new ArrayList<>();

    // Active services status ( 0 - init, 1 success, -1 failed )
    public int activeServiceLoadStatus = 0;

    @Override
    public void didBalanceUpdated(String balance) {
        // Balance updates that arrive before the action bar is bound are dropped; updateActionBar
        // shows the stored balance when it binds.
        if (lblCurrentBalance != null) {
            lblCurrentBalance.setText(VimoDataManager.getManager().getCost(balance));
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from the base screen's action buttons are left to it; any other click routed
        // here, such as btnHistory, opens the history screen.
        if (!isActionButtonEvent(v)) {
            BalanceHistoryScreen historyScreen = new BalanceHistoryScreen();
            addScreen(historyScreen);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_balance, container, false);
            serviceListView = (ListView) contentView.findViewById(R.id.serviceListView);

            // Copies the available services, so later reloads in updateServiceInfo replace this
            // list rather than changing the manager's.
            services = new ArrayList<>(DeviceSyncManager.getSyncManager().getAvailableServices());
            // activePackages is still null on first creation unless a response already arrived;
            // onSuccess fills it in later through setActiveServices.
            adapter = new BalanceAdapter(getContext(), services, activePackages);
            serviceListView.setAdapter(adapter);
            serviceListView.setOnItemClickListener(this);

        }

        // Called on every onCreateView, but reloadStatus lets only the first call, or one after a
        // failure, send a request.
        loadActiveServices();
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.method(this, "onStart");
        SyncServiceManager.getManager().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        SyncServiceManager.getManager().removeListener(this);
    }

    @Override
    public void onSuccess(Object responseData, int requestID) {
        Logger.method(this, "onSuccess");

        // Set before the response is checked, so even a null result counts as loaded and onResume
        // will not retry.
        activeServiceLoadStatus = 1;
        Object responseObject = VimoSocketNetwork.network().processServerResponse(responseData, this, requestID);
        if (responseObject != null) {
            Logger.message("BalanceScreen :: Received non empty active service list");
            activePackages = (ArrayList<ActivePackage>) responseObject;
            if (activePackages.size() > 0) {
                // With at least one active package, the bubble popup is cleared.
                SyncServiceManager.getManager().clearBubblePopup();
            }

            // The response may arrive before the view exists; activePackages is kept and given to
            // the adapter when onCreateView creates it.
            if (adapter != null) {
                adapter.setActiveServices(activePackages);
                adapter.notifyDataSetChanged();
            } else {
                Logger.error("Balance screen is not visible or Account adapter is not yet created. Waiting...");
            }
        } else {
            Logger.error("Received empty active service list");
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onFailure(String errorMsg, int errorCode, int requestID) {
        Logger.method(this, "onFailure");

        Logger.error("Request ID : " + requestID + " ==> " + errorMsg);

        // Lets the next loadActiveServices call send a request again.
        reloadStatus = false;
        // Only a never-loaded screen is marked failed; a failure after an earlier success keeps
        // status 1, so onResume does not retry, though the next onCreateView can.
        if (activeServiceLoadStatus == 0) {
            activeServiceLoadStatus = -1;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


//    ===================================================================================
//    Load active services

    public boolean reloadStatus = false;
    public boolean reloadServiceList = false;


    public void setReloadServiceList(boolean reloadServiceList) {
        this.reloadServiceList = reloadServiceList;
    }

    public void setReloadStatus(boolean reloadStatus) {
        this.reloadStatus = reloadStatus;
    }

    public void loadActiveServices() {
        Logger.method(this, "loadActiveServices");
        // reloadStatus stays true after success, so active packages are fetched once per screen
        // instance unless a failure or setReloadStatus(false) clears it.
        if (!reloadStatus) {
            VimoSocketNetwork.send(VimoRequestParam.myParam(), RequestID.ServiceActivePackages, this);
            reloadStatus = true;
        } else {
            Logger.message("Reload request is not yet completed ( or ) Active Services are already loaded");
        }

    }


//    ====================================================================================

    @Override
    public void updateActionBar(RelativeLayout container) {
        super.updateActionBar(container);

        if (container != null) {
            // The container is the action bar layout, which is expected to hold btnHistory and
            // lblCurrentBalance for this screen.
            ImageView btnHistory = (ImageView) container.findViewById(R.id.btnHistory);
            btnHistory.setOnClickListener(this);

            lblCurrentBalance = (TextView) container.findViewById(R.id.lblCurrentBalance);
            ThemeManager.getManager().setRegularFont(lblCurrentBalance);
            didBalanceUpdated(VimoDataManager.getManager().getMyBalance());

        }
    }


    // Service List Item click listener

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Logger.method(this, "onItemClick");
        if (services.size() > position) {
            // The service name is a string resource id, so the switch compares it with R.string
            // constants.
            int serviceName = services.get(position).getServiceName();
            switch (serviceName) {
                case R.string.bs_buy_credit:
                    VimoDataManager.getManager().showTopupScreen();
                    break;
                case R.string.bs_buy_number:
                    VimoDataManager.getManager().showBuyNumberScreen(null);
                    break;
                case R.string.bs_buy_voucher:
                    VimoDataManager.getManager().showBuyVoucherScreen();
                    break;
                default:
                    // For other services, the notification count preference is cleared and the
                    // list is marked for reload and refreshed before the notification screen is
                    // shown.
                    PreferenceManager.getPreference().removePreference("generalNotificationCount");
                    setReloadServiceList(true);
                    updateServiceInfo(false);
                    VimoDataManager.getManager().showNotificationScreen();
            }
        } else {
            Logger.error("onItemClick :: invalid service index");
        }
    }


    public void viewerUpdate() {
        Logger.method(this, "viewerUpdate");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Logger.method(this, "onResume");
        updateScreen(null);
    }

    // Retries loading the active services after a failed attempt
    @Override
    public void updateScreen(Object arg) {
        Logger.method(this, "updateScreen");
        // Only a failed load (-1) triggers a retry; reloadStatus is cleared first because
        // loadActiveServices would otherwise skip the request.
        if (activeServiceLoadStatus == -1) {
            reloadStatus = false;
            loadActiveServices();
        }

    }


    public void updateServiceInfo(boolean isDidSelectionUpdate) {
        Logger.method(this, "updateServiceInfo");

        if (isDidSelectionUpdate) {
            // Runs before the early returns, so the extension screen is shown even when the list
            // is not reloaded.
            DidNumberManager.getManager().showExtensionDetailedScreen();
        }

        if (serviceListView == null) {
            Logger.message("Service list view is null. Waiting...");
            return;
        }

        // reloadServiceList is set by onItemClick, and clearing it below means repeated calls
        // reload only once per request.
        if (!reloadServiceList) {
            Logger.message("Already service list is reloaded.");
            return;
        }

        reloadServiceList = false;
        services = new ArrayList<>(DeviceSyncManager.getSyncManager().getAvailableServices());
        adapter.setServices(services);
        adapter.notifyDataSetChanged();
    }


}
