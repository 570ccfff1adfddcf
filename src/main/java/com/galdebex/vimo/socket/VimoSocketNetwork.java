/*
 * Sends requests to named socket servers through the shared NetworkManager and turns each
 * encrypted reply into the value its caller expects. The static send overloads fill in a default
 * timeout and server name, then mark the request as a dev-component request when the preference is
 * set. processServerResponse unwraps the reply's "response" string, decrypts it, and rejects any
 * non-200 status. It then switches on the request id to build a Gson model, a JSON value or the
 * raw string. Errors are reported through ConnectionListener.onFailure, and most such paths also
 * return null. getJsonObject converts any object into an org.json JSONObject by way of Gson.
 */
package com.galdebex.vimo.socket;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.model.activeservice.ActiveExtension;
import com.galdebex.vimo.model.activeservice.ActiveExtensionDetail;
import com.galdebex.vimo.model.activeservice.ActivePackage;
import com.galdebex.vimo.model.activeservice.ActiveServices;
import com.galdebex.vimo.model.contacts.MissedCallItem;
import com.galdebex.vimo.model.didnumber.BuyExtension;
import com.galdebex.vimo.model.didnumber.Country;
import com.galdebex.vimo.model.didnumber.DidOffer;
import com.galdebex.vimo.model.didnumber.DidPopup;
import com.galdebex.vimo.model.didnumber.DidPopupInfo;
import com.galdebex.vimo.model.didnumber.ExtendExtension;
import com.galdebex.vimo.model.info.NotificationItem;
import com.galdebex.vimo.model.info.UserInfo;
import com.galdebex.vimo.model.oneify.CheckOneify;
import com.galdebex.vimo.model.oneify.InitOneify;
import com.galdebex.vimo.model.referral.ReferralInfo;
import com.galdebex.vimo.model.referral.ReferralStatus;
import com.galdebex.vimo.model.seller.OnlineSellers;
import com.galdebex.vimo.model.seller.PreferredSeller;
import com.galdebex.vimo.model.seller.SellerDetail;
import com.galdebex.vimo.model.seller.SellerInfo;
import com.galdebex.vimo.model.seller.SellerLocation;
import com.galdebex.vimo.model.sendcredit.CreditProduct;
import com.galdebex.vimo.model.sendcredit.ThirdPartyOption;
import com.galdebex.vimo.model.services.CreditInfo;
import com.galdebex.vimo.model.services.CreditOption;
import com.galdebex.vimo.model.services.CurrentCallRate;
import com.galdebex.vimo.model.services.Data;
import com.galdebex.vimo.model.services.InitTrans;
import com.galdebex.vimo.model.services.PackageDetails;
import com.galdebex.vimo.model.services.PaymentOption;
import com.galdebex.vimo.model.services.TopUpOption;
import com.galdebex.vimo.model.services.TransactionHistory;
import com.galdebex.vimo.model.services.TransferDetail;
import com.galdebex.vimo.model.services.TransferOptions;
import com.galdebex.vimo.model.sync.DeviceSync;
import com.galdebex.vimo.utils.AppVariables;
import com.brivovik.network.NetworkManager;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.listener.NetworkCodes;
import com.brivovik.network.manager.VimoEncryption;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constants used unqualified below, such as the SERVICE_* ids, EC_INVALID_RESPONSE and
 * randomRequestLimit, are not declared in this class, so they come from the two implemented
 * interfaces.
 */
public class VimoSocketNetwork implements NetworkCodes, AppVariables {

    /**
     * Created once when the class loads; network() returns this same instance and never builds a
     * new one.
     */
    public static VimoSocketNetwork instanceNetwork = new VimoSocketNetwork();

    public static VimoSocketNetwork network(){
        return instanceNetwork;
    }

    /**
     * Only forwards the component name to NetworkManager's shared manager, which does the
     * teardown.
     */
    public void destroySocketComponent(String component){
        NetworkManager.getManager().destroySocketComponent(component);
    }

