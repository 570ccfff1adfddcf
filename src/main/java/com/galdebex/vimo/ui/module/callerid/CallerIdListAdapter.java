/*
 * Shows caller-ID entries as list rows and handles the edit and delete buttons inside each row.
 * getView reuses row views through a ViewHolder stored under the layout id. It shows the
 * international number when there is one, then a label or prompt, then either edit controls or a
 * country flag, depending on isEditable. An edit tap opens an input dialog whose result returns
 * through didReceivedInput. A delete tap removes an inactive entry. In both cases the data goes
 * through VimoDataManager and then CallerIdListener is notified, so the owning screen can reload.
 */
package com.galdebex.vimo.ui.module.callerid;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.InputManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.CallerIdInfo;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.CallerIdListener;
import com.galdebex.vimo.utils.listener.InputListener;
import com.brivovik.network.ViMoNetApplication;

import java.util.ArrayList;
import java.util.Locale;

public class CallerIdListAdapter extends ArrayAdapter implements View.OnClickListener, InputListener
{
	
	/**
	 * Holds a row's child views so a recycled row skips the findViewById lookups.
	 */
	public class ViewHolder {		
		public ImageView radioIcon;
		public TextView number;
		public TextView label;	
		public ImageView  countryFlag,btnEdit,btnDelete;		
	}
	
	/**
	 * Rows come from this list, not from ArrayAdapter's own storage; setList swaps the reference,
	 * and the caller then calls notifyDataSetChanged.
	 */
	public ArrayList<CallerIdInfo> list = null;
	public LayoutInflater inflater = null;	
	public CallerIdListener listener;
	public boolean isEditable;
	
	public void setList(ArrayList<CallerIdInfo> list) {
		this.list = list;
	}
	
