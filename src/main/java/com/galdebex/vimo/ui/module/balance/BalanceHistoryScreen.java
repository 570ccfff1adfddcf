/*
 * Fetches the account's transaction history over the socket, groups it by formatted date and lists
 * one row per day, with the current balance shown above. loadHistory shows a loader and sends the
 * request, and onSuccess or onFailure then updates the shared adapter and dismisses the loader.
 * Each day's group keeps its credit and debit totals on its first element. Tapping a row passes
 * that group to BalanceDetailScreen. While started, the screen is registered with
 * SyncServiceManager and refreshes its balance label through didBalanceUpdated.
 */
package com.galdebex.vimo.ui.module.balance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.TransactionHistory;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.module.balance.adapter.BalanceHistoryAdapter;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.BalanceListener;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;

import java.util.ArrayList;

public class BalanceHistoryScreen extends VimoBaseScreen implements AdapterView.OnItemClickListener, ConnectionListener, BalanceListener {

    public BalanceHistoryScreen() {
        screenName = "BalanceHistoryScreen";
    }

    /**
     * One inner list per distinct date, in the order dates first appear in the response; it is
     * null until a response has been processed, and that null is what triggers a load in
     * onCreateView.
     */
    public ArrayList<ArrayList<TransactionHistory>> listBalanceHistory;
    public BalanceHistoryAdapter adapter;

    public TextView lblCurrentBalance;

    public ListView balanceListView = null;

    private void loadHistory() {
        Logger.method(this, "loadHistory");
        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
        VimoSocketNetwork.send(VimoRequestParam.myParam(), RequestID.ServiceBalanceHistory, this);
    }