    /**
     * Uses a timeout value of 20000 and the "clientedge" server; for another server or timeout,
     * call one of the longer overloads.
     */
    public static void send(RequestParam param, RequestID reqId,ConnectionListener connectionListener){
        send(param, reqId,20000,"clientedge", connectionListener);
    }

    /**
     * Same default timeout as the shortest overload, but the caller picks the server.
     */
    public static void send(RequestParam param, RequestID reqId, String serverName,ConnectionListener connectionListener){
        send(param, reqId,20000,serverName, connectionListener);
    }

    /**
     * Both shorter overloads end here, so the dev flag and the log line apply to every request
     * sent through this class.
     */
    public static void send(RequestParam param, RequestID reqId,int timeout,String serverName, ConnectionListener connectionListener){

        Logger.message("Vimo socket network :: send :: Request Id :: "+reqId.myReqId()+ " :: Listener :: "+connectionListener);

        // The flag is added only when the preference is true; otherwise the param goes out without
        // an "isDevComponent" key at all, not with false.
        if (PreferenceManager.getPreference().getBoolean("isDevComponent")) {
            param.addParam("isDevComponent",true);
        }
        // The RequestID supplies both the numeric id and the rpc name. The numeric id is the int
        // that processServerResponse switches on to pick a parser.
        NetworkManager.send(param, reqId.myReqId(),timeout,reqId.myRpc(),serverName, connectionListener);
    }

    /**
     * objResponse is expected to be a JSONObject whose "response" field holds an encrypted string.
     * The method returns the decoded value for reqId, or null after the listener has been told of
     * a failure. A few paths noted below return null without calling onFailure, and a few call
     * onFailure but still return a partly filled object.
     */
    public Object processServerResponse(Object objResponse, ConnectionListener connectionListener, int reqId){
        Logger.method(this, "processServerResponse :: "+reqId);
        Object result;
        JSONObject resultObj;
        String resultStr;
        try {
            // The outer reply must carry "response". If the key is missing, or if its value is a
            // nested JSON object instead of the encrypted text, onFailure is called with
            // EC_INVALID_RESPONSE.
            JSONObject respObj = (JSONObject) objResponse;
            if(respObj.has("response")){
                Object obj = respObj.get("response");
                if(obj instanceof JSONObject){
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                    return null;
                }else{
                    // From here on, resultStr holds the still-encrypted payload. It is only
                    // overwritten by the decrypted text in the next block.
                    resultStr = (String) obj;
                }
            }else{ // if there is no "response" param in the reply
                connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("processServerResponse :: "+e.getMessage());
            connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
            return null;
        }

        // This try catches Exception, not just JSONException, so decryption errors and a
        // non-integer "status" also end in onFailure with EC_INVALID_RESPONSE.
        try {
            resultStr = VimoEncryption.decrypt(resultStr);
            // result starts as the decrypted string. Any case that breaks without reassigning it
            // returns this text at the end of the method.
            result = resultStr;
            resultObj = new JSONObject(resultStr);
            // A body without "status" is treated as success. Example:
            // {"status":401,"msg":"Expired"} gives onFailure("Expired", 401, reqId).
            // {"status":500} without "msg" gives the localized EC_INVALID_RESPONSE text with code
            // 500.
            if(resultObj.has("status") && resultObj.getInt("status")!= 200){
                if(resultObj.has("msg"))
                    connectionListener.onFailure(resultObj.getString("msg"), resultObj.getInt("status"), reqId);
                else
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), resultObj.getInt("status"), reqId);
                return null;
            }
        }catch (Exception e){
            e.printStackTrace();
            Logger.error("processServerResponse :: "+e.getMessage());
            connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
            return null;
        }

