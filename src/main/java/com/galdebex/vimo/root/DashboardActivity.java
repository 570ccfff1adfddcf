/*
 * Acts as the main signed-in screen. It sends users with no stored user id to a registration flow.
 * Otherwise it shows four tabbed pages in a ViewPager, whose fragments the inner adapter creates
 * lazily and keeps in fields so the rest of the activity can reach them. Broadcast receivers for
 * contacts, services and device sync are registered in onStart and unregistered in onStop, and the
 * static isActive flag is true between those two calls. Sync requests go out over the socket
 * layer, and replies come back through onSuccess and onFailure. A failed sync, or a device-sync
 * broadcast, schedules one delayed retry through the shared syncHandler and runnableSync pair.
 * Intent extras from notifications and calls are handled in both onCreate and onNewIntent.
 */
package com.galdebex.vimo.root;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galdebex.vimo.R;
import com.galdebex.vimo.db.MyDatabaseHandler;
import com.galdebex.vimo.manager.common.AppBannerManager;
import com.galdebex.vimo.manager.common.BackgroundTaskManager;
import com.galdebex.vimo.manager.common.DidNumberManager;
import com.galdebex.vimo.manager.common.ImageDownloader;
import com.galdebex.vimo.manager.common.PermissionManager;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.devicesync.DeviceSyncManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.InputManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.PopupManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.seller.PreferredSeller;
import com.galdebex.vimo.model.sync.DeviceSync;
import com.galdebex.vimo.notifications.NotificationManager;
import com.galdebex.vimo.popup.PopupActivity;
import com.galdebex.vimo.popup.adpopup.PopupSellerDetail;
import com.galdebex.vimo.sip.MissedCallManager;
import com.galdebex.vimo.sip.SipHandler;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.account.RegistrationActivity;
import com.galdebex.vimo.ui.controls.MoreControlView;
import com.galdebex.vimo.ui.module.balance.BalanceScreen;
import com.galdebex.vimo.ui.module.call.VimoCallActivity;
import com.galdebex.vimo.ui.module.callerid.CallerIdScreen;
import com.galdebex.vimo.ui.module.contacts.ContactListScreen;
import com.galdebex.vimo.ui.module.did.MyNumberScreen;
import com.galdebex.vimo.ui.module.did.PhotoConfirmationScreen;
import com.galdebex.vimo.ui.module.more.FeedbackScreen;
import com.galdebex.vimo.ui.module.more.IntroductionScreen;
import com.galdebex.vimo.ui.module.more.RatesScreen;
import com.galdebex.vimo.ui.module.more.SettingsScreen;
import com.galdebex.vimo.ui.module.referral.ReferralScreen;
import com.galdebex.vimo.ui.module.sendcredit.V2OTransferScreen;
import com.galdebex.vimo.ui.oneify.ChooseCountryActivity;
import com.galdebex.vimo.ui.oneify.ConfirmNumberActivity;
import com.galdebex.vimo.ui.oneify.OneTouchRegActivity;
import com.galdebex.vimo.ui.update.AcceptVimoTermsScreen;
import com.galdebex.vimo.ui.update.ForceUpdateScreen;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.PopupListener;
import com.brivovik.contacts.db.DatabaseHandler;
import com.brivovik.contacts.manager.ContactsListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.RecentCalls;
import com.brivovik.network.NetworkManager;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.SipVariables;
import com.brivovik.sipmno.VCallSession;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Receives selections from the "more" popup in onItemSelected and socket replies in onSuccess and
 * onFailure. It follows pager changes in onPageSelected, and every click it is registered for just
 * re-opens the call screen.
 */
