/*
 * Shows the transactions of one day from the balance history. It reads the group passed in its
 * arguments, fills the header with the date and net amount of the first entry, and lists every
 * entry through BalanceDetailAdapter. The view is built once and reused on later onCreateView
 * calls.
 */
package com.galdebex.vimo.ui.module.balance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.TransactionHistory;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.ui.module.balance.adapter.BalanceDetailAdapter;

import java.util.ArrayList;

public class BalanceDetailScreen extends VimoBaseScreen {

    public BalanceDetailScreen () {
        screenName = "BalanceDetailScreen";
    }

    /**
     * Holds the group passed under the key "TransactionHistory"; element 0 carries the day's
     * credit and debit totals set by BalanceHistoryScreen.
     */
    public ArrayList<TransactionHistory> transactionDetail = null;

    private void setTransactionDetail(ArrayList<TransactionHistory> transactionDetail) {
        this.transactionDetail = transactionDetail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // contentView is kept across calls, so inflation, argument reading and adapter setup
        // happen only the first time the view is created.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_balance_detail, container, false);
            this.initVimoActionBar();

            // The key must match the one BalanceHistoryScreen.onItemClick uses, and this screen
            // expects to be created with arguments set.
            setTransactionDetail(getArguments().<TransactionHistory>getParcelableArrayList("TransactionHistory"));

            TextView lblTitle = (TextView) contentView.findViewById(R.id.dateTime);
            TextView amountValue = (TextView) contentView.findViewById(R.id.totalBalance);
            ThemeManager.getManager().setRegularFont(lblTitle);
            ThemeManager.getManager().setRegularFont(amountValue);

            TextView lblTime = (TextView) contentView.findViewById(R.id.time);
            TextView lblType = (TextView) contentView.findViewById(R.id.transType);
            TextView lblCost = (TextView) contentView.findViewById(R.id.amount);
            TextView lblLabel = (TextView) contentView.findViewById(R.id.itemTitle);
            ThemeManager.getManager().setRegularFont(lblTime);
            ThemeManager.getManager().setRegularFont(lblType);
            ThemeManager.getManager().setRegularFont(lblCost);
            ThemeManager.getManager().setRegularFont(lblLabel);


            if (transactionDetail != null && transactionDetail.size() > 0) {
                TransactionHistory summary = transactionDetail.get(0);
                lblTitle.setText(summary.getDateTime());
                // Debit totals are sums of non-positive costs, so adding them to the credit total
                // gives the day's net; e.g. credit 80 and debit -20 show as 60.
                amountValue.setText(VimoDataManager.formattedCost(summary.getTotalCredit() + summary.getTotalDebit()));
            }


            ListView historyList = (ListView) contentView.findViewById(R.id.historyListView);
            // The adapter gets the list as read, which is null when the arguments hold no entry
            // under that key.
            BalanceDetailAdapter adapter = new BalanceDetailAdapter(getContext(), transactionDetail);
            historyList.setAdapter(adapter);

        }

        return contentView;
    }

}
