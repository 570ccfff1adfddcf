/*
 * Shows the phone number found by the one-touch step so the user can confirm it. Depending on the
 * "isRecovery" intent extra, confirming either completes registration or starts account recovery.
 * onCreate reads the country code, number and ISO code from PreferenceManager, fills the flag,
 * code and number views, and wires the buttons. A register tap sends one of two socket requests
 * with this activity as the listener. onSuccess then either puts a RecoverAccountScreen fragment
 * over the form, or stores the returned UserInfo and opens the dashboard, with clearOneifyData
 * dropping the stored one-touch entries along the way.
 */
package com.galdebex.vimo.ui.oneify;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.info.UserInfo;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.ResponseHelper;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.account.RecoverAccountScreen;
import com.galdebex.vimo.ui.account.RegistrationActivity;
import com.galdebex.vimo.utils.AppVariables;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.manager.AppController;
import com.brivovik.network.model.RequestParam;
import com.brivovik.sipmno.SipVariables;

import java.util.Locale;

public class ConfirmNumberActivity extends VimoBaseActivity implements View.OnClickListener, ConnectionListener, SipVariables, AppVariables {
    /**
     * Holds the main form; it is hidden while a fragment screen is shown over it and shown again
     * when the fragment back stack empties.
     */
    public RelativeLayout viewHolder = null;
    public TextView countryCode = null;
    public EditText phoneNumber = null;
    /**
     * Set from the intent extra in onCreate; true keeps the number editable, hides the Change
     * button and makes the main button start recovery instead of registration.
     */
    public boolean isRecovery = false;
    /*-----------------------------------------------------------------*/
    @Override
    public void onCreate(Bundle savedInst) {
        super.onCreate(savedInst);
        setContentView(R.layout.activity_confirm_number);

        viewHolder = this.findViewById(R.id.viewHolder);

        final TextView screenTitle = this.findViewById(R.id.screenTitle);
        ThemeManager.getManager().setRegularFont(screenTitle);

        final TextView lblLabel = this.findViewById(R.id.label);
        ThemeManager.getManager().setRegularFont(lblLabel);

        // Defaults to false when the extra is absent, which selects the registration texts.
        isRecovery = getIntent().getBooleanExtra("isRecovery", false);
        if (isRecovery){
            screenTitle.setText(R.string.ra_recovery_account);
            lblLabel.setText(R.string.ra_plz_confirm_if_this_is_your_phone_no);
        } else {
            screenTitle.setText(R.string.cyn_confirm_ur_no);
            lblLabel.setText(R.string.cyn_plz_confirm_ur_no_to_continue);
        }

        /*-----------------*/
        int imgId = getResources().getIdentifier("_" + PreferenceManager.getPreference().getString("isoCountryCode").toLowerCase(Locale.ENGLISH), "drawable", getPackageName());
        ImageView countryFlag = this.findViewById(R.id.countryFlag);
        countryFlag.setImageResource(imgId);
        /*-----------------*/

        countryCode = this.findViewById(R.id.countryCode);
        ThemeManager.getManager().setRegularFont(countryCode);

        phoneNumber = this.findViewById(R.id.phoneNumber);
        if (!isRecovery){
            // In registration mode the number is shown read-only; only recovery lets the user edit
            // it.
            phoneNumber.setEnabled(false);
        }

        final String strCountryCode = PreferenceManager.getPreference().getString("countryCode");
        final String strPhoneNo = PreferenceManager.getPreference().getString("number");

        //Save phone number
        VimoDataManager.getManager().setMyNumber(strPhoneNo);

        // The stored number is expected to start with the country code, which is cut off for
        // display: code "12" and number "12345678" show "345678". A number shorter than the code
        // makes substring throw.
        phoneNumber.setText(strPhoneNo.substring(strCountryCode.length()));

        // The "+ " prefix is for display only; onClick strips the plus sign and trims the space
        // when it rebuilds the full number.
        final String strTmp = "+ " + strCountryCode;
        countryCode.setText(strTmp);

        /*----------------------------Terms & policy ----*/
        TextView termsAndPolicy = this.findViewById(R.id.btnTermsAndCondition);
        ThemeManager.getManager().setRegularFont(termsAndPolicy);
        // The translated sentence carries "****" and "++++" markers, which are replaced by anchor
        // tags pointing at the policy and terms URLs.
        String terms_policy = "<html>" + getString(R.string.reg_i_agree)
                .replace("****", "<a href=\""+ VimoDataManager.getPolicyUrl()+"\">"+getString(R.string.reg_privacy)+"</a>")
                .replace("++++", "<a href=\""+ VimoDataManager.getTermsAndConditionUrl()+"\">"+getString(R.string.reg_terms_condition)+"</a>")
                + "</html>";
        // The two-argument Html.fromHtml exists from API 24; older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            termsAndPolicy.setText(Html.fromHtml(terms_policy, Html.FROM_HTML_MODE_LEGACY));
        }else{
            termsAndPolicy.setText(Html.fromHtml(terms_policy));
        }
        // Without LinkMovementMethod the anchors render as styled text, but tapping them opens
        // nothing.
        termsAndPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        /*----------------------------*/