public class DashboardActivity extends VimoBaseActivity implements PopupListener, AppVariables, SipVariables, ViewPager.OnPageChangeListener,
		ConnectionListener, View.OnClickListener {

	/**
	 * The pager is hidden while a pushed screen is on the back stack (see updateActivity) and
	 * shown again by onBackPressed once the stack is empty.
	 */
	public ViewPager screenPager;

	public TabLayout tabLayout;

	public RelativeLayout myNumberActionBar;

	public RelativeLayout contactActionBar;

	public RelativeLayout transferActionBar;

	public RelativeLayout balanceActionBar;

	/**
	 * Adapter positions are 0 for myNumberScreen, 1 for contactListScreen, 2 for balanceScreen and
	 * 3 for transferScreen. Each field stays null until the adapter is first asked for that page,
	 * so every caller checks for null before using it.
	 */
	public MyNumberScreen myNumberScreen;

	public ContactListScreen contactListScreen;

	public V2OTransferScreen transferScreen;

	public BalanceScreen balanceScreen;

	/**
	 * Non-null only while a delayed doSync is pending. onFailure and updateSync both skip
	 * scheduling when it is set, and onStop cancels the pending post.
	 */
	public android.os.Handler syncHandler = null;

	public Runnable runnableSync = null;

	/**
	 * Created in onCreate and registered under string names in onStart. Registering before
	 * onCreate has run would pass null receivers.
	 */
	public BroadcastReceiver receiver, reloadServiceReceiver = null;

	public BroadcastReceiver deviceSyncReceiver = null;

	/**
	 * Static, so it is shared across instances. didContactLoad and reloadRecentCall do nothing
	 * while it is false.
	 */
	public static boolean isActive;

	/**
	 * -1 means no page has been recorded since onStop. onPageSelected compares the new page with
	 * this value before overwriting it, which is how it tells a re-selection from a real switch.
	 */
	public int currentSelectedPage = -1;

	/**
	 * Set when a missed-call intent arrives before the contacts fragment exists. The adapter
	 * consumes it in getItem(1) and then clears it.
	 */
	public boolean requestToShowMissedCall = false;
	/*
	 *
	 * Helper Function
	 *
	 */
	private void logUserInfo(){
	}

	/**
	 * Decides which call UI to open, if any. A ringing session gets the incoming-call screen. An
	 * outgoing call that has not been answered reopens the call activity with its recent-call
	 * details. Answered calls and a missing session lead to nothing.
	 */
	private void checkAndShowCallScreen(){
		Logger.method(this,"checkAndShowCallScreen");

		VCallSession session = SipManager.getManager().getCurrentCallSession();
		if (session != null){
			if (session.isRinging()){
				Logger.message("Incoming call is available. Trying to show incoming call screen to user");
				VimoAppHelper.getHelper().showIncomingCall(SipManager.getManager().getRecentCall(session));
			}else if (!session.isIncomingCall() && !session.isCallAnswered()){
				RecentCalls recentCall = session.getRecentCall();
				if (recentCall != null){
					Logger.message("Going to show outgoing call screen");
					VimoAppHelper.getHelper().startViMoCallActivity(-1,recentCall.getDialedNumber(),recentCall.getRecentId(),recentCall.isVoipCall(),session.isIncomingCall(),false);
				}else{
					Logger.error("Can not show ougoing call screen. Because recent call info is not available");
				}
			}
		}
	}



	/**
	 * Handles the same extras as onCreate, and the first matching extra wins. When none match, no
	 * call-screen check runs here. The true passed to processScreenPayload marks that the activity
	 * already existed; onCreate passes false.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.method(this,"onNewIntent");
		VimoAppHelper.getHelper().setCurrentActivity(this);
		if (intent != null){
			if (intent.getBooleanExtra("OngoingCallScreen",false)) {
				maximizeCallScreen();
			}else if (intent.getBooleanExtra("missdedCall",false)){
				showRecentCall();
			} else if (intent.getBooleanExtra("generalNotification",false)) {
				Logger.message("Going to process payload from onnewintent");
				VimoAppHelper.getHelper().setCurrentActivity(this);
				NotificationManager.getManager().processScreenPayload(intent,true);
			} else if (intent.getStringExtra("action") != null) {
				Logger.message("Processing action from onnewintent");
				processAction(intent);
			}
		}
	}

	/**
	 * Only status 3 or 0 refreshes the contact list; other values are just logged. The popup call
	 * passes null as the permission. Because it runs only while redeemVoucher is false, only the
	 * showDidPopup preference can make it start PopupActivity.
	 */
	private void didContactLoad(int status) {
		Logger.method(this,"didContactLoad :: contact load status : " + status);
		if (isActive) {
			if (status == 3 || status == 0) {
				if (contactListScreen != null){
					contactListScreen.updateContacts(ContactsManager.getManager().getNativeContacts());
				}
				if (!PreferenceManager.getPreference().getBoolean("redeemVoucher")) {
					showPopupActivity(null);
				}
			}
		}
	}

	/**
	 * Returns true only when it actually starts PopupActivity. It starts nothing if neither
	 * preference is set or if the popup is already showing. onStart uses a false result to ask for
	 * the contacts permission directly instead.
	 */
	private boolean showPopupActivity(String permission) {
		Logger.method(this,"showPopupActivity");
		if (PreferenceManager.getPreference().getBoolean("redeemVoucher") || PreferenceManager.getPreference().getBoolean("showDidPopup")) {
			if (!PopupActivity.isActive) {
				Logger.message("Trying to show popup activity");
				Intent popupActivity = new Intent(this, PopupActivity.class);
				popupActivity.putExtra("permission",permission);
				startActivity(popupActivity);
				return true;
			} else {
				Logger.message("Popup activity is already active");
			}
		}

		return false;
	}

	/**
	 * The position indexes moreOptions, which holds string resource ids, and a negative position
	 * means the popup was dismissed. For settings, rates, caller id and referral, an existing
	 * fragment found by tag is brought forward rather than stacked a second time; feedback always
	 * adds a new screen.
	 */
	@Override
	public void onItemSelected(Object data, int position) {
		if (position > -1) {
			int selectedOption = moreOptions.get(position);

			switch (selectedOption) {
				case R.string.more_settings:
					SettingsScreen settingsScreen = (SettingsScreen) getMyFragment("SettingsScreen");
					if (settingsScreen != null){
						showExistingScreen(settingsScreen);
					}else{
						addScreen(new SettingsScreen());
					}
					break;
				case R.string.more_rates:
					RatesScreen ratesScreen = (RatesScreen) getMyFragment("RatesScreen");
					if (ratesScreen != null){
						showExistingScreen(ratesScreen);
					}else{
						addScreen(new RatesScreen());
					}
					break;
				case R.string.more_callerid:
					CallerIdScreen callerIdScreen = (CallerIdScreen) getMyFragment("CallerIdScreen");
					if (callerIdScreen != null){
						showExistingScreen(callerIdScreen);
					}else{
						addScreen(new CallerIdScreen());
					}
					break;
				case R.string.more_introduction:
					showIntroductionScreen();
					break;
				case R.string.more_support_feedback:
					FeedbackScreen feedbackScreen = new FeedbackScreen();
					feedbackScreen.updateTitle(getString(R.string.more_support_feedback));
					addScreen(feedbackScreen);
					break;
				case R.string.more_privacy_policy:
					VimoAppHelper.showWebView(getString(R.string.more_privacy_policy), VimoDataManager.getPolicyUrl());
					break;
				case R.string.more_invite_friends:
					ReferralScreen referralScreen = (ReferralScreen) getMyFragment("ReferralScreen");
					if (referralScreen != null){
						showExistingScreen(referralScreen);
					}else{
						addScreen(new ReferralScreen());
					}
					break;
				case R.string.more_about_us:
					VimoAppHelper.showWebView(getString(R.string.more_about_us), VimoDataManager.getAboutUsUrl());
					break;
				case R.string.more_language:
					startActivity(new Intent(this, LanguageSelectionActivity.class));
					break;
			}

		}else{
			Logger.message("No item selected from popup");
		}
	}

	private void showIntroductionScreen() {
		addScreen(new IntroductionScreen());
	}

	/**
	 * Does nothing while a ForceUpdateScreen or TransactionScreen is present, so those flows are
	 * not interrupted. Otherwise it closes popups and input, pops to the root, selects the
	 * contacts tab and opens the recent-call view with onCustomIconClicked(0).
	 */
	private void showRecentCall(){
		Logger.method(this,"showRecentCall");
		Fragment forceUpdateScreen = getMyFragment("ForceUpdateScreen");
		if (forceUpdateScreen == null){
			Logger.message("Force Update Screen is not available");
			Fragment paymentScreen = getMyFragment("TransactionScreen");
			if (paymentScreen == null){

				hideKeyboard();
				MoreControlView.dismiss();
				InputManager.dismiss();
				PopupManager.dismiss();
				Logger.message("Clearing all available screen to show recent call screen");
				goToRoot();
				screenPager.setCurrentItem(TAB_CONTACTS);
				if (contactListScreen != null){
					contactListScreen.onCustomIconClicked(0);
				}
			}
		}else{
			Logger.message("There is a force update request");
		}
	}

	/**
	 * Switches tabs only when clearScreen allows it, which blocks the switch during a force update
	 * or a transaction.
	 */
	public void showAccountTab(){
		Logger.method(this,"showAccountTab");
		if (clearScreen()){
			Logger.message("DashboardActivity :: Clearing all available screens and popups");
			goToRoot();
			screenPager.setCurrentItem(TAB_ACCOUNT);
		}

	}

	/**
	 * Copies every extra into a string map for the notification manager. An extra that is not a
	 * String is read by Bundle.getString as null, so it reaches the map with a null value.
	 */
	private void processAction(Intent intent) {

		Map<String,String> data = new HashMap<>();
		Iterator<String> keys = intent.getExtras().keySet().iterator();
		while (keys.hasNext()){
			String key = keys.next();
			data.put(key,intent.getExtras().getString(key));
		}
		Logger.message("Going to process payload from processaction");
		NotificationManager.getManager().processNotificationPayload(data);
	}

	/**
	 * The user-id check runs first and ends with finish() and return, so no views, receivers or
	 * syncs are set up for a signed-out user.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screens_container);
		VimoAppHelper.getHelper().setCurrentActivity(this);
		PreferenceManager preference = PreferenceManager.getPreference();
		String myuid = preference.getString("userId");
		if (myuid == null || myuid.length() == 0) {
			Logger.message("DashboardActivity :: App doesn't have any user account information. Going to show registration screen");

			Intent registrationActivity;
			// The routing order is fixed. If the oneifyIsReg key exists, ConfirmNumberActivity
			// opens with it as isRecovery. Else if isOtp is set, RegistrationActivity opens. Else
			// a non-null oneifyJobId starts ChooseCountryActivity and then OneTouchRegActivity on
			// top of it. Otherwise LanguageSelectionActivity opens.
			if (preference.contains("oneifyIsReg")){
				registrationActivity = new Intent(this, ConfirmNumberActivity.class);
				registrationActivity.putExtra("isRecovery",PreferenceManager.getPreference().getBoolean("oneifyIsReg"));
			} else {
				if (PreferenceManager.getPreference().getBoolean("isOtp")) {
					registrationActivity = new Intent(this,RegistrationActivity.class);
				} else {
					if (preference.getString("oneifyJobId") != null) {
						startActivity(new Intent(this,ChooseCountryActivity.class));
						registrationActivity = new Intent(this, OneTouchRegActivity.class);
					} else {
						registrationActivity = new Intent(this, LanguageSelectionActivity.class);
					}
				}
			}

			startActivity(registrationActivity);
			finish();
			return;
		}

		AppBannerManager.getManager().configureBanner(this);

		logUserInfo();

		ImageDownloader.getInstance().initialize();

		myNumberActionBar = (RelativeLayout) findViewById(R.id.myNumberActionBar);
		contactActionBar = (RelativeLayout) findViewById(R.id.contactActionBar);
		transferActionBar = (RelativeLayout) findViewById(R.id.transferActionBar);
		balanceActionBar = (RelativeLayout) findViewById(R.id.balanceActionBar);
		// The adapter is attached before the tab layout links to the pager and before the initial
		// tab is set; both of those need a pager that already has pages.
		screenPager = (ViewPager) findViewById(R.id.pager);
		if (screenPager != null) {
			screenPager.setVisibility(View.VISIBLE);
			screenPager.setAdapter(new DashboardPagerAdapter(getSupportFragmentManager()));
			screenPager.addOnPageChangeListener(this);
		}
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		if (tabLayout != null) {
			tabLayout.addTab(tabLayout.newTab().setText(R.string.mynumber));
			tabLayout.addTab(tabLayout.newTab().setText(R.string.contacts));
			tabLayout.addTab(tabLayout.newTab().setText(R.string.account));
			tabLayout.addTab(tabLayout.newTab().setText(R.string.transfer));
			tabLayout.setupWithViewPager(screenPager);
			tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
		}

		if (screenPager != null) {
			screenPager.setCurrentItem(TAB_CONTACTS);
		}
		// Keeps a reference to the activity, because inside the anonymous receiver and listener
		// classes below, this refers to those objects.
		final DashboardActivity dashboard = this;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.method(this,"Dashboard :: Broadcast :: Contact :: onReceive :: " + intent.getAction());
				boolean contact = intent.getBooleanExtra("contact", false);
				Logger.message("Dashboard :: Broadcast :: Contact :: " + contact);
				if (contact) {
					// A missing extra defaults to 2, which didContactLoad ignores. For status 10,
					// contacts are reloaded from the database on another path, and the reload's
					// callback hops to the UI thread to call didContactLoad(0). The immediate
					// didContactLoad(10) refreshes nothing.
					int status = intent.getIntExtra("loadStatus", 2);
					if (status == 10) {
						ContactsManager.getManager().loadPhoneContactsFromDatabase(dashboard, new ContactsListener() {
							@Override
							public void didFinishContactLoading() {
								dashboard.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (contactListScreen != null) {
											didContactLoad(0);
										}
									}
								});
							}
						});
					}
					didContactLoad(status);
				} else {
					// A broadcast without the contact flag is treated as a recent-calls update,
					// but only if the contacts fragment exists.
					boolean recent = intent.getBooleanExtra("recent", false);
					if (recent && contactListScreen != null) {
						contactListScreen.updateRecentCalls();
					}
				}
			}
		};

		// An activeService extra set to true refreshes the service list and service info on the
		// balance page. Anything else, including a null intent, reloads the active services
		// instead.
		reloadServiceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null && intent.getBooleanExtra("activeService", false)) {
					if (balanceScreen != null) {
						balanceScreen.setReloadServiceList(true);
						balanceScreen.updateServiceInfo(true);
					}
				} else {
					Logger.message("reloadActiveService");
					if (balanceScreen != null) {
						balanceScreen.setReloadStatus(false);
						balanceScreen.loadActiveServices();
					}
				}
			}
		};

		// Each device-sync broadcast leads to updateSync, which handles a force-update request or
		// schedules the next sync.
		deviceSyncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
					updateSync();
			}
		};

		ImageView btnMaximize = (ImageView) findViewById(R.id.btnMaximize);
		btnMaximize.setVisibility(View.GONE);

		// On a forced update the rest of onCreate is skipped after starting a sync under a loader.
		// That loader is dismissed later by updateSync, by onFailure when the balance page is
		// absent, or by onStop.
		if (needForceUpdate(preference.getBoolean("forceUpdate"))) {

			LoaderManager.showLoader(this, VimoAppHelper.getString(R.string.please_wait));
			doSync();
			return;
		}

		MyDatabaseHandler.dbHandler();

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.getBooleanExtra("OngoingCallScreen", false)) {
				maximizeCallScreen();
			} else if (intent.getBooleanExtra("missdedCall", false)) {
				Logger.data("Received Intent for missed call");
				// Page 1 is the contacts page in the adapter. If its fragment does not exist yet,
				// the flag below hands the request to getItem(1).
				currentSelectedPage = 1;
				if (screenPager != null) {
					screenPager.setCurrentItem(currentSelectedPage);
				}
				if (contactListScreen != null) {
					contactListScreen.onCustomIconClicked(0);
				} else {
					Logger.error("Contact list screen reference is not available");
					requestToShowMissedCall = true;
				}
			} else if (intent.getBooleanExtra("generalNotification", false)) {

				Logger.message("Going to process payload from oncreate");
				VimoAppHelper.getHelper().setCurrentActivity(this);
				NotificationManager.getManager().processScreenPayload(intent,false);

			} else if (intent.getStringExtra("action") != null) {

				Logger.message("Processing action from oncreate");
				processAction(intent);
			}else{
				checkAndShowCallScreen();
			}
		}else{
			checkAndShowCallScreen();
		}

		// The seller reply is stored in onSuccess. onPageSelected shows it when the user opens
		// page 2.
		if (preference.getBoolean("fetchVimoSellers")) {

			VimoSocketNetwork.send(VimoRequestParam.myParam(), RequestID.ServicePreferredSeller, this);
		}

		// A missing or empty ReferrerBonus both count as not loaded.
		if (preference.getString("ReferrerBonus") == null || preference.getString("ReferrerBonus").equalsIgnoreCase("")) {

			SyncServiceManager.getManager().loadReferralInfo();
		}

		if (!preference.getBoolean("termsAccepted")) {

			showTermsAndCondition();
		}

		// Clearing this map means the first onStart after creation finds it empty and always runs
		// a sync and a balance load.
		VimoDataManager.getManager().getStackForActivityResult().clear();

		DidNumberManager.getManager().loadMyNumbers();
	}

	public void showTermsAndCondition(){
		Logger.method(this,"showTermsAndCondition");
		if (getMyFragment("AcceptVimoTermsScreen") == null) {
			addScreen(new AcceptVimoTermsScreen());
		}else{
			Logger.error("Already terms and condition status screen is visible");
		}
	}

	public void updateBalanceInAccountTab(String balance){
		if (balanceScreen != null) {
			balanceScreen.didBalanceUpdated(balance);
		}
	}

	/**
	 * Leaves exactly one of the four action bars visible. Any screen that is not MyNumberScreen,
	 * ContactListScreen or V2OTransferScreen falls to the balance bar. If a screen is pushed on
	 * the back stack, updateActivity then hides all of them again.
	 */
	private void updateActionBar(VimoBaseScreen screen) {
		if (screen == null){
			Logger.error("Received null screen to update its action bar");
			return;
		}
		if (screen instanceof MyNumberScreen) {
			myNumberActionBar.setVisibility(View.VISIBLE);
			contactActionBar.setVisibility(View.INVISIBLE);
			transferActionBar.setVisibility(View.INVISIBLE);
			balanceActionBar.setVisibility(View.INVISIBLE);
		} else if (screen instanceof ContactListScreen) {
			myNumberActionBar.setVisibility(View.INVISIBLE);
			contactActionBar.setVisibility(View.VISIBLE);
			transferActionBar.setVisibility(View.INVISIBLE);
			balanceActionBar.setVisibility(View.INVISIBLE);
		} else if (screen instanceof V2OTransferScreen) {
			myNumberActionBar.setVisibility(View.INVISIBLE);
			contactActionBar.setVisibility(View.INVISIBLE);
			transferActionBar.setVisibility(View.VISIBLE);
			balanceActionBar.setVisibility(View.INVISIBLE);
		} else {
			myNumberActionBar.setVisibility(View.INVISIBLE);
			contactActionBar.setVisibility(View.INVISIBLE);
			transferActionBar.setVisibility(View.INVISIBLE);
			balanceActionBar.setVisibility(View.VISIBLE);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
			updateActivity(null);
		}
	}

	/**
	 * Hides the pager, the tabs and all action bars, because a pushed screen covers them.
	 * onBackPressed restores the pager and tabs when the back stack empties.
	 */
	@Override
	public void updateActivity(Object data) {

		Logger.method(this,"updateActivity");

		if (screenPager != null) {
			screenPager.setVisibility(View.INVISIBLE);
		}

		if (tabLayout != null) {
			tabLayout.setVisibility(View.INVISIBLE);
		}

		if (myNumberActionBar != null){
			myNumberActionBar.setVisibility(View.INVISIBLE);
		}

		if (contactActionBar != null){
			contactActionBar.setVisibility(View.INVISIBLE);
		}
		if (transferActionBar != null){
			transferActionBar.setVisibility(View.INVISIBLE);
		}
		if (balanceActionBar != null){
			balanceActionBar.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Receivers are registered and isActive is set before any sync, so broadcasts triggered by the
	 * sync are not missed.
	 */
	@Override
	public void onStart() {
		Logger.method(this,"onStart");
		VimoAppHelper.getHelper().setCurrentActivity(this);
		VimoAppHelper.registerReceiver(this, receiver, "contactReceiver");
		VimoAppHelper.registerReceiver(this, reloadServiceReceiver, "reloadServiceReceiver");
		VimoAppHelper.registerReceiver(this, deviceSyncReceiver, "deviceSyncReceiver");
		BackgroundTaskManager.getManager().processPendingTask();
		isActive = true;

		SyncServiceManager.getManager().registerClient();

		// Sync and balance load run only when no pending activity result is waiting. With a result
		// pending, the result is shown instead, in the last block of this method.
		if(VimoDataManager.getManager().getStackForActivityResult().size()==0){
			doSync();
			SyncServiceManager.getManager().loadBalance();
		}

		super.onStart();

		// Without READ_CONTACTS, PopupActivity is tried first with "contacts" and asks the user
		// itself. The system permission request is used only when no popup was started.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			Logger.message("Dashboard :: No access to phone book");
			if (!showPopupActivity("contacts")) {
				PermissionManager.getInstance().askContactPermissions(this);
			}
		} else {
			ContactsManager.getManager().loadPhoneContacts(this);
			showPopupActivity(null);
		}

		PermissionManager.getInstance().askPermissions(this);

		if (VimoDataManager.getManager().getStackForActivityResult().size()>0){
			Logger.message("DashboardActivity ::  result :: "+ VimoDataManager.getManager().getStackForActivityResult());
			// Takes whichever key the map's iterator yields first. Only that one entry is shown
			// and removed on each onStart, so any others wait for later starts.
			int resultCode = VimoDataManager.getManager().getStackForActivityResult().keySet().iterator().next();
			Logger.message("DashboardActivity :: resultCode :: "+ resultCode);
			showProperScreen(resultCode, VimoDataManager.getManager().getStackForActivityResult().get(resultCode));
			VimoDataManager.getManager().getStackForActivityResult().remove(resultCode);
		}
	}

	@Override
	public void onResume() {
		VimoAppHelper.getHelper().setCurrentActivity(this);
		super.onResume();

		if (SipManager.getManager().anyActiveCall() == false){
			NotificationManager.getManager().cancelOnCallNotification();
		}

		// The contacts fragment reference can be null here even though the pager exists, so a new
		// adapter is attached and the last page restored. After onStop has reset the page to -1,
		// it defaults to 1, the contacts page.
		if (contactListScreen == null) {
			Logger.error("Contact List screen reference is not available");
			screenPager.setAdapter(new DashboardPagerAdapter(getSupportFragmentManager()));
			if (currentSelectedPage == -1) {
				currentSelectedPage = 1;
			}
			screenPager.setCurrentItem(currentSelectedPage);
		}

		MissedCallManager.getInstance().checkMissedCall();


		if (tabLayout != null) {

			// Assumes the tab layout's first child holds one ViewGroup per tab, and applies the
			// regular font to each TextView directly inside a tab view. A non-ViewGroup child at
			// either level would fail the cast.
			ViewGroup tab1container = (ViewGroup) tabLayout.getChildAt(0);
			int count = tab1container.getChildCount();
			for (int i = 0 ; i < count; i++) {
				ViewGroup child = (ViewGroup) tab1container.getChildAt(i);
				int count2 = child.getChildCount();
				for (int j = 0; j < count2; j++) {
					View subChild = child.getChildAt(j);
					if (subChild instanceof TextView) {
						Logger.message("Textview available to change its font");
						ThemeManager.getManager().setRegularFont(subChild);
					}
				}
			}

		}

		reloadRecentCall();

		Logger.message("Going to process payload from onresume");
		NotificationManager.getManager().showTempNotificationAlert(this);
	}

	private void reloadRecentCall() {
		Logger.method(this,"reloadRecentCall");
		if (isActive) {
			Logger.message("Need to reload recent list if shouldReloadRecentList is true");
			if (contactListScreen != null) {
				contactListScreen.updateRecentCalls();
			}
		}
	}

	/**
	 * The raw reply is first converted by processServerResponse. First sync and device sync share
	 * one handler, and the preferred-seller reply is kept in a static field for onPageSelected.
	 */
	@Override
	public void onSuccess(final Object data, final int requestId) {

		Logger.method(this, "came to onSuccess ==> requestId ==> " + requestId);

		final Object obj = VimoSocketNetwork.network().processServerResponse(data, this, requestId);

		if (requestId == RequestID.ServiceFirstSync.myReqId() || requestId == RequestID.ServiceDeviceSync.myReqId()) {

			DeviceSyncManager.getSyncManager().updateDeviceSyncInfo((DeviceSync) obj, requestId);

		} else if (requestId == RequestID.ServicePreferredSeller.myReqId()) {
			VimoDataManager.sellerDetail = (PreferredSeller) obj;
		}
	}

	/**
	 * Only the two sync requests are handled. EC_ACTIVE_ON_ANOTHER_DEVICE signs the user out
	 * through clearAccount, and any other code retries the sync after 5000 ms. For example, a
	 * failure at time t retries at t plus 5 s, and further failures before then schedule nothing
	 * more.
	 */
	@Override
	public void onFailure(String msg, int code, int requestType) {
		Logger.method(this,"onFailure");
		Logger.error("Request ID : " + requestType + " ==> " + msg);
		if (requestType == RequestID.ServiceDeviceSync.myReqId() || requestType == RequestID.ServiceFirstSync.myReqId()) {
			if (code == EC_ACTIVE_ON_ANOTHER_DEVICE) {

				// With no balance page, the loader shown for a forced update may still be up, so
				// it is dismissed before leaving.
				if (balanceScreen == null) {
					LoaderManager.dismiss();
				}

				clearAccount();

			} else {
				// One delayed sync is scheduled at a time. syncHandler is cleared when the
				// delayed sync runs, or in onStop.
				if (syncHandler == null) {
					syncHandler = new Handler();
					runnableSync = new Runnable() {
						@Override
						public void run() {
							syncHandler = null;
							runnableSync = null;
							doSync();
						}
					};

					syncHandler.postDelayed(runnableSync, 5000);
				}
			}
		}
	}

	/**
	 * Ends calls and stops the SIP service before clearing preferences, both databases and the
	 * in-memory managers. Registration is then opened and this activity finished, so no sign-in
	 * data is reused.
	 */
	public void clearAccount() {
		SipManager.getManager().terminateAllCalls();
		SipManager.stopSipService();
		PreferenceManager.getPreference().clearPreferences();
		DatabaseHandler.dbHandler().clearTables();
		MyDatabaseHandler.dbHandler().clearTables();

		ContactsManager.resetManager();
		VimoDataManager.resetDataManager();

		startActivity(new Intent(this, RegistrationActivity.class));
		finish();
	}


	@Override
	public void onPageScrolled(int i, float v, int i1) {
	}

	/**
	 * Runs both on swipes and tab taps and when onBackPressed replays the current page. Leaving
	 * page 1 while the recent list is showing cancels the missed-call notification. Re-selecting
	 * the same page calls viewerUpdate on the contacts or balance fragment.
	 */
	@Override
	public void onPageSelected(int item) {

		Logger.method(this, "onPageSelected --> " + item);

		if (getCurrentSelectedPage() == 1 && item != 1) {//Contact Page
			if (ContactListScreen.isRecentList()) {
				NotificationManager.getManager().cancelMissedCallNotification();
			}
		}

		hideKeyboard();
		switch (item) {
			case 0:
				if (myNumberScreen != null) {
					updateActionBar(myNumberScreen);
					// Reloads the numbers both on the fragment and through DidNumberManager before
					// asking that manager for the extension detail screen.
					reloadMyNumbers();
					DidNumberManager.getManager().reloadMyNumbers();
					DidNumberManager.getManager().showExtensionDetailedScreen();
				}
				break;
			case 1:
				if (contactListScreen != null) {
					updateActionBar(contactListScreen);
					if (getCurrentSelectedPage() == item) {//Need to update viewer
						contactListScreen.viewerUpdate();
					}
				}
				break;
			case 2:
				if (balanceScreen != null) {
					updateActionBar(balanceScreen);
					balanceScreen.updateServiceInfo(true);
					if (getCurrentSelectedPage() == item) {//Need to update viewer
						balanceScreen.viewerUpdate();
					}
				}

				// The seller popup appears only when the user moves to page 2 from another page
				// and the seller reply has arrived. The preference is then removed, so it shows at
				// most once. If the reply is still missing, the preference stays and a later visit
				// can show it.
				if (currentSelectedPage != item && PreferenceManager.getPreference().getBoolean("fetchVimoSellers")) {

					if (VimoDataManager.sellerDetail != null) {
						PopupSellerDetail fragment = new PopupSellerDetail();
						Bundle bundle = new Bundle();

						bundle.putParcelable("fetchVimoSellers", VimoDataManager.sellerDetail);

						fragment.setArguments(bundle);
						addScreen(fragment);
						PreferenceManager.getPreference().removePreference("fetchVimoSellers");
					}
				}
				break;
			case 3:
				if (transferScreen != null) {
					updateActionBar(transferScreen);
				}
		}

		// Saved last, so the comparisons above see the page that was shown before.
		currentSelectedPage = item;//update for retain correct selection
	}

	/**
	 * After super pops a screen, an empty back stack brings the pager and tabs back. Replaying
	 * onPageSelected with an unchanged page restores the right action bar and refreshes that
	 * page's viewer.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		FragmentManager fragmentManager = getSupportFragmentManager();
		Logger.message("fragmentManager.getBackStackEntryCount() :: " + fragmentManager.getBackStackEntryCount());

		if (fragmentManager.getBackStackEntryCount() == 0) {

			if (screenPager != null) {

				screenPager.setVisibility(View.VISIBLE);
				onPageSelected(screenPager.getCurrentItem());
			}

			if (tabLayout != null) {

				tabLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	public int getCurrentSelectedPage() {
		return currentSelectedPage;
	}

	@Override
	public void onPageScrollStateChanged(int i) {

	}

	/**
	 * Only the page currently recorded in currentSelectedPage is told about the call-type change.
	 * With -1, after onStop, no page is updated.
	 */
	@Override
	public void updateCallType() {
		super.updateCallType();

		switch (currentSelectedPage) {
			case 0:
				if (myNumberScreen != null) {
					myNumberScreen.updateCallType();
				}
				break;
			case 1:
				if (contactListScreen != null) {
					contactListScreen.updateCallType();
				}
				break;
			case 2:
				if (balanceScreen != null) {
					balanceScreen.updateCallType();
				}
				break;
			case 3:
				if (transferScreen != null) {
					transferScreen.updateCallType();
				}
				break;
		}
	}

	@Override
	public void onPause() {
		Logger.method(this,"onPause");
		VimoDataManager.getManager().setLoadingVimoSwitch(false);
		super.onPause();
	}

	/**
	 * Reverses onStart. It unregisters the receivers, forgets the selected page, cancels a pending
	 * delayed sync, clears isActive, closes all socket connections and drops the current-activity
	 * reference.
	 */
	@Override
	public void onStop() {
		Logger.method(this,"onStop");

		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
				Logger.error("Dashboard :: pause :: remove receiver :: " + e.getMessage());
			}
		}

		if (reloadServiceReceiver != null) {
			unregisterReceiver(reloadServiceReceiver);
		}

		if (deviceSyncReceiver != null){
			unregisterReceiver(deviceSyncReceiver);
		}
		currentSelectedPage = -1;

		LoaderManager.dismiss();
		InputManager.dismiss();

		// Both handler fields are cleared together, so the next failure or device-sync broadcast
		// can schedule a fresh sync.
		if (syncHandler != null) {
			if (runnableSync != null) {
				syncHandler.removeCallbacks(runnableSync);
				syncHandler = null;
				runnableSync = null;
			}
		}

		isActive = false;

		NetworkManager.getManager().destroyAllSocketConnections();

		VimoAppHelper.getHelper().setCurrentActivity(null);
		MoreControlView.dismiss();

		super.onStop();
	}

	/**
	 * Starts the call activity only when it is not already active, using the dialed number and
	 * recent id from the current session's recent-call record. It logs an error if the session or
	 * that record is missing.
	 */
	public void maximizeCallScreen() {
		Logger.method(this, "maximizeCallScreen");

		if (!VimoCallActivity.isActive) {
			VCallSession session = SipManager.getManager().getCurrentCallSession();
			if (session != null){
				RecentCalls recentCall = session.getRecentCall();
				if (recentCall == null){
					Logger.error("There is no recent call object to show call activity");
				} else {
					VimoAppHelper.getHelper().startViMoCallActivity(-1, recentCall.getDialedNumber(), recentCall.getRecentId(), recentCall.isVoipCall(), session.isIncomingCall(),false);
				}
			}else{
				Logger.error("Current call session is null. can not show call activity");
			}

		}

		hideMaximizeButton();
	}

	public void hideMaximizeButton() {
	}

	/**
	 * Contacts, insert-contact, other-permission and camera request codes are handled; any other
	 * code only reaches super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Logger.method(this,"onRequestPermissionsResult :: requestCode :: " + requestCode);
		switch (requestCode) {
			case PERMISSIONS_REQUEST_READ_CONTACTS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 0) {
					Logger.error("DashboardActivity :: Grant Result is empty");
				} else {
					// Both outcomes tell the contacts fragment the request is over. Only a grant
					// loads phone contacts and runs a sync, and in both cases the remaining
					// permissions are requested next.
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

						Logger.message("DashboardActivity :: Permission Granted for contact sync");
						if (contactListScreen != null){
							contactListScreen.gotPermissionResult();
						}
						ContactsManager.getManager().loadPhoneContacts(this);
						doSync();
					} else {
						if (contactListScreen != null){
							contactListScreen.gotPermissionResult();
						}
						Logger.error("DashboardActivity :: Permission denied for contact sync");
					}
					PermissionManager.getInstance().askPermissions(this);//Ask Other Permissions
				}
				break;
			}
			case PERMISSIONS_REQUEST_INSERT_CONTACT: {
				ContactsManager.getManager().loadPhoneContacts(this);
				break;
			}
			// SIP starts with a null configuration whatever the user answered to these
			// permissions.
			case PERMISSIONS_REQUEST_FOR_OTHERS: {
				SipHandler.getSipHandler().startSipWithConfiguration(null);
				break;
			}
			case PERMISSIONS_REQUEST_CAMERA:{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					Logger.message("DashboardActivity :: User granted the camera permission");
					// The photo screen has to be the top fragment; otherwise a granted camera
					// permission does nothing.
					Fragment fragment = getCurrentFragment();
					if (fragment instanceof PhotoConfirmationScreen){
						((PhotoConfirmationScreen)fragment).startCamera();
					}
				}else{
					Logger.error("DashboardActivity :: User denied the camera permission");
				}
				break;
			}
		}
	}

	public void reloadMyNumbers() {
		Logger.method(this,"reloadMyNumbers");
		if (myNumberScreen != null) {
			myNumberScreen.reloadMyNumber();
		}

	}

	/**
	 * ScreenPager Adapter
	 */
	public class DashboardPagerAdapter extends FragmentStatePagerAdapter {

		public DashboardPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		/**
		 * Always four pages. The switch in getItem returns null for any other position.
		 */
		@Override
		public int getCount() {
			return 4;
		}

		/**
		 * Creates each page's fragment once and stores it in the activity field, so later calls
		 * return the same instance. Each new fragment is handed its action bar. Page 1 also passes
		 * on a pending missed-call request and clears the flag, even when no request was pending.
		 */
		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					if (myNumberScreen == null) {
						myNumberScreen = new MyNumberScreen();
						myNumberScreen.updateActionBar(myNumberActionBar);
					}
					return myNumberScreen;

				case 1:
					if (contactListScreen == null) {
						contactListScreen = new ContactListScreen();
						// Shows the contacts action bar straight away, because the contacts page
						// is the one usually selected first.
						updateActionBar(contactListScreen);
						contactListScreen.updateActionBar(contactActionBar);
					}
					if (requestToShowMissedCall){
						Logger.message("requestToShowMissedCall == true");
						if (contactListScreen != null) {
							contactListScreen.setRequestToShowMissedCall();
						}
					}
					requestToShowMissedCall = false;
					return contactListScreen;

				case 2:
					if (balanceScreen == null) {
						balanceScreen = new BalanceScreen();
						balanceScreen.updateActionBar(balanceActionBar);
					}
					return balanceScreen;
				case 3:
					if (transferScreen == null) {
						transferScreen = new V2OTransferScreen();
						transferScreen.updateActionBar(transferActionBar);
					}
					return transferScreen;
				default:
					return null;
			}
		}

		/**
		 * These titles label the tabs once setupWithViewPager links the tab layout to this
		 * adapter.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return DashboardActivity.this.getString(R.string.mynumber);
				case 1:
					return DashboardActivity.this.getString(R.string.contacts);
				case 2:
					return DashboardActivity.this.getString(R.string.account);
				case 3:
					return DashboardActivity.this.getString(R.string.transfer);
				default:
					return "";
			}
		}

	}

	/**
	 * Returns true when an update is forced: back navigation is disabled and one ForceUpdateScreen
	 * is added, unless one already exists. Otherwise it returns false, and when no call is active
	 * it calls VimoCallActivity.disconnectOngoingCall.
	 */
	private boolean needForceUpdate(boolean needForceUpdate) {
		Fragment forceUpdateScreen = getMyFragment("ForceUpdateScreen");
		if (needForceUpdate) {
			disableBack();
			if (forceUpdateScreen == null) {
				addScreen(new ForceUpdateScreen());
			}
			return true;
		} else {
			if (!SipManager.getManager().anyActiveCall()) {
				VimoCallActivity.disconnectOngoingCall();
			}
		}

		return false;
	}

	/**
	 * Adds the country code, local time, time-zone id and, when one is stored, the device token to
	 * the common request parameters. When isDeviceSync is set the device-sync request is sent;
	 * otherwise a first-sync request. Both replies arrive in onSuccess or onFailure.
	 */
	public void doSync() {
		Logger.method(this,"doSync");

		RequestParam reqParams = VimoRequestParam.myParam();
		reqParams.addParam("countryCode", VimoDataManager.getManager().getCountryCode());
		reqParams.addParam("localTimestamp", VimoAppHelper.getCurrentTime());
		Calendar calender = Calendar.getInstance();
		TimeZone tz = calender.getTimeZone();
		Logger.message("Dashboard :: Local timezone :: " + tz.getID());
		reqParams.addParam("localTimezone", tz.getID());

		// The token is read from its own preferences file named deviceToken. If it is absent the
		// parameter is left out.
		String deviceToken = ViMoNetApplication.getApplication().getSharedPreferences("deviceToken", Context.MODE_PRIVATE).getString("deviceToken", null);

		if (deviceToken != null) {
			reqParams.addParam("deviceToken", deviceToken);
		}

		if (PreferenceManager.getPreference().getBoolean("isDeviceSync")){
			Logger.message("doing Device Sync");
			VimoSocketNetwork.send(reqParams, RequestID.ServiceDeviceSync, this);
		}else{
			Logger.message("doing First Sync");
			VimoSocketNetwork.send(reqParams, RequestID.ServiceFirstSync, this);
		}
	}

	/**
	 * SHOW_BUY_NUMBER_SCREEN selects the account tab and passes the data on as a Bundle.
	 * ONGOING_CALL_SCREEN_REMOVED shows the data as an alert message and reloads the recent calls.
	 * Other codes are ignored.
	 */
	private void showProperScreen(int resultCode, Object data) {
		if (resultCode == SHOW_BUY_NUMBER_SCREEN){

			if (screenPager != null){
				screenPager.setCurrentItem(TAB_ACCOUNT);//request to show account tab
			}
			VimoDataManager.getManager().showBuyNumberScreen((Bundle)data);
		}else if (resultCode == ONGOING_CALL_SCREEN_REMOVED){
			if (data == null){
				Logger.error("Dashboard :: Show proper screen :: null data");
			}else{
				AlertViewManager.showAlert((String) data);
			}
			Logger.message("Setting recent list flag true to reload recent call history");
			reloadRecentCall();
		}
	}

	/**
	 * Returns true, after closing the keyboard and popups, only when neither a ForceUpdateScreen
	 * nor a TransactionScreen is present. Callers go to the root only on true.
	 */
	public boolean clearScreen(){
		Logger.method(this,"clearScreen");
		boolean result = false;
		Fragment forceUpdateScreen = getMyFragment("ForceUpdateScreen");
		if (forceUpdateScreen == null){
			Logger.message("Force Update Screen is not available");
			Fragment paymentScreen = getMyFragment("TransactionScreen");
			if (paymentScreen == null){

				hideKeyboard();
				MoreControlView.dismiss();
				InputManager.dismiss();
				PopupManager.dismiss();
				result = true;//requester can perform clear screen

			}
		}else{
			result = false;
			Logger.message("DashboardActivity :: There is a force update request");
		}
		return result;
	}

	/**
	 * Dismisses the loader from a forced-update start, because in that path the balance page was
	 * never created. A forced update stops here. Otherwise one doSync is scheduled after
	 * SYNC_TIME, unless a sync is already pending.
	 */
	private void updateSync() {

		Logger.method(this, "updateSync()");
		if (balanceScreen == null) {

			LoaderManager.dismiss();
		}

		if (needForceUpdate(PreferenceManager.getPreference().getBoolean("forceUpdate"))) {
			return;
		}

		if (syncHandler == null) {
			syncHandler = new Handler();
			runnableSync = new Runnable() {
				@Override
				public void run() {
					syncHandler = null;
					runnableSync = null;
					doSync();
				}
			};

			syncHandler.postDelayed(runnableSync, SYNC_TIME);
		}
	}

	/**
	 * Selecting a page fires onPageSelected, which updates the action bars and the page's data.
	 */
	public void showScreenPage(int screenpageNumber){
		if (screenPager != null){
			screenPager.setCurrentItem(screenpageNumber);
		}else{
			Logger.error("Dashboard :: screen pager is not available");
		}
	}

	@Override
	public void onClick(View view) {
		maximizeCallScreen();
	}

	/**
	 * For the camera request, the photo is loaded from the URI saved in the imageUri preference.
	 * The current screen receives the bitmap, or an empty string when loading fails or the capture
	 * was cancelled. This assumes the top fragment is a VimoBaseScreen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.method(this, "onActivityResult :: requestCode :: " + requestCode);
		if (requestCode == CAMERA_REQUEST){
			VimoBaseScreen screen = (VimoBaseScreen)getCurrentFragment();
			if (screen == null){
				Logger.error("DashboardActivity :: Something went wrong.. Photo screen is not found");
			}else{
				if (resultCode == Activity.RESULT_OK){
					Object object = null;
					try{
						Logger.data("DashboardActivity :: Image URI :: " +PreferenceManager.getPreference().getString("imageUri"));
						Uri uri =Uri.parse(PreferenceManager.getPreference().getString("imageUri"));
						object = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

					}catch (Exception e){
						Logger.error("DashboardActivity :: Something went wrong.. error :: " + e.getMessage());
					}
					// Any exception while parsing the URI or reading the bitmap leaves object
					// null, so the screen gets the empty string as its failure value.
					screen.updateScreen(object == null ? "" : object);
				}else{
					Logger.error("DashboardActivity :: Something went wrong.. can not take photo");
					screen.updateScreen("");
				}
			}

		}
	}
}
