/*
 * Applies server responses to local state: processResponse picks the handling by request id and
 * writes results into the VimoDataManager returned by getManager(), PreferenceManager keys and the
 * database. Signup keeps the user fields under temp keys until signup completion copies them to
 * the permanent keys and removes the temp ones. Account recovery writes the permanent keys at
 * once. Further helpers save and clear the Oneify registration keys and parse ComponentInfo JSON
 * with Gson.
 */
package com.galdebex.vimo.socket;

import com.google.gson.Gson;
import com.galdebex.vimo.db.MyDatabaseHandler;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.devicesync.DeviceSyncManager;
import com.galdebex.vimo.model.info.UserInfo;
import com.galdebex.vimo.model.oneify.InitOneify;
import com.galdebex.vimo.model.referral.ReferralInfo;
import com.galdebex.vimo.model.services.CountryInfo;
import com.galdebex.vimo.utils.AppVariables;
import com.brivovik.contacts.model.ContactConfig;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.model.ComponentInfo;
import com.brivovik.sipmno.SipVariables;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that copy server responses into VimoDataManager and preferences, keyed by the
 * request id (the AppVariables SERVICE_* constants).
 */
public class ResponseHelper implements AppVariables, SipVariables {


    /* This method used to process general response and update
    * required info into local database / preferences
    * */
    public static void processResponse(Object object, int requestId) {
        // Case labels are the AppVariables SERVICE_* request ids. Any other id changes nothing.
        switch (requestId) {
            case SERVICE_SIGNUP:
                // Signup loads the user fields into the data manager but stores them only under
                // temp keys; the permanent keys wait for SERVICE_SIGNUP_COMPLETED.
                updateUserInfo(object);
                updateTempUserInfo();
                break;
            case SERVICE_RECOVER_ACCOUNT:
                PreferenceManager.getPreference().addPreference("termsAccepted",
                        true);
                // Clearing runs first so that leftover signup temp keys and the tempResetAccount
                // marker from SERVICE_RECOVER_ACCOUNT_OTP are gone before the recovered user is
                // written.
                clearTempUserInfo();
                updateUserInfo(object);
                updateUserInfoIntoPreferences();
                break;
            case SERVICE_SIGNUP_COMPLETED:
                try {
                    // object must be the raw JSON response string; a bad body or a missing token
                    // key raises JSONException, which is only logged, and the steps after the
                    // catch run either way.
                    JSONObject response = new JSONObject((String)object);
                    String token = (String) response.get("token");
                    VimoDataManager.getManager().setToken(token);
                    PreferenceManager.getPreference().addPreference("token",
                            token);
                }  catch (JSONException e) {
                    Logger.error("Signup is completed. But token is not available");
                }
                PreferenceManager.getPreference().addPreference("termsAccepted",
                        true);
                // Must run before clearTempUserInfo, which removes the keys read here; it restores
                // the values saved at SERVICE_SIGNUP so updateUserInfoIntoPreferences can make
                // them permanent.
                loadTempUserInfo();
                updateUserInfoIntoPreferences();
                clearTempUserInfo();
                break;
            case SERVICE_UPDATE_TERMS:
                PreferenceManager.getPreference().addPreference("termsAccepted",
                        true);
                break;
            case SERVICE_RECOVER_ACCOUNT_OTP:
                PreferenceManager.getPreference().addPreference("tempResetAccount",
                        true);
                break;
            case SERVICE_REFERRAL_INFO:
                ReferralInfo info = (ReferralInfo)object;
                // A null or empty message leaves any previously stored referralMsg in place, while
                // ReferrerBonus is always overwritten.
                if (info.getReferralMsg() != null && info.getReferralMsg().length() > 0) {
                    PreferenceManager.getPreference().addPreference("referralMsg",
                            info.getReferralMsg());
                }
                PreferenceManager.getPreference().addPreference("ReferrerBonus",
                        info.getReferrerBonus());
                break;
            case SERVICE_ACTIVE_NUMBERS:
                // Any non-null list, even an empty one, replaces all stored active extensions; a
                // null response leaves the database untouched.
                if (object != null) {
                    Logger.message("Response Helper :: active numbers :: " +
                            "Received non empty active service list");
                    ArrayList array = (ArrayList) object;
                    MyDatabaseHandler.dbHandler().clearActiveExtensions();
                    MyDatabaseHandler.dbHandler().addDidNumber(array);
                }
                break;
            case SERVICE_ONEIFY_INIT_REGISTER:
                if (object != null) {
                    InitOneify oneify = (InitOneify)object;
                    PreferenceManager prefs = PreferenceManager.getPreference();
                    prefs.addPreference("oneifyIso", oneify.getIsoCountryCode());
                    prefs.addPreference("oneifyPhone", oneify.getPhoneNumber());
                    prefs.addPreference("oneifyJobId", oneify.getJobId());
                    // The expiry time is widened to long before storing.
                    prefs.addPreference("oneifyExp", (long) oneify.getExpiredTime());
                }
                break;
        }
    }


