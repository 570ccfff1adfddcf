/*
 * Renders one row per transaction history entry, choosing the icon, type label, title and info
 * text from the transaction's type string. The handled types are BuyDid, BuyPackage, topup,
 * InboundCall and OutboundCall; for any other type only the date, amount and transaction id are
 * set. Rows are recycled through a DetailHolder stored as a view tag keyed by the row layout id,
 * with fonts applied once at inflation.
 */
package com.galdebex.vimo.ui.module.balance.adapter;

import android.content.Context;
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
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.manager.ContactsManager;

import java.util.ArrayList;
import java.util.Locale;

public class BalanceDetailAdapter extends ArrayAdapter
{
	/**
	 * A null list gives zero rows; the list is read in place, not copied.
	 */
	public ArrayList<TransactionHistory> balanceHistory;
	public LayoutInflater inflater;
	
	public BalanceDetailAdapter(Context context, ArrayList<TransactionHistory> details)
	{
		super(context, 0);
		balanceHistory = details;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return (null != balanceHistory)? balanceHistory.size() : 0;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		View viewToReturn = convertView;
		DetailHolder detailHolder;

		// Any non-null convertView is treated as this adapter's row, since only one layout is ever
		// inflated here, and its holder is read back from the tag.
		if (null ==convertView)
		{
			viewToReturn = inflater.inflate(R.layout.list_balance_detail_item, parent, false);
			detailHolder = new DetailHolder();

			detailHolder.dateTimeView  = (TextView)viewToReturn.findViewById(R.id.dateTime);
			ThemeManager.getManager().setRegularFont(detailHolder.dateTimeView);
			
			detailHolder.transTypeView = (TextView)viewToReturn.findViewById(R.id.transType);
			ThemeManager.getManager().setRegularFont(detailHolder.transTypeView);
			
			detailHolder.amountView    = (TextView)viewToReturn.findViewById(R.id.amount);
			ThemeManager.getManager().setRegularFont(detailHolder.amountView);
			
			detailHolder.itemTitleView = (TextView)viewToReturn.findViewById(R.id.itemTitle);
			ThemeManager.getManager().setRegularFont(detailHolder.itemTitleView);
			
			detailHolder.itemInfoView = (TextView)viewToReturn.findViewById(R.id.itemInfo);
			ThemeManager.getManager().setRegularFont(detailHolder.itemInfoView);
			
			detailHolder.itemTransInfoView = (TextView)viewToReturn.findViewById(R.id.itemTransInfo);
			ThemeManager.getManager().setRegularFont(detailHolder.itemTransInfoView);
			
			viewToReturn.setTag(R.layout.list_balance_detail_item, detailHolder);
		}
		else
			detailHolder = (DetailHolder)convertView.getTag(R.layout.list_balance_detail_item);

		TransactionHistory transaction = balanceHistory.get(position);

		// The creation date is scaled by 1000.0 before time formatting.
		detailHolder.dateTimeView.setText(VimoDataManager.getManager().getFormattedTime(transaction.getDateCreated()*1000.0));
		detailHolder.amountView.setText(VimoDataManager.formattedCost(transaction.getCost()));
		// Both views are made visible on every bind because the top-up branches can hide the
		// title; this resets a recycled row.
		detailHolder.transTypeView.setVisibility(View.VISIBLE);
		detailHolder.itemTitleView.setVisibility(View.VISIBLE);

		switch (transaction.getType())
		{
			case "BuyDid":
				detailHolder.transTypeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bhs_buy_number, 0, 0);
				detailHolder.transTypeView.setText(R.string.bhs_extension);

				// The extension gets a "+" prefix so the contacts manager can read a country code
				// from it; only "+" and that code are shown, and a null or empty code leaves the
				// title blank.
				String dialledNumber = "+" + transaction.getExtension();
				String countryCode = ContactsManager.getManager().getCountryCode(dialledNumber);
				String number = (null!= countryCode && countryCode.length() != 0)? "+" + countryCode : "";

				detailHolder.itemTitleView.setText(number);
				detailHolder.itemInfoView.setText(transaction.getPaymentMethod());
				break;

			case "BuyPackage":
				detailHolder.transTypeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bhs_buy_package, 0, 0);
				detailHolder.transTypeView.setText(R.string.bhs_packages);

				detailHolder.itemTitleView.setText(transaction.getPackageName());
				detailHolder.itemInfoView.setText(transaction.getPaymentMethod());
				break;

			case "topup":

