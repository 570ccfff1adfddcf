/*
 * Manages the user's caller IDs: choosing the active one, toggling edit mode, and adding a new
 * number through OTP verification. Tapping a row outside edit mode records selectedIndex and sends
 * ServiceUpdateCallerId with the chosen number plus every stored number. When that succeeds, the
 * entry is marked active and the list reloads. Adding a number validates it, rejects duplicates,
 * keeps it in addedCallerId and requests an OTP. Any other successful response opens
 * VerifyCallerIdScreen, which reports back through didUpdatedCallerId. Edit mode lives in
 * isEditable and is copied into the adapter, and while editing most taps only leave edit mode.
 */
package com.galdebex.vimo.ui.module.callerid;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.InputManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.CallerIdInfo;
import com.galdebex.vimo.popup.adpopup.PopupCallerIdInfo;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.CallerIdListener;
import com.galdebex.vimo.utils.listener.InputListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;

import org.json.JSONArray;

public class CallerIdScreen extends VimoBaseScreen implements View.OnClickListener,AdapterView.OnItemClickListener,ConnectionListener,InputListener,CallerIdListener {  

	
	/**
	 * Copy of the manager's list, replaced by updateList; the adapter holds the same instance.
	 */
	public ArrayList<CallerIdInfo> callerIdInfos;
	public ListView callerIdListView;
	public ImageView btnCustom = null;
	public CallerIdListAdapter adapter = null;
	/**
	 * Unformatted number waiting for OTP verification; it is passed to the verify screen.
	 */
	public String addedCallerId;
	
	/**
	 * Row index of the chosen caller id; -1 means nothing has been tapped.
	 */
	public int selectedIndex = -1;	
	
	public boolean isEditable = false;	
	
	public CallerIdScreen() {
		this.screenName = "CallerIdScreen";
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
    }
	
