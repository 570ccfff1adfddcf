/*
 * Lets the user pick a country, stores it, and asks the server whether a service is available for
 * that country before moving on. On creation it opens a separate socket to report device
 * information, loads the country list, and then either reselects the stored country or starts a
 * background thread that guesses one. Every choice, from the popup or the guess, goes through
 * onItemSelected, which saves the codes to the data manager and preferences. The next button sends
 * the availability request. Success opens the intro screen; failure leads to the registration
 * screen, a choice alert, or a plain message.
 */
package com.galdebex.vimo.ui.oneify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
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
import com.galdebex.vimo.ui.intro.IntroActivity;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.galdebex.vimo.utils.listener.PopupListener;
import com.brivovik.contacts.model.ContactConfig;
import com.brivovik.network.NetworkManager;
import com.brivovik.network.SocketIO;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.listener.SocketListener;
import com.brivovik.network.manager.AppController;
import com.brivovik.network.model.MccMnc;
import com.brivovik.network.model.RequestInfo;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;
import java.util.Locale;

public class ChooseCountryActivity extends VimoBaseActivity implements View.OnClickListener, PopupListener, ConnectionListener {

    public ImageView countryFlag;
    public TextView countryName;
    /**
     * Filled in onCreate and read from the auto-selection thread and the UI handlers; every
     * position passed to onItemSelected indexes into it.
     */
    public ArrayList<CountryInfo> countryList;

    /**
     * Started only when no country is stored. Any click interrupts it through
     * stopAutoCountrySelection.
     */
    public Thread autoCountrySelection;
    /**
     * A separate connection used only to report device information. It is created in trackUser and
     * disconnected after the first success or failure reply.
     */
    public SocketIO socketIO = null;
    public SocketListener socketListener = new SocketListener() {
        // Sends the user-tracking request as soon as the connection opens; the reply arrives in
        // onSuccess or onFailure below.
        @Override
        public void onConnected(String module) {
            VimoRequestParam myParam = VimoRequestParam.myParam();
            RequestInfo requestInfo = new RequestInfo("ds.service.example", RequestID.ServiceTrackUser.myRpc(), 100000, 20000, myParam, null);
            socketIO.send(requestInfo);
        }

        @Override
        public void onDisconnected(String module) {

        }

        @Override
        public void onFailure(String module, String message, int rpcCode, int requestId) {
            if (socketIO != null) {
                socketIO.disconnect();
            }
        }

        @Override
        public void onSuccess(String module, Object response, int requestId) {
            Logger.message("Device information updated successfully");
            socketIO.disconnect();
        }
    };

    /**
     * Sets the otpFlow flag, which onResume removes again when this activity comes back, clears
     * stored data through ResponseHelper, and opens the intro screen. errorCode is only logged.
     */
    private void showRegistrationScreen(int errorCode) {
        Logger.method(this, "showRegistrationScreen :: code :: " + errorCode);
        PreferenceManager.getPreference().addPreference("otpFlow", true);

        // Clear OneIfy internal data
        ResponseHelper.clearOneify();

        Intent intent = new Intent(ChooseCountryActivity.this, IntroActivity.class);
        startActivity(intent);
    }

    /**
     * Stops the auto country selection thread
     */
    private void stopAutoCountrySelection() {
        // The field is cleared only when the thread was still alive. The thread checks the
        // interrupt flag once, just before it posts its choice to the UI thread.
        if (autoCountrySelection != null && autoCountrySelection.isAlive()) {
            autoCountrySelection.interrupt();
            autoCountrySelection = null;
        }
    }

