/*
 * Feeds a list view with one combined list: buy-service rows first, then, when active packages
 * exist, one title row followed by one row per active package. getCount sizes the list as services
 * plus active packages plus one for the title, and getView picks the row kind for each position by
 * comparing it with the size of the services list. Rows are recycled through holder objects stored
 * as view tags keyed by their layout id, so a recycled view of the wrong kind is inflated afresh.
 * setServices and setActiveServices only swap the lists and do not call notifyDataSetChanged
 * themselves.
 */
package com.galdebex.vimo.ui.module.balance.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.activeservice.ActivePackage;
import com.galdebex.vimo.model.services.BuyService;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;

/**
 * Adapter for listing buy services and active services
 * Accepts 2 list as params:
 * 1. servicesToBuy - Listing all services
 * 2. activeServices - Active services, shown below a header title
 */
public class BalanceAdapter extends ArrayAdapter
{
	public Context context;
	/**
	 * Its size fixes where the title row falls: with 3 services, positions 0 to 2 are buy-service
	 * rows and position 3 is the title.
	 */
	public ArrayList<BuyService> services;
	/**
	 * Shown only when non-empty; a null or empty list adds neither a title row nor package rows.
	 */
	public ArrayList<ActivePackage> activeServices;
	public LayoutInflater inflater;
	
