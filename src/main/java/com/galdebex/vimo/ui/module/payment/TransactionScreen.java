/*
 * Hosts a payment page in a WebView and reports its outcome to the server. The page address,
 * domain and transaction id come from the "transInfo" argument. As each page finishes loading, its
 * URL is matched against the domain's cancel and return paths, which send a cancel or a complete
 * request, and load errors send a cancel as well. disableBack is called each time the view is
 * returned, and back is enabled again only in the reply callbacks, which also hide the loader and
 * leave the screen. completionSent keeps the complete request from being sent twice and stops
 * later errors from cancelling it.
 */
package com.galdebex.vimo.ui.module.payment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.DidNumberManager;
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.model.sendcredit.V2OTransfer;
import com.galdebex.vimo.model.services.InitTrans;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.manager.AppController;
import com.brivovik.network.model.RequestParam;

/**
 *
 * Class to open webview till transaction is not made i.e. shows transaction screen
 * to input payment details.
 *
 */
public class TransactionScreen extends VimoBaseScreen implements ConnectionListener {

    /**
     * Transaction from the arguments. It is replaced with an empty InitTrans when missing, so
     * later code calls its getters without checking info for null.
     */
    public InitTrans info;
    public String paymentType;
    /**
     * Set to this screen in onCreateView and passed as the listener from inside the anonymous
     * WebView client, where this would mean the client itself.
     */
    public TransactionScreen myScreen;
    /**
     * Parcelable from the "service" argument. Only its type is used: a V2OTransfer makes a
     * completed payment go back one screen instead of to the root.
     */
    public Object service;
    /**
     * Set once the return page has finished loading. It blocks a second complete request and stops
     * onReceivedError from sending a cancel afterwards.
     */
    private boolean completionSent;

