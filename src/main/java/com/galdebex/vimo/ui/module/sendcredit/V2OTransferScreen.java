/*
 * First step of a credit transfer: the user types or picks a destination number, which is checked
 * on the server, and the replies decide the next screen. checkNumber sends
 * ServiceTransferCheckNumber. Success leads to ServiceFetchTransferDetail and then
 * V2VTransferConfirmScreen. A 404 on the check leads to ServiceTransferAccountLookup, whose
 * ThirdPartyOption opens V2OTransferConfirmScreen when it has products, or V2OChooseOperatorScreen
 * when it has only providers. requestedNumber holds the number as typed when the request was
 * built, so follow-up requests use that number.
 */
package com.galdebex.vimo.ui.module.sendcredit;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.sendcredit.ThirdPartyOption;
import com.galdebex.vimo.model.services.TransferDetail;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.module.contacts.VimoContactPickerScreen;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.BalanceListener;
import com.galdebex.vimo.utils.listener.InputListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

public class V2OTransferScreen extends VimoBaseScreen implements BalanceListener, InputListener, ConnectionListener
{
	public TextView lblCurrentBalance = null;
	public EditText mobileNumber;
	/**
	 * Written by addNumbers each time a request is built and read in onSuccess; null before the
	 * first request.
	 */
	private String requestedNumber;

	public V2OTransferScreen()
	{
		screenName = "V2OTransferScreen";
	}

	@Override public void onClick(View view)
	{
		if(isActionButtonEvent(view))
			return;

		int id = view.getId();
		if(id == R.id.btnNext)
		{
			VimoAppHelper.hideKeyboard(getVimoActivity(), mobileNumber);
			checkNumber();
		}
		else if(id == R.id.btnContact)
		{
			VimoContactPickerScreen pickerScreen = new VimoContactPickerScreen();
			pickerScreen.setListener(this);
			addScreen(pickerScreen);
		}
	}

	@Nullable
	@Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		if(contentView == null)
		{
			contentView = inflater.inflate(R.layout.screen_v2o_transfer, container, false);

			TextView title = contentView.findViewById(R.id.title);
			ThemeManager.getManager().setBoldFont(title);

			TextView label = contentView.findViewById(R.id.label);
			ThemeManager.getManager().setRegularFont(label);

			mobileNumber = contentView.findViewById(R.id.mobileNumber);
			ThemeManager.getManager().setRegularFont(mobileNumber);

			ImageView imgButton = contentView.findViewById(R.id.btnContact);
			imgButton.setOnClickListener(this);

			mobileNumber.requestFocus();
			// Focus is requested at once, and the soft keyboard is asked for 200 ms later through
			// the application's input service.
			mobileNumber.postDelayed(new Runnable()
			{
				@Override public void run()
				{
					InputMethodManager imm = (InputMethodManager) ViMoNetApplication.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mobileNumber, 0);
				}
			}, 200);