    /* Temporary user info */
    public static void updateTempUserInfo() {
        // Copies the four user fields from the data manager into temp-prefixed keys, so
        // loadTempUserInfo can restore them when SERVICE_SIGNUP_COMPLETED arrives.
        Logger.message("ResponseHelper :: updateTempUserInfo");
        PreferenceManager pref = PreferenceManager.getPreference();
        pref.addPreference("tempUserId", VimoDataManager.getManager().getUserId());
        pref.addPreference("tempCurrency", VimoDataManager.getManager().getCurrency());
        pref.addPreference("tempPlanId", VimoDataManager.getManager().getPlanId());
        pref.addPreference("tempReferralId", VimoDataManager.getManager().getReferralId());
    }

    /**
     * Inverse of updateTempUserInfo: reads the four temp keys back into the data manager.
     */
    public static void loadTempUserInfo() {
        Logger.message("ResponseHelper :: loadTempUserInfo");
        PreferenceManager pref = PreferenceManager.getPreference();
        VimoDataManager.getManager().setUserId(pref.getString("tempUserId"));
        VimoDataManager.getManager().setCurrency(pref.getString("tempCurrency"));
        VimoDataManager.getManager().setPlanId(pref.getString("tempPlanId"));
        VimoDataManager.getManager().setReferralId(pref.getString("tempReferralId"));
    }

    /**
     * Removes the four signup temp keys plus tempResetAccount, the marker set by
     * SERVICE_RECOVER_ACCOUNT_OTP.
     */
    public static void clearTempUserInfo() {
        Logger.message("ResponseHelper :: clearTempUserInfo");
        PreferenceManager pref = PreferenceManager.getPreference();
        pref.removePreference("tempUserId");
        pref.removePreference("tempCurrency");
        pref.removePreference("tempPlanId");
        pref.removePreference("tempReferralId");
        pref.removePreference("tempResetAccount");
    }

    /**
     * Writes the data manager's current user fields under the un-prefixed permanent keys.
     */
    public static void updateUserInfoIntoPreferences() {
        Logger.message("ResponseHelper :: updateUserInfoIntoPreferences");
        PreferenceManager pref = PreferenceManager.getPreference();
        pref.addPreference("userId", VimoDataManager.getManager().getUserId());
        pref.addPreference("currency",
                VimoDataManager.getManager().getCurrency());
        pref.addPreference("planId", VimoDataManager.getManager().getPlanId());
        pref.addPreference("referralId",
                VimoDataManager.getManager().getReferralId());
    }


    /**
     * Removes the four keys written for SERVICE_ONEIFY_INIT_REGISTER and the oneifyIsReg flag
     * written by saveOneifyInfo.
     */
    public static void clearOneify() {
        Logger.message("ResponseHelper :: clearOneify");
        PreferenceManager pref = PreferenceManager.getPreference();
        pref.removePreference("oneifyIso");
        pref.removePreference("oneifyPhone");
        pref.removePreference("oneifyJobId");
        pref.removePreference("oneifyExp");
        pref.removePreference("oneifyIsReg");
    }