        Button btnRegister = this.findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(this);

        Button btnChange = this.findViewById(R.id.btnChange);

        //If called from recover account screen, then hide the "Change" button
        if (isRecovery){
            btnRegister.setText(R.string.ra_verify);
            // GONE rather than disabled so the button takes no space; its click listener is never
            // set in recovery mode.
            btnChange.setVisibility(View.GONE);
        } else {
            btnChange.setOnClickListener(this);
        }

        //Version number
        final String strLabel = "ViMo v." + VimoDataManager.getAppVersionInfo();
        TextView lblVersion = this.findViewById(R.id.lblVersion);
        lblVersion.setText(strLabel);

        //Support button
        TextView btnSupport = this.findViewById(R.id.btnSupport);
        btnSupport.setOnClickListener(this);
    }
    /*-----------------------------------------------------------------*/
    private void clearOneifyData(){
        //Remove oneify data
        PreferenceManager.getPreference().removePreference("oneifyIso");
        // Called when the user picks another number, before the recovery request is sent and after
        // registration succeeds, so the one-touch job and its result are dropped once this screen
        // has acted on them.
        PreferenceManager.getPreference().removePreference("oneifyPhone");
        PreferenceManager.getPreference().removePreference("oneifyJobId");
        PreferenceManager.getPreference().removePreference("oneifyExp");
        PreferenceManager.getPreference().removePreference("oneifyIsReg");
    }/*---------------------------------------------------------------*/
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super has already popped a fragment if there was one; once none remain, the form hidden
        // by updateActivity or onSuccess is shown again.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0){
            if (viewHolder != null){
                viewHolder.setVisibility(View.VISIBLE);
            }
        }
    }
