/*
 * Lets the user choose how to pay for a service passed in the "service" argument, then sends the
 * matching purchase request. setService copies the payment options and request type from that
 * argument. createListView builds one row per option, with a code field on voucher rows, and
 * selectedPayment indexes both list and paymentRows. The buy button dispatches by option type and
 * request type to a confirmation alert, a voucher redemption or a direct request builder; each of
 * these shows a loader and sends a socket request with this screen as the listener. onSuccess
 * either finishes a main-balance payment here or opens TransactionScreen, and between onStart and
 * onStop the header balance follows sync updates.
 */
package com.galdebex.vimo.ui.module.payment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.DidNumberManager;
import com.galdebex.vimo.manager.common.RedeemVoucherManager;
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.didnumber.SelectedInfo;
import com.galdebex.vimo.model.sendcredit.V2OTransfer;
import com.galdebex.vimo.model.services.InitTrans;
import com.galdebex.vimo.model.services.PaymentOption;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.module.sendcredit.SendCreditStatusScreen;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.galdebex.vimo.utils.listener.BalanceListener;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.manager.AppController;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;

public class PaymentScreen extends VimoBaseScreen implements View.OnClickListener, AppVariables, ConnectionListener, BalanceListener {

    /**
     * Payment options taken from the service; item i matches row i in paymentRows.
     */
    public ArrayList<PaymentOption> list;
    public SelectedInfo service;
    public TextView lblCurrentBalance = null;
    /**
     * Row views in list order, without the separators between them.
     */
    public ArrayList<RelativeLayout> paymentRows = new ArrayList<>();
    /**
     * Index into list and paymentRows. As an int field it starts at 0, so the first option shows
     * as selected when the rows are first built.
     */
    public int selectedPayment;
    /**
     * Request type from the service; it decides which request builder the buy flow calls.
     */
    public RequestID requestId;
    /**
     * Set before a request is sent and read in onSuccess. It is true when the payment comes from
     * the main balance, chosen directly or after a voucher, and then the purchase finishes on this
     * screen instead of opening TransactionScreen.
     */
    public boolean isMainBalance;
    /**
     * Kept from onCreateView so createListView can inflate the rows again when a click rebuilds
     * the list.
     */
    public LayoutInflater inflater;
    public ViewGroup container;

    public PaymentScreen() {
        screenName = "PaymentScreen";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_payment, container, false);

            // The "service" parcelable supplies the options and the request type that the rest of
            // the screen reads.
            Bundle bundle = getArguments();
            if (bundle != null) {
                Parcelable selectedService = bundle.getParcelable("service");
                if (selectedService != null) {
                    setService((SelectedInfo) selectedService);
                }
            }
            initVimoActionBar();

            lblCurrentBalance = contentView.findViewById(R.id.lblCurrentBalance);
            // Fills the label from the cached balance at once; later changes arrive through
            // didBalanceUpdated.
            didBalanceUpdated(VimoDataManager.getManager().getMyBalance());
            ThemeManager.getManager().setRegularFont(lblCurrentBalance);

            TextView lblScreen = contentView.findViewById(R.id.lblScreen);
            Button btnBuy = contentView.findViewById(R.id.btnBuy);
            ThemeManager.getManager().setRegularFont(lblScreen);
            ThemeManager.getManager().setRegularFont(btnBuy);

            btnBuy.setOnClickListener(this);

