/*
 * Sends a voucher code to the server as a recharge request and reports the outcome through one
 * callback, with a loader shown while the request is pending. The failure path dismisses the
 * loader and passes the server's message with status false. The success path parses the response
 * and reports true only when it parses to an InitTrans. A null parsed response ends the call
 * without invoking the listener.
 */
package com.galdebex.vimo.manager.common;

import android.app.Activity;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.model.services.InitTrans;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

public class RedeemVoucherManager {

    /**
     * Eagerly created shared instance, also used as the logging target inside the anonymous
     * listener.
     */
    public static RedeemVoucherManager voucherManager = new RedeemVoucherManager();

    public static RedeemVoucherManager getManager(){
        return voucherManager;
    }

    /**
     * Interface to return the result of a voucher redemption request.
     *
     */
    public interface RedeemVoucherListener {
        void onRedeemVoucher(String message, boolean status);
    }

    public void redeemVoucher(Activity activity, String voucherCode, final RedeemVoucherListener listener){
        LoaderManager.showLoader(activity, VimoAppHelper.getString(R.string.please_wait));

        final RequestParam param = VimoRequestParam.myParam();
        param.addParam("voucherCode", voucherCode);
        // Zero amount with payment method "voucher" marks this recharge as a voucher redemption,
        // not a paid top-up.
        param.addParam("amount", 0);
        param.addParam("paymentMethod", "voucher");
        VimoSocketNetwork.send(param, RequestID.ServiceRecharge, new ConnectionListener() {
            @Override
            public void onFailure(String failMessage, int errorCode, int reqId) {
                Logger.method(voucherManager, "onFailure");
                Logger.error("Request ID : " + reqId + " ==> " + failMessage);
                LoaderManager.dismiss();
                listener.onRedeemVoucher(failMessage, false);
            }

            @Override
            public void onSuccess(Object response, int reqId) {
                Logger.method(voucherManager, "onSuccess");
                LoaderManager.dismiss();
                // The loader is dismissed before parsing, so every outcome below leaves it closed.
                Object object = VimoSocketNetwork.network().processServerResponse(response, this, reqId);
                // No callback is made here; callers waiting on the listener get nothing for this
                // case.
                if (object == null){
                    Logger.error("Received null response for req id :: "+reqId);
                    return;
                }
                // A paysafecard code is answered with its amounts (TopUpOption): nothing was redeemed.
                if (!(object instanceof InitTrans)) {
                    listener.onRedeemVoucher(VimoAppHelper.getString(R.string.unable_to_process_your_request_please_try_again_later), false);
                    return;
                }
                InitTrans data = ((InitTrans) object);
                // The notify text is preferred; msg is used only when notify is null.
                String message = data.getNotify() != null ? data.getNotify() : data.getMsg();
                listener.onRedeemVoucher(message, true);
            }
        });
    }
}
