/*
 * Lets the user top up their balance with a voucher code, shows the current balance, and lists
 * buy-credit payment options fetched from the server. onStart and onStop register the screen with
 * the sync manager for balance updates, which refresh the balance label. The voucher field formats
 * itself into dash-separated groups as the user types. The check button either sends a recharge
 * request or, when offline with a known patchline and prefix, offers to dial the code instead.
 * Server replies in onSuccess either build the payment-option rows or route the recharge result to
 * an alert, a paysafecard screen or a page reload.
 */
package com.galdebex.vimo.ui.module.balance;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.ImageDownloader;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.CreditInfo;
import com.galdebex.vimo.model.services.InitTrans;
import com.galdebex.vimo.model.services.PaymentOption;
import com.galdebex.vimo.model.services.TopUpOption;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.module.payment.PaysafeCardScreen;
import com.galdebex.vimo.ui.module.referral.ReferralScreen;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.galdebex.vimo.utils.listener.BalanceListener;
import com.brivovik.network.NetworkManager;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.manager.AppController;
import com.brivovik.network.model.RequestParam;

public class TopupScreen extends VimoBaseScreen implements
        View.OnClickListener, ConnectionListener, AppVariables, BalanceListener {

    /**
     * Kept from onCreateView so addSubView can inflate option rows later, when the credit list
     * reply arrives.
     */
    public LayoutInflater inflater = null;
    public ViewGroup container = null;
    public TextView lblCurrentBalance = null;
    public EditText voucherCode;
    /**
     * Loaded credit list; a non-null value stops a second request when the view is built, and its
     * list is passed on to BuyCreditScreen.
     */
    public CreditInfo creditInfo = null;
    public RelativeLayout bubbleView;

    public TopupScreen() {
        screenName = "TopupScreen";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the manager holds this screen as a balance
        // listener only between onStart and onStop.
        SyncServiceManager.getManager().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        SyncServiceManager.getManager().removeListener(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        this.inflater = inflater;
        this.container = container;

        // Everything below, including the notification check and the credit list request, happens
        // only on the first view creation; later calls reuse contentView.
        if (contentView == null) {
            contentView = inflater
                    .inflate(R.layout.screen_topup, container, false);
            initVimoActionBar();

            lblCurrentBalance = (TextView) contentView.findViewById(R.id.lblCurrentBalance);
            // Shows the balance already held before any update arrives.
            didBalanceUpdated(VimoDataManager.getManager().getMyBalance());
            ThemeManager.getManager().setRegularFont(lblCurrentBalance);

            TextView label = (TextView) contentView.findViewById(R.id.label);
            ThemeManager.getManager().setRegularFont(label);

            voucherCode = (EditText) contentView.findViewById(R.id.voucherCode);
            ThemeManager.getManager().setGrayCorner(voucherCode);
            ThemeManager.getManager().setRegularFont(voucherCode);
            voucherCode.setHint(R.string.ts_use_vimo_vouchers);

            Button btnCheckCode = (Button) contentView
                    .findViewById(R.id.btnCheckCode);
            btnCheckCode.setOnClickListener(this);
            ThemeManager.getManager().setRegularFont(btnCheckCode);
            ThemeManager.getManager().setOrangeBackground(btnCheckCode);

            voucherCode.addTextChangedListener(new TextWatcher() {
                // Number of characters added by the latest edit; it is 0 on deletions, so the
                // formatter below leaves the text alone while the user deletes.
                public int lastChangeCount;

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    lastChangeCount = count;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // split drops trailing empty parts, so text ending in '-' has no empty last
                    // segment; the endsWith checks below skip such text.
                    String str[] = s.toString().split("-");

                    if (str.length > 0 && lastChangeCount > 0) {

                        // When the last group reaches five characters, its fifth moves into a new
                        // group: typing '12345' gives '1234-5'. Once four groups exist, nothing is
                        // inserted. setText runs this watcher again on the new text.
                        if (str[str.length - 1].length() == 5
                                && !s.toString().endsWith("-")) {

                            if (str.length < 4) {
                                StringBuilder formattedText = new StringBuilder(voucherCode.getText().toString());
                                formattedText.insert(formattedText.length() - 1, "-");
                                voucherCode.setText(formattedText);
                                voucherCode.setSelection(voucherCode.getText().length());
                            }
                        } else if (str[str.length - 1].length() > 4
                                && !s.toString().endsWith("-")) {

                            // Reached only when the last segment has six or more characters, as
                            // after a paste: a dash goes after its first four characters and the
                            // earlier segments are rejoined in front. Pasting '123456789' gives
                            // '1234-56789', and the re-run watcher then turns that into
                            // '1234-5678-9'.
                            String formattedText = str[str.length - 1];

                            StringBuilder builder = new StringBuilder(formattedText);
                            builder.insert(4, "-");

                            // prefix ends up as every segment but the last, joined by dashes; it
                            // stays empty when there is only one segment.
                            String prefix = "";
                            if (str.length > 1) {
                                prefix = str[0];
                            }

                            for (int i = 1; i < str.length - 1; i++) {
                                prefix += "-" + str[i];
                            }

                            if (prefix.length() > 0) {
                                prefix = prefix + "-"
                                        + builder.toString();
                            } else {
                                prefix = builder.toString();
                            }

                            voucherCode.setText(prefix);
                            voucherCode
                                    .setSelection(voucherCode.getText().length());
                        }
                    }
                }
            });

            // Pending notification values come from preferences; this local screenName is the
            // stored target screen and hides the field of the same name.
            PreferenceManager preference = PreferenceManager.getPreference();
            String messageType = preference.getString("messageType");
            String screenName = preference.getString("screenName");
            // The notice shows only when a type and a message exist and the target is 'topup'; a
            // bubble type appears in the layout, any other type as an alert. When a notice is
            // pending for another screen, neither a notice nor the keyboard appears.
            if (messageType != null && preference.getString("notifyMessage") != null) {

                if (screenName != null && screenName.equalsIgnoreCase("topup")) {
                    if (messageType.equalsIgnoreCase("bubble")) {
                        bubbleView = (RelativeLayout) contentView.findViewById(R.id.bubbleView);
                        bubbleView.setVisibility(View.VISIBLE);
                        bubbleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismissing the bubble hands focus to the voucher field.
                                bubbleView.setVisibility(View.INVISIBLE);
                                showKeyboard();
                            }
                        });
                        TextView bubbleMessage = (TextView) contentView.findViewById(R.id.bubbleMessage);
                        VimoAppHelper.showHtml(bubbleMessage, preference.getString("notifyMessage"));
                        ThemeManager.getManager().setRegularFont(bubbleMessage);
                    } else {
                        AlertViewManager.showAlert(preference.getString("notifyMessage"));
                    }
                }
            } else {
                showKeyboard();
            }
            // Payment options are fetched only when the buy_credit preference is set and none are
            // loaded yet.
            if (PreferenceManager.getPreference().getBoolean("buy_credit")) {
                if (creditInfo == null) {
                    loadCreditList();
                }
            }
        }

        return contentView;
    }

    private void showKeyboard() {
        voucherCode.requestFocus();
        // The keyboard is requested 200 ms after the focus request, posted through the field's own
        // queue, using the application's input method service.
        voucherCode.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) ViMoNetApplication.getApplication()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(voucherCode, 0);
            }
        }, 200);
    }

    private void loadCreditList() {
        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
        VimoSocketNetwork.send(VimoRequestParam.myParam(), RequestID.ServiceCreditList, this);
    }

    private void reloadPage() {
        // Clears the entered code and asks for a fresh balance; the service reload broadcast goes
        // out only while the app is in the foreground.
        voucherCode.setText("");
        SyncServiceManager.getManager().loadBalance();
        if (AppController.isRunningInForeground()) {
            VimoAppHelper.sendBroadcast("reloadServiceReceiver", null);
        }
    }


    @Override
    public void hideKeyboard() {
        VimoAppHelper.hideKeyboard(getVimoActivity(), voucherCode);
    }


    /**
     * Adds one row to topupViewContainer below the view whose id is linkId, so successive calls
     * build a vertical chain. The row's tag holds its option; a null option marks the free-credit
     * row, which gets green styling, and onClick uses the tag to tell the rows apart.
     */
    private void addSubView(String imgUrl, String text, PaymentOption option, int id, int linkId) {

        RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.list_buycredit_item, container, false);
        itemView.setTag(option);
        itemView.setId(id);

        ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
        ImageDownloader.getInstance().getImage(icon, imgUrl);


        TextView name = (TextView) itemView.findViewById(R.id.name);
        name.setText(text);
        ThemeManager.getManager().setRegularFont(name);

        // This local container is the row's parent in the layout, not the container field used for
        // inflation.
        RelativeLayout container = (RelativeLayout) contentView.findViewById(R.id.topupViewContainer);
        itemView.setOnClickListener(this);
        container.addView(itemView);

        if (option == null) {
            ThemeManager.getManager().setGreenCorner(itemView);
            ThemeManager.getManager().setGreenText(name);
        }

        int padding = (int) getResources().getDimension(R.dimen.l_padding);
        // The params are read after addView and cast to RelativeLayout ones, which the BELOW rule
        // needs.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemView.getLayoutParams();
        params.setMargins(padding, 0, padding, padding);
        params.addRule(RelativeLayout.BELOW, linkId);
    }

    // ************************************** //
    // ********* Server Response ******* //
    // ************************************** //
    @Override
    public void onFailure(final String data, final int statusCode, final int reqId) {
        Logger.method(this, "onFailure");
        Logger.error("Request ID : " + reqId + " ==> " + data);
        LoaderManager.dismiss();

        if (data != null) {
            AlertViewManager.showAlert(data);
        }
    }

    @Override
    public void onSuccess(final Object data, final int reqId) {
        Logger.method(this, "onSuccess");
        LoaderManager.dismiss();
        Object list = VimoSocketNetwork.network().processServerResponse(data, this, reqId);

        if (reqId == RequestID.ServiceCreditList.myReqId()) {
            // Rows are built only while the fragment is attached; a reply that arrives while
            // detached is logged and dropped, leaving creditInfo unchanged.
            if (getContext() != null) {
                creditInfo = (CreditInfo) list;
                Button button = (Button) contentView.findViewById(R.id.btnCheckCode);

                // Row ids count up from the check button's id. With the button at id B, the
                // free-credit row gets B + 1 below the button. The first option's ++newId makes
                // its id B + 2, and its (newId - 1) anchor is B + 1, so each row sits below the
                // one before.
                int newId = button.getId() + 1;
                addSubView(null, getString(R.string.ts_get_free_credit), null, newId, button.getId());

                // The free-credit row is added even when the list is null; a null list then
                // triggers a page reload.
                if (creditInfo == null) {
                    Logger.error("Topup screen :: Received null response for req id :: " + reqId);
                    reloadPage();
                } else {
                    for (PaymentOption option : creditInfo.getPaymentOptions()) {
                        addSubView(option.getUrl(), option.getMsg(), option, ++newId, (newId - 1));
                    }
                }
            } else {
                Logger.error("No payment options loaded in topup screen");
            }

        } else {
            // Any reply other than the credit list is a recharge result from the check button.
            if (list == null) {
                Logger.error("Topup screen :: Received null response for req id :: " + reqId);
                reloadPage();
                LoaderManager.dismiss();
            } else if (list instanceof TopUpOption) {
                TopUpOption topUpOption = (TopUpOption) list;
                PaysafeCardScreen screen = new PaysafeCardScreen();
                Bundle b = new Bundle();
                b.putParcelable("topup", topUpOption);
                b.putString("voucherCode", voucherCode.getText().toString());
                screen.setArguments(b);
                addScreen(screen);
            } else {
                // Any other non-null result is taken as InitTrans. Its notify text is preferred
                // over msg, and the page reloads to clear the code and refresh the balance.
                InitTrans transaction = (InitTrans) list;
                if (transaction.getNotify() != null) {
                    AlertViewManager.showAlert(transaction.getNotify());
                } else {
                    AlertViewManager.showAlert(transaction.getMsg());
                }
                reloadPage();
            }
        }
    }

    @Override
    public void didBalanceUpdated(final String balance) {
        // The label is null until the view is built; getCost formats the balance string before
        // display.
        if (lblCurrentBalance != null) {
            lblCurrentBalance.setText(VimoDataManager.getManager().getCost(balance));
        }
    }

    @Override
    public void onClick(View v) {
        // Action bar taps are handled by the base screen and stop here.
        if (isActionButtonEvent(v)) {
            return;
        }
        int viewId = v.getId();

        if (viewId == R.id.btnCheckCode) {

            if (voucherCode.getText().toString().length() > 0) {
                VimoAppHelper.hideKeyboard(getVimoActivity(), voucherCode);

                // The dial-in offer needs all three: no network, a known patchline and a stored
                // topupPrefix. Otherwise the code goes to the server.
                if (!NetworkManager.getManager().isNetworkAvailable() && VimoDataManager.getManager().getPatchline() != null
                        && PreferenceManager.getPreference().getString("topupPrefix") != null) {
                            AlertViewManager.showAlert(new AlertViewListener() {
                                @Override
                                public void alertViewCancelClicked() {
                                    Logger.message("I don't want to do offline topup");
                                    AlertViewManager.dismiss();
                                }

                                @Override
                                public void alertViewOkClicked() {
                                    Logger.message("I want to do offline topup");
                                    // The dialled string is the patchline, the DTMF delimiter, the
                                    // prefix and the typed code, joined with no separators.
                                    VimoAppHelper.getHelper().makeNativeCall(VimoDataManager.getManager().getPatchline() +
                                            VimoDataManager.getManager().getDtmfDelimiter()+
                                            PreferenceManager.getPreference().getString("topupPrefix") + voucherCode.getText().toString());
                                    AlertViewManager.dismiss();
                                }
                            }, null, VimoAppHelper.getString(R.string.ts_offline_topup_alert_view), VimoAppHelper.getString(R.string.alert_yes), VimoAppHelper.getString(R.string.alert_no), false);
                }else {
                    LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
                    RequestParam param = VimoRequestParam.myParam();
                    param.addParam("voucherCode", voucherCode.getText().toString());
                    // A voucher recharge sends amount 0; the reply is handled in the recharge
                    // branch of onSuccess.
                    param.addParam("amount", 0);
                    param.addParam("paymentMethod", "voucher");
                    VimoSocketNetwork.send(param, RequestID.ServiceRecharge, this);
                }
            } else {
                Logger.error("No voucher code entered");
            }
        } else if (viewId == R.id.btnHistory) {
            VimoAppHelper.hideKeyboard(getVimoActivity(), voucherCode);
            addScreen(new BalanceHistoryScreen());
        } else {
            // The remaining clicks come from addSubView rows. A tagged row opens BuyCreditScreen
            // with its option and the full credit list, while the untagged free-credit row opens
            // ReferralScreen.
            Object option = v.getTag();
            if (option != null) {
                PaymentOption paymentOption = (PaymentOption) option;
                Bundle bundle = new Bundle();
                bundle.putParcelable("PaymentOption", paymentOption);
                bundle.putParcelableArrayList("keyCreditOptionList", creditInfo.getList());

                BuyCreditScreen screen = new BuyCreditScreen();
                screen.setArguments(bundle);
                VimoAppHelper.getHelper().addScreen(screen);
            } else {
                Logger.message("Going to show referral screen - get free credit option");
                VimoAppHelper.hideKeyboard(getVimoActivity());
                ReferralScreen screen = new ReferralScreen();
                VimoAppHelper.getHelper().addScreen(screen);
            }

        }
    }
}
