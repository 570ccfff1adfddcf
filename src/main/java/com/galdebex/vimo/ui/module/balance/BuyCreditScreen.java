/*
 * Lets the user pick a credit amount and start a recharge with a payment option passed in the
 * arguments. The arguments supply the credit options and the payment option. The adapter records
 * the tapped row, and the buy button sends a ServiceRecharge request with the payment type and
 * selected amount. A successful response opens TransactionScreen with the returned transaction
 * info, and failures show the error text.
 */
package com.galdebex.vimo.ui.module.balance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.CreditOption;
import com.galdebex.vimo.model.services.InitTrans;
import com.galdebex.vimo.model.services.PaymentOption;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.module.balance.adapter.BuyCreditAdapter;
import com.galdebex.vimo.ui.module.payment.TransactionScreen;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;

public class BuyCreditScreen extends VimoBaseScreen implements View.OnClickListener, AppVariables, ConnectionListener, AdapterView.OnItemClickListener {

    /**
     * Read from the arguments under "keyCreditOptionList"; when it is null, the list view and
     * adapter are never set up.
     */
    public ArrayList<CreditOption> creditList;
    public PaymentOption paymentOption;

    public BuyCreditAdapter adapter;

    public BuyCreditScreen() {
        screenName = "BuyCreditScreen";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_buycredit, container, false);
            this.initVimoActionBar();

            Button btnBuy = (Button) contentView.findViewById(R.id.btnBuy);
            ThemeManager.getManager().setRegularFont(btnBuy);
            btnBuy.setOnClickListener(this);

            Bundle bundle = getArguments();
            if (bundle != null) {
                creditList = bundle.<CreditOption>getParcelableArrayList("keyCreditOptionList");
                paymentOption = (PaymentOption) bundle.getParcelable("PaymentOption");
            }

            // Without options no adapter exists, so onClick falls through to the select-an-option
            // toast.
            if (creditList != null) {
                ListView creditListView = (ListView) contentView.findViewById(R.id.creditListView);
                adapter = new BuyCreditAdapter(getContext(), creditList);
                creditListView.setAdapter(adapter);
                creditListView.setOnItemClickListener(this);
            }

        }

        return contentView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The selection lives in the adapter, and redrawing lets the rows show the new position.
        adapter.setSelectedPosition(i);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Action bar clicks are handled by the base screen; only other clicks, such as btnBuy,
        // continue.
        if (isActionButtonEvent(v)) {
            return;
        }
        // Requires a selected index inside the list; e.g. with 3 options only positions 0 to 2
        // start a purchase, and any position below 0 shows the toast.
        if (adapter != null && adapter.getSelectedPosition() >= 0 && creditList.size() > adapter.getSelectedPosition()) {
            buyCredit(paymentOption.getType(), creditList.get(adapter.getSelectedPosition()).getAmount());
        } else {
            VimoAppHelper.showToast(VimoAppHelper.getString(R.string.bcs_select_an_option));
        }

    }


    @Override
    public void onSuccess(Object responseData, int requestID) {
        Logger.method(this, "onSuccess");
        LoaderManager.dismiss();

        Object responseObject = VimoSocketNetwork.network().processServerResponse(responseData, this, requestID);

        if (responseObject != null) {
            // Without a context the screen is no longer attached, so a toast is shown instead of
            // opening the transaction screen.
            if (getContext() == null) {
                VimoAppHelper.showToast(VimoAppHelper.getString(R.string.please_contact_team_vimo));
            } else {
                InitTrans transInfo = (InitTrans) responseObject;

                TransactionScreen transactionScreen = new TransactionScreen();
                Bundle bundle = new Bundle();
                // TransactionScreen receives the payment type string and the transaction info from
                // the response.
                bundle.putString("paymentType", paymentOption.getType());
                bundle.putParcelable("transInfo", transInfo);
                transactionScreen.setArguments(bundle);
                addScreen(transactionScreen);
                LoaderManager.dismiss();
            }
        } else {
            Logger.error("Buy credit screen :: Receiced invalid response");
        }
    }

    @Override
    public void onFailure(String errorMsg, int errorCode, int requestID) {
        Logger.method(this, "onFailure");

        Logger.error("Request ID : " + requestID + " ==> " + errorMsg);
        VimoAppHelper.showToast(errorMsg);
        LoaderManager.dismiss();
    }


    private void buyCredit(String paymentMethod, String amount) {
        // The loader stays up until onSuccess or onFailure dismisses it.
        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
        RequestParam req = VimoRequestParam.myParam();
        // Both values are sent as strings: the payment option's type and the chosen option's
        // amount.
        req.addParam("paymentMethod", paymentMethod);
        req.addParam("amount", amount);
        VimoSocketNetwork.send(req, RequestID.ServiceRecharge, this);
    }

}
