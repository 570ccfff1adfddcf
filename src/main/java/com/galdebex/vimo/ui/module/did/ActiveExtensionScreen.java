/*
 * Shows the details of one active extension number and lets the user share, renew, upload proof or
 * cancel it. onCreateView inflates the layout once and hides it. When no extension is held yet, it
 * requests the details over the socket using the "extension" argument. Replies come back in
 * onSuccess or onFailure. A details reply stores the extension, fills the screen through
 * displayExtensionInfo, and compares it with the database copy to decide whether to reload the
 * number list. A cancel reply removes the number locally and leaves the screen. The colours and
 * texts depend on DidNumberManager's number status, and the verification status can override them.
 */
package com.galdebex.vimo.ui.module.did;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.db.MyDatabaseHandler;
import com.galdebex.vimo.manager.common.DidNumberManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.activeservice.ActiveExtension;
import com.galdebex.vimo.model.activeservice.ActiveExtensionDetail;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/*
 * This screen will display the detail of active extension number
 */
public class ActiveExtensionScreen extends VimoBaseScreen implements View.OnClickListener, ConnectionListener {
    /**
     * Kept invisible from onCreateView until displayExtensionInfo shows it, so a half-filled
     * layout never appears while the details load.
     */
    public RelativeLayout screenContent;
    /**
     * Null until a details reply arrives in onSuccess. onClick and displayExtensionInfo check it
     * for null, while cancelNumber, getTextWithUiUpdate and the status helpers assume it is
     * already set.
     */
    public ActiveExtensionDetail extension;

    public ActiveExtensionScreen() {
        screenName = "ActiveExtensionScreen";
    }

    /**
     * Sends the cancel request with the full extension, the raw extension and the type. The loader
     * shown here is dismissed in onSuccess or onFailure, and on success onSuccess also removes the
     * number from the database. It is only reached from the OK button of the cancel confirmation
     * alert.
     */
    private void cancelNumber() {
        Logger.method(this, "cancelNumber");

        LoaderManager.showLoader(getActivity(), getContext().getString(R.string.please_wait));
        RequestParam params = VimoRequestParam.myParam();
        params.addParam("extension", extension.getFullExtension());
        params.addParam("rawExtension", extension.getRawExtension());
        params.addParam("type", extension.getType());
        VimoSocketNetwork.send(params, RequestID.ServiceCancelDID, this);
    }

