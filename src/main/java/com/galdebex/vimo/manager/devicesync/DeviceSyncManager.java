/*
 * Applies a device sync reply from the server to stored preferences, contact data and the list of
 * services offered to the user. updateDeviceSyncInfo stores account flags at once, then, unless a
 * sync is already under way, starts a background thread that adds registered contacts and runs
 * startSyncProcess. That process steps deviceSyncStatus through SyncState values and ends in
 * finishSyncProcess, which marks SyncCompleted and broadcasts when the app is in the foreground.
 * initializeService rebuilds availableServices from feature flags kept in preferences, at
 * construction and during each sync.
 */
package com.galdebex.vimo.manager.devicesync;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.BackgroundTaskManager;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.model.services.BuyService;
import com.galdebex.vimo.model.sync.DeviceSync;
import com.galdebex.vimo.model.sync.Features;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.manager.AppController;

import java.util.ArrayList;

public class DeviceSyncManager implements AppVariables {

  /**
   * Created lazily under getSyncManager's lock.
   */
  public static DeviceSyncManager syncManager;
  /**
   * Written from the background sync thread; updateDeviceSyncInfo reads it to refuse a second sync
   * while one is running.
   */
  public SyncState deviceSyncStatus;
  public ArrayList<BuyService> availableServices;

  public DeviceSyncManager() {
    availableServices = new ArrayList<>();
    deviceSyncStatus = SyncState.SyncNone;
    initializeService(null);
  }

  public static synchronized DeviceSyncManager getSyncManager() {
    if (syncManager == null) {
      syncManager = new DeviceSyncManager();
    }
    return syncManager;
  }

  private void addService(int serviceName, int serviceIcon) {
    BuyService buyService = new BuyService();
    buyService.setServiceName(serviceName);
    buyService.setServiceIcon(ContextCompat.getDrawable(ViMoNetApplication.getApplication(), serviceIcon));
    getAvailableServices().add(buyService);
  }

  public synchronized ArrayList<BuyService> getAvailableServices() { return availableServices; }

  private void startSyncProcess(DeviceSync deviceSyncBean) {
    Logger.method(this, "startSyncProcess");
    PreferenceManager preference = PreferenceManager.getPreference();
    // A null or empty prefix removes any stored prefix.
    if (deviceSyncBean.getTopupPrefix() != null
        && !deviceSyncBean.getTopupPrefix().equalsIgnoreCase("")) {
      preference.addPreference("topupPrefix", deviceSyncBean.getTopupPrefix());
    } else {
      preference.removePreference("topupPrefix");
    }
    preference.addPreference("forceUpdate", deviceSyncBean.isForceUpdate());
    // The stored value is seeded only while it reads -1; later server changes are detected further
    // down rather than stored.
    if(preference.getLong("planLastUpdated") == -1) {
      preference.addPreference("planLastUpdated", (long) deviceSyncBean.getPlanLastUpdated());
    }
    // Any change drops contactSyncDone and asks ContactsManager for a new contact sync; the new
    // value is stored either way.
    if(preference.getLong("lastContactSync") != deviceSyncBean.getLastContactSync()) {
      preference.removePreference("contactSyncDone");
      ContactsManager.getManager().needContactSyncAgain();
    }
    preference.addPreference("lastContactSync", (long) deviceSyncBean.getLastContactSync());
    // With a stored value of 100 and a server value of 120, user details are fetched; the stored
    // value itself is not replaced here.
    if(preference.getLong("planLastUpdated") > 0
        && preference.getLong("planLastUpdated") != deviceSyncBean.getPlanLastUpdated()) {
      PreferenceManager.getPreference().addPreference("fetchUserDetails", true);
      BackgroundTaskManager.getManager().fetchUserDetails();
    }
    preference.addPreference("enabledVoipCall", deviceSyncBean.isEnabledVoipCall());
    preference.addPreference("voipDefault", deviceSyncBean.isVoipDefault());
    initializeService(deviceSyncBean.getFeatures());
    deviceSyncStatus = SyncState.FinishedFeatureUpdated;
    // A forced update skips the patchline, the service broadcast and the support info, and goes
    // straight to SyncCompleted.
    if (deviceSyncBean.isForceUpdate()) {
      finishSyncProcess();
      return;
    }
    deviceSyncStatus = SyncState.StartPatchlineCleanup;
    if (deviceSyncBean.getPatchline() == null) {
      Logger.error("Received invalid patchline numbers stack");
    } else {
      VimoDataManager.getManager().updatePatchline(deviceSyncBean.getPatchline());
    }
    if (AppController.isRunningInForeground()) {
      Intent serviceIntent = new Intent("reloadServiceReceiver");
      serviceIntent.putExtra("activeService", true);
      VimoAppHelper.sendBroadcast(null, serviceIntent);
    }
    deviceSyncStatus = SyncState.StartSupportContactCleanup;
    VimoDataManager.getManager().updateCustomerSupportInfo(deviceSyncBean.getCustomerSupport());
    finishSyncProcess();
  }