    public TransactionScreen() {
        super();
        screenName = "TransactionScreen";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.method(this, "onCreateView");
        myScreen = this;
        // The view is built once. On later calls only disableBack below runs again.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_webview, container, false);
            Bundle bundle = getArguments();
            // Without arguments, info falls back to an empty InitTrans, and paymentType and
            // service stay null.
            if (bundle != null) {
                setTransactionInfo((InitTrans) bundle.getParcelable("transInfo"));
                setPaymentType(bundle.getString("paymentType"));
                setService(bundle.getParcelable("service"));
            }
            if (info == null) {
                info = new InitTrans();
            }

            ImageView btnBack = (ImageView) contentView.findViewById(R.id.btnBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getVimoActivity().goBack();
                }
            });

            final WebView webView = (WebView) contentView.findViewById(R.id.webView);
            // The loader is shown before the first load, and onPageFinished dismisses it.
            LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            webView.loadUrl(info.getUrl());
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    return super.onJsAlert(view, url, message, result);
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                /**
                 * <pre>
                 *     Monitor webview to check user has finished payment successfully or not.
                 * </pre>
                 * @param view : WebView object
                 * @param url : Url to which webview is redirected
                 */
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    LoaderManager.dismiss();
                    // Every finished page is checked, and the cancel path is tested first.
                    // Example: with domain D, any URL that contains D + "/cancel-url" anywhere
                    // cancels, and one that contains D + "/return-url" completes.
                    if (url != null) {
                        if (url.contains(info.getDomain() + "/cancel-url")) {
                            cancel();
                        } else if (url.contains(info.getDomain() + "/return-url") && !completionSent) {
                            // The flag is set before sending, so a second finish of the return
                            // page sends nothing.
                            completionSent = true;
                            Logger.message("Transaction completed successfully");
                            LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
                            RequestParam param = VimoRequestParam.myParam();
                            param.addParam("paymentMethod", paymentType);
                            param.addParam("transactionId", info.getTransactionId());
                            // The reply goes to onSuccess, where ServiceCompleteTransaction
                            // updates the number data.
                            VimoSocketNetwork.send(param,
                                    RequestID.ServiceCompleteTransaction,
                                    myScreen);
                        }
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                /**
                 * Called when error occurs while loading website for payment
                 * @param view : Webview object
                 * @param errorCode : Error code
                 * @param description : Description of the error
                 * @param failingUrl : Url to which redirect was failed.
                 */
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // A load error reported here, other than for the return address, cancels the
                    // transaction on the server. The user does not confirm first.
                    Logger.error("Transaction :: error occurred :: " + description);
                    // The error is skipped after completion, or when the failing page is the
                    // return page itself, so a payment that has completed is not cancelled.
                    if (completionSent || (failingUrl != null
                            && failingUrl.contains(info.getDomain() + "/return-url"))) {
                        return;
                    }
                    // The loader text tells the user the payment failed. It stays up until the
                    // cancel reply arrives.
                    LoaderManager.showLoader(getActivity(),
                            VimoAppHelper.getString(R.string.ps_transaction_failed_please_wait));
                    RequestParam param = VimoRequestParam.myParam();
                    param.addParam("paymentMethod", paymentType);
                    param.addParam("transactionId", info.getTransactionId());
                    VimoSocketNetwork.send(param,
                            RequestID.ServiceCancelTransaction,
                            myScreen);
                }
            });
        }

        Logger.message("Disable Back Button");
        // This runs on every onCreateView call, even when contentView is reused. Back is enabled
        // again only in onSuccess and onFailure.
        getVimoActivity().disableBack();
        return contentView;
    }

    /**
     * <pre>
     *     Opens a dialog to cancel the current payment transaction.
     * </pre>
     */
    @Override
    public void onBack() {
        Logger.method(this, "onBack");
        Logger.message("Trying to show Alert Dialog");
        // Yes cancels the transaction on the server. No only closes the dialog, and the page stays
        // open.
        AlertViewManager.showAlert(new AlertViewListener() {
            @Override
            public void alertViewCancelClicked() {
                AlertViewManager.dismiss();
            }

            @Override
            public void alertViewOkClicked() {
                AlertViewManager.dismiss();
                cancel();
            }
        }, VimoAppHelper.getString(R.string.alert),
                VimoAppHelper.getString(R.string.ps_want_to_cancel_this_transaction),
                VimoAppHelper.getString(R.string.alert_yes), VimoAppHelper.getString(R.string.alert_no));
    }

    /**
     * <pre>
     *     Calls the server api to notify the cancellation of the transaction.
     * </pre>
     */
    private void cancel() {
        Logger.method(this, "cancel :: Transaction canceled successfully");
        // The cancel request uses the same paymentMethod and transactionId fields as the complete
        // request. Its reply reaches onSuccess, which goes back one screen for
        // ServiceCancelTransaction.
        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
        RequestParam param = VimoRequestParam.myParam();
        param.addParam("paymentMethod", paymentType);
        param.addParam("transactionId", info.getTransactionId());
        VimoSocketNetwork.send(param, RequestID.ServiceCancelTransaction, myScreen);
    }

    /**
     * <pre>
     *
     *     Sets the payment type passed in the arguments.
     * <pre/>
     * @param paymentType : Type of payment
     */
    private void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * Setter for service
     * @param service : Service object passed in the arguments
     */
    private void setService(Object service) {
        this.service = service;
    }

    /**
     * Sets transaction info in init transaction object
     * @param info : object of init transaction response object
     */
    private void setTransactionInfo(InitTrans info) {
        this.info = info;
    }

    /**
     * <pre>
     *     Callback method when response received successfully.
     * </pre>
     * @param response : Response from server.
     * @param reqId : Request Id.
     */
    @Override
    public void onSuccess(Object response, int reqId) {
        Logger.method(this, "onSuccess");
        // A null result after processing hides only the loader. Back stays disabled and the user
        // remains on the page.
        response = VimoSocketNetwork.network().processServerResponse(response, this, reqId);
        if (response == null) {
            Logger.error("Transaction screen :: onSuccess :: Received invalid response (null)");
            LoaderManager.dismiss();
            return;
        }
        // Only the complete reply updates numbers: it stores the full extension from the reply and
        // reloads the number list. The cast relies on that reply being an InitTrans.
        if (reqId == RequestID.ServiceCompleteTransaction.myReqId()) {
            InitTrans info = (InitTrans) response;
            DidNumberManager.getManager().setUpdatedFullExtension(info.getFullExtension());
            DidNumberManager.getManager().reloadMyNumbers();
        }

        LoaderManager.dismiss();
        // The balance reload and the refresh broadcast run for both complete and cancel replies.
        SyncServiceManager.getManager().loadBalance();
        if (AppController.isRunningInForeground()) {
            VimoAppHelper.sendBroadcast("reloadServiceReceiver", null);
        }

        // The toast shows notify when it is not empty, otherwise msg. Any other reply type is
        // shown as its string form.
        if (response instanceof InitTrans) {
            InitTrans info = (InitTrans) response;
            if (info.getNotify() != null && info.getNotify().length() > 0) {
                VimoAppHelper.showToast(info.getNotify());
            } else {
                VimoAppHelper.showToast(info.getMsg());
            }
        } else {
            VimoAppHelper.showToast(response + "");
        }
        // getVimoActivity() can return null if the fragment is no longer attached when the reply
        // arrives, and then navigation is skipped.
        if (getVimoActivity() != null) {
            getVimoActivity().enableBack();
            // Navigation depends on the request. A cancel goes back one screen. A complete goes
            // back when service is a V2OTransfer, after storing it in VimoDataManager.sourceData,
            // and goes to the root otherwise.
            if (reqId == RequestID.ServiceCancelTransaction.myReqId()) {
                getVimoActivity().goBack();
            } else {
                if (service != null && service instanceof V2OTransfer) {
                    VimoDataManager.sourceData = service;
                    getVimoActivity().goBack();
                } else {
                    getVimoActivity().goToRoot();
                }
            }
        }
    }

    /**
     * <pre>
     *     Callback method when response fails.
     *     Error message from server will be displayed
     * </pre>
     * @param message : Error message from server.
     * @param errorCode : Error code from server.
     * @param reqId : Request Id.
     */
    @Override
    public void onFailure(String message, int errorCode, int reqId) {
        Logger.method(this, "onFailure");
        Logger.error("Request ID : " + reqId + " ==> " + message);
        LoaderManager.dismiss();
        // A null message falls back to a fixed string resource.
        if (message == null) {
            VimoAppHelper.showToast(VimoAppHelper.getString(R.string.please_contact_team_vimo));
        } else {
            VimoAppHelper.showToast(message);
        }
        // Any failure, whether of a complete or a cancel request, enables back again and goes back
        // one screen.
        if (getVimoActivity() != null) {
            getVimoActivity().enableBack();
            getVimoActivity().goBack();
        }
    }
}