    @Override
    public void didBalanceUpdated(String balance) {
        // The label exists only after onCreateView, so updates arriving earlier are ignored.
        if (lblCurrentBalance != null) {
            lblCurrentBalance.setText(VimoDataManager.getManager().getCost(balance));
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
            contentView = inflater.inflate(R.layout.screen_balance_history, container, false);
            this.initVimoActionBar();

            lblCurrentBalance = (TextView) contentView.findViewById(R.id.lblCurrentBalance);
            // Shows the balance already held by VimoDataManager at once rather than waiting for an
            // update.
            didBalanceUpdated(VimoDataManager.getManager().getMyBalance());
            ThemeManager.getManager().setRegularFont(lblCurrentBalance);

            balanceListView = (ListView) contentView.findViewById(R.id.balanceListView);
            balanceListView.setDividerHeight(0);

            // listBalanceHistory may still be null here; the data is handed over later through
            // updateHistory in onSuccess.
            adapter = new BalanceHistoryAdapter(getContext(), listBalanceHistory);
            balanceListView.setAdapter(adapter);
            balanceListView.setOnItemClickListener(this);

            // -------------- Setting History labels
            TextView lblDate = (TextView) contentView.findViewById(R.id.dateTime);
            ThemeManager.getManager().setOrangeText(lblDate);
            ThemeManager.getManager().setRegularFont(lblDate);
            lblDate.setText(R.string.bhs_date);

            TextView lblCredit = (TextView) contentView.findViewById(R.id.credit);
            ThemeManager.getManager().setOrangeText(lblCredit);
            ThemeManager.getManager().setRegularFont(lblCredit);
            lblCredit.setText(R.string.bhs_credit);


            TextView lblDebit = (TextView) contentView.findViewById(R.id.debit);
            ThemeManager.getManager().setOrangeText(lblDebit);
            ThemeManager.getManager().setRegularFont(lblDebit);
            lblDebit.setText(R.string.bhs_debit);

            TextView lblBalance = (TextView) contentView.findViewById(R.id.balance);
            ThemeManager.getManager().setOrangeText(lblBalance);
            ThemeManager.getManager().setRegularFont(lblBalance);
            lblBalance.setText(R.string.bhs_balance);

        }

        // Sits outside the contentView check, so a screen whose previous load failed, leaving the
        // list null, requests again when its view is recreated, while a loaded screen does not
        // refetch.
        if (listBalanceHistory == null) {
            loadHistory();
        }
        return contentView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Ignores clicks on rows beyond the loaded groups, e.g. while the list is still null or
        // empty.
        if (listBalanceHistory != null && listBalanceHistory.size() > i) {
            BalanceDetailScreen detailScreen = new BalanceDetailScreen();
            Bundle bundle = new Bundle();
            // Passes the whole day group under the key BalanceDetailScreen reads.
            bundle.putParcelableArrayList("TransactionHistory", listBalanceHistory.get(i));
            detailScreen.setArguments(bundle);
            addScreen(detailScreen);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with removal in onStop, so the screen is registered only between
        // start and stop.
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

        // A null result leaves the adapter unchanged, and only the loader is dismissed.
        Object responseObject = VimoSocketNetwork.network().processServerResponse(responseData, this, requestID);

        if (responseObject != null) {
            ArrayList<TransactionHistory> listTransaction = (ArrayList<TransactionHistory>) responseObject;
            // A fresh list replaces any earlier result, so each response rebuilds all groups.
            listBalanceHistory = new ArrayList<>();

            if (listTransaction.size() > 0) {
                // Runs parallel to listBalanceHistory: the date at index n names group n, because
                // both lists are appended together.
                ArrayList<String> listHistoryDate = new ArrayList<>();
                for (int i = 0; i < listTransaction.size(); i++) {
                    TransactionHistory history = listTransaction.get(i);
                    // The creation time is scaled by 1000.0 before formatting, and the formatted
                    // string is the grouping key, so two entries share a group only if they format
                    // to the same text.
                    String dateString = VimoDataManager.getManager().getFormattedDate(history.getDateCreated() * 1000.0);
                    history.setDateTime(dateString);
                    if (listHistoryDate.contains(dateString)) {
                        int itemIndex = listHistoryDate.indexOf(dateString);
                        // Positive costs add to the group's credit total and zero or negative
                        // costs to its debit total, always on element 0; e.g. costs 50, -20 and 30
                        // on one date give credit 80 and debit -20.
                        if (history.getCost() > 0) {
                            listBalanceHistory.get(itemIndex).get(0).setTotalCredit(listBalanceHistory.get(itemIndex).get(0).getTotalCredit() + history.getCost());
                        } else {
                            listBalanceHistory.get(itemIndex).get(0).setTotalDebit(listBalanceHistory.get(itemIndex).get(0).getTotalDebit() + history.getCost());
                        }
                        listBalanceHistory.get(itemIndex).add(history);
                    } else {
                        // The entry that opens a group starts the totals itself, so later entries
                        // of that date accumulate onto it.
                        listHistoryDate.add(dateString);
                        ArrayList<TransactionHistory> arrayHistoryList = new ArrayList<>();
                        // Set total of first element of list
                        if (history.getCost() > 0) {
                            history.setTotalCredit(history.getCost());
                        } else {
                            history.setTotalDebit(history.getCost());
                        }
                        arrayHistoryList.add(history);
                        listBalanceHistory.add(arrayHistoryList);
                    }
                }
            }
            // Dividers are shown only when there is at least one group.
            if (listBalanceHistory.size() == 0) {
                balanceListView.setDividerHeight(0);
            } else {
                balanceListView.setDividerHeight(1);
            }

            // Clears the adapter's loading state before handing over the new groups and redrawing.
            adapter.setIsLoadingHistory(false);
            adapter.updateHistory(listBalanceHistory);
            adapter.notifyDataSetChanged();
        }

        LoaderManager.dismiss();
    }

    @Override
    public void onFailure(String errorMsg, int errorCode, int requestID) {
        Logger.method(this, "onFailure");

        Logger.error("Request ID : " + requestID + " ==> " + errorMsg);
        LoaderManager.dismiss();
        VimoAppHelper.showToast(errorMsg);
        // The adapter leaves its loading state without data; listBalanceHistory stays null, so the
        // next onCreateView retries.
        adapter.setIsLoadingHistory(false);
        adapter.notifyDataSetChanged();
    }
}
