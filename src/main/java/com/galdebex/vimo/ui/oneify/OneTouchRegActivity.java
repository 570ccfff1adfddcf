/*
 * Runs one-touch number verification. Once CALL_PHONE permission is granted, it asks the server to
 * start a job, then places a native call to the number stored under "oneifyPhone". When the
 * activity resumes after the call, it shows a verification view with a 30-second countdown. When
 * the countdown ends, it asks the server for the job's result: a positive result opens
 * ConfirmNumberActivity, otherwise an SMS fallback is enabled. State survives pauses in
 * preferences: "oneified" marks a placed call, "oneifyTimer" holds the elapsed seconds and
 * "oneifyTimerStarted" marks a started countdown. The SMS and manual buttons, and one init failure
 * case, leave for the OTP registration flow instead.
 */
package com.galdebex.vimo.ui.oneify;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PermissionManager;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.oneify.CheckOneify;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.ResponseHelper;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.account.RegistrationActivity;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.manager.AppController;
import com.brivovik.network.model.RequestParam;

public class OneTouchRegActivity extends VimoBaseActivity implements View.OnClickListener, CallPopupListener, ConnectionListener {
    /**
     * Shown before a call is placed; it swaps with verificationContainer, which stays GONE until
     * updateUi first runs.
     */
    public RelativeLayout defaultContainer = null;
    public RelativeLayout verificationContainer = null;
    /**
     * Looked up only in updateUi; progress moves 3 per elapsed second, so 30 seconds reach 90 and
     * the end of the countdown forces 100.
     */
    public ProgressBar progressBar = null;
    /**
     * Also looked up only in updateUi; it shows the countdown and stays disabled until
     * enableSmsVerification runs.
     */
    public TextView btnVerifyViaSms = null;
    /**
     * Null until startTimer creates one; onPause cancels it and sets it back to null.
     */
    public MyCountUpTimer countUpTimer;
    /**
     * Full countdown length in seconds; with the factor of 3 used for progress, 30 seconds span 0
     * to 90 of the bar.
     */
    public int totalSeconds = 30;
    /*-----------------------------------------------------------------*/
    @Override
    public void onCreate(Bundle savedInst) {
        super.onCreate(savedInst);
        setContentView(R.layout.activity_one_touch_reg);

        //Initialize
        defaultContainer = this.findViewById(R.id.defaultContainer);
        verificationContainer = this.findViewById(R.id.verificationContainer);

        final TextView screenTitle = this.findViewById(R.id.screenTitle);
        ThemeManager.getManager().setRegularFont(screenTitle);

        Button btnRegister = this.findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(this);

        //Manual verification button
        TextView btnVerifyManually = this.findViewById(R.id.btnVerifyManually);
        btnVerifyManually.setOnClickListener(this);

        //Version number
        final String strLabel = "ViMo v." + VimoDataManager.getAppVersionInfo();
        TextView lblVersion = this.findViewById(R.id.lblVersion);
        lblVersion.setText(strLabel);

        //Support button
        TextView btnSupport = this.findViewById(R.id.btnSupport);
        btnSupport.setOnClickListener(this);

        //Check the one touch state
        if (PreferenceManager.getPreference().getBoolean("oneified")){
            // A call placed earlier puts the screen straight into the verification view.
            updateUi();
        }
    }
    /*-----------------------------------------------------------------*/
    @Override
    public void onResume() {
        super.onResume();
        Logger.method(this, "onResume");
        // A stored "oneifyIsReg" entry takes priority, moving on to confirmation with its value as
        // the recovery flag; otherwise a placed call restores or starts the verification view,
        // e.g. when coming back from the native call.
        if (PreferenceManager.getPreference().contains("oneifyIsReg")){
            showConfirmationScreen(PreferenceManager.getPreference().getBoolean("oneifyIsReg"));
        }else if (PreferenceManager.getPreference().getBoolean("oneified")){
            updateUi();
        }
    }
    /*-----------------------------------------------------------------*/
    @Override
    public void onPause() {
		super.onPause();
        Logger.method(this, "onPause");
        if (PreferenceManager.getPreference().getBoolean("oneified")){
            //Handle timer
            if (countUpTimer == null || progressBar.getProgress() <= 2){
                if (countUpTimer != null){ countUpTimer.cancel(); countUpTimer = null; }
                disableVerifyingLayout();
            }else{
                //Store elapsed seconds in preference
                final int elapsedTime = progressBar.getProgress() / 3;
                PreferenceManager.getPreference().addPreference("oneifyTimer", elapsedTime);

                // The countdown is cancelled rather than left running while paused; updateUi
                // restarts it from the stored value on resume.
                countUpTimer.cancel();
                countUpTimer = null;
            }
        }else{
            Logger.message("onPause :: Oneify is not started");
            // A pause before any call was placed always returns to the default view.
            disableVerifyingLayout();
        }
    }
    /*-----------------------------------------------------------------*/
    private void otpFlow(){
    	//Otp flow needs to be initiated
        PreferenceManager.getPreference().addPreference("otpFlow", true);

        //Initiate OTP flow
        final Intent intent = new Intent(this, RegistrationActivity.class);
        // The "otpFlow" flag is stored just before RegistrationActivity starts, and this activity
        // finishes so it is not left underneath.
        startActivity(intent);
        finish();
    }
    /*-----------------------------------------------------------------*/
    private void clearTouchTimer(){
        Logger.method(this, "clearTouchTimer");
		
		//Disable the verifying layout
        disableVerifyingLayout();

        //Cancel the existing counter
        if (countUpTimer != null){ countUpTimer.cancel(); }
        // Removing these keys stops onResume from restoring the verification view; the
        // "oneifyJobId" and "oneifyPhone" entries are not touched here.
        PreferenceManager.getPreference().removePreference("oneified");
        PreferenceManager.getPreference().removePreference("oneifyTimer");
        PreferenceManager.getPreference().removePreference("oneifyTimerStarted");
    }
    /*-----------------------------------------------------------------*/
    @Override
    public void onBackPressed() {
        // The countdown and one-touch state are cleared before super handles back, so a later
        // visit starts from the default view.
        clearTouchTimer();

        //Clear one-touch response
        ResponseHelper.clearOneify();

        super.onBackPressed();
    }
    /*-----------------------------------------------------------------*/
    private void showConfirmationScreen(boolean regComplete){
        final Intent intent = new Intent(this, ConfirmNumberActivity.class);
        // NEW_TASK with CLEAR_TASK replaces the whole task, so back from the confirmation screen
        // cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // regComplete true makes ConfirmNumberActivity run recovery instead of registration.
        intent.putExtra("isRecovery", regComplete);
        startActivity(intent);
        finish();
    }
    /*-----------------------------------------------------------------*/
    private void updateUi(){
        Logger.method(this, "updateUi");
        // GONE means the view was reset, so it is built and a full 30-second countdown starts;
        // otherwise the view is already up and the countdown resumes from the stored elapsed
        // seconds.
        if (verificationContainer.getVisibility() == View.GONE){
            Logger.message("updateUi :: Verification container is not visible");
            //Make verification layout visible
            defaultContainer.setVisibility(View.INVISIBLE);
            verificationContainer.setVisibility(View.VISIBLE);

            final TextView screenTitle = this.findViewById(R.id.screenTitle);
            ThemeManager.getManager().setRegularFont(screenTitle);

            //Back button
            final ImageView btnBack = this.findViewById(R.id.btnBack);
            btnBack.setOnClickListener(this);

            //Handle timer
            progressBar = this.findViewById(R.id.progressBar);
            btnVerifyViaSms = this.findViewById(R.id.btnVerifyViaSms);
            btnVerifyViaSms.setOnClickListener(this);
            btnVerifyViaSms.setEnabled(false);

            //Version label
            final String strLabel = "ViMo v." + VimoDataManager.getAppVersionInfo();
            final TextView lblVersion = this.findViewById(R.id.lblVersion1);
            lblVersion.setText(strLabel);

            //Support button
            final TextView btnSupport = this.findViewById(R.id.btnSupport1);
            btnSupport.setOnClickListener(this);

            //Start timer
            startTimer(totalSeconds);
        }else {
            //Existing timer is continuing
            int elapsedTime = PreferenceManager.getPreference().getInteger("oneifyTimer");
            // A negative stored value is treated as not started.
            if (elapsedTime < 0){
                Logger.message("updateUi :: Oneify is not started");
                disableVerifyingLayout();
            }else if (elapsedTime <= totalSeconds && PreferenceManager.getPreference().getBoolean("oneifyTimerStarted")){
                final int remainingTime = totalSeconds - elapsedTime;
                startTimer(remainingTime);
            }else{
                Logger.message("updateUi :: Oneify timer is completed");
            }
        }
    }
    /*-----------------------------------------------------------------*/
    @Override
    public void onClick(View v) {
        Logger.method(this, "onClick");
        switch (v.getId()){
            case R.id.btnVerifyManually:
            // Both buttons leave one-touch for OTP verification, clearing the saved one-touch
            // response first.
            case R.id.btnVerifyViaSms: {
                ResponseHelper.clearOneify();   //Clear one-touch response
                otpFlow(); //Otp Verification
                break;
            }
            case R.id.btnRegister:{
                    String[] permission = { Manifest.permission.CALL_PHONE };
                    if (!PermissionManager.getInstance().hasPermissions(this, permission)) {
                        Logger.message("OneTouch :: onClick :: Requesting for Phone permission");
                        // The answer arrives in onRequestPermissionsResult, which sends the init
                        // request if permission is granted.
                        ActivityCompat.requestPermissions(this, permission, PERMISSIONS_REQUEST_PHONE);
                    }else{
                        verificationCall();
                    }
                break;
            }
            case R.id.btnBack:{
                Logger.message("onClick :: pressed back button");
                // Unlike onBackPressed, this keeps the activity open and returns to the default
                // view.
                clearTouchTimer();
                break;
            }
            case R.id.btnSupport:
            case R.id.btnSupport1:{
                VimoDataManager.getManager().callForSupport(this);
                break;
            }
        }
    }
    /*-----------------------------------------------------------------*/
    private void disableVerifyingLayout(){
        Logger.method(this, "disableVerifyingLayout");
        defaultContainer.setVisibility(View.VISIBLE);
        verificationContainer.setVisibility(View.GONE);
    }
    /*-----------------------------------------------------------------*/
    private void enableSmsVerification(){
        Logger.method(this, "enableSmsVerification");
        // Reached only when a countdown runs out, when the status check fails, or when the job is
        // not confirmed.
        btnVerifyViaSms.setEnabled(true);
        btnVerifyViaSms.setText(R.string.vyn_via_sms);
        btnVerifyViaSms.setBackgroundResource(R.drawable.corner_green);
        // From API 23 the color comes through ContextCompat; older levels use the deprecated
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            btnVerifyViaSms.setTextColor(ContextCompat.getColor(this, R.color.green_color));
        } else if (getResources() != null){
            btnVerifyViaSms.setTextColor(getResources().getColor(R.color.green_color));
        }
    }
    /*-----------------------------------------------------------------*/
    private void startTimer(int exp_time){
        Logger.method(this, "startTimer");
        // Cancelling first keeps two countdowns from updating the same views.
        if (countUpTimer != null){
            countUpTimer.cancel();
        }

        // Zero means the countdown already ran out while paused, so the end state is shown without
        // a timer; unlike onFinish, this path sends no status check.
        if(exp_time == 0){
            progressBar.setProgress(100);
            final String strTmp = getString(R.string.vyn_via_sms_sec, totalSeconds);
            btnVerifyViaSms.setText(strTmp);
            enableSmsVerification();
        }else {
            Logger.message("OneTouch :: Starting oneify timer :: seconds :: "+exp_time);
            //Start timer
            PreferenceManager.getPreference().addPreference("oneifyTimerStarted", true);
            // CountDownTimer takes milliseconds: 18 seconds become 18000 ms, with a tick every
            // 1000 ms.
            countUpTimer = new MyCountUpTimer(exp_time * 1000, 1000L);
            countUpTimer.start();
        }
    }
    /*-----------------------------------------------------------------*/
    private void verificationCall(){
        Logger.method(this, "verificationCall");
        //Init oneify register request
        LoaderManager.showLoader(this, null);
        RequestParam reqParam = VimoRequestParam.myParam();
        reqParam.addParam("isoCountryCode", VimoDataManager.getManager().getIsoCountryCode());
        reqParam.addParam("deviceToken", PreferenceManager.getPreference().getString("deviceToken"));
        // The reply is handled in onSuccess or onFailure under ServiceOneifyInitRegister.
        VimoSocketNetwork.send(reqParam, RequestID.ServiceOneifyInitRegister, "authorization", this);
    }
    /*-----------------------------------------------------------------------------------------*/
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.method(this, "onRequestPermissionsResult :: requestCode :: "+requestCode);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_PHONE: {
                // Neither an empty result array nor a denial places the call, so the user can tap
                // the button again.
                if (grantResults.length == 0) {
                    //If request is cancelled, the result arrays are empty.
                    Logger.error("OneTouch :: Grant Result is empty");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.message("OneTouch :: Permission Granted for native phone call");
                    verificationCall();
                } else {
                    //Permission denied
                    Logger.error("OneTouch :: Permission denied for native phone call");
                }
                break;
            }
        }
    }
    /*-----------------------------------------------------------------*/
    @Override
    public void dismissedWithOk() {
        // Callback from CallPopupListener; it dials the number stored under "oneifyPhone".
        Logger.method(this, "dismissedWithOk");
        final String strNumber = PreferenceManager.getPreference().getString("oneifyPhone");
        VimoAppHelper.getHelper().makeNativeCall(strNumber);
    }
    /*-----------------------------------------------------------------*/
    @Override
    public void onFailure(String strMessage, int httpCode, int reqId) {
        Logger.method(this, "onFailure");
        Logger.error("OneTouch :: Request ID : " +reqId +" ==> "+ strMessage);
        LoaderManager.dismiss();

        // For init failures with the one-touch error code, a dialog offers a cancel button
        // labelled for SMS that leaves for the OTP flow; its OK handler does nothing here.
        if (reqId == RequestID.ServiceOneifyInitRegister.myReqId()){
            if (httpCode == EC_ONEIFY_ERROR){
                AlertViewManager.showAlert( new AlertViewListener() {
                    @Override
                    public void alertViewOkClicked() {

                    }

                    @Override
                    public void alertViewCancelClicked() {
                        AlertViewManager.dismiss();

                        //Clear one-touch response
                        ResponseHelper.clearOneify();
                        otpFlow();
                    }
                }, null, strMessage, null, getString(R.string.vyn_via_sms), false);
            }else{
                AlertViewManager.showAlert(strMessage);
            }
        }else{
            // The status check is the only other request sent, so its failure enables the SMS
            // button as the fallback.
            AlertViewManager.showAlert(strMessage);
            enableSmsVerification();
        }
    }
    /*---------------------------------------------------------------*/
    @Override
    public void onSuccess(Object o, int reqId) {
        Logger.method(this, "onSuccess");
        LoaderManager.dismiss();
        // A null result means the reply was not usable, and nothing else happens.
        final Object response = VimoSocketNetwork.network().processServerResponse(o, this, reqId);
        if (response != null) {
            Logger.message("OneTouch :: success :: received valid response :: req id :: "+reqId);
            if (reqId == RequestID.ServiceOneifyInitRegister.myReqId()) {
                Logger.message("OneTouch :: success :: received valid response for init oneify register");
                //Init register Oneify api call success
                //Save the response
                ResponseHelper.processResponse(response, reqId);

                //Start native call for one-touch
                PreferenceManager.getPreference().addPreference("oneified", true);
                final String strNumber = PreferenceManager.getPreference().getString("oneifyPhone");
                VimoAppHelper.getHelper().makeNativeCall(strNumber);
            }else {
                Logger.message("OneTouch :: success :: received valid response for check oneify register");
                //Check oneify result success
                //Stop timer if started
                if (countUpTimer != null) {
                    countUpTimer.cancel();
                }

                CheckOneify oneify = (CheckOneify)response;
                // The returned flag picks the path: true moves on to confirmation with the
                // registered flag, false enables SMS.
                final boolean oneified = ResponseHelper.saveOneifyInfo(oneify.getIsoCountryCode(), oneify.getNumber(), oneify.isRegistered());

                if (oneified){
                    // While the app is in the background, no screen is opened here.
                    if (AppController.isRunningInForeground()) {
                        //Show Confirm Screen
                        showConfirmationScreen(oneify.isRegistered());
                    }
                }else{
                    enableSmsVerification();
                }
            }
        }
    }
    /*-----------------------------------------------------------------*/

    private void checkVerificationStatus(){
        Logger.method(this, "checkVerificationStatus");
        //Remove stored one-touch timer value
        PreferenceManager.getPreference().removePreference("oneifyTimer");

        /*------------------------------------------------------------*/
        LoaderManager.showLoader(this, null);
        RequestParam param = VimoRequestParam.myParam();
        // The stored job id is the only parameter; the reply reaches onSuccess in its check
        // branch, or onFailure.
        param.addParam("jobId", PreferenceManager.getPreference().getString("oneifyJobId"));
        VimoSocketNetwork.send(param, RequestID.ServiceOneifyCheckRegister, "authorization", this);
    }
    /*-----------------------------------------------------------------*/
    public class MyCountUpTimer extends CountDownTimer {
        /**
         * startTime is the remaining duration in milliseconds and interval the tick period.
         */
        public MyCountUpTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            // The last-second tick already sets 100 and sends the check, so onFinish sends it only
            // when that tick did not happen.
            if (progressBar.getProgress() < 100){
                progressBar.setProgress(100);
                checkVerificationStatus();
            }
        }
        //---------------------------------
        @Override
        public void onTick(long millisUntilFinished) {
            Logger.method(this, "onTick :: "+millisUntilFinished);
            // Elapsed time is measured against the full 30 seconds even on resume: with 18000 ms
            // remaining, a first tick near 17990 ms leaves 17 whole seconds, so elapsed is 13, the
            // text shows 17 and progress is 39.
            final int elapsedTime = (int)(totalSeconds - (millisUntilFinished / 1000));
            final String strTmp = getString(R.string.vyn_via_sms_sec, (totalSeconds -elapsedTime));

            btnVerifyViaSms.setText(strTmp);
            int progressVal = elapsedTime * 3;
            // This holds only on a tick with under one second left; that tick or onFinish triggers
            // the status check.
            if (elapsedTime == totalSeconds){
                progressVal = 100;
                //Now check registration status
                checkVerificationStatus();
            }

            // Animated setProgress is available only from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress(progressVal, true);
            }else {
                progressBar.setProgress(progressVal);
            }
        }
    }
}
