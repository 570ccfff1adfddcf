/*
 * Shows one of two popups chosen by stored preferences: a voucher redeem screen, or a buy-number
 * screen that needs a country list from the server first. onCreate picks the flow, and for the
 * number flow it shows a loader and sends a socket request with this activity as the listener.
 * onSuccess processes the response, dismisses the loader and, only while the activity is started,
 * stores the countries in VimoDataManager and adds PopupBuyNumber. The static isActive flag, set
 * in onStart and cleared in onStop, gates UI work from network callbacks. Screens close the
 * activity through finishWithResult, which records the outcome in VimoDataManager before
 * finishing.
 */
package com.galdebex.vimo.popup;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.model.didnumber.DidPopupInfo;
import com.galdebex.vimo.popup.adpopup.PopupBuyNumber;
import com.galdebex.vimo.popup.adpopup.RedeemVoucherPopup;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.sip.SipHandler;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;

public class PopupActivity extends VimoBaseActivity implements ConnectionListener {
    /**
     * True only between onStart and onStop. It is static, so every instance shares it, and both
     * network callbacks read it before touching the UI.
     */
    public static boolean isActive = false;

    private void showRedeemVoucherPopup() {
        Logger.method(this, "showRedeemVoucherPopup");
        RedeemVoucherPopup redeemVoucherPopup = new RedeemVoucherPopup();
        addScreen(redeemVoucherPopup);
    }

    /**
     * o is the processed ServiceDidLocations response and is cast to DidPopupInfo below.
     */
    private void showBuyNumberPopup(Object o) {
        Logger.method(this, "showBuyNumberPopup");
        if (o == null) {
            Logger.error("PopupActivity :: Received null data for did popup");
            return;
        }

        // The lookup name matches the screenName that PopupBuyNumber sets in its constructor, so a
        // second response does not stack a second popup.
        if (getMyFragment("PopupBuyNumber") != null) {
            Logger.error("PopupActivity :: Buy number popup is already visible");
            return;
        }

        // The flag is checked again because a screen may have removed it while the request was in
        // flight.
        if (PreferenceManager.getPreference().getBoolean("showDidPopup")) {
            Logger.message("PopupActivity :: Showing buy number popup");
            DidPopupInfo didPopupInfo = (DidPopupInfo) o;
            if (didPopupInfo.getCountries() != null && didPopupInfo.getCountries().size() != 0) {
                LoaderManager.dismiss();
                Logger.message("PopupActivity :: Number Popup :: Available country list size " + didPopupInfo.getCountries().size());
                // PopupBuyNumber reads this list back in onCreateView, and the "selection" index
                // it returns is a position in this list.
                VimoDataManager.getManager().setCountriesForNumbers(didPopupInfo.getCountries());
                Bundle bundle = new Bundle();
                bundle.putParcelable("didPopup", didPopupInfo.getDidPopup());
                PopupBuyNumber popupBuyNumber = new PopupBuyNumber();
                popupBuyNumber.setArguments(bundle);
                addScreen(popupBuyNumber);
            } else {
                Logger.error("PopupActivity :: Number Popup :: Empty country list");
                // Clearing the flag stops onCreate from trying the number flow again on the next
                // launch.
                PreferenceManager.getPreference().removePreference("showDidPopup");
            }
        }
    }

    /**
     * Screens call this instead of finish, so their outcome (for example SHOW_BUY_NUMBER_SCREEN
     * with a "selection" index) is stored in the shared data manager.
     */
    public void finishWithResult(int result, Bundle bundle) {
        VimoDataManager.getManager().addActivityResult(result, bundle);
        finish();
    }

    public void loadCountriesForNumber() {
        Logger.method(this, "loadCountriesForNumber");
        if (PreferenceManager.getPreference().getBoolean("showDidPopup")) {
            Logger.message("PopupActivity :: Trying to send request to load country list");
            LoaderManager.showLoader(this, null);
            // The loader shown above is dismissed in onSuccess or onFailure, because this activity
            // is passed as the listener.
            VimoSocketNetwork.send(VimoRequestParam.myParam(), RequestID.ServiceDidLocations, this);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_container);

        Intent intent = getIntent();
        // When launched with the extra permission="contacts", contacts are loaded before any popup
        // flow starts.
        if (intent != null && intent.getStringExtra("permission") != null)
            if (intent.getStringExtra("permission").equals("contacts"))
                ContactsManager.getManager().loadPhoneContacts(this);

        // The voucher popup takes priority over the number popup. When neither flag is set, the
        // activity closes at once.
        if (PreferenceManager.getPreference().getBoolean("redeemVoucher"))
            showRedeemVoucherPopup();
        else if (PreferenceManager.getPreference().getBoolean("showDidPopup"))
            loadCountriesForNumber();
        else {
            Logger.error("PopupActivity :: No preference to show popup activity");
            finish();
        }
    }

    @Override
    public void onFailure(String message, int code, int reqId) {
        Logger.method(this, "onFailure");
        Logger.error("PopupActivity :: Request ID : " + reqId + " ==> " + message);
        LoaderManager.dismiss();
        // A null message, or a stopped activity, only dismisses the loader and shows no alert.
        if (message != null && isActive)
            VimoAppHelper.showAlertView(this, null, message);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.method(this, "onRequestPermissionsResult :: requestCode :: " + requestCode);
        // request code 8: contacts permission for contact sync
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // Android delivers empty result arrays when the request is cancelled, so index 0 is
            // read only after this check.
            if (grantResults.length == 0) {
                Logger.error("PopupActivity :: Grant Result is empty");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.message("PopupActivity :: Permission Granted for contact sync");
                ContactsManager.getManager().loadPhoneContacts(this);
            } else {
                Logger.error("PopupActivity :: Permission denied for contact sync");
            }
        } else if (requestCode == PERMISSIONS_REQUEST_FOR_OTHERS) {
            // Any result for the other request code restarts SIP with a null configuration,
            // whether or not permission was granted.
            SipHandler.getSipHandler().startSipWithConfiguration(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    public void onStop() {
        isActive = false;
        super.onStop();
    }


    @Override
    public void onSuccess(Object o, int reqId) {
        Logger.method(this, "came to onSuccess ==> requestId ==> " + reqId);
        // Every request ID gets processed and the loader dismissed, but only ServiceDidLocations
        // leads on to the popup.
        Object response = VimoSocketNetwork.network().processServerResponse(o, this, reqId);
        LoaderManager.dismiss();

        // The else belongs to the inner isActive check, so it logs only when the activity is
        // stopped. Other request IDs fall through silently.
        if (reqId == (RequestID.ServiceDidLocations.myReqId()))
            if (isActive)
                showBuyNumberPopup(response);
            else
                Logger.error("PopupActivity :: I am inactive to show popup");
    }
}
