/*
 * Takes a caller-ID number from the "callerId" argument and verifies it with an OTP. Verify sends
 * the typed code as ServiceAddCallerId, while resend and call-me ask the server to deliver the
 * code by SMS or phone call. When the add succeeds, a type 2 CallerIdInfo is built, stored through
 * VimoDataManager and reported to the listener, and the screen closes. Back navigation is disabled
 * while the screen is shown; onBack asks for confirmation, and back is re-enabled before each
 * goBack.
 */
package com.galdebex.vimo.ui.module.callerid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.CallerIdInfo;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.galdebex.vimo.utils.listener.CallerIdListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

public class VerifyCallerIdScreen extends VimoBaseScreen implements View.OnClickListener,AppVariables,ConnectionListener {
	
	/**
	 * Number as received from the previous screen, which may lack a leading "+".
	 */
	public String callerIdNumber;	
	public EditText otpField = null;	
	/**
	 * Told through didUpdatedCallerId once the new caller id is stored.
	 */
	public CallerIdListener listener;
	
	public void setListener(CallerIdListener listener) {
		this.listener = listener;
	}
	
	public VerifyCallerIdScreen() {
		this.screenName = "VerifyCallerIdScreen";
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
    }

    @Override 
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if(contentView == null) {	
			
			contentView = inflater.inflate(R.layout.screen_verify_callerid, container, false);
				
			// Without arguments callerIdNumber stays null.
			Bundle bundle = getArguments();
			
			if(bundle!=null) {
				setCallerIdNumber(bundle.getString("callerId"));
			}		
			initVimoActionBar();		
			
			TextView lblTitle = (TextView)contentView.findViewById(R.id.lblTitle);
			// The "****" placeholder in the title is replaced with the number formatted after
			// prepending "+".
			lblTitle.setText(getString(R.string.vcs_callerid).replace("****", ContactsManager.getManager().getFormattedNumber("+"+this.callerIdNumber)));	
			
			otpField = (EditText)contentView.findViewById(R.id.otpField);
			
			Button btnVerify = (Button)contentView.findViewById(R.id.btnVerify);
			btnVerify.setOnClickListener(this);
			
			Button btnResend = (Button)contentView.findViewById(R.id.btnResend);
			btnResend.setOnClickListener(this);
			
			Button btnCallMe = (Button)contentView.findViewById(R.id.btnCallMe);
			btnCallMe.setOnClickListener(this);
			
			ThemeManager.getManager().setRegularFont(lblTitle);
			ThemeManager.getManager().setRegularFont(otpField);
			ThemeManager.getManager().setRegularFont(btnVerify);
			ThemeManager.getManager().setRegularFont(btnResend);
			ThemeManager.getManager().setRegularFont(btnCallMe);
		}  

		// Runs on every onCreateView, even when contentView is reused, so back stays blocked
		// whenever the screen is shown.
		getVimoActivity().disableBack();
		
		return contentView;
	}
	
	
	
	@Override
	public void hideKeyboard() {
		VimoAppHelper.hideKeyboard(this.getVimoActivity(),this.otpField);
	}
	@Override
    public void onClick(View view) {
		
		if(isActionButtonEvent(view)) {
			return;
		}
		
		// The keyboard is hidden before any button action, since each one may show the loader.
		VimoAppHelper.hideKeyboard(this.getVimoActivity(),this.otpField);
		
		if(view.getId() == R.id.btnVerify) {
			
			verify();
			
		}
		else if(view.getId() == R.id.btnResend) {
			
			resendOtp();
		}
		else  {
			callMe();
		}		
	}
	
	
	private void verify() {
		
		LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
		
		RequestParam param = VimoRequestParam.myParam();
		// The OTP is sent as typed; the server decides whether it matches.
		param.addParam("otp",otpField.getText().toString());
		VimoSocketNetwork.send(param, RequestID.ServiceAddCallerId, this);
	}
	private void resendOtp() {
		LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
		
		RequestParam param = VimoRequestParam.myParam();
		param.addParam("case","callerid");
		VimoSocketNetwork.send(param, RequestID.ServiceCallerIdOtpViaSms, this);
	}	
	private void callMe() {
		LoaderManager.showLoader(getActivity(),VimoAppHelper.getString(R.string.please_wait));
		
		RequestParam param = VimoRequestParam.myParam();
		param.addParam("case","callerid");
		VimoSocketNetwork.send(param, RequestID.ServiceCallerIdOtpViaCall, this);
	}
	
	@Override
	public void onSuccess(Object response, int requestId) {
		
		// The loader is dismissed for every response before it is processed.
		LoaderManager.dismiss();
		
		Object responseData = VimoSocketNetwork.network().processServerResponse(response,this,requestId);
		// For SMS and call requests the processed response is shown as toast text.
		if(requestId==RequestID.ServiceCallerIdOtpViaSms.myReqId() || requestId==RequestID.ServiceCallerIdOtpViaCall.myReqId()) {
			LoaderManager.dismiss();
			VimoAppHelper.showToast((String)responseData);
			
		} else if(requestId == RequestID.ServiceAddCallerId.myReqId()) {
			
			// A null add response is logged and the user stays on this screen to retry.
			if(responseData==null){
				Logger.error("Verifycallerid Screen :: Received invalid response");
				return;
			}
			
			CallerIdInfo info = new CallerIdInfo();
			info.setNumber(callerIdNumber);		
			info.setLabel(VimoAppHelper.getString(R.string.cis_phone_number));
			// Type 2 marks a user-added number, which the list adapter lets the user edit or
			// delete.
			info.setCallerIdType(2);
			
			// ISO lookup uses the "+"-prefixed form, so the prefix is added only when it is
			// missing.
			if(callerIdNumber.startsWith("+")) {
				info.setIsoCode(ContactsManager.getManager().getIsoCode(callerIdNumber));
			}
			else{
				info.setIsoCode(ContactsManager.getManager().getIsoCode("+"+callerIdNumber));
			}
			
			VimoDataManager.getManager().addCallerId(info);
			
			if(this.listener!=null)
				this.listener.didUpdatedCallerId();
			
			// Back must be re-enabled first, because onCreateView disabled it.
			getVimoActivity().enableBack();
			getVimoActivity().goBack();
		}
    }
	
	@Override
    public void onFailure(String errorMsg, int status, int requestId) {
		Logger.method(this, "onFailure");
		
		Logger.error("Request ID : "+ requestId+" ==> "+errorMsg);
		
		LoaderManager.dismiss();
		
		VimoAppHelper.showToast(errorMsg);
    }
	
	@Override
	public void onBack() {
		Logger.method(this, "onBack");
		
	     // Leaving asks for confirmation first: OK re-enables back and returns, cancel only closes
	     // the alert.
	     AlertViewManager.showAlert(new AlertViewListener() {
				
			@Override
			public void alertViewCancelClicked() {					
				AlertViewManager.dismiss();						
			}
				
			@Override
			public void alertViewOkClicked() {
				// Guards against the screen no longer being attached when OK is tapped.
				if(getVimoActivity()!=null) {
					getVimoActivity().enableBack();
					AlertViewManager.dismiss();
					getVimoActivity().goBack();
				}
			}

	    },VimoAppHelper.getString(R.string.alert),VimoAppHelper.getString(R.string.vcs_change_your_mobile_number),VimoAppHelper.getString(R.string.alert_yes),VimoAppHelper.getString(R.string.alert_no));
	}

	private void setCallerIdNumber(String callerIdNumber) {
		this.callerIdNumber = callerIdNumber;
	}
}
