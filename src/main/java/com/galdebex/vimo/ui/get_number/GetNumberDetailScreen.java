/*
 * Shows the details of a phone number and extension that the user has just been given, and lets
 * them share it. onCreateView reads the "extension" argument and passes it to getExtensionDetails,
 * which sends a socket request with this screen as the listener. onSuccess stores the parsed
 * ActiveExtensionDetail and reveals the content. displayExtensionInfo then fills the labels and
 * attaches the click listeners. onClick reads extensionDetail, so every button depends on a
 * successful response arriving first. onFailure shows the error and leaves the screen.
 */
package com.galdebex.vimo.ui.get_number;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.ConfirmationAlert;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.activeservice.ActiveExtensionDetail;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.ConfirmationAlertListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import java.util.Locale;

/**
 * Both the view setup and the network callbacks live in this class: it is the ConnectionListener
 * for its own request and the click listener for its own buttons.
 */
public class GetNumberDetailScreen extends VimoBaseScreen implements ConnectionListener {

    /**
     * Kept invisible until a details response is parsed, so a half-filled layout is never shown.
     */
    public LinearLayout screenContent = null;
    /**
     * Stays null until onSuccess parses a details response. The listeners that read it are only
     * attached afterwards, in displayExtensionInfo.
     */
    public ActiveExtensionDetail extensionDetail = null;

    public GetNumberDetailScreen() {
        super();
        screenName = GetNumberDetailScreen.class.getSimpleName();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A retained contentView is reused when the view is recreated, so inflation and the
        // initial hiding happen only once per instance.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_get_number_detail, container, false);
            screenContent = contentView.findViewById(R.id.screenContent);
            screenContent.setVisibility(View.INVISIBLE);
        }
        // Back is disabled only when a request is actually sent. Without a non-empty "extension" argument
        // nothing loads, and the content stays invisible.
        if (getArguments() != null && getArguments().getString("extension") != null
                && getArguments().getString("extension").length() > 0) {
            getExtensionDetails(getArguments().getString("extension"));
            getVimoActivity().disableBack();
        } else Logger.error("Full extension is not available to get its detail information");

