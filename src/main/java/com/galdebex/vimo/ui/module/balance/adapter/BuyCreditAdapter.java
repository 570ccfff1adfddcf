/*
 * Lists credit amounts as radio-style rows, drawing as selected the row whose position equals
 * selectedPosition, which starts at 0. setSelectedPosition only stores the index; each row shows
 * the new state when it is next drawn. Each row's title is HTML with the credit label and the
 * formatted cost in two fixed colors.
 */
package com.galdebex.vimo.ui.module.balance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.CreditOption;
import com.galdebex.vimo.utils.VimoAppHelper;

import java.util.ArrayList;

public class BuyCreditAdapter extends ArrayAdapter
{
	/**
	 * Index into list; a value outside its range leaves every row unselected.
	 */
	public int selectedPosition = 0;
	public ArrayList<CreditOption> list;
	public LayoutInflater inflater;
	
	public BuyCreditAdapter(Context context, ArrayList<CreditOption> creditList)
	{
		super(context, 0);
		list     = creditList;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount()
	{
		return (null != list)? list.size() : 0;
	}
	
	public int getSelectedPosition()
	{
		return selectedPosition;
	}
	
	public void setSelectedPosition(int position)
	{
		selectedPosition = position;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		View viewToReturn = convertView;
		CreditHolder holder;

		// Any non-null convertView is treated as this adapter's row, since only one layout is
		// inflated here.
		if (null == convertView)
		{
			viewToReturn    = inflater.inflate(R.layout.list_credit_item, parent, false);
			holder          = new CreditHolder();

			holder.radioIcon = (ImageView)viewToReturn.findViewById(R.id.radioIcon);
			holder.titleView = (TextView)viewToReturn.findViewById(R.id.creditTitle);
			ThemeManager.getManager().setRegularFont(holder.titleView);
			
			viewToReturn.setTag(R.layout.list_credit_item, holder);
		}
		else
			holder = (CreditHolder)convertView.getTag(R.layout.list_credit_item);

		CreditOption option = list.get(position);

		// The label and the cost go into two font tags with fixed colors, and showHtml renders the
		// markup into the title view.
		String value = ("<font color=#000000>" + VimoAppHelper.getString(R.string.bcs_credit) +
				"</font> <font color=#F7931E>" + VimoDataManager.getManager().getCost(option.getAmount()) + "</font>");
		VimoAppHelper.showHtml(holder.titleView, value);

		// Both branches set an icon so a recycled row never keeps an earlier selection.
		if (selectedPosition == position)
			holder.radioIcon.setImageResource(R.drawable.radio_on);
		else
			holder.radioIcon.setImageResource(R.drawable.radio_off);

		return viewToReturn;
	}
	
	public class CreditHolder
	{
		public ImageView radioIcon;
		public TextView titleView;
	}
}
