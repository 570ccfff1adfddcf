/*
 * Lets the user type a voucher code, formatting it into dash-separated groups while typing, and
 * sends it to the server as a voucher redeem request over the socket network. The screen is the
 * ConnectionListener for that request: onSuccess shows the server's message, refreshes the balance
 * and moves on, while onFailure only dismisses the loader and shows the error. Every exit path
 * goes through removePreferenceData, then either opens the number-country flow or finishes the
 * PopupActivity with RESULT_OK, depending on the "showDidPopup" preference. The host activity must
 * be a PopupActivity, because several methods cast to it.
 */
package com.galdebex.vimo.popup.adpopup;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.InitTrans;
import com.galdebex.vimo.popup.PopupActivity;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

public class RedeemVoucherPopup extends VimoBaseScreen implements ConnectionListener {

    /**
     * This field is set in onCreateView and is read by the click handler, the text watcher and
     * reloadPage, so it must not be used before the view is created.
     */
    public EditText voucherCode;

    public RedeemVoucherPopup() {
        screenName = "RedeemVoucherPopup";
    }

    @Override
    public void onBack() {
        // Backing out also ends the whole popup activity with RESULT_OK, the same result as
        // skipping the voucher.
        removePreferenceData();
        ((PopupActivity) getVimoActivity()).finishWithResult(Activity.RESULT_OK, null);
        super.onBack();
    }

    @Override
    public void onClick(View view) {
        Logger.method(this, "onClick");
        VimoAppHelper.hideKeyboard(getVimoActivity(), voucherCode);
        // The next button redeems the code; any other click, in practice btnDontHave, skips
        // straight to nextScreen.
        if (view.getId() == R.id.btnNext) {
            if (voucherCode.getText().length() > 0) {
                LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
                RequestParam request = VimoRequestParam.myParam();
                request.addParam("voucherCode", voucherCode.getText().toString());
                // The amount is sent as 0 and the payment method is fixed to "voucher"; the value
                // of the voucher is left to the server.
                request.addParam("amount", 0);
                request.addParam("paymentMethod", "voucher");

                VimoSocketNetwork.send(request, RequestID.ServiceRedeemVoucher, this);
            } else {
                Logger.error("No voucher code entered");
            }
        } else {
            nextScreen();
        }
    }

    /**
     * Inflate view and sets required data to be show on UI.
     *
     * @param inflater           LayoutInflater Object
     * @param container          ViewGroup to inflate popup view
     * @param savedInstanceState Bundle to restore instance of view
     * @return returns inflated View
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.popup_redeem_voucher, container, false);

            TextView label = contentView.findViewById(R.id.label);
            ThemeManager.getManager().setRegularFont(label);

            voucherCode = contentView.findViewById(R.id.voucherCode);
            ThemeManager.getManager().setRegularFont(voucherCode);
            voucherCode.addTextChangedListener(new TextWatcher() {
                // This field holds the number of characters inserted by the latest edit. It is 0
                // for pure deletions, so the formatting below runs only on insertions and
                // backspacing over a dash is not undone.
                public int newCharCount;

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    newCharCount = count;
                }

                public void afterTextChanged(Editable s) {
                    // String.split drops trailing empty parts and returns an empty array for an
                    // input made only of dashes, which the length check below guards against.
                    String[] total = s.toString().split("-");
                    if (total.length > 0 && newCharCount > 0) {
                        // A fifth character in the last group gets a dash inserted before it.
                        // Typing "12345" becomes "1234-5". Once there are four groups no dash is
                        // added, so the fourth group can reach five characters.
                        if (total[total.length - 1].length() == 5 && !s.toString().endsWith("-")) {
                            if (total.length < 4) {
                                StringBuilder newString = new StringBuilder(voucherCode.getText().toString());
                                newString.insert(newString.length() - 1, "-");
                                voucherCode.setText(newString);
                                voucherCode.setSelection(voucherCode.getText().length());
                            }
                        } else if (total[total.length - 1].length() > 4 && !s.toString().endsWith("-")) {
                            StringBuilder newStringOne = new StringBuilder(total[total.length - 1]);
                            newStringOne.insert(4, "-");
                            String temp = "";
                            if (total.length > 1) {
                                temp = total[0];
                            }
                            for (int i = 1; i < total.length - 1; i++) {
                                temp = temp + "-" + total[i];
                            }
                            if (temp.length() > 0) {
                                temp = temp + "-" + newStringOne.toString();
                            } else {
                                temp = newStringOne.toString();
                            }
                            // setText runs this watcher again with a positive count, so the new
                            // last group is checked in turn. In the example, "1234-56789" is then
                            // split into "1234-5678-9". The cursor is then moved to the end.
                            voucherCode.setText(temp);
                            voucherCode.setSelection(voucherCode.getText().length());
                        }
                    }
                }
            });

            Button btnNext = contentView.findViewById(R.id.btnNext);
            ThemeManager.getManager().setRegularFont(btnNext);
            btnNext.setOnClickListener(this);

            Button btnDontHave = contentView.findViewById(R.id.btnDontHave);
            ThemeManager.getManager().setRegularFont(btnDontHave);
            btnDontHave.setOnClickListener(this);
        }
        return contentView;
    }

    /**
     * Called when retrieving error response from server on every request generation via {@link VimoSocketNetwork}.
     *
     * @param errorMessage error_msg
     * @param errCode      error_code
     * @param requestID    request id
     */
    @Override
    public void onFailure(String errorMessage, int errCode, int requestID) {
        Logger.method(this, "onFailure");
        Logger.error("Request ID : " + requestID + " ==> " + errorMessage);
        LoaderManager.dismiss();
        // The error alert needs both a message and an attached activity; otherwise only the log
        // and the dismissed loader remain.
        if (errorMessage != null && getVimoActivity() != null) {
            VimoAppHelper.showAlertView(getVimoActivity(), null, errorMessage);
        }
    }

