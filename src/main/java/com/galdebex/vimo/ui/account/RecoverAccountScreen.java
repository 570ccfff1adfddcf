/*
 * Runs account recovery by one-time code: the user enters a code that is sent as a
 * ServiceRecoverAccount request together with the stored phone number and device id, or asks for a
 * new code by SMS or by call. Both resend requests add the phone number from VimoDataManager to
 * the base params. Every response first goes through processServerResponse; resend results appear
 * as a toast, while a recovery result is processed, the "authorization" component is torn down and
 * a fresh task is started on the dashboard or the number-picking activity. Back is disabled while
 * the screen shows and is re-enabled only by confirming the leave alert, which also clears the
 * temporary user info.
 */
package com.galdebex.vimo.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.ResponseHelper;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.get_number.GetNumberActivity;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

public class RecoverAccountScreen extends VimoBaseScreen implements View.OnClickListener, ConnectionListener {

    /**
     * Assigned in onCreateView and read by onClick and verify, so it is null until the view
     * exists.
     */
    public EditText otpField = null;

    public RecoverAccountScreen() {
        screenName = "RecoverAccountScreen";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is reused across calls, so the widgets and listeners are wired only
        // once.
        if (contentView == null) {

            contentView = inflater.inflate(R.layout.screen_reset_account, container, false);

            TextView title = contentView.findViewById(R.id.screenTitle);
            title.setText(R.string.ras_sms_confirmation);
            ThemeManager.getManager().setRegularFont(title);

            ImageView btnBack = contentView.findViewById(R.id.btnBack);
            btnBack.setOnClickListener(this);

            otpField = contentView.findViewById(R.id.otpField);
            ThemeManager.getManager().setRegularFont(otpField);

            Button btnVerify = contentView.findViewById(R.id.btnVerify);
            btnVerify.setOnClickListener(this);
            ThemeManager.getManager().setRegularFont(btnVerify);

            Button btnResend = contentView.findViewById(R.id.btnResend);
            btnResend.setOnClickListener(this);
            ThemeManager.getManager().setRegularFont(btnResend);

            Button btnCallMe = contentView.findViewById(R.id.btnCallMe);
            btnCallMe.setOnClickListener(this);
            ThemeManager.getManager().setRegularFont(btnCallMe);
        }

        // Sits outside the null check, so back is disabled again each time the view is returned;
        // onBack's OK branch is the only place that enables it.
        getVimoActivity().disableBack();
        return contentView;
    }

    @Override
    public void onClick(View view) {

        Logger.method(this, "onClick");

        VimoAppHelper.hideKeyboard(getVimoActivity(), otpField);

        int id = view.getId();
        if (id == R.id.btnVerify) {
            verify();
        } else if (id == R.id.btnResend) {
            LoaderManager.showLoader(getActivity(), getContext().getString(R.string.please_wait));
            RequestParam params = VimoRequestParam.myParam();
            // The server needs the number the code is sent to, so it comes from the stored number
            // rather than from any field on this screen.
            params.addParam("phoneno", VimoDataManager.getManager().getMyNumber());
            VimoSocketNetwork.send(params, RequestID.ServiceRecoverAccountViaSms, "authorization", this);
        } else if (id == R.id.btnBack) {
            onBack();
        } else {
            // any other clickable view is the call-me button
            LoaderManager.showLoader(getActivity(), getContext().getString(R.string.please_wait));
            RequestParam param = VimoRequestParam.myParam();
            param.addParam("phoneno", VimoDataManager.getManager().getMyNumber());
            // Same as the SMS resend but with the call request id; the response is shown as a
            // toast in onSuccess.
            VimoSocketNetwork.send(param, RequestID.ServiceRecoverAccountViaCall, "authorization", this);
        }

    }

    private void verify() {

        // An empty code does nothing; the length check comes before the context check, so it runs
        // even when the fragment is detached.
        if (otpField.getText().toString().length() != 0) {
            if (getContext() != null) {

                LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));

                // Built from a new VimoRequestParam rather than myParam(), unlike the resend
                // requests, so the recovery request carries only what the constructor sets plus
                // the four entries added below.
                RequestParam params = new VimoRequestParam();
                params.addParam("case", "recoverAccount");
                params.addParam("otp", otpField.getText().toString());
                params.addParam("phoneno", VimoDataManager.getManager().getMyNumber());
                params.addParam("deviceId", VimoDataManager.getManager().getDeviceId());
                VimoSocketNetwork.send(params, RequestID.ServiceRecoverAccount, "authorization", this);
            }
        }

    }

    @Override
    public void onBack() {
        Logger.method(this, "onBack");

        // The OK branch enables back before goBack so the navigation can proceed, then clears the
        // temporary user info once the screen is left.
        AlertViewManager.showAlert(new AlertViewListener() {
            @Override
            public void alertViewOkClicked() {

                if (getVimoActivity() != null) {

                    getVimoActivity().enableBack();

                    AlertViewManager.dismiss();
                    getVimoActivity().goBack();
                    ResponseHelper.clearTempUserInfo();
                }
            }

            @Override
            public void alertViewCancelClicked() {
                AlertViewManager.dismiss();
            }
        }, VimoAppHelper.getString(R.string.alert), VimoAppHelper.getString(R.string.ras_change_your_mobile_number),
                VimoAppHelper.getString(R.string.alert_yes), VimoAppHelper.getString(R.string.alert_no));
    }

    @Override
    public void onSuccess(Object response, int requestId) {

        Logger.method(this, "onSuccess");

        // Runs for every request id before branching, unlike the sign-up screen, so resend
        // responses are parsed too.
        Object obj = VimoSocketNetwork.network().processServerResponse(response, this, requestId);

        if (requestId == RequestID.ServiceRecoverAccountViaSms.myReqId() || requestId == RequestID.ServiceRecoverAccountViaCall.myReqId()) {

            LoaderManager.dismiss();
            // Expects the processed result for both resend ids to be a String; any other type
            // would make this cast throw.
            VimoAppHelper.showToast((String) obj);
        }
        else if (requestId == RequestID.ServiceRecoverAccount.myReqId()) {

            if(obj != null) {

                ResponseHelper.processResponse(obj, requestId);
                VimoSocketNetwork.network().destroySocketComponent("authorization");

                LoaderManager.dismiss();

                if (getVimoActivity() != null) {

                    getVimoActivity().finish();

                    if (PreferenceManager.getPreference().getBoolean("hasDID")) {
                        Intent intent = new Intent(getVimoActivity(), DashboardActivity.class);
                        // NEW_TASK together with CLEAR_TASK clears the existing task, so the new
                        // activity becomes its root and back cannot return to the recovery flow.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getVimoActivity(), GetNumberActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
            }
            else {
                // A null result keeps the user on this screen with the code still entered, so they
                // can try again.
                LoaderManager.dismiss();
            }
        }

    }

    @Override
    public void onFailure(String errorMessage, int errorCode, int requestId) {
        Logger.method(this, "onFailure");
        // Logs the request id next to the message, then dismisses the loader and shows the message
        // as a toast.
        Logger.error("Request ID : " + requestId + " ==> " + errorMessage);
        LoaderManager.dismiss();
        VimoAppHelper.showToast(errorMessage);
    }

}
