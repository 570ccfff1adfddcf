/*
 * Collects a transfer amount for a mobile number passed in through the fragment arguments, checks
 * it, and sends the credit transfer over the socket network. onCreateView reads the "info"
 * TransferDetail and the "number" argument, fills the number, country, flag and balance views, and
 * wires the edit and next buttons. The next button checks the amount against the detail's bounds
 * and opens a confirmation alert with this screen as its listener. Its OK handler sends the
 * request, and onSuccess or onFailure closes the loader and then opens the status screen or shows
 * the error. Between onStart and onStop the screen receives balance updates.
 */
package com.galdebex.vimo.ui.module.sendcredit;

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
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.CountryInfo;
import com.galdebex.vimo.model.services.TransferDetail;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.galdebex.vimo.utils.listener.BalanceListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import java.util.Locale;

public class V2VTransferConfirmScreen extends VimoBaseScreen implements AlertViewListener, ConnectionListener, BalanceListener {

    /**
     * Assigned in onCreateView and read by onClick, alertViewOkClicked and onSuccess, so those
     * handlers depend on the view having been created first.
     */
    public EditText amount;
    /**
     * Read once from the "info" argument; its minimum gives the field hint, and its minimum and
     * maximum bound the range check in onClick.
     */
    public TransferDetail transferDetail;
    /**
     * Stays null until onCreateView finds the view, which is why didBalanceUpdated checks it
     * before writing.
     */
    public TextView lblCurrentBalance = null;

    public V2VTransferConfirmScreen() {
        this.screenName = "V2VTransferConfirmScreen";
    }

    @Override
    public void alertViewCancelClicked() {
        Logger.message("User canceled the transaction");
        AlertViewManager.dismiss();
    }

    /**
     * Runs when the confirmation alert opened from onClick is accepted. The number is read back
     * from the label, so the '+' added in onCreateView is stripped again: '+4912345' is sent as
     * '4912345'. The receiver country comes from the stored isoCountryCode preference, not from
     * the number, and the amount is sent as the raw typed text rather than the formatted cost.
     */
    @Override
    public void alertViewOkClicked() {
        Logger.message("V2VTransferConfirmScreen :: User confirmed to transfer");
        AlertViewManager.dismiss();
        TextView mobileNumber = (TextView) contentView.findViewById(R.id.mobileNumber);
        String number = mobileNumber.getText().toString();
        Logger.message("V2VTransferConfirmScreen :: Trying to transfer credit to " + number);
        // The loader stays up until onSuccess or onFailure dismisses it.
        LoaderManager.showLoader(getVimoActivity(), null);
        RequestParam myParam = VimoRequestParam.myParam();
        myParam.addParam("receiverIsoCountryCode", PreferenceManager.getPreference().getString("isoCountryCode"));
        myParam.addParam("receiverNumber", number.replace("+", ""));
        myParam.addParam("amount", amount.getText().toString());
        VimoSocketNetwork.send(myParam, RequestID.ServiceSendCredit, this);
    }

