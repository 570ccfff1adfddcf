/*
 * Hosts the ongoing-call screen fragment. The fragment is built from call data in the intent or,
 * when opened from an incoming-call notification, from the SIP manager's current session after
 * applying the notification's answer or decline action. onStart and onResume close the activity
 * whenever no call is active, and finishWithResult is the shared exit that records a result code
 * or reopens the dashboard. The static isActive flag lets disconnectOngoingCall tell whether a
 * started call screen can be reached by broadcast.
 */
package com.galdebex.vimo.ui.module.call;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.notifications.NotificationManager;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.network.helper.Logger;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.VCall;
import com.brivovik.sipmno.VCallSession;

public class VimoCallActivity extends VimoBaseActivity implements View.OnClickListener {

	/**
	 * Static and shared by all instances: set true in onStart and false in onStop.
	 */
	public static boolean isActive = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_call_container);

		((ImageView) findViewById(R.id.btnMinimize)).setVisibility(View.GONE);

		Logger.message("Vimo Call Activity");

		// If a call screen fragment is already attached, setup stops here so the screen is not
		// added twice.
		OngoingCallScreen callScreen = (OngoingCallScreen) getMyFragment("OngoingCallScreen");
		if (callScreen != null) {
			Logger.error("Already there is an ongoing call screen. Can not add duplicate screen");
			return;
		}

		Bundle bundle = null;
		if (getIntent() != null && getIntent().getExtras() != null) {
			bundle = getIntent().getExtras().getBundle("callData");

			// This extra marks a launch from the incoming-call notification; the call data is then
			// rebuilt from the live session instead of the callData bundle.
			if (getIntent().getBooleanExtra("VimoCallActivity", false)) {
				//Cancel the incoming call notification
				NotificationManager.getManager().cancelIncomingCallNotification();
				VCallSession currentCallSession = SipManager.getManager().getCurrentCallSession();

				if (currentCallSession == null) {
					Logger.error("Call Activity :: Found invalid call sesssion");
					// When this activity is the task root, finishing would empty the task, so the
					// dashboard is started after finish.
					if (isTaskRoot()) {
						enableBack();
						finish();
						startActivity(new Intent(this, DashboardActivity.class));
					}
					else {
						enableBack();
						finish();
					}
				}
				else {
					// -1 means no action extra; any value other than answer or decline leaves the
					// call as it is and only shows the screen.
					int action = getIntent().getIntExtra("action", -1);
					Logger.message("Vimo Call :: action :: " + action);
					if (action == NotificationManager.ACTION_ANSWER) {
						currentCallSession.getCurrentCall().acceptCall();
					}
					else if (action == NotificationManager.ACTION_DECLINE) {
						currentCallSession.getCurrentCall().rejectCall();
					}

					VCall incomingCall = currentCallSession.getCurrentCall();

					bundle = new Bundle();
					bundle.putLong("contactId", -1);
					bundle.putString("e164", incomingCall.getRemoteNumber());
					bundle.putBoolean("isVimoCall", incomingCall.isAppCall());
					bundle.putBoolean("isIncomingCall", true);
					bundle.putBoolean("userDialed", false);
				}
			}

			if (bundle != null) {
				callScreen = new OngoingCallScreen();
				callScreen.setArguments(bundle);
				addScreen(callScreen);
			}
			else {
				Logger.error("Call Activity :: There is no call data to show call screen");
				finish();
			}
		}
		else {
			Logger.error("Call Activity :: There is no bundle to get call data");
			finish();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// A resumed screen with no active call is closed with ONGOING_CALL_SCREEN_REMOVED instead
		// of being shown.
		if (SipManager.getManager().anyActiveCall()) {
			VimoAppHelper.addFlags(this);
		}
		else {
			finishWithResult(ONGOING_CALL_SCREEN_REMOVED, null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		isActive = true;
		if (!SipManager.getManager().anyActiveCall()) {
			finishWithResult(ONGOING_CALL_SCREEN_REMOVED, "");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		isActive = false;
	}

	/**
	 * At the task root, a minimize result starts the dashboard and any other code is stored in
	 * VimoDataManager. Below the root, the code is always stored before finishing.
	 */
	public void finishWithResult(int resultCode, String resultData) {
		if (isTaskRoot()) {
			enableBack();
			finish();
			if (resultCode == ONGOING_CALL_SCREEN_MINIMIZED) {
				Intent intent = new Intent(this, DashboardActivity.class);
				startActivity(intent);
			}
			else {
				VimoDataManager.getManager().addActivityResult(resultCode, resultData);
			}
		}
		else {
			VimoDataManager.getManager().addActivityResult(resultCode, resultData);
			enableBack();
			finish();
		}
	}

	public void showMinimizeButton() {
	}

	public void hideMinimizeButton() {
	}

	/**
	 * Returns true only when the broadcast was sent, meaning some instance is between onStart and
	 * onStop; on false nothing here ends the call.
	 */
	public static boolean disconnectOngoingCall() {
		Logger.message("VimoCallActivity :: disconnectOngoingCall");
		if (isActive) {
			Intent intent = new Intent();
			intent.putExtra(OngoingCallScreen.ON_CALL_ACTION, OngoingCallScreen.ON_CALL_ACTION_DISCONNECT);
			VimoAppHelper.sendBroadcast("updateOngoingCallScreen", intent);
			Logger.message("Broadcast sent to disconnect the ongoing call");
			return true;
		}
		else {
			return false;
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnMinimize) {
			finishWithResult(ONGOING_CALL_SCREEN_MINIMIZED, "");
		}
	}
}