            createListView();
        }
        return contentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // sourceData holds a pending transfer. When one is present on resume, the status screen
        // opens and the field is cleared, so it opens only once.
        if (VimoDataManager.sourceData != null) {
            showFundTransferStatusScreen((V2OTransfer) VimoDataManager.sourceData);
            VimoDataManager.sourceData = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is added in onStart and removed in onStop, so balance callbacks reach this
        // screen only while it is started.
        SyncServiceManager.getManager().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        SyncServiceManager.getManager().removeListener(this);
    }

    @Override
    public void didBalanceUpdated(String balance) {
        // Updates can arrive before the label is found in onCreateView, and the null check skips
        // those.
        if (lblCurrentBalance != null) {
            lblCurrentBalance.setText(VimoDataManager.getManager().getCost(balance));
        }
    }

    /**
     * Rebuilds every row from the list and replaces paymentRows. Row i in paymentRows matches list
     * item i, and onClick and updateSelection rely on that.
     */
    private void createListView() {
        LinearLayout listView = contentView.findViewById(R.id.paymentListView);
        // Old rows are dropped and paymentRows is replaced, so no row from an earlier build stays
        // at an index.
        listView.removeAllViews();

        paymentRows = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            PaymentOption option = list.get(i);
            RelativeLayout item;
            if (option.getType().equals("voucher")) {
                item = (RelativeLayout) inflater.inflate(R.layout.list_voucher_payment_item, container, false);
                TextView paymentType = item.findViewById(R.id.paymentType);
                paymentType.setText(option.getMsg());
                ThemeManager.getManager().setRegularFont(paymentType);

                EditText codeTxt = item.findViewById(R.id.voucherCode);
                ThemeManager.getManager().setRegularFont(codeTxt);
                // i is copied into a final local for the listener. Focusing the code field selects
                // this voucher row even without a row click.
                final int index = i;
                codeTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            selectedPayment = index;
                            updateSelection();
                        }
                    }
                });
                paymentRows.add(item);
            } else {
                item = (RelativeLayout) inflater.inflate(R.layout.list_payment_item, container, false);
                TextView paymentType = item.findViewById(R.id.paymentType);
                paymentType.setText(option.getMsg());
                ThemeManager.getManager().setRegularFont(paymentType);
                paymentRows.add(item);
            }
            // The tag is the index as a string; onClick parses it back into selectedPayment.
            item.setTag("" + i);
            item.setOnClickListener(this);
            listView.addView(item);

            // Adds a 5-pixel separator after each row. Separators are added to the layout but not
            // to paymentRows, so row indexes stay aligned with list.
            View view = new View(getContext());
            view.setBackgroundResource(R.color.seperator_color);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);
            view.setLayoutParams(params);
            listView.addView(view);
        }
        // Marks the row at selectedPayment; an index outside the rows leaves every icon off.
        updateSelection();
    }

    @Override
    public void onClick(View v) {
        // When isActionButtonEvent reports the click as its own, nothing else runs.
        if (isActionButtonEvent(v)) {
            return;
        }
        if (v.getId() == R.id.btnBuy) {
            // Rejects an index outside list, such as -1 or an index past a shorter list; the toast
            // below asks the user to choose.
            if (selectedPayment >= 0 && list.size() > selectedPayment) {
                // Reset first so that a previous main-balance attempt does not carry over to
                // another method.
                isMainBalance = false;
                PaymentOption option = list.get(selectedPayment);
                switch (option.getType()) {
                    // Main balance goes through the confirmation alert in payment instead of
                    // sending at once.
                    case "mainbalance":
                        isMainBalance = true;
                        payment(requestId, "mainbalance");
                        break;

                    case "voucher":
                        // The code is read from the row that was built for this same index.
                        EditText txtCode = (EditText) paymentRows.get(selectedPayment).findViewById(R.id.voucherCode);
                        Logger.data("Voucher code :: " + txtCode.getText().toString());
                        // An empty code is only logged; no request is sent and nothing is shown to
                        // the user.
                        if (txtCode.getText().toString().length() > 0) {
                            // A redeemed voucher tops up the main balance, which then pays for the request
                            RedeemVoucherManager.getManager().redeemVoucher(getActivity(), txtCode.getText().toString(), new RedeemVoucherManager.RedeemVoucherListener() {
                                @Override
                                public void onRedeemVoucher(String message, boolean success) {
                                    if (success) {
                                        isMainBalance = true;
                                        // After a successful redemption the request is sent as a
                                        // main-balance payment without a confirmation alert. Any
                                        // request type not matched above falls through to
                                        // buyExtension.
                                        if (requestId == RequestID.ServiceTransferFund) {
                                            fundTransfer("mainbalance");
                                        } else if (requestId == RequestID.ServiceRecharge) {
                                            buyCredit("mainbalance");
                                        } else if (requestId == RequestID.ServiceBuyPackage || requestId == RequestID.ServiceRenewPackage) {
                                            buyPackage("mainbalance");
                                        } else {
                                            buyExtension("mainbalance");
                                        }
                                    } else {
                                        Logger.error("Redeem voucher failed");
                                        AlertViewManager.showAlert(message);
                                    }
                                }
                            });
                        } else {
                            Logger.error("Payment screen :: No voucher code entered");
                        }
                        break;

                    // Other methods send at once without confirmation, except fund transfers,
                    // which go through payment to show the deduction. For example, with requestId
                    // ServiceBuyPackage an option of any other type reaches the last branch and
                    // calls buyPackage with that type.
                    default:
                        if (requestId == RequestID.ServiceRecharge) {
                            buyCredit(option.getType());
                        } else if (requestId == RequestID.ServiceBuyExtension || requestId == RequestID.ServiceExtendExtension) {
                            buyExtension(option.getType());
                        } else if (requestId == RequestID.ServiceTransferFund) {
                            payment(requestId, option.getType());
                        } else {
                            buyPackage(option.getType());
                        }
                }
            } else {
                VimoAppHelper.showToast(VimoAppHelper.getString(R.string.ps_select_your_payment));
            }
        } else {
            // A row click: the row's tag index becomes the selection, and the previously selected
            // row decides whether the list is rebuilt.
            int lastSelection = selectedPayment;
            selectedPayment = Integer.valueOf("" + v.getTag());
            // Runs only when the previous index lies within the rows; otherwise no icons are
            // updated.
            if (paymentRows.size() > lastSelection) {
                VimoAppHelper.hideKeyboard(getActivity());

                // Leaving a voucher item rebuilds the list so its input is reset
                EditText txtCode = (EditText) paymentRows.get(lastSelection).findViewById(R.id.voucherCode);
                // Only voucher rows contain a voucherCode view, so a null here means the previous
                // row was another kind and only the icons need updating.
                if (txtCode != null) {
                    createListView();
                } else {
                    updateSelection();
                }
            }
        }
    }

    /**
     * Sets each row's radio icon: on for the row whose index equals selectedPayment, off for the
     * rest.
     */
    private void updateSelection() {
        for (int i = 0; i < paymentRows.size(); i++) {
            ImageView img = (ImageView) paymentRows.get(i).findViewById(R.id.radioIcon);
            if (selectedPayment == i) {
                img.setImageResource(R.drawable.radio_on);
            } else {
                img.setImageResource(R.drawable.radio_off);
            }
        }
    }

    private void setService(SelectedInfo service) {
        this.service = service;
        // list and requestId are taken straight from the service object.
        list = service.getPaymentOptions();
        this.requestId = service.getRequestId();
    }

    /**
     * Sends an extension request with the duration type, duration, cost and offline choice from
     * the service. rawExtension and type are added only when present and are otherwise just
     * logged. The request ID is requestId, so this builder covers both buying and extending.
     */
    private void buyExtension(String payment) {
        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
        RequestParam param = VimoRequestParam.myParam();
        param.addParam("paymentMethod", payment);
        param.addParam("extension", service.getExtension());
        param.addParam("durationType", service.getBuyingOptions().getDurationType());
        param.addParam("duration", service.getBuyingOptions().getDuration() + "");
        param.addParam("cost", service.getBuyingOptions().getCost() + "");
        param.addParam("offlineOpted", service.isOfflineOpted());
        if (service.getRawExtension() != null) {
            param.addParam("rawExtension", service.getRawExtension());
        } else {
            Logger.error("Raw extension is not available");
        }
        if (service.getExtensionType() != null) {
            param.addParam("type", service.getExtensionType());
        } else {
            Logger.error("Extension type is not available");
        }

        VimoSocketNetwork.send(param, requestId, this);
    }

    /**
     * Sends only the payment method; the request ID says what is being recharged.
     */
    private void buyCredit(String payment) {
        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
        RequestParam param = VimoRequestParam.myParam();
        param.addParam("paymentMethod", payment);
        VimoSocketNetwork.send(param, requestId, this);
    }

    /**
     * Adds the package ID. requestId distinguishes buying from renewing.
     */
    private void buyPackage(String payment) {
        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
        RequestParam param = VimoRequestParam.myParam();
        param.addParam("paymentMethod", payment);
        param.addParam("packageId", service.getId());
        VimoSocketNetwork.send(param, requestId, this);
    }

    /**
     * Builds the transfer from the service's transfer data: receiver country, provider, product
     * amounts and currency, and phone number. Unlike the other builders it always sends
     * ServiceTransferFund, whatever requestId holds.
     */
    public void fundTransfer(String payment) {
        V2OTransfer transData = service.getTransfer();
        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
        RequestParam param = VimoRequestParam.myParam();
        param.addParam("paymentMethod", payment);
        param.addParam("receiverCountryCode", transData.getReceiverCountryCode());
        param.addParam("providerCode", transData.getProvider().getProviderCode());
        param.addParam("providerName", transData.getProvider().getName());
        param.addParam("productId", transData.getProduct().getId());
        param.addParam("deductCurrency", transData.getProduct().getDeductCurrency());
        param.addParam("transferAmount", transData.getProduct().getTransferAmount());
        param.addParam("receiverAmount", transData.getProduct().getCreditAmount());
        param.addParam("phoneNumber", transData.getPhoneNumber());
        VimoSocketNetwork.send(param, RequestID.ServiceTransferFund, this);
    }

    /**
     * Shows the amount for the chosen method in a confirmation and sends the request only on OK. A
     * main-balance transfer shows the product's deduction stored under "mainbalance". Other
     * main-balance requests get a fixed message. Any other method looks up its own deduction and
     * fills both placeholders.
     */
    private void payment(final RequestID requestType, final String paymentMethod) {
        Logger.method(this, "payment ::: " + paymentMethod);
        String value;
        String msg;
        if (paymentMethod.equalsIgnoreCase("mainbalance")) {
            if (requestType == RequestID.ServiceTransferFund) {
                V2OTransfer tsfData = service.getTransfer();
                Logger.data("transfer. product .deductions :: " + tsfData.getProduct().getDeductions());
                value = tsfData.getProduct().getDeductions().get(paymentMethod);
                Logger.data("value ;: " + value);
                // The **** placeholder is replaced by the deduction formatted through getCost.
                msg = VimoAppHelper.getString(R.string.v2vtcs_will_be_deducted_from_vimo_balance_and_transferred).replace("****", VimoDataManager.getManager().getCost(value));
            } else {
                msg = VimoAppHelper.getString(R.string.ps_amount_will_be_debited_from_main_balance);
            }
        } else {
            // From onClick this branch is reached only for fund transfers. The **** placeholder
            // gets the formatted amount and ++++ gets the method name.
            value = service.getTransfer().getProduct().getDeductions().get(paymentMethod);
            msg = VimoAppHelper.getString(R.string.v2vtcs_will_be_deducted_from).replace("****", VimoDataManager.getManager().getCost(value)).replace("++++", paymentMethod);
        }
        AlertViewManager.showAlert(new AlertViewListener() {
            @Override
            public void alertViewCancelClicked() {
                Logger.message("User doesn't want to pay using " + paymentMethod);
                AlertViewManager.dismiss();
            }

            @Override
            public void alertViewOkClicked() {
                // Dispatches by request type; anything other than a transfer or a package request
                // goes to buyExtension.
                if (requestType == RequestID.ServiceTransferFund) {
                    fundTransfer(paymentMethod);
                } else if (requestType == RequestID.ServiceBuyPackage || requestType == RequestID.ServiceRenewPackage) {
                    buyPackage(paymentMethod);
                } else {
                    buyExtension(paymentMethod);
                }
                AlertViewManager.dismiss();
            }
        }, VimoAppHelper.getString(R.string.v2vtcs_confirmation), msg, VimoAppHelper.getString(R.string.alert_yes), VimoAppHelper.getString(R.string.alert_no));
    }

    /**
     * Opens SendCreditStatusScreen with the receiver number and the credit amount formatted with
     * its currency.
     */
    private void showFundTransferStatusScreen(V2OTransfer tsfData) {
        Logger.method(this, "showFundTransferStatusScreen");
        Bundle activityBundle = new Bundle();
        activityBundle.putString("number", tsfData.getPhoneNumber());
        activityBundle.putString("amount", VimoDataManager.getManager().getCostWithCurrency(tsfData.getProduct().getCreditAmount(), tsfData.getProduct().getCreditCurrency()));
        SendCreditStatusScreen creditScreen = new SendCreditStatusScreen();
        creditScreen.setArguments(activityBundle);
        addScreen(creditScreen);
    }

    @Override
    public void onSuccess(Object object, int requestCode) {
        Logger.method(this, "onSuccess");
        // A null result counts as an invalid reply, and only the loader is closed.
        Object response = VimoSocketNetwork.network().processServerResponse(object, this, requestCode);
        if (response == null) {
            Logger.error("Payment screen :: Received invalid response");
            LoaderManager.dismiss();
        } else {
            // isMainBalance, set when the request was sent, decides how the reply is handled.
            if (isMainBalance) {
                // A main-balance transfer finishes here: the balance is reloaded and the transfer
                // status screen is opened.
                if (requestCode == RequestID.ServiceTransferFund.myReqId()) {
                    LoaderManager.dismiss();
                    SyncServiceManager.getManager().loadBalance();
                    showFundTransferStatusScreen(service.getTransfer());
                } else {
                    // Other main-balance replies are cast to InitTrans. The full extension is
                    // stored, and for extension purchases the number list is reloaded too.
                    InitTrans initTran = (InitTrans) response;
                    DidNumberManager.getManager().setUpdatedFullExtension(initTran.getFullExtension());
                    if (requestCode == RequestID.ServiceBuyExtension.myReqId() || requestCode == RequestID.ServiceExtendExtension.myReqId()) {
                       DidNumberManager.getManager().reloadMyNumbers();
                    }
                    LoaderManager.dismiss();
                    SyncServiceManager.getManager().loadBalance();
                    // The reload broadcast goes out only while the app is in the foreground; after
                    // that the screen returns to the root and shows a success toast.
                    if (AppController.isRunningInForeground()) {
                        VimoAppHelper.sendBroadcast("reloadServiceReceiver", null);
                    }
                    getVimoActivity().goToRoot();
                    VimoAppHelper.showToast(VimoAppHelper.getString(R.string.ps_request_updated_successfully));
                }
            } else {
                // Other methods continue on TransactionScreen with the payment type, the
                // transaction info and, for transfers, the transfer data.
                InitTrans initTran = (InitTrans) response;
                TransactionScreen transaction = new TransactionScreen();
                Bundle bundle = new Bundle();
                // The option is read at the current selectedPayment, so a selection changed while
                // the request was pending changes the type passed on.
                final PaymentOption option = list.get(selectedPayment);
                if (option.getType().equals("mainbalance")) {
                    bundle.putString("paymentType", "mainbalance");
                } else {
                    bundle.putString("paymentType", option.getType());
                }
                if (service != null && requestCode == RequestID.ServiceTransferFund.myReqId()) {
                    bundle.putParcelable("service", service.getTransfer());
                }
                bundle.putParcelable("transInfo", initTran);
                transaction.setArguments(bundle);
                addScreen(transaction);
                LoaderManager.dismiss();
            }
        }
    }

    @Override
    public void onFailure(String message, int errorCode, int requestCode) {
        Logger.method(this, "onFailure");
        Logger.error("Request ID : " + requestCode + " ==> " + message);
        // Closes the loader and shows the server message in an alert.
        LoaderManager.dismiss();
        AlertViewManager.showAlert(message);
    }

}