    /**
     * Called by the sync service while this screen is registered, and once directly from
     * onCreateView with the cached balance; the raw value is formatted through getCost before
     * display.
     */
    @Override
    public void didBalanceUpdated(String balance) {
        if (lblCurrentBalance != null) {
            lblCurrentBalance.setText(VimoDataManager.getManager().getCost(balance));
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click, including one that isActionButtonEvent handles
        // first.
        VimoAppHelper.hideKeyboard(getActivity());
        if (isActionButtonEvent(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.btnEdit:
                getVimoActivity().goBack();
                break;

            case R.id.btnNext:
                // An empty field does nothing: no alert is shown and no request is sent.
                if(amount.getText().toString().length() > 0) {
                    float amountInFloat;
                    try {
                        amountInFloat = Float.valueOf(amount.getText().toString());
                    } catch (NumberFormatException e) {
                        // Input that is not a number fails the range check below and shows the
                        // range alert.
                        amountInFloat = Float.NaN;
                    }
                    // Both bounds are inclusive: with a minimum of 1 and a maximum of 50, '0.5'
                    // and '51' show the range alert and '50' goes to confirmation. The "****" and
                    // "++++" placeholders in the message are replaced by the formatted minimum and
                    // maximum.
                    if (!(amountInFloat >= transferDetail.getMinAmount() && amountInFloat <= transferDetail.getMaxAmount())) {
                        String msg = VimoAppHelper.getString(R.string.v2vtcs_enter_amount_between);
                        AlertViewManager.showAlert(msg
                                .replace("****", VimoDataManager.getManager().getCost(transferDetail.getMinAmount()))
                                .replace("++++", VimoDataManager.getManager().getCost(transferDetail.getMaxAmount())));
                    } else {
                        String instr = VimoAppHelper.getString(R.string.v2vtcs_will_be_deducted_from_vimo_balance_and_transferred);
                        // This screen is the alert's listener, so OK continues in
                        // alertViewOkClicked and Cancel only dismisses the alert.
                        AlertViewManager.showAlert(this, VimoAppHelper.getString(R.string.v2vtcs_confirmation)
                                , instr.replace("****", VimoDataManager.getManager().getCost(amount.getText().toString()))
                                , "OK", "Cancel", false);
                    }
                }
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is inflated only once and kept in contentView, so returning to this screen
        // reuses the same views and reads the arguments only once.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_v2v_transfer_confirm, container, false);
            transferDetail = getArguments().getParcelable("info");

            // Action bar
            initVimoActionBar();

            lblCurrentBalance = (TextView) contentView.findViewById(R.id.lblCurrentBalance);
            // Fills the label at once from the cached balance, before any update arrives from the
            // sync service.
            didBalanceUpdated(VimoDataManager.getManager().getMyBalance());
            ThemeManager.getManager().setRegularFont(lblCurrentBalance);
            TextView mobileNumber = (TextView) contentView.findViewById(R.id.mobileNumber);
            ThemeManager.getManager().setRegularFont(mobileNumber);

            // The argument holds the number without a leading plus; one is added for display and
            // removed again before sending.
            String mobile = "+" + getArguments().getString("number");
            mobileNumber.setText(mobile);
            TextView btnEdit = (TextView) contentView.findViewById(R.id.btnEdit);
            ThemeManager.getManager().setRegularFont(btnEdit);
            btnEdit.setOnClickListener(this);

            TextView countryName = (TextView) contentView.findViewById(R.id.countryName);
            ThemeManager.getManager().setRegularFont(countryName);
            // The country list is loaded before findCountry so the lookup has data. The ISO code
            // is derived from the displayed number, and when no country matches, only the fixed
            // label is shown.
            VimoDataManager.getManager().loadCountryList();
            String isoCountryCode = ContactsManager.getManager().getIsoCode(mobile);
            CountryInfo countryInfo = VimoDataManager.getManager().findCountry(isoCountryCode);
            if (countryInfo != null) {
                countryName.setText(countryInfo.getCountryName() + ", ViMo");
            } else {
                countryName.setText("ViMo");
            }
            ImageView countryFlag = (ImageView) contentView.findViewById(R.id.countryFlag);
            // The flag drawable is looked up by name: an underscore plus the lowercase ISO code,
            // so 'DE' gives '_de'. getIdentifier returns 0 when no such drawable exists.
            int resId = getContext().getResources().getIdentifier("_" + isoCountryCode.toLowerCase(Locale.ENGLISH), "drawable", getContext().getPackageName());
            countryFlag.setImageResource(resId);

            TextView label = (TextView) contentView.findViewById(R.id.label);
            ThemeManager.getManager().setRegularFont(label);
            amount = (EditText) contentView.findViewById(R.id.amount);
            // The hint shows the formatted minimum amount in place of "****".
            amount.setHint(getString(R.string.v2vtcs_minimum).replace("****", VimoDataManager.getManager().getCost(transferDetail.getMinAmount())));
            ThemeManager.getManager().setRegularFont(amount);

            Button btnNext = (Button) contentView.findViewById(R.id.btnNext);
            ThemeManager.getManager().setRegularFont(btnNext);
            btnNext.setOnClickListener(this);
        }

        return contentView;
    }

    /**
     * Every failed request closes the loader and shows the server message as a plain alert.
     */
    @Override
    public void onFailure(String message, int rpcCode, int requestId) {
        Logger.method(this, "onFailure");
        Logger.error("Request ID : " + requestId + " ==> " + message);
        LoaderManager.dismiss();
        AlertViewManager.showAlert(message);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so balance callbacks reach this screen only while
        // it is started.
        SyncServiceManager.getManager().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        SyncServiceManager.getManager().removeListener(this);
    }

    @Override
    public void onSuccess(Object result, int requestId) {
        Logger.method(this, "onSuccess");
        // A null result from processServerResponse is treated as invalid and only logged; the
        // loader is closed in both cases.
        Object response = VimoSocketNetwork.network().processServerResponse(result, this, requestId);
        LoaderManager.dismiss();
        if (response != null) {

            /** Get Latest credit */
            SyncServiceManager.getManager().loadBalance();

            TextView mobileNumber = (TextView) contentView.findViewById(R.id.mobileNumber);
            Bundle bundle = new Bundle();
            bundle.putString("number", mobileNumber.getText().toString());
            // The status screen receives the displayed number with its plus and the amount already
            // formatted through getCost.
            bundle.putString("amount", VimoDataManager.getManager().getCost(amount.getText().toString()));
            SendCreditStatusScreen screen = new SendCreditStatusScreen();
            screen.setArguments(bundle);
            addScreen(screen);
        } else {
            Logger.error("V2v transfer confirm screen :: Received invalid response");
        }
    }
}