				// The payment method picks the top-up style: referral and plain top-ups hide the
				// title, while fund transfers show the phone number. A null payment method falls
				// through to the plain top-up case.
				if (null != transaction.getPaymentMethod() && transaction.getPaymentMethod().equalsIgnoreCase("referral")) {
					detailHolder.transTypeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bhs_referral, 0, 0);
					detailHolder.transTypeView.setText(R.string.bhs_topup);
					detailHolder.itemTitleView.setVisibility(View.GONE);
				}else if (null != transaction.getPaymentMethod() && transaction.getPaymentMethod().equalsIgnoreCase("fundtransfer")) {
					detailHolder.transTypeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bhs_transfer, 0, 0);
					detailHolder.transTypeView.setText(R.string.bhs_transfer);
					// A recycled row hidden by an earlier top-up was made visible again above.
					detailHolder.itemTitleView.setVisibility(View.VISIBLE);
					detailHolder.itemTitleView.setText(transaction.getPhoneNumber());
				}else {
					detailHolder.transTypeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bhs_topup, 0, 0);
					detailHolder.transTypeView.setText(R.string.bhs_topup);
					detailHolder.itemTitleView.setVisibility(View.GONE);
				}
				// Set for every top-up style, so the info line always shows the raw payment method
				// text.
				detailHolder.itemInfoView.setText(transaction.getPaymentMethod());
				break;

			case "InboundCall":
				detailHolder.transTypeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bhs_buy_number, 0, 0);
				detailHolder.transTypeView.setText(R.string.bhs_call);

				// The duration is cast to whole seconds and split: 125 gives 2 minutes and 5
				// seconds, shown as "02:05" in place of the "****" placeholder of the minutes
				// string. A negative duration shows an empty title.
				int duration = (int)transaction.getCallDuration();
				String timeString = "";
				if (duration >= 0)
				{
					int minutes      = duration / 60;
					int seconds      = duration - minutes * 60;
					// Right-to-left layouts format with Locale.UK so the digits stay Western;
					// other layouts use the device's default locale digits.
					timeString       = (VimoDataManager.isRightToLeft())?
							String.format(Locale.UK, "%02d", minutes)  + ":" + String.format(Locale.UK, "%02d", seconds) :
							String.format(Locale.getDefault(), "%02d", minutes)  + ":" + String.format(Locale.getDefault(), "%02d", seconds);
					detailHolder.itemTitleView.setText(VimoAppHelper.getString(R.string.bhs_min).replace("****", timeString));
				}
				else
					detailHolder.itemTitleView.setText("");

				// As for bought numbers, only "+" and the country code of the dialled extension
				// are shown, or nothing when no code is found.
				String dialNumber = "+" + transaction.getDialledExtension();
				String code       = ContactsManager.getManager().getCountryCode(dialNumber);
				String numberString     = (null != code && code.length() != 0)? "+" + code : "";

				detailHolder.itemInfoView.setText(numberString);
				break;

			case "OutboundCall":
				// Calls covered by a package get the package icon; other calls get the call icon.
				if (transaction.isHasPackage())
					detailHolder.transTypeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bhs_buy_package, 0, 0);
				else
					detailHolder.transTypeView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bhs_call, 0, 0);
				detailHolder.transTypeView.setText(R.string.bhs_call);

				int time = (int)transaction.getCallDuration();
				String callTime;
				if (time >= 0)
				{
					int minutes      = time / 60;
					int seconds      = time - minutes * 60;
					callTime         = (VimoDataManager.isRightToLeft())?
							String.format(Locale.UK, "%02d", minutes)  + ":" + String.format(Locale.UK, "%02d", seconds) :
							String.format(Locale.getDefault(), "%02d", minutes)  + ":" + String.format(Locale.getDefault(), "%02d", seconds);
					detailHolder.itemTitleView.setText(VimoAppHelper.getString(R.string.bhs_min).replace("****", callTime));
				}
				else
					detailHolder.itemTitleView.setText("");

				// Unlike inbound calls, the dialled extension is shown as it is, with no
				// country-code lookup.
				detailHolder.itemInfoView.setText(transaction.getDialledExtension());
				break;
		}
		// Set after the switch, so every transaction type shows its id.
		detailHolder.itemTransInfoView.setText(transaction.getTransationId());

		return viewToReturn;
	}
	
	/**
	 * Cached child views of one history row, stored as its tag under the list_balance_detail_item
	 * key.
	 */
	public class DetailHolder
	{
		public TextView dateTimeView;
		public TextView transTypeView;
		public TextView amountView;
		public TextView itemTitleView;
		public TextView itemInfoView;
		public TextView itemTransInfoView;
	}
}
