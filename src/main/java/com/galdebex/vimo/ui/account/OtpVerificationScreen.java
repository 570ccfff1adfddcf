/*
 * Runs the sign-up code check: the user types a one-time code that is sent as a
 * ServiceSignupCompleted request over the "authorization" socket component, or asks for a new code
 * by SMS or by call. Every click hides the keyboard and is then routed by view id, and network
 * requests show a loader that the ConnectionListener callbacks later dismiss. A successful
 * completion response is processed, the "authorization" component is torn down, the host activity
 * finishes, and either the dashboard or the number-picking activity opens, depending on the
 * "hasDID" preference. System back is disabled while the screen shows, so leaving goes through a
 * confirmation alert that turns back on again and clears the temporary user info.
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
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

public class OtpVerificationScreen extends VimoBaseScreen implements View.OnClickListener, ConnectionListener, AppVariables {

    /**
     * Stays null until onCreateView runs, and onClick and verify read it, so clicks can only
     * arrive after the view is built.
     */
    public EditText otpField = null;

    public OtpVerificationScreen() {
        screenName = "OtpVerificationScreen";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in contentView and reused, so the layout, fonts and click
        // listeners are set up only once even if the view is requested again.
        if (contentView == null) {

            contentView = inflater.inflate(R.layout.screen_otpverification, container, false);

            TextView title = contentView.findViewById(R.id.screenTitle);
            title.setText(R.string.ovs_sms_confirmation);
            ThemeManager.getManager().setRegularFont(title);

            ImageView btnBack = contentView.findViewById(R.id.btnBack);
            btnBack.setOnClickListener(this);

            otpField = contentView.findViewById(R.id.otpField);
            ThemeManager.getManager().setRegularFont(otpField);

            Button btnVerify = contentView.findViewById(R.id.btnVerify);
            ThemeManager.getManager().setRegularFont(btnVerify);
            btnVerify.setOnClickListener(this);

            Button btnResend = contentView.findViewById(R.id.btnResend);
            ThemeManager.getManager().setRegularFont(btnResend);
            btnResend.setOnClickListener(this);

            Button btnCallMe = contentView.findViewById(R.id.btnCallMe);
            ThemeManager.getManager().setRegularFont(btnCallMe);
            btnCallMe.setOnClickListener(this);
        }

        // Runs on every onCreateView call, outside the null check, so back stays disabled each
        // time the screen is shown; only the OK branch of onBack's alert enables it again.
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
            // The resend request carries only the base params from myParam(); its response reaches
            // the else branch of onSuccess, which just dismisses the loader.
            VimoSocketNetwork.send(VimoRequestParam.myParam(), RequestID.ServiceSendOtpViaSms, "authorization", this);
        } else if (id == R.id.btnBack) {
            onBack();
        } else {
            // any other clickable view is the call-me button
            LoaderManager.showLoader(getActivity(), getContext().getString(R.string.please_wait));
            VimoSocketNetwork.send(VimoRequestParam.myParam(), RequestID.ServiceSendOtpViaCall, "authorization", this);
        }

    }

    private void verify() {

        if (getContext() != null) {

            // Empty input is ignored silently: no loader, no request and no message is shown.
            if(otpField.getText() != null && otpField.getText().toString().length() > 0) {

                LoaderManager.showLoader(getActivity(), getContext().getString(R.string.please_wait));

                RequestParam params = VimoRequestParam.myParam();
                params.addParam("otp", otpField.getText().toString());

                VimoSocketNetwork.send(params, RequestID.ServiceSignupCompleted, "authorization", this);
            }
        }

    }

    @Override
    public void onBack() {
        Logger.method(this, "onBack");

        AlertViewManager.showAlert(new AlertViewListener() {
            @Override
            public void alertViewOkClicked() {

                if (getVimoActivity() != null) {

                    // Back is enabled before goBack so the navigation is not blocked, and the
                    // temporary user info is cleared only after the user has left the screen.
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
        }, VimoAppHelper.getString(R.string.alert), VimoAppHelper.getString(R.string.ovs_change_your_mobile_number),
                VimoAppHelper.getString(R.string.alert_yes), VimoAppHelper.getString(R.string.alert_no));
    }

    @Override
    public void onSuccess(Object response, int requestId) {

        Logger.method(this, "onSuccess");

        // Only the completion response is parsed here; resend and call responses fall to the else
        // branch.
        if (requestId == RequestID.ServiceSignupCompleted.myReqId()) {

            Object obj = VimoSocketNetwork.network().processServerResponse(response, this, requestId);

            if(obj != null) {

                ResponseHelper.processResponse(obj, requestId);
                // Runs after processResponse, so the response is consumed before the
                // "authorization" component is destroyed.
                VimoSocketNetwork.network().destroySocketComponent("authorization");

                LoaderManager.dismiss();
                if (getVimoActivity() != null) {

                    getVimoActivity().finish();

                    // Example: with "hasDID" true the user lands on DashboardActivity; with it
                    // false or unset, on GetNumberActivity.
                    if(PreferenceManager.getPreference().getBoolean("hasDID")) {
                        startActivity(new Intent(getVimoActivity(), DashboardActivity.class));
                    }
                    else {
                        startActivity(new Intent(getVimoActivity(), GetNumberActivity.class));
                    }
                }
            }
        }
        else {
            LoaderManager.dismiss();
        }
    }

    @Override
    public void onFailure(String errorMessage, int errorCode, int requestId) {
        Logger.method(this, "onFailure");
        // Logs the request id with the message, then shows the server or network message to the
        // user as it is.
        Logger.error("Request ID : " + requestId + " ==> " + errorMessage);
        LoaderManager.dismiss();
        VimoAppHelper.showToast(errorMessage);
    }

}