	@Override
	public void  onResume() {
		super.onResume();
		// Reloads on each resume so entries added or renamed on other screens appear.
		updateList();
	}
	
	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		
		// contentView is reused when the view is recreated, so setup and listeners are attached
		// only once.
		if(contentView == null) {		
			
			contentView = inflater.inflate(R.layout.screen_callerid, container, false);

			initVimoActionBar();

			btnCustom = (ImageView)contentView.findViewById(R.id.btnCustom);
			btnCustom.setOnClickListener(this);		
			
			Button btnAddCallerId = (Button)contentView.findViewById(R.id.btnAddCallerId);
			btnAddCallerId.setOnClickListener(this);
						
			callerIdListView = (ListView)contentView.findViewById(R.id.callerIdListView); 
						
			// A copy is taken so the adapter never shares the manager's own list.
			callerIdInfos  = new ArrayList<>(VimoDataManager.getManager().getCallerIds());			
			
			adapter = new CallerIdListAdapter(getContext(),this, callerIdInfos);
			
			callerIdListView.setAdapter(adapter);		
			callerIdListView.setOnItemClickListener(this);
			
			TextView lblWhatisCallerId = (TextView)contentView.findViewById(R.id.lblWhatisCallerId);			
			lblWhatisCallerId.setOnClickListener(this);		
			
			ThemeManager.getManager().setRegularFont(btnAddCallerId);
			ThemeManager.getManager().setRegularFont(lblWhatisCallerId);
			
			updateBuyNumber();
		}		
		
		 
	 	return contentView;
	}
	/**
	 * Anchors the list above the buy button when the "buy_did" preference is on, otherwise above
	 * the add button. addRule replaces any earlier ABOVE rule, so calling this again switches the
	 * anchor.
	 */
	public void updateBuyNumber() {
		
		// Before onCreateView there are no views to change.
		if(contentView==null)
			return;
		
		Button btnBuyNumber = (Button)contentView.findViewById(R.id.btnBuyNumber);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) callerIdListView.getLayoutParams();
		
		boolean enableBuyDID = PreferenceManager.getPreference().getBoolean("buy_did");
			
		if(enableBuyDID) {
			btnBuyNumber.setVisibility(View.VISIBLE);
			btnBuyNumber.setOnClickListener(this);
			ThemeManager.getManager().setRegularFont(btnBuyNumber);
			lp.addRule(RelativeLayout.ABOVE, R.id.btnBuyNumber);
		}
		else {
			btnBuyNumber.setVisibility(View.GONE);
			lp.addRule(RelativeLayout.ABOVE, R.id.btnAddCallerId);
		}
		
		callerIdListView.setLayoutParams(lp);
	}
	@Override
	public void updateScreen(Object object) {
		
		Logger.method(this, "updateScreen");

		// Only leaves edit mode; it never enters it.
		if(this.isEditable) {			
			updateEditableUI();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> adptview, View view, int position,long id) {
		
		// While editing, a row tap exits edit mode instead of changing the caller id.
		if(this.isEditable) {
				updateEditableUI();
		} 
		else {			
			this.selectedIndex = position;
			updateCallerId();
		}
	}
	
	@Override
	public void hideKeyboard() {		
		VimoAppHelper.hideKeyboard(this.getVimoActivity());
	}
	
	@Override
	public void onClick(View view) {
		
		// Action-bar taps are handled here; only the more-options button acts, and only to leave
		// edit mode.
		if(isActionButtonEvent(view)) {
			
			if(view.getId()== R.id.btnMoreOption && this.isEditable) {
				// change ui to normal
				updateEditableUI();
			}				
			
			return;
		}
		
		if(view.getId() == R.id.btnCustom) {
			// toggle editable ui
			updateEditableUI(); 
		}
		else {			
			// While editing, any other tap just leaves edit mode.
			if(this.isEditable) {
				updateEditableUI();
			} else {
				
				if (view.getId() == R.id.lblWhatisCallerId) {
					
					Logger.message("Click event to show What is caller id info");					
					addScreen(new PopupCallerIdInfo());
				}
				
				else if (view.getId() == R.id.btnAddCallerId) {
					
					Logger.message("Add new caller id");
					
					// The typed number comes back to this screen's didReceivedInput.
					InputManager.showInputDialog(getActivity(),getContext().getString(R.string.cis_add_callerid),getContext().getString(R.string.acp_enter_your_callerid),getString(R.string.acp_add),null,this,1);					
				}
				else {
					// BUY NUMBER
					VimoDataManager.getManager().showBuyNumberScreen(null);
				}
			}
		}
	}
	
	/**
	 * Flips edit mode on each call, so callers use it both to enter and to leave. The header icon
	 * and the adapter flag are updated to match.
	 */
	private void updateEditableUI() {	
		
		Logger.method(this, "updateEditableUI");
		
		this.isEditable = !this.isEditable;		
		
		if(btnCustom != null) {
		
			if (isEditable)
				btnCustom.setImageResource(R.drawable.ab_done);
			else 
				btnCustom.setImageResource(R.drawable.ab_edit_contact);
				
		}	
		
		if(this.adapter!=null) {
			this.adapter.setIsEditable(this.isEditable);
			this.adapter.notifyDataSetChanged();
		}		
	}
	
	@Override
	public void didReceivedInput(Dialog dialog, String input, String extra) {
			
		// A null from the formatter means the input is not a valid phone number. The dialog stays
		// open so the user can correct it.
		String formattedNumber = ContactsManager.getManager().getFormattedNumber(input);
		
		if(formattedNumber==null) {
			VimoAppHelper.showToast(getContext().getString(R.string.acp_entered_invalid_phone_number));
			return;
		}
		
		// Numbers are compared in unformatted form against the stored numbers; a match is rejected
		// and the dialog stays open.
		String unformattedNumber = ContactsManager.getManager().getUnformattedNumber(formattedNumber);
		
		for (CallerIdInfo callerIdInfo : callerIdInfos) {
			
			if(callerIdInfo.getNumber().equals(unformattedNumber))	{
				VimoAppHelper.showToast(getContext().getString(R.string.acp_can_not_add_this_number_please_try_with_different_number));
				return;
			}
		}
		
		this.addedCallerId = unformattedNumber; 
		
		// The dialog closes only after both checks pass.
		dialog.dismiss();

		LoaderManager.showLoader(getActivity(), getContext().getString(R.string.please_wait));
		
		// Request an OTP to verify the new caller id
		RequestParam param = VimoRequestParam.myParam();
		param.addParam("callerId",this.addedCallerId);
		param.addParam("case","callerid");
		
		VimoSocketNetwork.send(param, RequestID.ServiceRequestOtp, this);
	}
	
	@Override
	public void onSuccess(Object response, int requestId) {
		
		Logger.method(this, "onSuccess");
		
		// A null processed response is only logged, and no screen change follows.
		Object responseData = VimoSocketNetwork.network().processServerResponse(response,this,requestId);
		
		if(responseData==null){			
			Logger.error("CallerId screen :: Received invalid response");
			return;
		}
		
		if(requestId==RequestID.ServiceUpdateCallerId.myReqId()) {
			
			// The index is checked against the current list, since updateList may have replaced it
			// since the tap.
			if((callerIdInfos!=null) && (callerIdInfos.size() > selectedIndex) && selectedIndex != -1) {
				CallerIdInfo callerIdInfo = callerIdInfos.get(selectedIndex);
				VimoDataManager.getManager().updateActiveCallerId(callerIdInfo.getCallerId());			
			}
			
			didUpdatedTitle();
			LoaderManager.dismiss();
		}
		else {
			
			// The only other request this screen sends is the OTP request from didReceivedInput,
			// so its success opens verification.
			LoaderManager.dismiss();				
			showOtpScreen();			
		}
	}
	
	
	@Override
    public void onFailure(String errorMsg, int status, int requestId) {
		
		Logger.method(this, "onFailure");
		
		Logger.error("Request ID : "+ requestId+" ==> "+errorMsg);
		
		LoaderManager.dismiss();
		
		// A null server message falls back to the contact-team text.
		if(errorMsg==null)
			errorMsg = getContext().getString(R.string.please_contact_team_vimo);
		
		AlertViewManager.showAlert(errorMsg);
    }
	
	/**
	 * The number travels under the "callerId" argument key that VerifyCallerIdScreen reads.
	 * Because this screen is the listener, a successful verification calls didUpdatedCallerId
	 * here.
	 */
	private void showOtpScreen() {
		
		VerifyCallerIdScreen screen = new VerifyCallerIdScreen();
		screen.setListener(this);
		
		Bundle bundle = new Bundle();
		bundle.putString("callerId",this.addedCallerId);		
		screen.setArguments(bundle);
		
		addScreen(screen);
	}
	
	@Override
	public void didUpdatedCallerId() {
		updateCallerId();
	}
	
	@Override
	public void didUpdatedTitle() {
		updateList();
	}	
	
	private void updateCallerId() {
		
		Logger.method(this, "updateCallerId");		
		
		// With a valid selection, that entry is sent. Otherwise the manager's current caller id is
		// resent, and nothing happens if there is none.
		if((callerIdInfos.size()> selectedIndex) && selectedIndex >= 0) {
			
			LoaderManager.showLoader(getActivity(), getContext().getString(R.string.please_wait));
			
			CallerIdInfo info = callerIdInfos.get(selectedIndex);
			
			String dialler;
			
			// With no extension the number is sent alone. With an extension, IVR entries join them
			// with ", " and others with a space: number 123456 and extension 7 give "123456, 7" or
			// "123456 7".
			if(info.getExtension()==null) {			
				dialler = info.getNumber();			
			}
			else {				
				dialler = info.getNumber();
				
				if(info.isIvrEnabled())	{
					dialler = dialler+", "+info.getExtension();
				}
				else {
					dialler = dialler+" "+info.getExtension();
				}
			}
			updateCallerIdList(dialler);
		}
		else {
			Logger.message("No caller id selected to update");
			
			CallerIdInfo info = VimoDataManager.getManager().getCurrentCallerId();
			
			if(info!=null)	
				updateCallerIdList(info.getNumber());
		}
	}
	/**
	 * The list is built from the manager's full data, not the screen's copy. When the manager has
	 * no entries, the selected number alone fills the array.
	 */
	private void updateCallerIdList(String selectedCallerId) {		
		
		JSONArray callerIdArray = new JSONArray();
		ArrayList<CallerIdInfo> callerIds = VimoDataManager.getManager().getCallerIds();
		
		if(callerIds!=null && callerIds.size()> 0) {
			for (CallerIdInfo callerIdInfo : callerIds) {
				callerIdArray.put(callerIdInfo.getNumber());
			}
		} else {			
			callerIdArray.put(selectedCallerId);
		}

		RequestParam param = VimoRequestParam.myParam();		
		param.addParam("callerId",selectedCallerId);
		param.addParam("callerIdList",callerIdArray);
			
		VimoSocketNetwork.send(param, RequestID.ServiceUpdateCallerId, this);			
	}
	public void updateList() {
		
		Logger.method(this, "updateList");
		
		// Takes a fresh copy and hands the same instance to the adapter, keeping both in step.
		callerIdInfos  = new ArrayList<CallerIdInfo>(VimoDataManager.getManager().getCallerIds());
		
		if(this.adapter != null) {
			this.adapter.setList(callerIdInfos);	
			this.adapter.notifyDataSetChanged();
		}
	}	
}