    private void displayExtensionInfo() {
        Logger.method(this, "displayExtensionInfo");

        // Guards against a details reply that arrives before onCreateView has inflated the layout.
        if (contentView == null) {
            Logger.error("displayExtensionInfo :: Content view is null.");
            return;
        }

        if (extension != null) {
            Logger.message("Active extension screen :: Extension info is available to display");

            // Reveals the content that onCreateView hid.
            screenContent.setVisibility(View.VISIBLE);

            // SubTitle
            TextView lblLocation = contentView.findViewById(R.id.lblLocation);
            ThemeManager.getManager().setBoldFont(lblLocation);
            // Shows "Country, Region" when a country name exists, otherwise an empty subtitle,
            // even if a region name is present.
            lblLocation.setText(extension.getCountryName() != null ? extension.getCountryName() + ", " + extension.getRegionName() : "");

            // Country flag
            ImageView flag = contentView.findViewById(R.id.countryFlag);
            if (getContext() != null && extension.getIsoCountryCode() != null) {
                // The flag drawable is looked up by name: the ISO code is lower-cased and prefixed
                // with an underscore, so code "FR" looks for drawable "_fr". Locale.ENGLISH keeps
                // the lower-casing independent of the device language.
                String drawableName = "_" + extension.getIsoCountryCode().toLowerCase(Locale.ENGLISH);
                int resId = getContext().getResources().getIdentifier(drawableName, "drawable", getContext().getPackageName());
                flag.setImageResource(resId);
            } else {
                Logger.error("No iso country code for " + extension.getRawExtension());
            }

            // Phone number label
            TextView lblPhoneNumber = contentView.findViewById(R.id.lblPhoneNumber);
            ThemeManager.getManager().setBoldFont(lblPhoneNumber);

            // Displaying national format phone number only
            TextView phoneNumber = contentView.findViewById(R.id.phoneNumber);
            ThemeManager.getManager().setBoldFont(phoneNumber);
            // The E.164 digits get a leading "+" before national formatting. Any append-extension
            // text is then added directly after the number, with no separator.
            String number = ContactsManager.getManager().getNationalFormatNumber("+" + extension.getE164Number());
            if (extension.getAppendExtension() != null && extension.getAppendExtension().length() > 0) {
                number += extension.getAppendExtension();
            }
            phoneNumber.setText(number);

            // Get ans line raw extension info
            TextView rawExtension  = contentView.findViewById(R.id.rawExtension);
            ImageView didInfo  = contentView.findViewById(R.id.didInfo);
            // A blank raw extension (null or only spaces) hides both the extension text and its
            // info icon. Otherwise "****" in the template becomes the raw extension, and the icon
            // gets a listener that opens an explanation alert in onClick.
            if (extension.getRawExtension() == null || extension.getRawExtension().trim().length() == 0) {
                rawExtension.setVisibility(View.GONE);
                didInfo.setVisibility(View.GONE);
            } else {
                ThemeManager.getManager().setRegularFont(rawExtension);
                rawExtension.setText(VimoAppHelper.getString(R.string.ans_ur_extension).replace("****", extension.getRawExtension()));
                didInfo.setOnClickListener(this);
            }

            LinearLayout container = contentView.findViewById(R.id.container);

            TextView didDetail = contentView.findViewById(R.id.didDetail);
            ThemeManager.getManager().setRegularFont(didDetail);
            // The wording depends on whether the user opted for offline calls. For a number
            // without that option, the text says the app has to be online.
            if (extension.isOfflineOpted()) {
                didDetail.setText(R.string.ans_enjoy_unlimited_incoming_calls);
            } else {
                didDetail.setText(R.string.ans_enjoy_unlimited_incoming_calls_ur_app_has_to_be_online);
            }

            TextView btnRenew = contentView.findViewById(R.id.btnRenew);
            ThemeManager.getManager().setRegularFont(btnRenew);
            btnRenew.setOnClickListener(this);
            // Renew is hidden by default and shown again only in the expired branch below.
            btnRenew.setVisibility(View.GONE);

            RelativeLayout expiryContainer = contentView.findViewById(R.id.expiryInfoContainer);
            TextView expiryDate = contentView.findViewById(R.id.expiryDate);
            ThemeManager.getManager().setRegularFont(expiryDate);
            TextView expiryInfo = contentView.findViewById(R.id.expiryInfo);
            ThemeManager.getManager().setRegularFont(expiryInfo);

            // Becomes the expiry-box text. It stays null when no case matches or when a failed or
            // reapproval verification takes over, and null hides expiryInfo after the switch.
            String info = null;
            // The status is computed from the timestamp, sale, expiry, first-incoming-call and
            // pre-grace values. A status matching none of the four cases leaves every view at its
            // layout default and info at null.
            switch (DidNumberManager.getManager().getNumberStatus(extension.getTimestamp(), extension.getSaleDate(),
                    extension.getExpiryDate(), extension.getFirstIncomingCall(), extension.getPreGracePeriod())) {
                case DidNumberManager.PRE_EXPIRY_ALERT:
                    ThemeManager.getManager().setGreenText(didDetail);
                    ThemeManager.getManager().setResourceBackgroundColor(expiryContainer, R.color.orange_color);
                    ThemeManager.getManager().setResourceTextColor(expiryDate, R.color.white);
                    ThemeManager.getManager().setResourceTextColor(expiryInfo, R.color.white);

                    expiryDate.setVisibility(View.GONE);
                    info = getTextWithUiUpdate();

                    // Pending verification is checked first and wins, keeping the renewal text.
                    // Only when not pending can a failed or reapproval status repaint the detail
                    // box, and then the expiry text is dropped.
                    if (!showPendingStatus(container, didDetail)) {
                        if (showFailedStatus(container, didDetail)) {
                            info = null;
                        }
                    }
                    break;
                // Expired numbers get red banners and a visible Renew button. Here only failed or
                // reapproval can override the detail box, because pending is not checked in this
                // branch.
                case DidNumberManager.EXPIRED_NUMBER:
                    ThemeManager.getManager().setResourceBackgroundColor(expiryContainer, R.color.red_color);
                    ThemeManager.getManager().setResourceTextColor(expiryDate, R.color.white);
                    ThemeManager.getManager().setResourceTextColor(expiryInfo, R.color.white);

                    btnRenew.setVisibility(View.VISIBLE);
                    btnRenew.setBackgroundResource(R.drawable.corner_white_transparent);
                    btnRenew.setTextColor(Color.WHITE);

                    ThemeManager.getManager().setResourceBackgroundColor(container, R.color.red_color);
                    ThemeManager.getManager().setResourceTextColor(didDetail, R.color.white);
                    didDetail.setText(R.string.ans_you_cant_receive_calls);
                    expiryDate.setText(R.string.ans_number_expired);
                    info = VimoAppHelper.getString(R.string.mns_expired_you_dont_receive_calls);

                    // A failed or reapproval verification replaces the detail message and hides
                    // the expiry text.
                    if (showFailedStatus(container, didDetail)) {
                        info = null;
                    }
                    break;
                case DidNumberManager.FREE_ACTIVATION_ALERT:
                    // Remaining time of the 24 hour window since the sale date
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(TimeZone.getTimeZone("utc"));
                    double now = calendar.getTimeInMillis();
                    // The sale date is held in seconds, so it is scaled to milliseconds to match
                    // the clock reading.
                    double saleTime = extension.getSaleDate() * 1000.0;
                    // Worked example: if 5 h 30 min have passed since the sale (19,800,000 ms),
                    // remaining is 66,600,000 ms. That gives hours 18 and minutes (66,600,000 −
                    // 64,800,000) / 60,000 = 30.
                    long remaining = 86400000L - (long) (now - saleTime);
                    long hours = remaining / 3600000L;
                    long minutes = (remaining - hours * 60L * 60L * 1000L) / 60000L;

                    ThemeManager.getManager().setResourceBackgroundColor(expiryContainer, R.color.lightgray_color);
                    ThemeManager.getManager().setResourceTextColor(expiryInfo, R.color.white);

                    expiryDate.setVisibility(View.GONE);
                    // "****" takes the hours and "++++" takes the minutes computed above.
                    info = VimoAppHelper.getString(R.string.ans_receive_call_to_activate_for_free).replace("****", hours + "").replace("++++", minutes + "");

                    if (!showPendingStatus(container, didDetail)) {
                        if (showFailedStatus(container, didDetail)) {
                            info = null;
                        }
                    }
                    break;
                // A number with no special status gets green text and the renewal message.
                // Verification is handled the same way as in the pre-expiry case.
                case DidNumberManager.NUMBER_NONE:
                    ThemeManager.getManager().setGreenText(didDetail);
                    expiryDate.setVisibility(View.GONE);

                    info = getTextWithUiUpdate();

                    if (!showPendingStatus(container, didDetail)) {
                        if (showFailedStatus(container, didDetail)) {
                            info = null;
                        }
                    }
                    break;
            }

            if (info != null) {
                expiryInfo.setText(info);
            } else {
                expiryInfo.setVisibility(View.GONE);
            }

            // Share with
            TextView lblShareContent = contentView.findViewById(R.id.lblShareContent);
            ThemeManager.getManager().setBoldFont(lblShareContent);

            // Each sharing button and Copy use the extension's sharing text when clicked, in
            // onClick.
            LinearLayout btnWhatsapp = contentView.findViewById(R.id.btnWhatsapp);
            btnWhatsapp.setOnClickListener(this);

            LinearLayout btnMessenger = contentView.findViewById(R.id.btnMessenger);
            btnMessenger.setOnClickListener(this);

            LinearLayout btnMessage = contentView.findViewById(R.id.btnMessage);
            btnMessage.setOnClickListener(this);

            LinearLayout btnCopy = contentView.findViewById(R.id.btnCopy);
            btnCopy.setOnClickListener(this);

            TextView lblWhatsapp = contentView.findViewById(R.id.lblWhatsapp);
            ThemeManager.getManager().setRegularFont(lblWhatsapp);

            TextView lblMessenger = contentView.findViewById(R.id.lblMessenger);
            ThemeManager.getManager().setRegularFont(lblMessenger);

            TextView lblMessage = contentView.findViewById(R.id.lblMessage);
            ThemeManager.getManager().setRegularFont(lblMessage);

            TextView lblCopy = contentView.findViewById(R.id.lblCopy);
            ThemeManager.getManager().setRegularFont(lblCopy);

            // Cancel button
            Button btnCancel = contentView.findViewById(R.id.btnCancel);
            ThemeManager.getManager().setRegularFont(btnCancel);
            btnCancel.setOnClickListener(this);
        } else {
            Logger.error("Active extension screen :: Extension info is not available");
        }
    }

