/*
 * Runs the phone-number registration screen: the user gets a country (picked from a popup,
 * restored from saved preferences, or detected by a background thread) and enters a number. The
 * number is checked, joined to the dialing code and confirmed in a dialog before a signup request
 * goes out over the socket network. Replies come back through onSuccess and onFailure: a success
 * opens OTP verification, and an account-exists error sends a recovery OTP request that leads to
 * the recover screen. Country and number are shared through VimoDataManager and PreferenceManager,
 * and onCreate reads them back to refill the form. A separate socket opened at creation reports
 * device details and disconnects on its first reply.
 */
package com.galdebex.vimo.ui.account;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.PopupManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.CountryInfo;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.ResponseHelper;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.galdebex.vimo.utils.listener.PopupListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactConfig;
import com.brivovik.network.NetworkManager;
import com.brivovik.network.SocketIO;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.listener.SocketListener;
import com.brivovik.network.model.RequestInfo;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity is its own click, popup and connection listener, so one onClick serves the
 * register, flag and report-problem views, and signup and recovery replies both land in onSuccess
 * and onFailure.
 */
public class RegistrationActivity extends VimoBaseActivity implements
		ConnectionListener, AppVariables, PopupListener, View.OnClickListener {

	/**
	 * Set to this in onCreate; onFailure passes it to the loader and the recovery request.
	 */
	public RegistrationActivity currentScreen;

	public RelativeLayout registerScreenLayout;

	/**
	 * Replaced in onCreate by the loaded list; onItemSelected reads entries by position, and the
	 * detection thread scans it off the UI thread.
	 */
	public ArrayList<CountryInfo> countryList = new ArrayList<>();

	public TextView lblCountryCode;

	public EditText phoneNumber;

	public ImageView countryFlag;

	/**
	 * Started only when onCreate finds no saved country; stopAutoCountrySelection interrupts it
	 * and drops the reference.
	 */
	public Thread autoCountrySelection;

	/**
	 * Used only for the device-tracking connection that trackUser opens.
	 */
	public SocketIO socketIO = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Once no fragments remain, the registration layout that updateActivity hid is shown
		// again.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0
				&& registerScreenLayout != null) {
			registerScreenLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Every tap, including the flag and report-problem taps, hides the keyboard and stops
		// country detection before branching.
		VimoAppHelper.hideKeyboard(this, phoneNumber);
		stopAutoCountrySelection();
		if (v.getId() == R.id.reportProblem) {
			Logger.data("COUNTRY CODE :: " + lblCountryCode.getText());
			Logger.data("MOBILE NUMBER :: " + phoneNumber.getText());
			VimoDataManager.getManager().callForSupport(this);
		} else if (v.getId() == R.id.countryFlag) {
			PopupManager.showPopup(this, getString(R.string.reg_select_country),
					countryList, this);
		} else {

			Logger.data("COUNTRY CODE :: " + lblCountryCode.getText());
			Logger.data("MOBILE NUMBER :: " + phoneNumber.getText());

			// Special number prefix toggles the development component
			if (phoneNumber.getText().toString().trim()
					.startsWith("000111000")) {
				if (phoneNumber.getText().toString().trim()
						.equalsIgnoreCase("000111000111")) {
					PreferenceManager.getPreference().addPreference(
							"isDevComponent", true);
				} else {
					PreferenceManager.getPreference().addPreference(
							"isDevComponent", false);
				}

			} else {
				// The code label stays empty until onItemSelected fills it, so this catches a
				// country that was never chosen.
				if (lblCountryCode.getText() == null
						|| lblCountryCode.getText().toString().trim()
						.length() == 0) {
					VimoAppHelper
							.showToast(getString(R.string.reg_select_your_country));
					return;
				}

				String number = ContactsManager.getManager()
						.getUnformattedNumber(phoneNumber.getText().toString());
				Logger.data("Registration :: Phone number :: "
						+ lblCountryCode.getText() + " :: " + number);

				// Input that is not all digits after unformatting is rejected.
				if (number == null || !number.matches("[0-9]+")) {
					VimoAppHelper
							.showToast(getString(R.string.reg_enter_valid_phone_no));
					return;
				}

				// Stored as the dialing code without its plus followed by the digits, e.g. "+44"
				// and "7700900123" give "447700900123"; onCreate later strips the saved
				// countryCode length off this to refill the field.
				VimoDataManager.getManager().setMyNumber(
						lblCountryCode.getText().toString().replace("+", "")
								+ number);

				PreferenceManager.getPreference().addPreference("number",
						VimoDataManager.getManager().getMyNumber());
				// With otpFlow gone, the restore check in onCreate relies on the saved number and
				// ISO code only.
				PreferenceManager.getPreference().removePreference("otpFlow");

				final Dialog dialog = new Dialog(this,
						R.style.RegConfirmDialog);
				// Not cancelable, so the dialog closes only through Continue or Back.
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.dialog_reg_confirmation);

				TextView lblTitle = (TextView) dialog
						.findViewById(R.id.lblConfirmationTitle);
				TextView lblMsg = (TextView) dialog
						.findViewById(R.id.lblWithNumber);
				// The "****" placeholder in the message is replaced by "+" and the full stored
				// number.
				lblMsg.setText(getString(
						R.string.reg_we_will_send_sms_for_verification).replace(
						"****",
						"+" + VimoDataManager.getManager().getMyNumber()));

				ThemeManager.getManager().setRegularFont(lblMsg);
				ThemeManager.getManager().setRegularFont(lblTitle);

				Button btnContinue = (Button) dialog
						.findViewById(R.id.btnContinue);
				ThemeManager.getManager().setRegularFont(btnContinue);
				btnContinue.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Sends the signup without the force flag.
						nextScreen(false);
					}
				});

				Button btnBack = (Button) dialog.findViewById(R.id.btnBack);
				ThemeManager.getManager().setRegularFont(btnBack);
				btnBack.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_registration);
		currentScreen = this;

		trackUser();

		TextView lblTitle = (TextView) findViewById(R.id.screenTitle);
		lblTitle.setText(R.string.reg_registration);
		ThemeManager.getManager().setRegularFont(lblTitle);
		registerScreenLayout = (RelativeLayout) findViewById(R.id.registerScreenLayout);

		lblCountryCode = (TextView) findViewById(R.id.lblCountryCode);
		ThemeManager.getManager().setRegularFont(lblCountryCode);

		phoneNumber = (EditText) findViewById(R.id.phoneNumber);
		ThemeManager.getManager().setRegularFont(phoneNumber);

		countryFlag = (ImageView) findViewById(R.id.countryFlag);
		countryFlag.setOnClickListener(this);

		TextView lblTnC = (TextView) findViewById(R.id.btnTermsAndCondition);
		ThemeManager.getManager().setRegularFont(lblTnC);
		// The "****" and "++++" placeholders become links to the policy and terms URLs, each using
		// its own localized label as text.
		String text = "<html>" + getString(R.string.reg_i_agree)
				.replace("****", "<a href=\""+VimoDataManager.getPolicyUrl()+"\">"+getString(R.string.reg_privacy)+"</a>")
				.replace("++++","<a href=\""+VimoDataManager.getTermsAndConditionUrl()+"\">"+getString(R.string.reg_terms_condition)+"</a>") + "</html>";

		// API 24 and above use the mode-taking fromHtml; older versions only have the
		// single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			lblTnC.setText(Html.fromHtml(text,
					Html.FROM_HTML_MODE_LEGACY));
		} else {
			lblTnC.setText(Html.fromHtml(text));
		}
		// Without a LinkMovementMethod the parsed anchors would show but not respond to taps.
		lblTnC.setMovementMethod(LinkMovementMethod.getInstance());

		Button btnRegister = (Button) findViewById(R.id.btnRegister);
		ThemeManager.getManager().setRegularFont(btnRegister);
		btnRegister.setOnClickListener(this);

		countryList = VimoDataManager.getManager().loadCountryList();

		autoCountrySelection = new Thread(new Runnable() {

			@Override
			public void run() {
				// Sources are tried in order, network ISO, then SIM ISO, then the default locale;
				// the first non-empty value wins, and with none the thread ends.
				String isoCountryCode = null;
				final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					isoCountryCode = tm.getNetworkCountryIso();
					Logger.message("isoCountry from network :::: " + isoCountryCode);
					if (TextUtils.isEmpty(isoCountryCode)) {
						isoCountryCode = tm.getSimCountryIso();
						Logger.message("isoCountry from sim :::: " + isoCountryCode);
					}
				}

				if (TextUtils.isEmpty(isoCountryCode)) {
                    isoCountryCode = Locale.getDefault().getCountry();
					Logger.message("isoCountry from locale :::: " + isoCountryCode);
                }

				if (TextUtils.isEmpty(isoCountryCode))
					return;

				for (int i = 0; i < countryList.size(); i++) {
					CountryInfo nextCountry = countryList.get(i);

					// The first case-insensitive ISO match ends the scan, but it is applied only
					// if the phone field is still empty, so typed input is not overridden.
					if (nextCountry.getIsoCountryCode().equalsIgnoreCase(isoCountryCode)) {
						if (phoneNumber.getText().toString().trim().length() == 0) {
							
							final CountryInfo country = nextCountry;
							final int position = i;
							// onItemSelected changes views, so it is posted to the UI thread.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									onItemSelected(country, position);
								}
							});
						}

						return;
					}
				}
			}
		});

		PreferenceManager preference = PreferenceManager.getPreference();
		String isoCountryCode = preference.getString("isoCountryCode");
		// The form is restored when a saved ISO code exists and either otpFlow is set or a number
		// was saved; otherwise detection runs.
		if ((preference.getBoolean("otpFlow") && isoCountryCode != null) || (preference.getString("number") != null && isoCountryCode != null)) {
			String countryCode = preference.getString("countryCode");
			if(preference.getString("number") != null) {
				// Drops the leading dialing code, e.g. "447700900123" with countryCode "44" gives
				// "7700900123", and puts the cursor at the end.
				phoneNumber.setText(preference.getString("number").substring(countryCode.length()));
				phoneNumber.setSelection(phoneNumber.getText().length());
			}

			for (int i = 0; i < countryList.size(); i++) {
				CountryInfo nextCountry = countryList.get(i);
				if(nextCountry.getIsoCountryCode().equalsIgnoreCase(isoCountryCode)) {
					// Reselecting through onItemSelected also rewrites the country preferences and
					// the flag.
					onItemSelected(nextCountry, i);
					break;
				}
			}
		} else autoCountrySelection.start();

		TextView lblReportProblem = (TextView) findViewById(R.id.reportProblem);
		ThemeManager.getManager().setRegularFont(lblReportProblem);
		if (lblReportProblem != null) {
			lblReportProblem.setOnClickListener(this);
		}

		// Temporary user info is loaded first so the user-id check below can send a returning user
		// straight to OTP verification, or to recovery when tempResetAccount is set.
		ResponseHelper.loadTempUserInfo();

		if (VimoDataManager.getManager().getUserId() != null) {
			verifyAccount();
		} else if(preference.getBoolean("tempResetAccount"))
			resetAccount();
	}

	@Override
	public void onFailure(String msg, int errorCode, int requestId) {
		Logger.method(this, "onFailure");
		Logger.error("Request ID : " + requestId + " ==> " + msg);
		// The loader is dismissed before any branch, so every failure ends the wait.
		LoaderManager.dismiss();
		if (errorCode == EC_VIMO_SHOULD_BE_UPDATED) {
			AlertViewManager.showAlert(new AlertViewListener() {

				@Override
				public void alertViewOkClicked() {
					AlertViewManager.dismiss();
					// The market URI is tried first; when no app handles it, the web store page
					// opens instead.
					final String appPackageName = ViMoNetApplication
							.getApplication().getPackageName();
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=" + appPackageName)));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id="
										+ appPackageName)));
					}
				}

				@Override
				public void alertViewCancelClicked() {
					AlertViewManager.dismiss();
				}
			}, VimoAppHelper.getString(R.string.alert), msg,
					VimoAppHelper.getString(R.string.go_to_playstore),
					VimoAppHelper.getString(R.string.alert_cancel), false);
		} else if(errorCode == EC_ACCOUNT_ALREADY_EXIST) {
			// An existing account is handled by requesting a recovery OTP for the same number; its
			// reply returns to onSuccess under the ServiceRecoverAccountOtp id.
			LoaderManager.showLoader(currentScreen, getString(R.string.please_wait));
			RequestParam param = VimoRequestParam.myParam();
			param.addParam("case", "recoverAccount");
			param.addParam("number", VimoDataManager.getManager().getMyNumber());

			VimoSocketNetwork.send(param,
					RequestID.ServiceRecoverAccountOtp,
					"authorization", currentScreen);
		}
		else {
			AlertViewManager.showAlert(msg);
		}
	}

	@Override
	public void onItemSelected(Object object, int position) {
		Logger.method(this, "onItemSelected");
		// The entry is read by position from countryList and the passed object is ignored, so
		// positions must match that list.
		CountryInfo countryInfo = countryList.get(position);
		String countryCode = "+" + countryInfo.getCountryCode();
		Logger.data("isoCountryCode selected :: " + countryInfo.getIsoCountryCode());
		lblCountryCode.setText(countryCode);

		VimoDataManager.getManager().setCountry(countryInfo.getCountryName());
		VimoDataManager.getManager().setCountryCode(
				countryInfo.getCountryCode());
		VimoDataManager.getManager().setIsoCountryCode(
				countryInfo.getIsoCountryCode());

		PreferenceManager preference = PreferenceManager.getPreference();
		preference.addPreference("country", VimoDataManager.getManager()
				.getCountry());
		preference.addPreference("countryCode", VimoDataManager.getManager()
				.getCountryCode());

		// Saved together with country and countryCode so onCreate can restore the selection and
		// strip the dialing code from the saved number.
		preference.addPreference("isoCountryCode", VimoDataManager
				.getManager().getIsoCountryCode());
		ContactConfig.getInstance().setIsoCountryCode(
				VimoDataManager.getManager().getIsoCountryCode());

		// The drawable name is "_" plus the lowercase ISO code, e.g. "IN" gives "_in";
		// Locale.ENGLISH keeps the result the same whatever the device locale.
		String flagName = "_"
				+ countryInfo.getIsoCountryCode()
				.toLowerCase(Locale.ENGLISH);
		countryFlag
				.setImageResource(getResources().getIdentifier(flagName,
						"drawable", getPackageName()));

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered again on resume as well as on start, so the helper points here whenever the
		// screen is visible.
		VimoAppHelper.getHelper().setCurrentActivity(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		VimoAppHelper.getHelper().setCurrentActivity(this);
	}

	@Override
	public void onStop() {
		Logger.method(this, "onStop");
		// Cleared only while the helper still holds a RegistrationActivity, so an activity that
		// registered itself later stays current.
		if (VimoAppHelper.getHelper().getActivity() != null
				&& VimoAppHelper.getHelper().getActivity() instanceof RegistrationActivity) {
			VimoAppHelper.getHelper().setCurrentActivity(null);
		}
		super.onStop();
	}

	@Override
	public void onSuccess(Object object, int cmd) {
		Logger.method(this, "onSuccess");
		LoaderManager.dismiss();
		// A null result from processServerResponse means nothing more is done; the loader is
		// already gone.
		Object response = VimoSocketNetwork.network()
				.processServerResponse(object, this, cmd);
		if (response == null) {
			return;
		}

        // Both branches process the reply and set isOtp; a recovery reply opens the recover
        // screen, any other opens OTP verification.
        if(cmd == RequestID.ServiceRecoverAccountOtp.myReqId()) {
            ResponseHelper.processResponse(response, cmd);
            PreferenceManager.getPreference().addPreference("isOtp", true);
            resetAccount();
        } else {
            ResponseHelper.processResponse(response, cmd);
            PreferenceManager.getPreference().addPreference("isOtp", true);
            verifyAccount();
        }
	}

	@Override
	public void updateActivity(Object object) {
		// Hides the form while a fragment is shown; onBackPressed makes it visible again.
		if (registerScreenLayout != null) {
			registerScreenLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void nextScreen(boolean force) {
		LoaderManager.showLoader(this, getString(R.string.please_wait));
		RequestParam param = VimoRequestParam.myParam();
		param.addParam("phoneno", VimoDataManager.getManager().getMyNumber());
        // forceSignUp is added only when force is true; onClick calls this with false.
        if (force)
            param.addParam("forceSignUp", true);

		VimoSocketNetwork.send(param, RequestID.ServiceSignup,
				"authorization", this);
	}

	private void verifyAccount() {
		addScreen(new OtpVerificationScreen());
	}

	private void resetAccount() {
		addScreen(new RecoverAccountScreen());
	}

	private void stopAutoCountrySelection() {
		// The thread is interrupted only while alive, and the reference is then nulled so later
		// clicks skip it.
		if (autoCountrySelection != null && autoCountrySelection.isAlive()) {
			autoCountrySelection.interrupt();
			autoCountrySelection = null;
		}
	}

	private void trackUser() {
		// Opens a separate socket whose listener sends the track request once connected and
		// disconnects after the reply.
		socketIO = new SocketIO("ds.service.example", 3010, NetworkManager.getDsComponentName(), true, socketListener);
		socketIO.connect();
	}
	
	public SocketListener socketListener = new SocketListener() {
		
		@Override
		public void onSuccess(String module, Object response, int requestId) {
			Logger.message("Device information updated successfully");
			// The tracking socket is only needed for this one request, so it is closed on success.
			RegistrationActivity.this.socketIO.disconnect();
		}
		
		@Override
		public void onFailure(String module, String message, int rpcCode, int requestId) {
			// Guarded because failure may be reported when no socket is held.
			if(RegistrationActivity.this.socketIO != null) {
				RegistrationActivity.this.socketIO.disconnect();
			}
		}
		
		@Override
		public void onDisconnected(String module) {
			
		}
		
		@Override
		public void onConnected(String module) {
			// The tracking request is built from fresh default parameters and sent over the same
			// connection that just opened.
			VimoRequestParam rpcParam = VimoRequestParam
					.myParam();
			
			RequestInfo request = new RequestInfo(
					"ds.service.example",
					RequestID.ServiceTrackUser
							.myRpc(),
					100000,
					20000,
					rpcParam, null);
			RegistrationActivity.this.socketIO.send(request);
		}
	};
}