/*-------------------------------------------------------------------*/
    @Override
    public void updateActivity(Object data) {
        if (viewHolder != null){
            // INVISIBLE keeps the form's layout space while a fragment screen is on top.
            viewHolder.setVisibility(View.INVISIBLE);
        }
    }

    /*------------------------------------------------------------------*/
    @Override
    public void onClick(View v) {
        Logger.method(this, "onClick");
        switch (v.getId()) {
            // This case is reached only in registration mode, since the listener is set only
            // there.
            case R.id.btnChange: {
                //Remove all oneify data
                clearOneifyData();

                //Go back to registration screen
                Logger.message("Confirm Number Activity :: User want to use different number for registration");
                final Intent intent = new Intent(this, RegistrationActivity.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.btnRegister: {
                if (isRecovery) {
                    // An empty number field stops here with only a log entry; no request is sent
                    // and nothing is shown to the user.
                    if (phoneNumber.getText().length() == 0) {
                        Logger.error("Confirm Number Activity :: Invalid number entered :: " + phoneNumber.getText());
                        return;
                    }
                    // Rebuilds the full number from the visible code: "+ 12" becomes "12", and
                    // with "345678" typed the result is "12345678".
                    final String strPhoneNo = countryCode.getText().toString().replace("+", "").trim() + phoneNumber.getText().toString();

                    //Save phone number
                    PreferenceManager.getPreference().addPreference("number", strPhoneNo);
                    VimoDataManager.getManager().setMyNumber(strPhoneNo);
                    Logger.message("Confirm Number Activity :: Modified number is :: " + phoneNumber.getText());

                    // Read before clearOneifyData, which removes this key, because the request
                    // below still needs the job id.
                    final String strJobId = PreferenceManager.getPreference().getString("oneifyJobId");

                    //Remove all oneify data
                    clearOneifyData();

                    //Recovery flow. So lets initiate the otp flow
                    Logger.message("Confirm Number Activity :: Going to recovery flow to verify the called number");
                    LoaderManager.showLoader(this, null);
                    RequestParam reqParam = VimoRequestParam.myParam();
                    reqParam.addParam("jobId", strJobId);
                    reqParam.addParam("case", "recoverAccount");
                    // Reads back the number saved just above, so it equals strPhoneNo.
                    reqParam.addParam("number", PreferenceManager.getPreference().getString("number"));
                    VimoSocketNetwork.send(reqParam, RequestID.ServiceRecoverAccountOtp, "authorization", this);
                } else {
                    Logger.message("Confirm Number Activity :: Confirming called number");

                    //Confirm number and create account
                    LoaderManager.showLoader(this, null);
                    RequestParam reqParam = VimoRequestParam.myParam();
                    // The number field is disabled in this mode, so the request uses the stored
                    // values unchanged.
                    reqParam.addParam("jobId", PreferenceManager.getPreference().getString("oneifyJobId"));
                    reqParam.addParam("phoneno", PreferenceManager.getPreference().getString("number"));
                    reqParam.addParam("isoCountryCode", PreferenceManager.getPreference().getString("isoCountryCode"));
                    VimoSocketNetwork.send(reqParam, RequestID.ServiceOneifyCompleteRegister, "authorization", this);
                }
                break;
            }
            case R.id.btnSupport:{
                VimoDataManager.getManager().callForSupport(this);
                break;
            }
        }
    }
    /*-------------------------------------------------------*/
    @Override
    public void onFailure(String strMessage, int httpCode, int reqId) {
        Logger.method(this, "onFailure");
        Logger.error("Request ID : " +reqId +" ==> "+ strMessage);
        // The loader shown in onClick is dismissed on every failure, whichever request failed.
        LoaderManager.dismiss();
        AlertViewManager.showAlert(strMessage);
    }
    /*---------------------------------------------------------------*/
    @Override
    public void onSuccess(Object o, int reqId) {
        Logger.method(this, "onSuccess");
        LoaderManager.dismiss();
        // A null result means the reply was not usable, and nothing further happens; the loader is
        // already gone.
        final Object response = VimoSocketNetwork.network().processServerResponse(o, this, reqId);
        if (response != null){
            if (reqId == RequestID.ServiceRecoverAccountOtp.myReqId()){
                //Process response
                ResponseHelper.processResponse(response, reqId);

                // Hides the form and pushes the recovery fragment; onBackPressed shows the form
                // again when that fragment is popped.
                viewHolder.setVisibility(View.INVISIBLE);
                addScreen(new RecoverAccountScreen());
            }else{
                // Any reply other than recovery is treated as the account from
                // ServiceOneifyCompleteRegister, the only other request this activity sends.
                final UserInfo userInfo = (UserInfo) response;

                PreferenceManager prefHelper = PreferenceManager.getPreference();
                // Each value is written to preferences here and to the in-memory VimoDataManager
                // below, so both copies match.
                prefHelper.addPreference("token", userInfo.getToken());
                prefHelper.addPreference("userId", userInfo.getUserId());
                prefHelper.addPreference("planId", userInfo.getPlanId());
                prefHelper.addPreference("referralId", userInfo.getReferralId());
                prefHelper.addPreference("currency", userInfo.getCurrency());
                prefHelper.addPreference("dtmfDelimiter", userInfo.getDtmfDelimiter());
                prefHelper.addPreference("termsAccepted", true);

                //Update in data manager
                VimoDataManager.getManager().setToken(userInfo.getToken());
                VimoDataManager.getManager().setUserId(userInfo.getUserId());
                VimoDataManager.getManager().setPlanId(userInfo.getPlanId());
                VimoDataManager.getManager().setReferralId(userInfo.getReferralId());
                VimoDataManager.getManager().setCurrency(userInfo.getCurrency());
                VimoDataManager.getManager().setDtmfDelimiter(userInfo.getDtmfDelimiter());

                //Now if success, remove oneify data
                clearOneifyData();

                // The dashboard opens only while the app is in the foreground; otherwise this
                // screen stays, with the account data already stored.
                if (AppController.isRunningInForeground()) {
                    final Intent intent = new Intent(this, DashboardActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

}