    /**
     * The parameter shadows the field and holds the full extension string from the screen
     * arguments. A null or empty value is logged and ignored before any loader is shown. The reply
     * is handled in onSuccess under ServiceGetExtensionDetails.
     */
    private void getExtensionDetails(String extension) {
        Logger.method(this, "getExtensionDetails");

        if (extension == null || extension.length() == 0) {
            Logger.error("Received invalid full extension to reload");
            return;
        }

        // Get the extension details
        LoaderManager.showLoader(getActivity(), getContext().getString(R.string.please_wait));
        RequestParam param = VimoRequestParam.myParam();
        param.addParam("extension", extension);
        VimoSocketNetwork.send(param, RequestID.ServiceGetExtensionDetails, this);
    }

    /**
     * Builds the renewal message shown in the expiry box for the pre-expiry and no-status cases.
     * Dates are stored in seconds and multiplied by 1000 before formatting, so 60 becomes 60,000
     * ms.
     */
    private String getTextWithUiUpdate() {
        String text;
        // A renew amount above zero means renewal depends on usage. Trial numbers show the
        // free-renewal date, and other numbers show the expiry date. A zero or negative amount
        // gives the automatic-renewal text with the auto-renew amount.
        if (extension.getRenewAmount() > 0) {
            if (extension.isTrialNumber()) {
                text = VimoAppHelper.getString(R.string.ans_topup_for_min_x_till_x_to_renew_for_free)
                        .replace("****", VimoDataManager.getManager().getCost(extension.getRenewAmount()))
                        .replace("++++", VimoDataManager.getManager().getFormattedDate((double)extension.getFreeRenewalDate() * 1000));
            } else {
                text = VimoAppHelper.getString(R.string.ans_talk_for_x_till_x_to_renew_for_free)
                        .replace("****", VimoDataManager.getManager().getCost(extension.getRenewAmount()))
                        .replace("++++", VimoDataManager.getManager().getFormattedDate((double)extension.getExpiryDate() * 1000));
            }
        } else {
            Logger.message("Renew amount is zero");
            text = VimoAppHelper.getString(R.string.ans_number_will_be_renewed_on_x_for_x_automatically)
                    .replace("****", VimoDataManager.getManager().getFormattedDate((double)extension.getExpiryDate() * 1000))
                    .replace("++++", VimoDataManager.getManager().getCost( extension.getAutoRenewAmount()));
        }
        return text;
    }