    /**
     * Returns false only when iso or phone is null or empty. Otherwise it returns true even when
     * no country matches; in that case the country fields stay unchanged and only number and
     * oneifyIsReg are saved.
     */
    public static boolean saveOneifyInfo(String iso, String phone,
                                         boolean isExistingUser) {
        Logger.message("Response Helper :: saveOneifyInfo");
        if (iso == null || iso.isEmpty() || phone == null || phone.isEmpty()) {
            Logger.message("Response Helper :: saveOneifyInfo :: Invalid " +
                    "iso / number");
            return false;
        }
        ArrayList<CountryInfo> countries = VimoDataManager.
                getManager().loadCountryList();
        for (int index = 0; index < countries.size(); index++) {
            // Matching ignores case and the first match wins, so an iso of de selects a country
            // stored as DE.
            if (countries.get(index).getIsoCountryCode().equalsIgnoreCase(iso)) {
                CountryInfo info = countries.get(index);
                VimoDataManager.getManager().setCountry(info.getCountryName());
                VimoDataManager.getManager().setCountryCode(info.getCountryCode());
                VimoDataManager.getManager().setIsoCountryCode(
                        info.getIsoCountryCode());

                PreferenceManager pref = PreferenceManager.getPreference();
                pref.addPreference("country",
                        VimoDataManager.getManager().getCountry());
                pref.addPreference("countryCode",
                        VimoDataManager.getManager().getCountryCode());
                pref.addPreference("isoCountryCode",
                        VimoDataManager.getManager().getIsoCountryCode());
                // Also pushes the ISO code into the contacts configuration so contact handling
                // uses the same country.
                ContactConfig.getInstance().setIsoCountryCode(
                        VimoDataManager.getManager().getIsoCountryCode());
                break;
            }
        }
        PreferenceManager pref = PreferenceManager.getPreference();
        pref.addPreference("number", phone);
        pref.addPreference("oneifyIsReg", isExistingUser);
        return true;
    }

    /* Generic method to update user info */
    public static void updateUserInfo(Object object) {
        Logger.message("ResponseHelper :: updateUserInfo");
        // A null object only logs an error. A non-null object must be a UserInfo, or the cast
        // throws.
        if (object != null) {
            UserInfo info = (UserInfo)object;
            extractUserInfo(info);
            DeviceSyncManager.getSyncManager().initializeService(
                    info.getFeatures());
            // The popup list is replaced only when the response carries at least one entry.
            if (info.getPopupList() != null && info.getPopupList().size() > 0) {
                VimoDataManager.getManager().updatePopupList(info.getPopupList());
            }
            PreferenceManager prefs = PreferenceManager.getPreference();
            prefs.addPreference("hasDID", info.isHasDID());
            prefs.addPreference("showDidPopup", info.isShowDidPopup());
            // Falls back to p as the delimiter when the server sends none.
            if (info.getDtmfDelimiter() != null) {
                prefs.addPreference("dtmfDelimiter", info.getDtmfDelimiter());
            }
            else {
                prefs.addPreference("dtmfDelimiter", "p");
            }

            // Written only when true, so a false from the server leaves an earlier true value
            // stored.
            if (info.isRedeemVoucher()) {
                prefs.addPreference("redeemVoucher", info.isRedeemVoucher());
            }
            // Read back from preferences, so the data manager gets the same delimiter as was
            // stored just above, including the fallback.
            VimoDataManager.getManager().setDtmfDelimiter(
                    prefs.getString("dtmfDelimiter"));
            // The token is replaced only when the response carries one; otherwise the current
            // token stays.
            if (info.getToken() != null) {
                VimoDataManager.getManager().setToken(info.getToken());
                prefs.addPreference("token", info.getToken());
            }
            if (info.getNotification() != null) {
                prefs.addPreference("notifyMessage", info.getNotification()
                        .getMsg());
                prefs.addPreference("messageType", info.getNotification()
                        .getType());
                prefs.addPreference("screenName", info.getNotification()
                        .getScreen());
            }

        }
        else {
            Logger.error("No user information to update");
        }
    }


    /* Generic method for extracting user info */
    public static void extractUserInfo(UserInfo info) {
        // Sets only user id, currency, plan id and referral id; a null info changes nothing.
        if (info != null) {
            VimoDataManager.getManager().setUserId(info.getUserId());
            VimoDataManager.getManager().setCurrency(info.getCurrency());
            VimoDataManager.getManager().setPlanId(info.getPlanId());
            VimoDataManager.getManager().setReferralId(info.getReferralId());
        } else {
            Logger.error("extractUserInfo :: received null user info");
        }
    }


    /* Generic method for extracting component info */
    public static ComponentInfo getComponentInfo(String component) {
        // Gson returns null for null or empty input and throws on malformed JSON, which is not
        // caught here.
        Gson gson = new Gson();
        ComponentInfo info = gson.fromJson(component, ComponentInfo.class);
        if (info == null) {
            Logger.error("getComponentInfo :: Component Info is null");
        }
        return info;
    }


}