    @Override
    public void onClick(View v) {
        Logger.method(this, "onClick");
        // Every click stops the guess first, so a later automatic choice does not replace what the
        // user does here.
        stopAutoCountrySelection();
        switch (v.getId()) {
            case R.id.btnNext:
                LoaderManager.showLoader(this, null);
                RequestParam requestParam = VimoRequestParam.myParam();
                // The ISO code comes from the data manager, where onItemSelected stores it.
                requestParam.addParam("isoCountryCode", VimoDataManager.getManager().getIsoCountryCode());
                requestParam.addParam("deviceToken", PreferenceManager.getPreference().getString("deviceToken"));
                // The reply comes back to this activity's onSuccess or onFailure, which dismiss
                // the loader.
                VimoSocketNetwork.send(requestParam, RequestID.ServiceOneifyAvailability, "authorization", this);
                break;

            case R.id.countryFlag:
            case R.id.countryBackground:
                // The popup reports the chosen entry through onItemSelected.
                PopupManager.showPopup(this, getString(R.string.reg_select_country), countryList, this);
                break;

            case R.id.btnSupport:
                VimoDataManager.getManager().callForSupport(this);
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_country);

        /** Inform Server about Device Information */
        trackUser();

        /** Set User Interface */
        TextView screenTitle = (TextView) findViewById(R.id.screenTitle);
        ThemeManager.getManager().setRegularFont(screenTitle);
        RelativeLayout countryBackground = (RelativeLayout) findViewById(R.id.countryBackground);
        countryBackground.setOnClickListener(this);
        countryFlag = (ImageView) findViewById(R.id.countryFlag);
        countryFlag.setOnClickListener(this);
        countryName = (TextView) findViewById(R.id.countryName);
        ThemeManager.getManager().setRegularFont(countryName);
        Button btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        String version = "ViMo v." + VimoDataManager.getAppVersionInfo();
        TextView lblVersion = ((TextView) findViewById(R.id.lblVersion));
        lblVersion.setText(version);
        TextView btnSupport = ((TextView) findViewById(R.id.btnSupport));
        btnSupport.setOnClickListener(this);

        // Load Countries
        countryList = VimoDataManager.getManager().loadCountryList();

        /** Auto select country from mcc/mnc, sim, network or locale */
        final Activity activity = this;
        // Tries sources in order: carrier MCC/MNC lookup, then network country, then SIM country,
        // then the default locale, then a fixed code. Each source is tried only when the previous
        // one left the code null or empty. Network and SIM values are used as returned, without
        // uppercasing, and the case-insensitive match below accepts them.
        autoCountrySelection = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.message("Choose Country :: Auto selection :: run");
                String isoCountryCode = null;
                String mccmnc = AppController.getMCCMNC();
                // The carrier list is scanned until the first case-insensitive match; with no
                // MCC/MNC available, the lookup is skipped.
                if (mccmnc != null) {
                    for (MccMnc mccmncValue : AppController.loadMccMncList()) {
                        if (mccmncValue.getMccmnc().equalsIgnoreCase(mccmnc)) {
                            isoCountryCode = mccmncValue.getIso().toUpperCase(Locale.ENGLISH);
                            break;
                        }
                    }
                }

                if (isoCountryCode == null || isoCountryCode.isEmpty()) {
                    TelephonyManager telephonyManager = (TelephonyManager) ChooseCountryActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        isoCountryCode = telephonyManager.getNetworkCountryIso();
                        Logger.message("CC Activity :: isoCountry from network :::: " + isoCountryCode);
                        if (isoCountryCode == null || isoCountryCode.isEmpty()) {
                            isoCountryCode = telephonyManager.getSimCountryIso();
                            Logger.message("CC Activity :: isoCountry from sim :::: " + isoCountryCode);
                        }
                    }
                }
                if (isoCountryCode == null || isoCountryCode.isEmpty()) {
                    isoCountryCode = Locale.getDefault().getCountry();
                    Logger.message("CC Activity :: isoCountry from locale :::: " + isoCountryCode);
                }
                if (isoCountryCode == null || isoCountryCode.isEmpty()) {
                    // The last fallback, so the list scan always has a non-empty code to match.
                    isoCountryCode = "AT";
                }
                // A match is applied only while the name label is still empty. No match ends at
                // index 0, and a match when a name is already shown leaves the selection as it is.
                int selectedPosition = 0;
                int position = 0;
                for (CountryInfo countryInfo : countryList) {
                    if (countryInfo.getIsoCountryCode().equalsIgnoreCase(isoCountryCode)) {
                        String cName = countryName.getText().toString().trim();
                        if (cName.length() == 0) {
                            selectedPosition = position;
                        } else {
                            selectedPosition = -1;
                        }
                        break;
                    }
                    position++;
                }
                // A tap interrupts the thread, so the user's choice is not replaced.
                if (selectedPosition == -1 || Thread.currentThread().isInterrupted()) {
                    return;
                }
                final int finalSelectedPosition = selectedPosition;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the UI thread because onItemSelected updates views; it uses
                        // the position captured during the scan.
                        CountryInfo countryInfo = countryList.get(finalSelectedPosition);
                        onItemSelected(countryInfo, finalSelectedPosition);
                    }
                });
            }
        });


        // A stored code from an earlier choice takes priority and the guessing thread is never
        // started. If the stored code matches no entry, nothing is selected.
        String preSelectedCountry = PreferenceManager.getPreference().getString("isoCountryCode");
        if (preSelectedCountry != null) {
            for (int i = 0; i < countryList.size(); i++) {
                CountryInfo countryInfo = countryList.get(i);
                if (countryInfo.getIsoCountryCode().equalsIgnoreCase(preSelectedCountry)) {
                    onItemSelected(countryInfo, i);
                    break;
                }
            }
        } else {
            autoCountrySelection.start();
        }

    }

    @Override
    public void onFailure(String message, int rpcCode, int requestId) {
        Logger.method(this, "onFailure");
        Logger.error("CC Activity :: Request ID : " + requestId + " ==> " + message);
        LoaderManager.dismiss();
        // The not-available code goes straight to registration. The error code shows an alert with
        // no OK label and the SMS string on the cancel-side button, and only that button leads to
        // registration. Any other code shows a plain message.
        if (rpcCode == EC_ONEIFY_NOT_AVAILABLE) {
            showRegistrationScreen(rpcCode);
        } else if (rpcCode == EC_ONEIFY_ERROR) {
            AlertViewManager.showAlert(new AlertViewListener() {
                @Override
                public void alertViewCancelClicked() {
                    AlertViewManager.dismiss();
                    showRegistrationScreen(rpcCode);
                }

                @Override
                public void alertViewOkClicked() {
                }
            }, null, message, null, getString(R.string.vyn_via_sms), false);
        } else {
            AlertViewManager.showAlert(message);
        }
    }

    /**
     * Looks up the country by position and ignores item, so position must index countryList. The
     * label, data manager, preferences and ContactConfig all receive the choice. The stored
     * isoCountryCode is what onCreate reselects next time and what the transfer screen sends as
     * the receiver country.
     */
    @Override
    public void onItemSelected(Object item, int position) {
        Logger.method(this, "onItemSelected");
        CountryInfo countryInfo = countryList.get(position);
        Logger.data("CC Activity :: isoCountryCode selected :: " + countryInfo.getIsoCountryCode());
        countryName.setText(countryInfo.getCountryName());
        VimoDataManager.getManager().setCountry(countryInfo.getCountryName());
        VimoDataManager.getManager().setCountryCode(countryInfo.getCountryCode());
        VimoDataManager.getManager().setIsoCountryCode(countryInfo.getIsoCountryCode());

        // Save country codes into preference
        PreferenceManager preference = PreferenceManager.getPreference();
        preference.addPreference("country", VimoDataManager.getManager().getCountry());
        preference.addPreference("countryCode", VimoDataManager.getManager().getCountryCode());
        preference.addPreference("isoCountryCode", VimoDataManager.getManager().getIsoCountryCode());
        ContactConfig.getInstance().setIsoCountryCode(VimoDataManager.getManager().getIsoCountryCode());
        // Set country flag
        int resId = getResources().getIdentifier("_" + countryInfo.getIsoCountryCode().toLowerCase(Locale.ENGLISH), "drawable", getPackageName());
        // Same flag naming as elsewhere: an underscore plus the lowercase ISO code; getIdentifier
        // returns 0 when no drawable matches.
        countryFlag.setImageResource(resId);
    }

    @Override
    public void onResume() {
        // Each return to this activity clears the otpFlow, oneified and timer preferences, so a
        // flow started from here begins without them.
        super.onResume();
        PreferenceManager.getPreference().removePreference("otpFlow");
        PreferenceManager.getPreference().removePreference("oneified");
        PreferenceManager.getPreference().removePreference("oneifyTimer");
        PreferenceManager.getPreference().removePreference("oneifyTimerStarted");
    }

    @Override
    public void onSuccess(Object result, int requestId) {
        Logger.method(this, "onSuccess");
        // The loader is dismissed before processing, whatever the result.
        LoaderManager.dismiss();
        Object response = VimoSocketNetwork.network().processServerResponse(result, this, requestId);
        if (response != null) {
            Logger.message("CC Activity :: success :: received valid response");
            // The intro screen opens only while the app is in the foreground; otherwise a valid
            // reply leaves this activity showing.
            if (AppController.isRunningInForeground()) {
                Intent intent = new Intent(ChooseCountryActivity.this, IntroActivity.class);
                startActivity(intent);
            }
        }
    }

    /** Networking */
    private void trackUser() {
        // Connects asynchronously; socketListener.onConnected then sends the tracking request.
        socketIO = new SocketIO("ds.service.example", 3010, NetworkManager.getDsComponentName(), true, socketListener);
        socketIO.connect();
    }
}