    /* Return true if number verification status is failed or reapproval
     * otherwise false */
    private boolean showFailedStatus(LinearLayout container, TextView didDetail) {
        // Comparisons are exact and case-sensitive. "failed" shows the upload button and wires it
        // to onClick, while "reapproval" hides it. Both paint the container red, and any other or
        // null status returns false without touching the views.
        Logger.method(this, "showFailedStatus");
        if (extension.getVerificationStatus() != null) {
            if (extension.getVerificationStatus().equals("failed")) {
                didDetail.setText(R.string.ans_your_uploaded_photo_is_either_wrong_or_not_readable);
                ThemeManager.getManager().setResourceBackgroundColor(container, R.color.red_color);
                ThemeManager.getManager().setResourceTextColor(didDetail, R.color.white);

                TextView btnUpload = contentView.findViewById(R.id.btnUpload);
                btnUpload.setVisibility(View.VISIBLE);
                btnUpload.setOnClickListener(this);
                ThemeManager.getManager().setRegularFont(btnUpload);
                return true;
            } else if (extension.getVerificationStatus().equals("reapproval")) {
                didDetail.setText(R.string.ans_thanks_for_resending_your_id);
                ThemeManager.getManager().setResourceBackgroundColor(container, R.color.red_color);
                ThemeManager.getManager().setResourceTextColor(didDetail, R.color.white);

                TextView btnUpload = contentView.findViewById(R.id.btnUpload);
                btnUpload.setVisibility(View.GONE);
                ThemeManager.getManager().setRegularFont(btnUpload);

                return true;
            }
        }
        return false;
    }