        // each request id maps to the model its service returns
        Gson gson;
        // Cases that break fall through to return result at the end. Cases that return inside the
        // switch bypass it. Most cases create their own Gson, and gson holds no state between
        // cases.
        switch (reqId){
            // The token is returned as whatever JSON type the server sent, via JSONObject.get,
            // with no conversion to String.
            case SERVICE_AUTH_TOKEN:
                try {
                    JSONObject json= new JSONObject(resultStr);
                    result = json.get("token");
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceAuthToken : "+reqId+"  :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE,reqId);
                    return null;
                }
                break;
            // These four ids share one mapping: the whole decrypted body becomes a UserInfo. A
            // Gson parse error here is not caught by this method.
            case SERVICE_SIGNUP:
            case SERVICE_RECOVER_ACCOUNT:
            case SERVICE_FETCH_USER_DETAIL:
            case SERVICE_ONEIFY_COMPLETE_REGISTER:
                result = new Gson().fromJson(resultStr,UserInfo.class);
                break;
            // Returns the raw "result" value. A body without that key reports EC_INVALID_RESPONSE
            // and returns null.
            case SERVICE_UPDATE_PIN:
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    result = jsonObject.get("result");
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceUpdatePin : "+reqId+"  :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE,reqId);
                    return null;
                }
                break;
            // The anonymous TypeToken subclass keeps the element type TransactionHistory at
            // runtime, so Gson builds TransactionHistory items rather than untyped maps.
            case SERVICE_BALANCE_HISTORY:
                ArrayList<TransactionHistory> transactionHistories;
                gson = new Gson();
                try {
                    JSONObject resultJSON = new JSONObject(resultStr);
                   transactionHistories = gson.fromJson(resultJSON.get("transactionHistory").toString(),new TypeToken<ArrayList<TransactionHistory>>(){}.getType());
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceBalanceHistory :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                    return null;
                }
                return transactionHistories;
            // The balance is handed back as the raw JSON value, which may be a number or a string
            // depending on the body.
            case SERVICE_BALANCE:
                try {
                    JSONObject resultJSON = new JSONObject(resultStr);
                    return resultJSON.get("balance");
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceBalance : "+reqId+"  :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                    return null;
                }
            // The rate sheet stays an org.json JSONArray with no model mapping. getJSONArray
            // throws when the value is not an array, which becomes onFailure and null.
            case SERVICE_RATE_SHEET:
                try {
                    JSONObject json = new JSONObject(resultStr);
                    return json.getJSONArray("rateSheet");
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceRateSheet :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                    return null;
                }
            // The package list is nested under "packageDetails", while "paymentOptions" sits at
            // the top level of the body. If either lookup throws, onFailure is called, but the
            // PackageDetails is still returned, holding only what was set before the error.
            case SERVICE_AVAILABLE_PACKAGES:
                JSONObject resJson;
                PackageDetails packageDetails = new PackageDetails();
                try {
                    resJson = new JSONObject(resultStr);
                    JSONObject packageDetailsObj = resJson.getJSONObject("packageDetails");
                    gson = new Gson();
                    packageDetails.setPackages(gson.fromJson(packageDetailsObj.get("packages").toString(),new TypeToken<ArrayList<com.galdebex.vimo.model.services.Package>>(){}.getType()));
                    packageDetails.setPaymentOptions(gson.fromJson(resJson.get("paymentOptions").toString(),new TypeToken<ArrayList<PaymentOption>>(){}.getType()));
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceAvailablePackages :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                }
                return packageDetails;
            // Unlike SERVICE_AVAILABLE_PACKAGES, the "packageDetails" object is itself one
            // Package, stored with setPackageInfo. Failure handling matches: onFailure is called,
            // then the partly filled object is returned.
            case SERVICE_PACKAGE_DETAIL:
                PackageDetails packageInfoDetails = new PackageDetails();
                try {
                    JSONObject packageObj = new JSONObject(resultStr);
                    JSONObject packageInfoObj = packageObj.getJSONObject("packageDetails");
                    gson = new Gson();
                    packageInfoDetails.setPackageInfo(gson.fromJson(packageInfoObj.toString(), com.galdebex.vimo.model.services.Package.class));
                    packageInfoDetails.setPaymentOptions(gson.fromJson(packageObj.get("paymentOptions").toString(),new TypeToken<ArrayList<PaymentOption>>(){}.getType()));
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceAvailablePackages :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                }
                return packageInfoDetails;
            // The catch takes any Exception, so a Gson mismatch in "options" or "paymentMethod"
            // also yields onFailure and null. Note the key here is "paymentMethod", not
            // "paymentOptions".
            case SERVICE_CREDIT_LIST:
                CreditInfo credits;
                try {
                    JSONObject creditsObj = new JSONObject(resultStr);
                    credits = new CreditInfo();
                    gson = new Gson();
                    ArrayList<CreditOption> creditList = gson.fromJson(creditsObj.get("options").toString(),new TypeToken<ArrayList<CreditOption>>(){}.getType());
                    credits.setList(creditList);
                    ArrayList<PaymentOption> paymentOptions = gson.fromJson(creditsObj.get("paymentMethod").toString(),new TypeToken<ArrayList<PaymentOption>>(){}.getType());
                    credits.setPaymentOptions(paymentOptions);

                } catch (Exception e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceCreditList :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                    return null;
                }
                return credits;
            // Only the "transferOptions" sub-object is mapped; other top-level keys are ignored.
            case SERVICE_FETCH_TRANSFER_OPTIONS:
                TransferOptions tOptions;
                try {
                    JSONObject tOptionsObj = new JSONObject(resultStr);
                    gson = new Gson();
                    tOptions = gson.fromJson(tOptionsObj.get("transferOptions").toString(), TransferOptions.class);
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceFetchTransferOptions :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                    return null;
                }
                return tOptions;
            // tDetail starts as null, so any exception, including a Gson one, leads to onFailure
            // and a null return. The body is parsed and re-serialized only to check that it is a
            // JSON object.
            case SERVICE_FETCH_TRANSFER_DETAIL:
                TransferDetail tDetail = null;
                try {
                    JSONObject tOptionsObj = new JSONObject(resultStr);
                    gson = new Gson();
                    tDetail = gson.fromJson(tOptionsObj.toString(), TransferDetail.class);
                }catch (Exception e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceFetchTransferDetail :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                }
                return tDetail;
            // The rate model is read from the "cost" sub-object, not from the whole body.
            case SERVICE_CURRENT_CALL_RATE:
                CurrentCallRate callRate;
                try {
                    JSONObject callrateObj = new JSONObject(resultStr);
                    gson = new Gson();
                    callRate = gson.fromJson(callrateObj.get("cost").toString(), CurrentCallRate.class);
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceLocations :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                    return null;
                }
                return callRate;
            // "missedCallList" must exist. An empty array gives an empty list, not null.
            case SERVICE_GET_MISSED_CALLS:
                ArrayList<MissedCallItem> mCallItems;
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    gson = new Gson();
                    mCallItems = gson.fromJson(jsonObject.get("missedCallList").toString(),new TypeToken<ArrayList<MissedCallItem>>(){}.getType());
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceGetMissedCalls :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                    return null;
                }
                return mCallItems;
            // The whole body maps onto DidOffer. Gson errors are not caught here.
            case SERVICE_DID_OFFER_DETAIL:
                result =  new Gson().fromJson(resultStr,DidOffer.class);
                break;
            // "notifications" must be present; its absence gives onFailure and null.
            case SERVICE_NOTIFICATION_LIST:
                ArrayList<NotificationItem> notifications;
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    gson = new Gson();
                    notifications = gson.fromJson(jsonObject.get("notifications").toString(),new TypeToken<ArrayList<NotificationItem>>(){}.getType());
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceNotificationList :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                    return null;
                }
                return notifications;

            // getJSONObject requires "result" to be a JSON object. A missing or non-object value
            // throws, which becomes onFailure and null.
            case SERVICE_FIRST_SYNC:
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    jsonObject = jsonObject.getJSONObject("result");
                    gson = new Gson();
                    return gson.fromJson(jsonObject.toString(),DeviceSync.class);
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceDeviceSync : "+reqId+"  :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE,reqId);
                    return null;
                }
            case SERVICE_DEVICE_SYNC:
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    // Same handling as SERVICE_FIRST_SYNC: the DeviceSync model is read from the "result"
                    // object.
                    jsonObject = jsonObject.getJSONObject("result");
                    gson = new Gson();
                    return gson.fromJson(jsonObject.toString(),DeviceSync.class);
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceDeviceSync : "+reqId+"  :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE,reqId);
                    return null;
                }

            // "contactlist" is read as a list of plain strings. The default branch uses the same
            // shape for its range of ids.
            case SERVICE_CONTACT_SYNC:
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    gson = new Gson();
                    return gson.fromJson(jsonObject.get("contactlist").toString(),new TypeToken<ArrayList<String>>(){}.getType());
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceContactSync : "+reqId+"  :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE,reqId);
                    return null;
                }

            // Returns the decrypted body re-parsed as a JSONObject, leaving field access to the
            // caller.
            case SERVICE_UPDATE_TERMS:
                try {
                    return new JSONObject(resultStr);
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceGetMissedCalls :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                    return null;
                }

            // getString makes header1 and header2 required. If either is missing, onFailure fires
            // and the PreferredSeller is still returned with whatever fields were already set. A
            // missing seller list is only left unset.
            case SERVICE_PREFERRED_SELLER:

                PreferredSeller preferredSeller = new PreferredSeller();
                gson = new Gson();
                try {
                    JSONObject preferredSellerObj = new JSONObject(resultStr);
                    preferredSeller.setHeader1(preferredSellerObj.getString("header1"));
                    preferredSeller.setHeader2(preferredSellerObj.getString("header2"));

                    if (preferredSellerObj.has("offlineSellers"))
                        preferredSeller.setOfflineSellers(gson.fromJson(preferredSellerObj.get("offlineSellers").toString(),new TypeToken<ArrayList<SellerInfo>>(){}.getType()));

                    if (preferredSellerObj.has("onlineSellers"))
                        preferredSeller.setOnlineSellers(gson.fromJson(preferredSellerObj.get("onlineSellers").toString(),new TypeToken<ArrayList<OnlineSellers>>(){}.getType()));

                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServicePreferredSeller : "+reqId+" :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                }

                return preferredSeller;
            // Failure handling matches SERVICE_PREFERRED_SELLER: onFailure is followed by
            // returning the partly filled SellerDetail rather than null.
            case SERVICE_SELLER_LOCATIONS:
                SellerDetail sellerDetail = new SellerDetail();
                gson = new Gson();
                try {
                    JSONObject sellerLocations = new JSONObject(resultStr);
                    // Same rule as SERVICE_PREFERRED_SELLER: header1 and header2 must be present, and the location
                    // and online-seller lists are optional.
                    sellerDetail.setHeader1(sellerLocations.getString("header1"));
                    sellerDetail.setHeader2(sellerLocations.getString("header2"));

                    if (sellerLocations.has("offlineSellerLocations"))
                    sellerDetail.setOfflineSellerLocations(gson.fromJson(sellerLocations.get("offlineSellerLocations").toString(),new TypeToken<ArrayList<SellerLocation>>(){}.getType()));

                    if (sellerLocations.has("onlineSellers"))
                    sellerDetail.setOnlineSellers(gson.fromJson(sellerLocations.get("onlineSellers").toString(),new TypeToken<ArrayList<OnlineSellers>>(){}.getType()));

                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceSellerLocations : "+reqId+" :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                }

                return sellerDetail;
            // sellerInfos stays null when "offlineSellers" is missing, so the caller gets null
            // right after onFailure.
            case SERVICE_GET_SELLER:
                gson = new Gson();
            ArrayList<SellerInfo> sellerInfos = null;
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    sellerInfos = gson.fromJson(jsonObject.get("offlineSellers").toString(), new TypeToken<ArrayList<SellerInfo>>()
                    {}.getType());

                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceGetSeller : "+reqId+" :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                }
                return sellerInfos;
            // Only the "referralInfo" sub-object is mapped. result is returned directly instead of
            // through the final return.
            case SERVICE_REFERRAL_INFO:
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    gson = new Gson();
                    result = gson.fromJson(jsonObject.get("referralInfo").toString(),ReferralInfo.class);
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceReferralInfo :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                    return null;
                }
                return result;
            // Like SERVICE_GET_SELLER, statuses stays null on a JSON error, so onFailure is
            // followed by a null return.
            case SERVICE_FETCH_REFERRALS:
                ArrayList<ReferralStatus> statuses = null;
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    gson = new Gson();
                    statuses = gson.fromJson(jsonObject.get("referrals").toString(),new TypeToken<ArrayList<ReferralStatus>>(){}.getType());
                } catch (JSONException e) {
                   Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceReferralStatus :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                }
                return statuses;
            // Purchase, renewal, trial and extension replies all map the whole body onto
            // InitTrans.
            case SERVICE_BUY_PACKAGE:
                gson = new Gson();
                result = gson.fromJson(resultStr,InitTrans.class);
                break;
            case SERVICE_RENEW_PACKAGE:
                gson = new Gson();
                result = gson.fromJson(resultStr,InitTrans.class);
                break;

            // The "isPaysafe" flag picks the model. {"isPaysafe":true,...} gives a TopUpOption,
            // and false gives an InitTrans. If the key is missing or not a boolean, getBoolean
            // throws, and the catch falls back to InitTrans.
            case SERVICE_RECHARGE:
            case SERVICE_REDEEM_VOUCHER:
                gson = new Gson();
                JSONObject json = null;
                try {
                    json = new JSONObject(resultStr);
                    if (json.getBoolean("isPaysafe"))
                        return gson.fromJson(json.toString(), TopUpOption.class);
                    else
                        return gson.fromJson(json.toString(), InitTrans.class);
                    } catch (Exception e) {
                        // json is null only when the body itself failed to parse. That path
                        // returns null without calling onFailure, unlike most cases.
                        if (json != null)
                        return gson.fromJson(json.toString(), InitTrans.class);
                        else
                        return null;
                    }
            case SERVICE_TRIAL_EXTENSION:
                gson = new Gson();
                result = gson.fromJson(resultStr,InitTrans.class);
                break;

            // "extensions" is optional and "packages" is required. A missing "packages" triggers
            // onFailure, yet the ActiveServices object, possibly holding extensions, is still
            // returned.
            case SERVICE_ACTIVE_SERVICES:
                ActiveServices activeServices = new ActiveServices();
                try {
                    JSONObject aServices = new JSONObject(resultStr);
                    gson = new Gson();
                   if (aServices.has("extensions")) {
                       ArrayList<ActiveExtension> activeExtensions = gson.fromJson(aServices.get("extensions").toString(),new TypeToken<ArrayList<ActiveExtension>>(){}.getType());
                       activeServices.setActiveExtensions(activeExtensions);
                   }
                    ArrayList<ActivePackage> activePackages = gson.fromJson(aServices.get("packages").toString(),new TypeToken<ArrayList<ActivePackage>>(){}.getType());
                    activeServices.setActivePackages(activePackages); ;
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceActiveServices :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                }
                return activeServices;

            // When "extensions" is absent, nothing is reported and null is returned. Example:
            // {"packages":[...]} gives null with no onFailure call.
            case SERVICE_ACTIVE_NUMBERS:
                try {
                    JSONObject aServices = new JSONObject(resultStr);
                    gson = new Gson();
                    if (aServices.has("extensions")) {
                        ArrayList<ActiveExtension> activeExtensions = gson.fromJson(aServices.get("extensions").toString(),new TypeToken<ArrayList<ActiveExtension>>(){}.getType());
                        return activeExtensions;
                    }
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceActiveServices :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                }
                return null;

            // A missing "packages" key throws, which reports onFailure and then reaches the return
            // null below.
            case SERVICE_ACTIVE_PACKAGES:
                try {
                    JSONObject aServices = new JSONObject(resultStr);
                    gson = new Gson();

                        ArrayList<ActivePackage> activePackages = gson.fromJson(aServices.get("packages").toString(),new TypeToken<ArrayList<ActivePackage>>(){}.getType());
                        return activePackages;

                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceActiveServices :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                }
                return null;

            // The whole body maps onto BuyExtension; SERVICE_EXTEND_OPTION does the same with
            // ExtendExtension.
            case SERVICE_DID_PRICE_LIST:
                gson = new Gson();
                result = gson.fromJson(resultStr,BuyExtension.class);
            break;

            case SERVICE_EXTEND_OPTION:
                gson = new Gson();
                result = gson.fromJson(resultStr,ExtendExtension.class);
                break;

            case SERVICE_BUY_EXTENSION:
                gson = new Gson();
                result = gson.fromJson(resultStr,InitTrans.class);
                break;

            case SERVICE_EXTEND_EXTENSION:
                gson = new Gson();
                result = gson.fromJson(resultStr,InitTrans.class);
                break;

            // The catch takes any Exception, so a Gson mismatch in the "extension" object also
            // yields onFailure and null.
            case SERVICE_GET_EXTENSION_DETAILS:
                ActiveExtensionDetail activeExtensionDetail;
                try {
                    JSONObject activeExtensionObj  = new JSONObject(resultStr);
                    activeExtensionDetail = new Gson().fromJson(activeExtensionObj.get("extension").toString(), ActiveExtensionDetail.class);
                } catch (Exception e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceGetExtensionDetails : "+reqId+" :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                    return null;
                }
                return activeExtensionDetail;

            // Both "countries" (an array) and "didPopup" (an object) are required. If either is
            // missing, onFailure is called and null returned, never a half-built DidPopupInfo.
            case SERVICE_DID_LOCATIONS:
                DidPopupInfo didPopupInfo;
                try {
                    JSONObject didObj = new JSONObject(resultStr);
                    didPopupInfo = new DidPopupInfo();
                    gson = new Gson();
                    ArrayList<Country> countries  = gson.fromJson(didObj.get("countries").toString(),new TypeToken<ArrayList<Country>>(){}.getType());
                    DidPopup didPopup = gson.fromJson(didObj.get("didPopup").toString(),DidPopup.class);
                    didPopupInfo.setCountries(countries);
                    didPopupInfo.setDidPopup(didPopup);
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceDidLocations :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                    return null;
                }
                return didPopupInfo;

            case SERVICE_SIGNUP_COMPLETED:
            case SERVICE_TRANSFER_CHECK_NUMBER:
            case SERVICE_ONEIFY_AVAILABILITY:
                // these replies are handed back as the decrypted string
                break;

            case SERVICE_ONEIFY_INIT_REGISTER:

                // The whole decrypted body maps onto InitOneify. SERVICE_ONEIFY_CHECK_REGISTER maps it onto CheckOneify
                // the same way.
                result = new Gson().fromJson(resultStr, InitOneify.class);
                break;
            case SERVICE_ONEIFY_CHECK_REGISTER:
                result = new Gson().fromJson(resultStr, CheckOneify.class);
                break;

            // The whole body maps onto the model; Gson errors in these simple mappings are not
            // caught by this method.
            case SERVICE_TRANSFER_ACCOUNT_LOOKUP:
                result = new Gson().fromJson(resultStr, ThirdPartyOption.class);
                break;

            case SERVICE_TRANSFER_PRODUCTS:
                result = new Gson().fromJson(resultStr, CreditProduct.class);
                break;

            case SERVICE_VERIFY_PIN_OTP:
                result = new Gson().fromJson(resultStr, Data.class);
                break;

            // PAYSAFE processing, fund transfer and transaction completion all yield an InitTrans
            // built from the whole body.
            case SERVICE_PROCESS_PAYSAFE:
            case SERVICE_TRANSFER_FUND:
                result = new Gson().fromJson(resultStr, InitTrans.class);
                break;
            case SERVICE_COMPLETE_TRANSACTION:
                result = new Gson().fromJson(resultStr, InitTrans.class);
                break;

            // Same "countries" array as in SERVICE_DID_LOCATIONS, but returned alone as a list,
            // without a popup.
            case SERVICE_LOCATIONS:
                try {
                    JSONObject locationsObj = new JSONObject(resultStr);
                    gson = new Gson();
                    return gson.fromJson(locationsObj.get("countries").toString(),new TypeToken<ArrayList<Country>>(){}.getType());
                } catch (JSONException e) {
                    Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceLocations :: e : "+e);
                    connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                    return null;
                }

            // The decrypted string is passed on unchanged, and ResponseHelper's return value is
            // returned as is.
            case SERVICE_AUTHORIZATION:
            case SERVICE_CLIENT_EDGE:
            case SERVICE_VIMO_SWITCH:
                return ResponseHelper.getComponentInfo(resultStr);

            default:
                // Ids 5000 to 50000, both ends included, are read as contact-sync replies carrying
                // a "contactlist" of strings, the same shape as SERVICE_CONTACT_SYNC.
                if (reqId >= 5000 && reqId <= 50000) {
                    try {
                        JSONObject jsonObject = new JSONObject(resultStr);
                        gson = new Gson();
                        return gson.fromJson(jsonObject.get("contactlist").toString(), new TypeToken<ArrayList<String>>() {
                        }.getType());
                    } catch (JSONException e) {
                        Logger.error("VimoSocketNetwork :: processServerResponse :: ServiceContactSync : " + reqId + "  :: e : " + e);
                        connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                        return null;
                    }

                }
                // This test runs only after the contact-sync range check. An id between 5000 and
                // 50000 therefore returns a contact list even if it is also above
                // randomRequestLimit. Ids above the limit outside that range get the body as a raw
                // JSONObject.
                if (reqId > randomRequestLimit) {
                    try {
                        return  new JSONObject(resultStr);
                    } catch (JSONException e) {
                        Logger.error("VimoSocketNetwork :: processServerResponse :: randomRequestLimit : "+reqId+"  :: e : "+e);
                        connectionListener.onFailure(NetworkManager.getManager().getLocalizedString(EC_INVALID_RESPONSE), EC_INVALID_RESPONSE, reqId);
                        return null;
                    }

                }
                // For any other unmatched id, one field is returned, chosen by priority: "notify",
                // then "msg", then "result". Example: {"msg":"ok","result":1} returns "ok". A body
                // with none of them returns an empty string.
                try{
                    JSONObject respObj = new JSONObject(resultStr);
                    if(respObj.has("notify")){
                        return respObj.get("notify");
                    }else if(respObj.has("msg")){
                        return respObj.get("msg");
                    }else if(respObj.has("result")){
                        return respObj.get("result");
                    }else{
                        Logger.error("VimoSocketNetwork :: processServerResponse :: There is no message or notify param in server response");
                        return "";
                    }
                }catch(JSONException e){
                    // A body that is not valid JSON returns null here without calling onFailure,
                    // so the listener gets no callback on this path.
                    Logger.error("VimoSocketNetwork :: processServerResponse :: Default :: Request ID : "+reqId+"  :: e : "+e);
                    return null;
                }

        }
        // Reached only by cases that break. It returns either the model they assigned or the
        // decrypted string set before the switch.
        return result;
    }

    /**
     * Converts any object into a JSONObject by serializing it with Gson and parsing the text back.
     * The result is null whenever Gson's output is not a JSON object: for a list, "[...]" makes
     * the JSONObject constructor throw, and a null argument gives the text "null", which fails the
     * same way.
     */
    public JSONObject getJsonObject(Object object){
        JSONObject jsonObject = null;
        String json = new Gson().toJson(object);
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