	public CallerIdListAdapter(Context context,CallerIdListener listener,ArrayList<CallerIdInfo> list) {
		// Resource 0 and no objects are passed, so ArrayAdapter's internal list stays empty;
		// getCount and getView read list instead.
		super(context, 0);		
		this.listener = listener;
		this.list = list;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
    public int getCount() {
		// A null list shows as an empty list rather than throwing.
		if(this.list == null)
			return 0;
		
		return this.list.size();
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {		
		ViewHolder holder;
		if (convertView == null) {	
			
			convertView = inflater.inflate(R.layout.list_callerid_item, parent, false);
			
			holder = new ViewHolder();
			
			holder.radioIcon = (ImageView)convertView.findViewById(R.id.radioIcon);
			holder.number = (TextView)convertView.findViewById(R.id.number);
			holder.label = (TextView)convertView.findViewById(R.id.label);
			holder.countryFlag = (ImageView)convertView.findViewById(R.id.countryFlag);
			holder.btnEdit = (ImageView)convertView.findViewById(R.id.btnEdit);
			holder.btnDelete = (ImageView)convertView.findViewById(R.id.btnDelete);
			
			holder.btnEdit.setOnClickListener(this);
			holder.btnDelete.setOnClickListener(this);			
			
			// A keyed tag must use a resource id as its key, so the layout id serves as the key.
			convertView.setTag(R.layout.list_callerid_item,holder);
						
			// Fonts are set once at inflation; recycled rows keep them.
			ThemeManager.getManager().setRegularFont(holder.number);
			ThemeManager.getManager().setRegularFont(holder.label);
			
		} else {			
			holder = (ViewHolder) convertView.getTag(R.layout.list_callerid_item);
		}
				
		CallerIdInfo item = this.list.get(position);	
		
		
		// The bound item is stored on both buttons, so the shared click handler knows which entry
		// was tapped.
		holder.btnEdit.setTag(item);
		holder.btnDelete.setTag(item);
		
		
		if(item.getIntNumber()==null)
			holder.number.setText(item.getNumber());
		else
			holder.number.setText(item.getIntNumber());
		
	
		// Recycled rows keep their earlier visibility, so these are reset on every bind. In edit
		// mode only type 2 turns delete and edit back on.
		holder.btnDelete.setVisibility(View.GONE);
		holder.btnEdit.setVisibility(View.GONE);
		holder.label.setVisibility(View.VISIBLE);
		
		// A null or whitespace-only label shows the add-label prompt. Otherwise a type 0 entry
		// always shows the registered-number text instead of its own label.
		if(item.getLabel()==null || item.getLabel().trim().length()==0)
			holder.label.setText(R.string.cis_add_label);
		else {
			if(item.getCallerIdType()==0)
            	holder.label.setText(R.string.cis_registered_number);
            else
            	holder.label.setText(item.getLabel());
		}
		
		
		// In edit mode the flag is hidden, and only type 2 entries get edit and delete buttons.
		if(isEditable) {
			holder.countryFlag.setVisibility(View.GONE);
			if(item.getCallerIdType()==2) {
				// Custom number - Can be deleted or edited also
				holder.btnEdit.setVisibility(View.VISIBLE);
				holder.btnDelete.setVisibility(View.VISIBLE);
			}
		}	
		else {
			
			// A missing ISO code is filled from the manager's country code and written back into
			// the item, so later binds reuse it.
			if(item.getIsoCode()==null)
				item.setIsoCode(VimoDataManager.getManager().getIsoCountryCode());
			
			if(item.getIsoCode()!=null) {
				// The flag drawable is found by name, for example "US" becomes "_us".
				// Locale.ENGLISH keeps the lower-casing independent of the device language.
				holder.countryFlag.setImageResource(ViMoNetApplication.getApplication().getResources().getIdentifier("_"+item.getIsoCode().toLowerCase(Locale.ENGLISH) , "drawable", ViMoNetApplication.getApplication().getPackageName()));
			}
			
			holder.countryFlag.setVisibility(View.VISIBLE);
			holder.btnEdit.setVisibility(View.GONE);
		}
		
		if (item.isActive()) {
	    	holder.radioIcon.setImageResource(R.drawable.radio_on);
	    } else {
	    	holder.radioIcon.setImageResource(R.drawable.radio_off);
	    }
		
	    return convertView;
	}
	
	public void onClick(View view) { 
		handleClickEvent(view); 
	}
	
	private void handleClickEvent(View view) {
		// The tag is the CallerIdInfo set in getView. A view without one is ignored.
		CallerIdInfo info = (CallerIdInfo)view.getTag();
				
		if(info==null) 
			return;    	
		
		// Any view other than the edit button is treated as delete.
		if(view.getId()==R.id.btnEdit) {
			
			String number = info.getIntNumber();
			
			if(number==null)
				number = info.getNumber(); 
			
			// The caller id is passed as the string extra and comes back as the third argument of
			// didReceivedInput.
			InputManager.showInputDialog((VimoBaseActivity)getContext(), number,getContext().getString(R.string.acp_rename_your_callerid), info.getCallerId()+"", this, 0);
		}
		else {
			
			// The active caller id cannot be deleted; the user gets a toast instead.
			if(info.isActive()) {				
				VimoAppHelper.showToast(getContext().getString(R.string.cis_can_not_remove_your_active_callerid));
			}
			else {			
				VimoDataManager.getManager().removeCallerId(info);				
				if(this.listener!=null)
					this.listener.didUpdatedCallerId();
			}
		}
	}

	@Override
	public void didReceivedInput(Dialog dialog, String input, String callerId) {
				
		// The extra built at the edit click is parsed back to an integer to find the entry, and
		// the typed text is stored against it.
		VimoDataManager.getManager().updateCallerId(Integer.valueOf(callerId),input);
		
		if(this.listener!=null)
			this.listener.didUpdatedTitle();

		dialog.dismiss();
	}
	/**
	 * Changing this flag does not redraw the list on its own; the caller follows it with
	 * notifyDataSetChanged.
	 */
	public void setIsEditable(boolean isEditable){this.isEditable = isEditable;}	
}