    /* Return true if number verification status is pending
     * otherwise false */
    private boolean showPendingStatus(LinearLayout container, TextView didDetail) {
        // Only the exact value "pending" matches. It paints the container in the separator colour
        // with grey text.
        Logger.method(this, "showPendingStatus");
        if (extension.getVerificationStatus() != null) {
            if (extension.getVerificationStatus().equals("pending")) {
                didDetail.setText(R.string.ans_your_number_activation_is_pending);
                ThemeManager.getManager().setResourceBackgroundColor(container, R.color.seperator_color);
                ThemeManager.getManager().setResourceTextColor(didDetail, R.color.gray_text);

                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // A click for which isActionButtonEvent returns true ends here, before any extension
        // check.
        if (isActionButtonEvent(v)) {
            return;
        }

        // Every action needs the extension info
        if (extension == null || extension.getFullExtension() == null) {
            Logger.error("Active extension screen :: extension info is not available");
            VimoAppHelper.showToast(R.string.unable_to_process_your_request_please_try_again_later);
            if (getVimoActivity() != null) {
                getVimoActivity().goBack();
            }
            return;
        }

        switch (v.getId()) {
            case R.id.btnCancel:
                Logger.message("User is trying to cancel their active did number.");
                // Only the OK button leads to cancelNumber, and the alert is dismissed before the
                // loader for the request appears. The Cancel button just closes the alert.
                AlertViewManager.showAlert(new AlertViewListener() {
                    @Override
                    public void alertViewCancelClicked() {
                        Logger.message("User :: I don't want to cancel my did");
                        AlertViewManager.dismiss();
                    }

                    @Override
                    public void alertViewOkClicked() {
                        Logger.message("User :: I confirm to cancel my number :: " + extension.getFullExtension());
                        AlertViewManager.dismiss();
                        cancelNumber();
                    }
                }, VimoAppHelper.getString(R.string.alert), VimoAppHelper.getString(R.string.ads_want_to_cancel_number), VimoAppHelper.getString(R.string.alert_yes), VimoAppHelper.getString(R.string.alert_no));
                break;
            case R.id.btnWhatsapp:
                VimoAppHelper.shareViaWhatsApp(getVimoActivity(), "Share with", extension.getSharingText());
                break;
            case R.id.btnMessenger:
                VimoAppHelper.shareViaMessenger(getVimoActivity(), "Share with", extension.getSharingText());
                break;
            case R.id.btnMessage:
                VimoAppHelper.inviteFriendsViaSMS(getVimoActivity(), null, extension.getSharingText());
                break;
            case R.id.btnCopy:
                VimoAppHelper.copyText(getContext(), extension.getSharingText());
                break;
            // The braces scope screen and bundle to this case, because the btnUpload case declares
            // variables with the same names in the same switch.
            case R.id.btnRenew: {
                ExtendNumberScreen screen = new ExtendNumberScreen();
                Bundle bundle = new Bundle();
                // The renewal screen receives the whole extension as a parcelable under the key
                // "ActiveExtension".
                bundle.putParcelable("ActiveExtension", extension);
                screen.setArguments(bundle);
                addScreen(screen);
                break;
            }
            case R.id.didInfo:
                AlertViewManager.showAlert(getString(R.string.ans_extension),
                        getString(R.string.ans_if_caller_gets_connected_to_answering_machine).replace("****", extension.getRawExtension()));
                break;
            case R.id.btnUpload:
                // The proof screen receives the full extension under "fullExtension" and the
                // verification message under "text".
                ProofTemplateScreen screen = new ProofTemplateScreen();
                Bundle bundle = new Bundle();
                bundle.putString("fullExtension", extension.getFullExtension());
                bundle.putString("text", extension.getVerificationMsg());
                screen.setArguments(bundle);
                addScreen(screen);
                break;
            default:
                Logger.message("Active extension screen :: Unknown click event");
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only once and reused when the view is recreated, so views and
        // listeners set earlier survive returning to this screen.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_active_number, container, false);
            initVimoActionBar();

            screenContent = contentView.findViewById(R.id.screenContent);
            // Make the screen un-visible till number detail receives
            screenContent.setVisibility(View.INVISIBLE);
        }

        // Details are fetched only while no extension is held. After one reply, later calls reuse
        // the filled content without a new request.
        if (extension == null) {
            String extensionFull = getArguments().getString("extension");
            if (extensionFull != null) {
                getExtensionDetails(extensionFull);
            } else {
                Logger.error("Active extension screen :: Extension info is not available");
            }
        }
        return contentView;
    }

    /* ConnectionListener */
    @Override
    public void onFailure(String error, int errorCode, int requestId) {
        Logger.method(this, "onFailure");
        Logger.error(error);
        LoaderManager.dismiss();
        VimoAppHelper.showToast(error);
        if (getVimoActivity() != null) {
            getVimoActivity().goBack();
        }
    }

    @Override
    public void onSuccess(Object response, int requestNo) {
        Logger.method(this, "onSuccess");
        LoaderManager.dismiss();

        // The raw reply is turned into a model object. A null result ends handling with only the
        // loader dismissed, and the screen stays as it is.
        Object object = VimoSocketNetwork.network().processServerResponse(response, this, requestNo);
        if (object == null) {
            Logger.error("Active extension screen :: Received invalid response (null)");
            return;
        }

        // After a successful cancel, the number is deleted from the database and the manager
        // rereads its list from there.
        if (requestNo == RequestID.ServiceCancelDID.myReqId()) {
            if (extension != null) {
                Logger.message("Going to remove the current extension from database");
                MyDatabaseHandler.dbHandler().removeExtension(extension.getFullExtension());
                DidNumberManager.getManager().readNumbersFromDatabase();
            }

            // Force other screen instance to re-load
            DidNumberManager.getManager().reloadMyNumbers();

            if (getVimoActivity() != null) {
                getVimoActivity().goBack();
            }
        } else if (requestNo == RequestID.ServiceGetExtensionDetails.myReqId()) {
            // New extension data
            ActiveExtensionDetail extension = (ActiveExtensionDetail) object;
            // Place the new data to UI resource
            this.extension = extension;
            // Reload the new data to UI
            displayExtensionInfo();

            // Compare with extension instance present in database
            ActiveExtension activeExtension = MyDatabaseHandler.dbHandler().activeExtension(extension.getFullExtension());

            // Compare some value to reload active number list
            if (activeExtension != null) {
                // A difference in any of these six fields reloads the number list. Other fields,
                // such as the expiry date, are not compared.
                if (activeExtension.isTrialNumber() != extension.isTrialNumber() ||
                        activeExtension.getSaleDate() != extension.getSaleDate() ||
                        activeExtension.getGraceDate() != extension.getGraceDate() ||
                        activeExtension.getRenewAmount() != extension.getRenewAmount() ||
                        activeExtension.getFirstIncomingCall() != extension.getFirstIncomingCall() ||
                        activeExtension.getPreGracePeriod() != extension.getPreGracePeriod()) {
                    Logger.message("Changes found to reload active number list");
                    DidNumberManager.getManager().reloadMyNumbers();
                } else {
                    Logger.message("No changes in " + extension.getFullExtension() + " extension detail");
                }
            }
        } else {
            // A reply to any other request leaves the screen.
            if (getVimoActivity() != null) {
                getVimoActivity().goBack();
            }
        }
    }
}
