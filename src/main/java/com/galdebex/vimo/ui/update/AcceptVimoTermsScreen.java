/*
 * Shows an agreement screen whose message carries two tappable links, for the privacy policy and
 * the terms, and reports acceptance to the server. The view is inflated once and cached in
 * contentView, and the host's back action is disabled each time the view is created. Accept either
 * leaves at once when the stored agreement flag is already set, or shows a loader and sends a
 * ServiceUpdateTerms request with this screen as the listener. onSuccess or onFailure then
 * dismisses that loader. Only a response that processServerResponse turns into a non-null object
 * re-enables back and leaves, while Decline finishes the host activity.
 */
package com.galdebex.vimo.ui.update;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.ResponseHelper;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

public class AcceptVimoTermsScreen extends VimoBaseScreen implements View.OnClickListener, ConnectionListener {

    @Override
    public void onClick(View v) {
        Logger.method(this, "onClick");
        int id = v.getId();
        if (id == R.id.btnAccept) {
            // When the agreement flag is already stored as true, no request is sent. Back is
            // re-enabled before goBack because onCreateView disabled it.
            if (PreferenceManager.getPreference().getBoolean(AppVariables.IS_AGREED_FOR_VIMO_TERMS)) {
                Logger.message("Already user agreed terms & condition status updated to server");
                if (getVimoActivity() != null) {
                    getVimoActivity().enableBack();
                    getVimoActivity().goBack();
                }
                return;
            }
            Logger.message("Going to update terms and condition status");
            LoaderManager.showLoader();
            RequestParam param = VimoRequestParam.myParam();
            param.addParam("hasAccepted", true);
            VimoSocketNetwork.send(param, RequestID.ServiceUpdateTerms, this);
        } else if (id == R.id.btnDecline) {
            if (getVimoActivity() != null) {
                // Declining finishes the whole host activity rather than returning to the previous
                // screen.
                getVimoActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Because the view is cached, inflation, listener wiring and link building happen only on
        // the first call.
        if (this.contentView == null) {
            this.contentView = inflater.inflate(R.layout.screen_accept_vimo_terms, container, false);
            Button btnDecline = (Button) this.contentView.findViewById(R.id.btnDecline);
            btnDecline.setOnClickListener(this);

            Button btnAgree = (Button) this.contentView.findViewById(R.id.btnAccept);
            btnAgree.setOnClickListener(this);

            TextView termsAndConditionLabel = (TextView) this.contentView.findViewById(R.id.lblTermsAndCondition);
            ThemeManager.getManager().setRegularFont(termsAndConditionLabel);

            String agreeMessage = getString(R.string.terms_accept_our_terms_conditions);
            String label1 = getString(R.string.terms_privacy);
            String link1 = VimoDataManager.getPolicyUrl();
            String linkString1 = "<a href=\"" + link1 + "\">" + label1 + "</a>";
            // Each occurrence of the LOCALIZED placeholder becomes an anchor: privacy label P and
            // policy URL U give <a href="U">P</a>. The LOCALIZED2 placeholder gets the terms link
            // the same way.
            agreeMessage = agreeMessage.replace(AppVariables.LOCALIZED, linkString1);

            String label2 = getString(R.string.terms_terms_condition);
            String link2 = VimoDataManager.getTermsAndConditionUrl();
            String linkString2 = "<a href=\"" + link2 + "\">" + label2 + "</a>";
            agreeMessage = agreeMessage.replace(AppVariables.LOCALIZED2, linkString2);

            Spanned spanMessage = Html.fromHtml(agreeMessage);
            termsAndConditionLabel.setText(spanMessage);
            // Without LinkMovementMethod the anchors would render as styled text, but taps would
            // not open them.
            termsAndConditionLabel.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // This runs outside the cache check, so back is disabled again whenever the view is
        // recreated.
        getVimoActivity().disableBack();
        return this.contentView;
    }

    @Override
    public void onFailure(String message, int errorCode, int requestId) {
        Logger.method(this, "onFailure");
        // The loader shown on Accept is dismissed before the toast, and the screen stays, so
        // Accept can be tapped again.
        LoaderManager.dismiss();
        VimoAppHelper.showToast(message);
    }

    @Override
    public void onSuccess(Object response, int id) {
        Logger.method(this, "onSuccess");
        LoaderManager.dismiss();
        Object serverResponse = VimoSocketNetwork.network().processServerResponse(response, this, id);
        // A null result from processServerResponse counts as an invalid response. The loader is
        // already gone and the screen stays, with back still disabled.
        if (serverResponse != null) {
            ResponseHelper.processResponse(serverResponse, id);
            if (getVimoActivity() != null) {
                getVimoActivity().enableBack();
                getVimoActivity().goBack();
            }
            return;
        }
        Logger.error("Accept Terms :: onSuccess :: Received invalid response");
    }
}