    /**
     * Called when server sends success response via {@link VimoSocketNetwork}.
     *
     * @param o         Object received from server
     * @param requestID Request ID
     */
    @Override
    public void onSuccess(Object o, int requestID) {
        Logger.method(this, "onSuccess");
        // The raw response is turned into a model object by the network layer. A null result ends
        // handling here, with only a log entry.
        Object object = VimoSocketNetwork.network().processServerResponse(o, this, requestID);
        if (object == null) {
            Logger.error("Received null response for req id :: " + requestID);
        } else {
            LoaderManager.dismiss();
            if (object instanceof InitTrans) {
                InitTrans initTrans = (InitTrans) object;
                // The notify text takes precedence over msg for the alert shown to the user.
                if (initTrans.getNotify() != null) {
                    Logger.message("Response status :: " + initTrans.getNotify());
                    VimoAppHelper.showAlertView(getVimoActivity(), null, initTrans.getNotify());
                } else {
                    Logger.message("Response status :: " + initTrans.getMsg());
                    VimoAppHelper.showAlertView(getVimoActivity(), null, initTrans.getMsg());
                }
                if (getActivity() != null) {
                    // reloadPage changes views, so it runs directly on the main thread and is
                    // otherwise posted to the UI thread.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        reloadPage();
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadPage();
                            }
                        });
                    }
                } else {
                    Logger.error("Popup activity reference is not available to reload the screen");
                }
            } else {
                Logger.error("It is not valid voucher. (may be paysafecard voucher code");
            }
        }
    }

    /**
     * Cleans editText for voucher code, load balance, send broadcast for reload balance and invokes nextScreen method.
     */
    private void reloadPage() {
        // The field is cleared before the balance reload and the broadcast, so the redeemed code
        // is not left on screen when the popup moves on.
        voucherCode.setText("");
        SyncServiceManager.getManager().loadBalance();

        VimoAppHelper.sendBroadcast("reloadServiceReceiver", null);

        nextScreen();
    }

    /**
     * Next Screen
     */
    private void nextScreen() {
        Logger.method(this, "nextScreen");
        removePreferenceData();

        // With "showDidPopup" set, the popup stays open behind a loader while PopupActivity loads
        // countries; otherwise the popup activity finishes.
        if (PreferenceManager.getPreference().getBoolean("showDidPopup")) {
            LoaderManager.showLoader();
            ((PopupActivity) getVimoActivity()).loadCountriesForNumber();
        } else {
            Logger.message("Show did popup flag is false to show popup");
            ((PopupActivity) getVimoActivity()).finishWithResult(Activity.RESULT_OK, null);
        }
    }

    /**
     * This key is cleared on every exit path: back, skip, and successful redeem through
     * nextScreen.
     */
    private void removePreferenceData() {
        PreferenceManager.getPreference().removePreference("redeemVoucher");
    }
}