	/**
	 * Passes 0 as the resource id because getView inflates its own layouts; the superclass's item
	 * list stays empty and the row count comes from getCount.
	 */
	public BalanceAdapter(Context context, ArrayList<BuyService> servicesToBuy, ArrayList<ActivePackage> activeServices)
	{
		super(context, 0);
		this.context    = context;
		this.services = servicesToBuy;
		this.activeServices = activeServices;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<ActivePackage> getActiveServices()
	{
		return this.activeServices;
	}

	@Override
	public int getCount()
	{
		// Example: 4 services and 2 active packages give 4 + 2 + 1 = 7 rows; with no active
		// packages the count is just 4.
		int count = 0;
		if (null != this.services)
			count += this.services.size();
		
		// First entry will be used for header Title, so increase total count by 1
		if (null != this.activeServices && this.activeServices.size() > 0)
			count += this.activeServices.size() + 1;
		
		return count;
	}
	
	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		View viewToReturn                        = convertView;
		ServiceHolder serviceHolder              = null;
		ActiveServiceHolder activeServiceHolder  = null;

		// The title row only exists when active packages are present, because otherwise getCount
		// ends before this index.
		if (position == services.size()) // Services listing count decides this
		{
			final TextView headerView;
			// Any recycled TextView is reused as the header; the cast below requires the header
			// layout's root to be a TextView.
			if (null == convertView || !(convertView instanceof TextView))
			{
				viewToReturn = inflater.inflate(R.layout.list_service_title_item, parent, false);
				ThemeManager.getManager().setRegularFont(viewToReturn);
			}
			headerView = (TextView)viewToReturn;
			headerView.setText(R.string.bs_active_services);
			headerView.setGravity(Gravity.CENTER_VERTICAL);
		}
		else
		// Buy service listing
		if (this.services.size() > position)
		{
			// Reuses only a view carrying a ServiceHolder under this layout's tag key; a recycled
			// header or active-package row has no such tag and gets a fresh inflation.
			if (null == convertView || convertView.getTag(R.layout.list_service_item) == null || !(convertView.getTag(R.layout.list_service_item) instanceof ServiceHolder))
			{
				serviceHolder = new ServiceHolder();

				viewToReturn = inflater.inflate(R.layout.list_service_item, parent, false);
				
				serviceHolder.nameView = (TextView) viewToReturn.findViewById(R.id.serviceName);
				serviceHolder.iconView = (ImageView) viewToReturn.findViewById(R.id.serviceIcon);
				
				viewToReturn.setTag(R.layout.list_service_item, serviceHolder);
			}
			else
				serviceHolder = (ServiceHolder)convertView.getTag(R.layout.list_service_item);

			// A null item sets nothing, so the row keeps whatever text and icon it held before.
			BuyService serviceItem = services.get(position);
			if (null != serviceItem)
			{
				//get notification count
				int generalNotificationCount = PreferenceManager.getPreference().getInteger("generalNotificationCount");

				// getServiceName returns a string resource id, so == compares ids. Only the
				// notifications entry with a stored count above zero is drawn bold with the count
				// appended, e.g. the notifications label followed by " (3)".
				if(serviceItem.getServiceName()== R.string.nls_notifications && generalNotificationCount>0){
					ThemeManager.getManager().setBoldFont(serviceHolder.nameView);
					String notificationStr = getContext().getString(serviceItem.getServiceName()) + " (" + PreferenceManager.getPreference().getInteger("generalNotificationCount") + ")";
					serviceHolder.nameView.setText(notificationStr);
				}else {
					// Reset to the regular font because a recycled row may have been bolded as the
					// notifications entry.
					ThemeManager.getManager().setRegularFont(serviceHolder.nameView);
					serviceHolder.nameView.setText(serviceItem.getServiceName());
				}
				serviceHolder.iconView.setImageDrawable(serviceItem.getServiceIcon());
			}
		}
		else
		// Active service listing
		{
			if (null == convertView || convertView.getTag(R.layout.list_active_service_item) == null || !(convertView.getTag(R.layout.list_active_service_item) instanceof ActiveServiceHolder))
			{
				activeServiceHolder = new ActiveServiceHolder();

				viewToReturn = inflater.inflate(R.layout.list_active_service_item, parent, false);

				activeServiceHolder.nameView = (TextView) viewToReturn.findViewById(R.id.name);
				activeServiceHolder.iconView = (ImageView) viewToReturn.findViewById(R.id.serviceIcon);
				activeServiceHolder.expiryView = (TextView) viewToReturn.findViewById(R.id.expiryDate);
				activeServiceHolder.infoIconView = (ImageView) viewToReturn.findViewById(R.id.infoIcon);

				viewToReturn.setTag(R.layout.list_active_service_item, activeServiceHolder);

				ThemeManager.getManager().setRegularFont(activeServiceHolder.nameView);
				ThemeManager.getManager().setRegularFont(activeServiceHolder.expiryView);
			}
			else
				activeServiceHolder = (ActiveServiceHolder)convertView.getTag(R.layout.list_active_service_item);

			// Package rows start after the services and the title: with 4 services, position 5
			// maps to package index 0 and position 6 to index 1.
			ActivePackage activePackage = activeServices.get(position - (services.size() + 1));
			if (null == activePackage)
				Logger.error("Balance adapter received an null active service info");
			else
			{
				// The expiry value is scaled by 1000 before formatting, and the same scaled value
				// is used for the day difference below.
				activeServiceHolder.expiryView.setText(VimoDataManager.getManager().getFormattedDate(((double)activePackage.getExpiryDate()) * 1000));
				activeServiceHolder.nameView.setText(activePackage.getName());

				//If the package has not expired, show name and expiry date in gray with the info icon
				//If expired, show name and expiry date in red with the warning icon
				activeServiceHolder.iconView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.bs_buy_package));
				// A difference of zero or more days counts as not expired and gets gray text and
				// the info icon; a negative difference gets red text and the warning icon. Both
				// branches set colors and icon, so a recycled row loses its earlier state.
				if(VimoDataManager.getManager().getDifferenceInDays(((double) activePackage.getExpiryDate()) * 1000)>=0){
					ThemeManager.getManager().setResourceTextColor(activeServiceHolder.nameView, R.color.gray_text);
					ThemeManager.getManager().setResourceTextColor(activeServiceHolder.expiryView, R.color.lightgray_text);
					activeServiceHolder.infoIconView.setImageResource(R.drawable.info_gray);
				} else {
					ThemeManager.getManager().setResourceTextColor(activeServiceHolder.nameView, R.color.red_color);
					ThemeManager.getManager().setResourceTextColor(activeServiceHolder.expiryView, R.color.red_color);
					activeServiceHolder.infoIconView.setImageResource(R.drawable.as_warning);
				}
			}
		}
		
		return viewToReturn;
	}
	
	/**
	 * Set active service information
	 * @param activeServices List of active packages
	 */
	public void setActiveServices(ArrayList<ActivePackage> activeServices)
	{
		this.activeServices = activeServices;
	}
	
	/**
	 * Set the list of services to buy
	 * @param servicesToBuy List of Services
	 */
	public void setServices(ArrayList<BuyService> servicesToBuy)
	{
		this.services = servicesToBuy;
	}
	
	/**
	 * Cached child views of a buy-service row, stored as the row's tag under the list_service_item
	 * key so reuse skips findViewById.
	 */
	public class ServiceHolder
	{
		public TextView nameView;
		public ImageView iconView;
	}

	/**
	 * Cached child views of an active-package row, stored under the list_active_service_item key;
	 * fonts are set once when the row is inflated.
	 */
	public class ActiveServiceHolder
	{
		public TextView nameView;
		public ImageView iconView;
		public TextView expiryView;
		public ImageView infoIconView;
	}
}
