/*
 * Shows one summary row per group of transactions, reading date, total credit, total debit and
 * balance from the first transaction of each group. When the history is null or empty it shows a
 * single status row instead: blank while loading, a failure message when null, or a no-history
 * message when empty. A TextView convertView is treated as a status row and any other as a summary
 * row, which is how both kinds are recycled. updateHistory and setIsLoadingHistory only store
 * their values.
 */
package com.galdebex.vimo.ui.module.balance.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.TransactionHistory;

import java.util.ArrayList;

public class BalanceHistoryAdapter extends ArrayAdapter
{
	/**
	 * Each inner list is one row; null, once loading has finished, means the history could not be
	 * loaded.
	 */
	public ArrayList<ArrayList<TransactionHistory>> balanceHistory;
	public LayoutInflater inflater;
	/**
	 * Starts true so the first empty state shows blank text rather than an error.
	 */
	public boolean isLoadingHistory  = true;
	
	public BalanceHistoryAdapter(Context context, ArrayList<ArrayList<TransactionHistory>> history)
	{
		super(context, 0);
		balanceHistory = history;
		inflater       = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		// Returns 1 when there is nothing to list so the status row has a slot.
		return (null != balanceHistory && balanceHistory.size() != 0)? balanceHistory.size() : 1;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		View viewToReturn = convertView;
		HistoryHolder holder;

		if (null == balanceHistory || balanceHistory.size() == 0)
		{
			if (null != convertView && convertView instanceof TextView)
				viewToReturn = convertView;
			else
			{
				viewToReturn = inflater.inflate(R.layout.list_status_message_item, parent, false);
				ThemeManager.getManager().setRegularFont(viewToReturn);
				((TextView) viewToReturn).setGravity(Gravity.CENTER);
			}
			
			// The loading flag is checked first, so a null history shows the failure text only
			// after setIsLoadingHistory(false).
			if (isLoadingHistory)
				((TextView)viewToReturn).setText(R.string.empty);
			else
			if (null == balanceHistory)
				((TextView)viewToReturn).setText(R.string.bhs_failed_to_load);
			else
				((TextView)viewToReturn).setText(R.string.bhs_no_history_to_show);
		}
		else
		{
			if (null != convertView && !(convertView instanceof TextView))
				holder = (HistoryHolder)convertView.getTag(R.layout.list_balance_history_item);
			else
			{
				viewToReturn = inflater.inflate(R.layout.list_balance_history_item, parent, false);
				holder = new HistoryHolder();

				holder.dateTimeView = (TextView) viewToReturn.findViewById(R.id.dateTime);
				ThemeManager.getManager().setRegularFont(holder.dateTimeView);
				
				holder.creditView   = (TextView) viewToReturn.findViewById(R.id.credit);
				ThemeManager.getManager().setRegularFont(holder.creditView);
				
				holder.debitView    = (TextView) viewToReturn.findViewById(R.id.debit);
				ThemeManager.getManager().setRegularFont(holder.debitView);
				
				holder.balanceView  =  (TextView) viewToReturn.findViewById(R.id.balance);
				viewToReturn.setTag(R.layout.list_balance_history_item, holder);
				
				ThemeManager.getManager().setRegularFont(holder.balanceView);
			}
			
			ArrayList<TransactionHistory> transactions = balanceHistory.get(position);
			// Precondition: each inner list holds at least one entry, otherwise get(0) throws
			// IndexOutOfBoundsException.
			TransactionHistory transaction             = transactions.get(0);

			if (null != transaction)
			{
				holder.dateTimeView.setText(transaction.getDateTime());
				holder.creditView.setText(VimoDataManager.formattedCost(transaction.getTotalCredit()));
				holder.debitView.setText(VimoDataManager.formattedCost(transaction.getTotalDebit()));
				// The balance is formatted without a plus sign, unlike the credit and debit
				// amounts.
				holder.balanceView.setText(VimoDataManager.formattedCostWithoutPlus(transaction.getBalance()));
			}
		}
		return viewToReturn;
	}
	
	public void updateHistory(ArrayList<ArrayList<TransactionHistory>> history)
	{
		balanceHistory = history;
	}
	
	public void setIsLoadingHistory(boolean value)
	{
		isLoadingHistory = value;
	}
	
	public class HistoryHolder
	{
		public TextView dateTimeView;
		public TextView creditView;
		public TextView debitView;
		public TextView balanceView;
	}
}
