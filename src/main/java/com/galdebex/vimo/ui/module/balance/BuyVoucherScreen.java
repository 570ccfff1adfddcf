/*
 * Shows seller locations in an expandable list and, on demand, the sellers at each location,
 * offering to phone a seller when one is tapped. onCreateView builds the list once and asks the
 * server for locations when none are held, and onSuccess stores the reply. A group click fetches
 * that location's sellers and records the tapped group in selectedGroup, so the later reply is
 * added to that same group and expands it. Group 0 never maps to a location: group n shows
 * location n - 1. Child clicks ask for confirmation before dialling.
 */
package com.galdebex.vimo.ui.module.balance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.ImageDownloader;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.model.seller.SellerDetail;
import com.galdebex.vimo.model.seller.SellerInfo;
import com.galdebex.vimo.model.seller.SellerLocation;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.module.balance.adapter.SellerAdapter;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;

public class BuyVoucherScreen extends VimoBaseScreen  implements
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener,
        ConnectionListener {

    /**
     * Location data for the list; null until the first location reply yields a non-null result.
     */
    public SellerDetail sellerDetail;
    public ExpandableListView sellerListView;
    public SellerAdapter adapter;
    /**
     * Group whose sellers were last requested or toggled; onSuccess uses it to place a seller
     * reply, so it must be set before each seller request is sent.
     */
    public int selectedGroup;

    public BuyVoucherScreen(){
        screenName="BuyVoucherScreen";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated and wired once and reused when the fragment's view is created
        // again; the location check below still runs each time.
        if (contentView == null) {

            contentView = inflater.inflate(R.layout.screen_buy_voucher,
                    container, false);

            initVimoActionBar();

            sellerListView = (ExpandableListView) contentView.findViewById(R.id.sellerListView);

            // sellerDetail may still be null here; onSuccess hands the loaded data to the adapter
            // later.
            adapter = new SellerAdapter(getContext(), sellerDetail);
            sellerListView.setAdapter(adapter);
            sellerListView.setOnGroupClickListener(this);
            sellerListView.setOnChildClickListener(this);
        }

        // Locations are requested when sellerDetail is missing, has no list, or has an empty one.
        if (sellerDetail == null || sellerDetail.getOfflineSellerLocations() == null || sellerDetail.getOfflineSellerLocations().size() == 0) {
            loadSellerLocation();
        }

        return contentView;

    }

    private void loadSellerLocation() {
        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
        // The reply arrives in onSuccess or onFailure, and both dismiss the loader.
        VimoSocketNetwork.send(VimoRequestParam.myParam(), RequestID.ServiceSellerLocations, this);
    }

    private void loadSellerInfo(final SellerLocation sellerLocation) {
        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
        RequestParam param = VimoRequestParam.myParam();
        // The location's id selects whose sellers the server returns.
        param.addParam("locationId", sellerLocation.getId());
        VimoSocketNetwork.send(param, RequestID.ServiceGetSeller, this);
    }

    // ************************************** //
    // ********* Server Response ******* //
    // ************************************** //
    @Override
    public void onFailure(String data, final int statusCode, final int reqId) {
        Logger.method(this, "onFailure");
        Logger.error("Request ID : " + reqId + " ==> " + data);
        LoaderManager.dismiss();

        // A null error text only dismisses the loader, with no alert.
        if (data != null) {
            AlertViewManager.showAlert(data);
        }
    }

    @Override
    public void onSuccess(final Object data, final int reqId) {
        Logger.method(this, "onSuccess");
        LoaderManager.dismiss();
        Object list = VimoSocketNetwork.network().processServerResponse(data, this, reqId);

        if (reqId == RequestID.ServiceSellerLocations.myReqId()) {
            if (list != null) {
                // A null result keeps any earlier sellerDetail, which is still pushed to the
                // adapter.
                sellerDetail = (SellerDetail) list;
            }
            adapter.setSellerDetail(sellerDetail);
            adapter.notifyDataSetChanged();

            // With exactly one location its group (index 1) is clicked in code, so its sellers are
            // fetched without user action.
            if (sellerDetail != null && sellerDetail.getOfflineSellerLocations() != null && sellerDetail.getOfflineSellerLocations().size() == 1) {
                onGroupClick(sellerListView, null, 1, 0);
            }

        } else {
            // Every other request id is taken as a seller list for selectedGroup, and that group
            // is then opened.
            adapter.addSellerInfo((ArrayList<SellerInfo>) list, selectedGroup);
            adapter.notifyDataSetChanged();
            sellerListView.expandGroup(selectedGroup);
        }


    }


    /**
     * This is working for seller Info
     */

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        boolean isGroupExpanded = false;
        selectedGroup = groupPosition;
        // Group 0 holds no location, so it gets no handling, and returning false lets the list
        // treat the click as usual.
        if (groupPosition != 0) {
            if (adapter.isSellerInfoAvailable(groupPosition)) {
                // Cached sellers toggle open and shut, but with a single location the group is
                // never collapsed and stays open.
                if (sellerDetail.getOfflineSellerLocations().size() > 1 && sellerListView.isGroupExpanded(groupPosition)) {
                    sellerListView.collapseGroup(groupPosition);
                } else {
                    sellerListView.expandGroup(groupPosition, true);
                }
                // Returning true consumes the click, so the list's own toggling does not undo the
                // one just done.
                isGroupExpanded = true;

            } else {
                // Group n is location n - 1: with locations [A, B], group 2 loads B. The method
                // returns false on this path while the sellers load.
                loadSellerInfo(sellerDetail.getOfflineSellerLocations().get(groupPosition - 1));
            }
        }
        return isGroupExpanded;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {


        // A null seller or a blank number is only logged; otherwise a yes/no alert dials the
        // seller's number on yes and closes on either choice.
        final SellerInfo sellerInfo = adapter.getSellerInfo(groupPosition, childPosition);
        if (sellerInfo != null) {
            if (sellerInfo.getNumber() != null && sellerInfo.getNumber().trim().length() > 0) {
                AlertViewManager.showAlert(new AlertViewListener() {
                    @Override
                    public void alertViewCancelClicked() {
                        Logger.message("I don't want to call seller");
                        AlertViewManager.dismiss();
                    }

                    @Override
                    public void alertViewOkClicked() {
                        Logger.message("I want to call seller +"+ sellerInfo.getName());
                        VimoAppHelper.getHelper().makeNativeCall(sellerInfo.getNumber());
                        AlertViewManager.dismiss();
                    }
                }, null, VimoAppHelper.getString(R.string.tvs_want_to_call_seller), VimoAppHelper.getString(R.string.alert_yes), VimoAppHelper.getString(R.string.alert_no), false);
            } else {
                Logger.error("Seller phone number is not available to call");
            }
        } else {
            Logger.error("Seller info is not available for group " + groupPosition);
        }
        return false;
    }

    @Override
    public void onStop() {
        // ImageDownloader's image views are cleared before the fragment stops.
        ImageDownloader.getInstance().clearImageViews();
        super.onStop();
    }

}
