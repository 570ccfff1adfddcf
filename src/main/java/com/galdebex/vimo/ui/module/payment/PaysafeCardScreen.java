/*
 * Shows the top-up amounts for a voucher passed in the fragment arguments, lets the user pick an
 * active amount, and on Buy sends the voucher code and the chosen amount to the server. The rows
 * come from PaysafeAdapter, built from the list topUpOption.getTopUpOptions() returned when the
 * view was made, and a tapped position is looked up through that same getter, so row positions and
 * indexes match. selectedItem is copied into the adapter so the tapped row shows its radio as on.
 * The reply arrives in onSuccess or onFailure, and each of them dismisses the loader shown on Buy.
 */
package com.galdebex.vimo.ui.module.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.InitTrans;
import com.galdebex.vimo.model.services.PaySafeOption;
import com.galdebex.vimo.model.services.TopUpOption;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.manager.AppController;
import com.brivovik.network.model.RequestParam;

/**
 *
 * Class to display paysafe screen.
 *
 */
public class PaysafeCardScreen extends VimoBaseScreen implements View.OnClickListener, AdapterView.OnItemClickListener
        , ConnectionListener {

    /**
     * Terms checkbox. Buy only shows a toast until it is checked.
     */
    public CheckBox checkBox = null;
    /**
     * Voucher code from the "voucherCode" argument. Its dashes are stripped before it is sent on
     * Buy.
     */
    public String voucherCode = null;
    /**
     * Amounts for the voucher, read from the "topup" argument. Both the row click handler and the
     * Buy request index into its option list.
     */
    public TopUpOption topUpOption;
    public PaysafeAdapter adapter;
    /**
     * Index into topUpOption's list that Buy sends; -1 (as the adapter's own selection) until a
     * row is tapped, so Buy asks for an amount first.
     */
    public int selectedItem = -1;

    public PaysafeCardScreen() {
        super();
        this.screenName = "PaysafeCardScreen";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built once and kept in contentView. When the fragment's view is asked for
        // again, the same tree, adapter and selection are returned and the arguments are not read
        // again.
        if (contentView == null) {

            contentView = inflater.inflate(R.layout.screen_paysafe_card, container, false);
            initVimoActionBar();
            TextView lblScreen = (TextView) contentView.findViewById(R.id.lblScreen);
            ThemeManager.getManager().setRegularFont(lblScreen);

            checkBox = (CheckBox) contentView.findViewById(R.id.pscTermsAndCondition);

            TextView terms = (TextView) contentView.findViewById(R.id.linkTermsAndCondition);
            ThemeManager.getManager().setRegularFont(terms);
            terms.setOnClickListener(this);

            Button btn = (Button) contentView.findViewById(R.id.btnBuy);
            ThemeManager.getManager().setRegularFont(btn);
            btn.setOnClickListener(this);

            // The terms variable is reused for the converter and balance links. Each link gets the
            // same font and this screen as its click listener, and onClick tells them apart by id.
            terms = (TextView) contentView.findViewById(R.id.currencyConverter);
            ThemeManager.getManager().setRegularFont(terms);
            terms.setOnClickListener(this);

            terms = (TextView) contentView.findViewById(R.id.checkBalance);
            ThemeManager.getManager().setRegularFont(terms);
            terms.setOnClickListener(this);

            // The arguments must be set and carry a "topup" parcelable, because the adapter is
            // created from its list on the next lines.
            topUpOption = getArguments().getParcelable("topup");
            voucherCode = getArguments().getString("voucherCode");

            ListView listView = (ListView) contentView.findViewById(R.id.paysafeListView);
            adapter = new PaysafeAdapter(getContext(), topUpOption.getTopUpOptions());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
        return contentView;
    }

    @Override
    public void onClick(View v) {
        // Action bar button events are handled by the base screen. Returning here keeps their ids
        // out of the switch.
        if (isActionButtonEvent(v)) {
            return;
        }
        switch (v.getId()) {

            // Each link opens an in-app web view titled from a string resource. No screen state
            // changes.
            case R.id.linkTermsAndCondition:
                VimoAppHelper.showWebView(VimoAppHelper.getString(R.string.psc_terms_and_condition)
                        , "https://www.paysafecard.com/en-gb/terms-and-conditions/");
                break;

            case R.id.currencyConverter:
                VimoAppHelper.showWebView(VimoAppHelper.getString(R.string.psc_currency_converter),
                        "https://www.paysafecard.com/currency-calculator/");
                break;

            case R.id.checkBalance:
                VimoAppHelper.showWebView(VimoAppHelper.getString(R.string.psc_check_balance),
                        "https://www.paysafecard.com/en-gb/check-balance/");
                break;

            case R.id.btnBuy:
                // The checks run in order, terms first and then amount. A user who has done
                // neither sees only the terms toast.
                if (!checkBox.isChecked()) {
                    VimoAppHelper.showToast(R.string.psc_please_accept_terms_and_condition);
                    return;
                }

                // A selection is required, and selectedItem stays -1 until onItemClick accepts an
                // active row. Example: with three options and nothing tapped, selectedItem is -1,
                // so the choose-amount toast shows and nothing is sent.
                if (topUpOption == null || topUpOption.getTopUpOptions().size() <= 0 || selectedItem < 0) {
                    VimoAppHelper.showToast(R.string.psc_choose_amount);
                    return;
                }
                // The loader stays up until onSuccess or onFailure dismisses it.
                LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
                RequestParam param = VimoRequestParam.myParam();
                // Dashes are removed, so a code entered as "1234-5678" is sent as "12345678".
                param.addParam("voucherCode", voucherCode.replaceAll("-", ""));
                param.addParam("amount", topUpOption.getTopUpOptions().get(selectedItem).getAmount());
                // This screen is the listener, so the reply comes back in onSuccess or onFailure
                // below.
                VimoSocketNetwork.send(param, RequestID.ServiceProcessPaySafe, this);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Inactive rows are ignored, so they never become selected. The adapter also draws them
        // disabled with the radio off.
        PaySafeOption option = topUpOption.getTopUpOptions().get(position);

        if (option != null && option.isActive()) {
            selectedItem = position;
            // The index is copied into the adapter, and notifyDataSetChanged makes getView run
            // again so only that row shows its radio as on.
            adapter.setSelectedItem(selectedItem);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * <pre>
     *     Callback when response received successfully.
     * </pre>
     * @param response : response object from server.
     * @param reqId : Request ID
     */
    @Override
    public void onSuccess(Object response, int reqId) {
        Logger.method(this, "onSuccess");
        // The raw response is processed first. A null result counts as no usable reply: the
        // balance still reloads, no alert is shown, and the user stays on this screen.
        response = VimoSocketNetwork.network().processServerResponse(response, this, reqId);
        LoaderManager.dismiss();
        if (response == null) {
            Logger.error("Received null response for req id :: " + reqId);
            reloadPage();
            return;
        }
        // The cast relies on this screen sending only the PaySafe request, which answers with
        // InitTrans.
        InitTrans info = (InitTrans) response;

        // The notify text is shown in place of msg whenever it is not null.
        if (info.getNotify() != null) {
            AlertViewManager.showAlert(info.getNotify());
        } else {
            AlertViewManager.showAlert(info.getMsg());
        }

        // The balance reloads before the screen stack returns to its root.
        reloadPage();
        getVimoActivity().goToRoot();
    }

    /**
     * <pre>
     *     Called when there is any error from server.
     * </pre>
     * @param message : Error message from server.
     * @param errorCode : Error code from server.
     * @param reqId : Request ID.
     */
    @Override
    public void onFailure(String message, int errorCode, int reqId) {
        Logger.method(this, "onFailure");
        Logger.error("Request ID : " + reqId + " ==> " + message);
        LoaderManager.dismiss();

        // A null message shows nothing. The user stays here with the loader gone and can tap Buy
        // again.
        if (message != null) {
            AlertViewManager.showAlert(message);
        }
    }

    /**
     * Reloads the balance and asks the services to refresh when the app is in foreground.
     */
    private void reloadPage() {
        // The balance is reloaded on every call. The services refresh broadcast is sent only while
        // the app is in the foreground.
        SyncServiceManager.getManager().loadBalance();
        if (AppController.isRunningInForeground()) {
            VimoAppHelper.sendBroadcast("reloadServiceReceiver", null);
        }
    }
}