        return contentView;
    }

    private void getExtensionDetails(String fullExtension) {
        Logger.method(this, "getExtensionDetails");
        // Repeats the caller's empty check so the method cannot send a request without an
        // extension.
        if (fullExtension == null || fullExtension.length() == 0) {
            Logger.error("Received invalid full extension to reload");
            return;
        }
        // The loader stays up until onSuccess or onFailure dismisses it.
        LoaderManager.showLoader(getActivity(), getContext().getString(R.string.please_wait));
        RequestParam param = VimoRequestParam.myParam();
        param.addParam("extension", fullExtension);
        // Passing this routes the reply to onSuccess or onFailure, tagged with the request id that
        // onSuccess compares against.
        VimoSocketNetwork.send(param, RequestID.ServiceGetExtensionDetails, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnInfo:
                String extensionInfo = getString(R.string.gnds_extension);
                String messageInfo = getString(R.string.gnds_if_caller_gets_connected_to_answering_machine);
                // The resource text carries a "****" placeholder. With a raw extension of 42, for
                // example, "dial ****" would become "dial 42".
                messageInfo = messageInfo.replace("****", extensionDetail.getRawExtension());
                AlertViewManager.showAlert(extensionInfo, messageInfo);
                break;
            case R.id.btnWhatsapp:
                VimoAppHelper.shareViaWhatsApp(getVimoActivity(), "Share with", extensionDetail.getSharingText());
                break;
            case R.id.btnMessenger:
                VimoAppHelper.shareViaMessenger(getVimoActivity(), "Share with", extensionDetail.getSharingText());
                break;
            case R.id.btnMessage:
                VimoAppHelper.inviteFriendsViaSMS(getVimoActivity(), null, extensionDetail.getSharingText());
                break;
            // Copy, WhatsApp, Messenger and SMS all share the same getSharingText value.
            case R.id.btnCopy: {
                VimoAppHelper.copyText(getContext(), extensionDetail.getSharingText());
            }
            break;
            // Shows the same free-number deadline text as the offer label. Dismissing it casts the
            // host activity to GetNumberActivity, so this screen must be hosted there.
            case R.id.btnFinish: {
                String warningMessage = getString(R.string.gnds_activate_within_x_hours_for_free_number);
                // Concatenating with "" turns the value into text before the placeholder is
                // replaced.
                warningMessage = warningMessage.replace("****", extensionDetail.getFirstIncomingCall() + "");
                ConfirmationAlert.showConfirmation(getActivity(), new ConfirmationAlertListener() {
                            @Override
                            public void dismissConfirmationAlert() {
                                ((GetNumberActivity) getVimoActivity()).showViMoTheme();
                            }
                        }, VimoAppHelper.getString(R.string.gnds_remember),
                        warningMessage, R.string.gnds_ok, R.color.orange_color, true);
            }
            break;
        }
    }

    @Override
    public void onSuccess(Object object, int reqId) {
        Logger.method(this, "onSuccess");
        LoaderManager.dismiss();
        // Parsing happens before the id check. A null result on either branch leaves the screen as
        // it is.
        Object responseObject = VimoSocketNetwork.network().processServerResponse(object, this, reqId);
        if (reqId == RequestID.ServiceGetExtensionDetails.myReqId()) {
            if (responseObject != null) {
                screenContent.setVisibility(View.VISIBLE);
                extensionDetail = (ActiveExtensionDetail) responseObject;
                displayExtensionInfo();
            }
        } else {
            if (responseObject != null) {
                VimoAppHelper.sendBroadcast("reloadServiceReceiver", null);
                if (getVimoActivity() != null) {
                    getVimoActivity().goBack();
                }
            }
        }
    }

    @Override
    public void onFailure(String errorMessage, int errorCode, int requestId) {
        Logger.method(this, "onFailure");
        Logger.error(errorMessage);
        LoaderManager.dismiss();
        AlertViewManager.showAlert(errorMessage);
        if (getVimoActivity() != null) {
            getVimoActivity().goBack();
        }
    }

    private void displayExtensionInfo() {
        TextView lblScreenDetail = contentView.findViewById(R.id.screenTitle);
        lblScreenDetail.setText(R.string.gnds_this_is_ur_number);
        lblScreenDetail.setGravity(Gravity.CENTER_VERTICAL);
        ThemeManager.getManager().setRegularFont(lblScreenDetail);

        TextView lblCountryInfo = contentView.findViewById(R.id.countryInfo);
        ThemeManager.getManager().setRegularFont(lblCountryInfo);
        // Joins the two names with a comma, for example "Canada, Ontario".
        String country = extensionDetail.getCountryName() + ", " + extensionDetail.getRegionName();
        lblCountryInfo.setText(country);

        TextView lblNumber = contentView.findViewById(R.id.number);
        ThemeManager.getManager().setBoldFont(lblNumber);
        // The stored E164 number has no leading "+", so one is added before national formatting.
        String phoneNumber = ContactsManager.getManager().getNationalFormatNumber("+" + extensionDetail.getE164Number());

        // The appended extension is joined directly to the formatted number, with no separator.
        if (extensionDetail.getAppendExtension() != null && extensionDetail.getAppendExtension().length() > 0) {
            phoneNumber = phoneNumber + extensionDetail.getAppendExtension();
        }
        lblNumber.setText(phoneNumber);

        ImageView countryFlag = contentView.findViewById(R.id.countryFlag);
        if (getContext() != null && extensionDetail.getIsoCountryCode() != null) {
            // Flag drawables are named "_" followed by the lower-case ISO country code
            int resId = getContext().getResources().getIdentifier("_" + extensionDetail.getIsoCountryCode().toLowerCase(Locale.ENGLISH),
                    "drawable",
                    getContext().getPackageName());
            countryFlag.setImageResource(resId);
        } else {
            Logger.error("No iso country code for " + extensionDetail.getRawExtension());
        }

        final TextView lblExtension = contentView.findViewById(R.id.lblExtension);
        ThemeManager.getManager().setRegularFont(lblExtension);
        ImageView btnInfo = contentView.findViewById(R.id.btnInfo);
        btnInfo.setOnClickListener(this);

        // A blank or whitespace-only extension hides both the label and the info button, so
        // onClick's info case only runs when an extension exists.
        if (extensionDetail.getRawExtension() == null || extensionDetail.getRawExtension().trim().length() == 0) {
            lblExtension.setVisibility(View.GONE);
            btnInfo.setVisibility(View.GONE);
        } else {
            String extension = getString(R.string.gnds_ur_extension).replace("****", extensionDetail.getRawExtension());
            lblExtension.setText(extension);
        }

        TextView lblOfferMessage = contentView.findViewById(R.id.offerMessage);
        ThemeManager.getManager().setBoldFont(lblOfferMessage);
        // The "****" placeholder is replaced with the first-incoming-call value, the same
        // substitution the finish confirmation uses.
        String offerMessage = getString(R.string.gnds_activate_within_x_hours_for_free_number).replace("****", extensionDetail.getFirstIncomingCall() + "");
        lblOfferMessage.setText(offerMessage);

        TextView lblSharing = contentView.findViewById(R.id.lblShareContent);
        ThemeManager.getManager().setRegularFont(lblSharing);

        // Each share row routes to onClick, which tells them apart by view id.
        LinearLayout btnWhatsapp = contentView.findViewById(R.id.btnWhatsapp);
        btnWhatsapp.setOnClickListener(this);
        TextView lblWhatsapp = contentView.findViewById(R.id.lblWhatsapp);
        ThemeManager.getManager().setRegularFont(lblWhatsapp);

        LinearLayout btnMessenger = contentView.findViewById(R.id.btnMessenger);
        btnMessenger.setOnClickListener(this);
        TextView lblMessenger = contentView.findViewById(R.id.lblMessenger);
        ThemeManager.getManager().setRegularFont(lblMessenger);

        LinearLayout btnMessage = contentView.findViewById(R.id.btnMessage);
        btnMessage.setOnClickListener(this);
        TextView lblMessage = contentView.findViewById(R.id.lblMessage);
        ThemeManager.getManager().setRegularFont(lblMessage);

        LinearLayout btnCopy = contentView.findViewById(R.id.btnCopy);
        btnCopy.setOnClickListener(this);
        TextView lblCopy = contentView.findViewById(R.id.lblCopy);
        ThemeManager.getManager().setRegularFont(lblCopy);

        // Finish is wired last, after all the content it confirms is filled in.
        Button btnFinish = contentView.findViewById(R.id.btnFinish);
        ThemeManager.getManager().setRegularFont(btnFinish);
        btnFinish.setOnClickListener(this);
    }

}