  private void finishSyncProcess() {
    Logger.method(this, "finishSyncProcess");
    deviceSyncStatus = SyncState.SyncCompleted;
    if (AppController.isRunningInForeground()) {
      ViMoNetApplication.getApplication().sendBroadcast(new Intent("deviceSyncReceiver"));
    }
  }

  /**
   * With null features only the stored flags are used. Three services are always listed; buy_did
   * adds a fourth, so features lacking didNumber give three. fetchVimoSellers is written only when
   * true, so a later false leaves an earlier true stored.
   */
  public synchronized void initializeService(Features features) {
    PreferenceManager preference = PreferenceManager.getPreference();
    if(features != null) {
      boolean isPackageEnabled = (features.getPackages() != null) ? features.getPackages().isEnabled() : false;
      boolean isDidEnabled = (features.getDidNumber() != null) ? features.getDidNumber().isEnabled() : false;
      boolean isCreditEnabled = (features.getBuyCredit() != null) ? features.getBuyCredit().isEnabled() : false;
      if(features.isFetchVimoSellers()) {
        preference.addPreference("fetchVimoSellers", features.isFetchVimoSellers());
      }
      Logger.message("Buy package feature = " + isPackageEnabled);
      Logger.message("Buy number feature = " + isDidEnabled);
      Logger.message("Buy credit feature = " + isCreditEnabled);
      preference.addPreference("buy_package", isPackageEnabled);
      preference.addPreference("buy_did", isDidEnabled);
      preference.addPreference("buy_credit", isCreditEnabled);
    }

    // A new list replaces the old one, so a list a caller already got from getAvailableServices is
    // not changed.
    availableServices = new ArrayList<>();
    addService(R.string.nls_notifications, R.drawable.bs_notifications);
    addService(R.string.bs_buy_voucher, R.drawable.bs_buy_voucher);
    addService(R.string.bs_buy_credit, R.drawable.bs_topup);
    if(preference.getBoolean("buy_did")) {
      addService(R.string.bs_buy_number, R.drawable.bs_buy_number);
    }
  }

  public synchronized void updateDeviceSyncInfo(final DeviceSync deviceSyncBean, int requestId) {
    if (deviceSyncBean == null) {
      return;
    }
    PreferenceManager preference = PreferenceManager.getPreference();
    preference.addPreference("verificationStatus", deviceSyncBean.getVerificationStatus());

    // Compares the stored value before it is overwritten below: terms accepted earlier but not on
    // the server shows the terms screen when DashboardActivity is the current activity.
    if (preference.getBoolean("termsAccepted") && !deviceSyncBean.isTermsAccepted()) {
      VimoBaseActivity activity = VimoAppHelper.getHelper().getActivity();
      if (activity != null && activity instanceof DashboardActivity) {
        ((DashboardActivity) activity).showTermsAndCondition();
      }
    }

    preference.addPreference("fbPermissions", deviceSyncBean.getFbPermissions());
    preference.addPreference("termsAccepted", deviceSyncBean.isTermsAccepted());

    // Falls back to "p" when the server sends no delimiter.
    if (deviceSyncBean.getDtmfDelimiter() != null) {
      preference.addPreference("dtmfDelimiter", deviceSyncBean.getDtmfDelimiter());
    } else {
      preference.addPreference("dtmfDelimiter", "p");
    }
    VimoDataManager.getManager().setDtmfDelimiter(preference.getString("dtmfDelimiter"));

    // While a sync is in progress this returns, but the preference updates above still apply.
    if (deviceSyncStatus != SyncState.SyncNone && deviceSyncStatus != SyncState.SyncCompleted) {
      return;
    }
    deviceSyncStatus = SyncState.SyncStarted;
    if (requestId == RequestID.ServiceFirstSync.myReqId()) {
      preference.addPreference("isDeviceSync", true);
    }
    // The lock is released once the thread starts, so the later status steps and preference writes
    // happen outside it.
    new Thread() {
      @Override
      public void run() {
        if(deviceSyncBean.getVimoContactList() != null) {
          ContactsManager.getManager().addRegisteredNumbers(deviceSyncBean.getVimoContactList());
        }
        deviceSyncStatus = SyncState.StartFeatureUpdation;
        startSyncProcess(deviceSyncBean);
      }
    }.start();
  }

  public enum SyncState {
    SyncNone,
    SyncStarted,
    StartFeatureUpdation,
    FinishedFeatureUpdated,
    StartPatchlineCleanup,
    StartSupportContactCleanup,
    SyncCompleted
  }
}