			Button next = (Button) contentView.findViewById(R.id.btnNext);
			ThemeManager.getManager().setRegularFont(next);
			next.setOnClickListener(this);
		}
		return contentView;
	}

	@Override public void onStart()
	{
		super.onStart();

		SyncServiceManager.getManager().addListener(this);
	}

	@Override public void onStop()
	{
		super.onStop();

		SyncServiceManager.getManager().removeListener(this);
	}

	/**
	 * If ContactsManager cannot format the number and it starts with neither "00" nor "+", "+" and
	 * the stored country code are prefixed. For example, with countryCode "44", "5551234" becomes
	 * "+445551234". The unformatted form is sent as phoneNumber.
	 */
	private void addNumbers(VimoRequestParam requestParam)
	{
		String number = mobileNumber.getText().toString();
		requestedNumber = number;
		String formattedNumber = ContactsManager.getManager().getFormattedNumber(number);
		if(formattedNumber == null && !number.startsWith("00") && !number.startsWith("+"))
		{
			String countryCode = PreferenceManager.getPreference().getString("countryCode");
			formattedNumber = "+" + countryCode + number;
		}
		Logger.data("addNumbers :: formattedNumber :: " + formattedNumber);

		String unformattedNumber = ContactsManager.getManager().getUnformattedNumber(formattedNumber);
		Logger.data("addNumbers :: unformattedNumber :: " + unformattedNumber);
		requestParam.addParam("phoneNumber", unformattedNumber);
	}

	private void checkNumber()
	{
		// More than three characters are needed, e.g. "123" only shows the toast and sends
		// nothing.
		if(mobileNumber.getText().length() > 3)
		{
			LoaderManager.showLoader(getVimoActivity(), null);
			VimoRequestParam requestParam = VimoRequestParam.myParam();
			addNumbers(requestParam);
			VimoSocketNetwork.send(requestParam, RequestID.ServiceTransferCheckNumber, this);
		}
		else
		{
			Logger.error("Please enter a destination mobile number");
			VimoAppHelper.showToast(R.string.v2otcs_please_enter_valid_phone_number);
		}
	}

	@Override public void onSuccess(Object result, int requestId)
	{
		Logger.method(this, "onSuccess");
		result = VimoSocketNetwork.network().processServerResponse(result, this, requestId);
		LoaderManager.dismiss();
		// The loader is already dismissed, so returning here leaves the screen as it was.
		if(result == null)
		{
			Logger.error("V2o transfer screen :: Received invalid response for transfer detail from request :: " + requestId);
			LoaderManager.dismiss();
			return;
		}

		// Repeats the formatting in addNumbers so the follow-up request uses the same number. The
		// number is the one captured when the request was sent, not the field's current text.
		String number = requestedNumber;
		String formattedNumber = ContactsManager.getManager().getFormattedNumber(number);
		if(formattedNumber == null && !number.startsWith("00") && !number.startsWith("+"))
		{
			String countryCode = PreferenceManager.getPreference().getString("countryCode");
			formattedNumber = "+" + countryCode + number;
		}
		Logger.data("onSuccess :: formattedNumber :: " + formattedNumber);

		String unformattedNumber = ContactsManager.getManager().getUnformattedNumber(formattedNumber);
		Logger.data("onSuccess :: unformattedNumber :: " + unformattedNumber);

		if(requestId == RequestID.ServiceTransferCheckNumber.myReqId())
		{
			// The check passed, so the detail is fetched with an empty amount; the ISO country is
			// taken from the formatted number.
			RequestParam requestParam = VimoRequestParam.myParam();
			requestParam.addParam("receiverIsoCountryCode", ContactsManager.getManager().getCountryCode(formattedNumber));
			requestParam.addParam("receiverNumber", unformattedNumber);
			requestParam.addParam("amount", "");
			VimoSocketNetwork.send(requestParam, RequestID.ServiceFetchTransferDetail, this);
		}
		else if(requestId == RequestID.ServiceFetchTransferDetail.myReqId())
		{
			// The fetched detail is handed to the confirm screen with the unformatted number.
			Bundle bundle = new Bundle();
			bundle.putString("number", unformattedNumber);
			bundle.putParcelable("info", (TransferDetail) result);

			V2VTransferConfirmScreen screen = new V2VTransferConfirmScreen();
			screen.setArguments(bundle);
			addScreen(screen);
		}
		else
		{
			// Every other request id, such as the account lookup, is read as a ThirdPartyOption.
			// Products present opens the confirm screen, which picks the provider by code.
			// Providers alone opens operator selection. With neither, nothing opens and the error
			// is only logged.
			ThirdPartyOption thirdPartyOption = (ThirdPartyOption)result;
			if (thirdPartyOption.getProducts() != null && thirdPartyOption.getProducts().size() != 0)
			{
				Bundle bundle = new Bundle();
				bundle.putString("number", unformattedNumber);
				bundle.putParcelable("option", thirdPartyOption);

				V2OTransferConfirmScreen screen = new V2OTransferConfirmScreen();
				screen.setArguments(bundle);
				addScreen(screen);
			}
			else if (thirdPartyOption.getProviders() != null && thirdPartyOption.getProviders().size() > 0)
			{
				Bundle bundle = new Bundle();
				bundle.putString("number", unformattedNumber);
				bundle.putParcelable("option", thirdPartyOption);

				V2OChooseOperatorScreen screen = new V2OChooseOperatorScreen();
				screen.setArguments(bundle);
				addScreen(screen);
			}
			else
				Logger.error("Both product and provider details are not available");
		}
	}

	@Override public void onFailure(String message, int errorCode, int requestId)
	{
		Logger.method(this, "onFailure");
		Logger.error("Request ID : " + requestId + " ==> " + message + "  ==> Error code :: " + errorCode);
		// Dismissed before branching, because the fallback sends a new request without showing a
		// loader.
		LoaderManager.dismiss();

		// Number not found on the network: fall back to an account lookup
		if(errorCode == 404 && (requestId == RequestID.ServiceTransferCheckNumber.myReqId()))
		{
			VimoRequestParam requestParam = VimoRequestParam.myParam();
			addNumbers(requestParam);
			VimoSocketNetwork.send(requestParam, RequestID.ServiceTransferAccountLookup, this);
		}
		else
			AlertViewManager.showAlert(message);
	}


	@Override public void didBalanceUpdated(String balance)
	{
		if(lblCurrentBalance != null)
			lblCurrentBalance.setText(VimoDataManager.getManager().getCost(balance));
	}

	@Override public void didReceivedInput(Dialog dialog, String input, String listerType)
	{
		Logger.data("Received selected number is " + input);
		// A picked contact's number loses its spaces and has '+' turned into "00", e.g. "+1 555
		// 0100" becomes "0015550100", so addNumbers adds no local country code to it.
		mobileNumber.setText(input.replace(" ", "").replace("+", "00"));
	}
}
