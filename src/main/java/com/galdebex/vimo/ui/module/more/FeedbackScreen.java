/*
 * Sends user feedback text with an email address, and also treats some feedback texts as commands
 * that change stored preferences instead of being sent. These commands set a devComponent flag,
 * clear the stored switch settings, or set or clear a temporary TCP or TLS switch and then stop
 * the SIP service. The view is built once and cached in contentView, with the email prefilled from
 * preferences. The send click checks the commands in a fixed order, then validates and saves the
 * email, shows a loader and hands the text to a FeedbackManager. That manager reports back through
 * onCompleted, which dismisses the loader and leaves the screen on success.
 */
package com.galdebex.vimo.ui.module.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.FeedbackManager;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.FeedbackListener;
import com.brivovik.network.helper.Logger;
import com.brivovik.sipmno.SipManager;
import com.brivovik.sipmno.SipVariables;

/**
 * Screen which is shown to send feedbacks by the user
 */
public class FeedbackScreen extends VimoBaseScreen implements View.OnClickListener, FeedbackListener, SipVariables {

    // Title of the screen to update
    public String sTitle = null;

    // Feedback content
    public EditText feedbackContent = null;

    // User email field
    public EditText userEmail = null;


    /**
     * Feedback screen constructor
     */
    public FeedbackScreen() {
        screenName = "FeedbackScreen";
    }


    @Override
    public void hideKeyboard() {
        VimoAppHelper.hideKeyboard(getVimoActivity(), feedbackContent);
    }

    /**
     * Registered only on the send button. Commands are tested before the email check, so they work
     * with an empty or invalid email field.
     */
    @Override
    public void onClick(View v) {

        // Empty or whitespace-only content does nothing and shows no message.
        if (feedbackContent.getText() == null || feedbackContent.getText().toString().trim().length() <= 0) {
            return;
        }

        // Any trimmed text starting with "devComponent" is consumed here. Only an exact,
        // case-insensitive "devComponent=true" stores true, so "devComponent=yes" stores false.
        if (feedbackContent.getText().toString().trim().startsWith("devComponent")) {
            if (feedbackContent.getText().toString().trim().equalsIgnoreCase("devComponent=true")) {
                PreferenceManager.getPreference().addPreference("isDevComponent", true);
            } else {
                PreferenceManager.getPreference().addPreference("isDevComponent", false);
            }

            return;
        }

        // A case-insensitive "clearsip" removes the temporary, IO-error and main switch keys and
        // asks for an app restart; nothing is sent.
        if (feedbackContent.getText().toString().trim().equalsIgnoreCase("clearsip")) {

            PreferenceManager.getPreference().removePreference("vimoSwitchTempDomain");
            PreferenceManager.getPreference().removePreference("vimoSwitchTempIp");
            PreferenceManager.getPreference().removePreference("vimoSwitchTempPort");
            PreferenceManager.getPreference().removePreference("vimoSwitchTempTlsEnabled");

            PreferenceManager.getPreference().removePreference("vimoSwitchIoErrorIp");
            PreferenceManager.getPreference().removePreference("vimoSwitchIoErrorDomain");
            PreferenceManager.getPreference().removePreference("vimoSwitchIoErrorPort");
            PreferenceManager.getPreference().removePreference("vimoSwitchIoErrorPass");

            PreferenceManager.getPreference().removePreference("vimoSwitchIoTlsEnabled");

            PreferenceManager.getPreference().removePreference("vimoSwitchIp");
            PreferenceManager.getPreference().removePreference("vimoSwitchDomain");
            PreferenceManager.getPreference().removePreference("vimoSwitchPort");
            PreferenceManager.getPreference().removePreference("vimoSwitchPassword");
            PreferenceManager.getPreference().removePreference("vimoSwitchTlsEnabled");

            VimoAppHelper.showToast("Cleared all sip preferences. Please kill the app and start again");
            return;
        }


        // The temporary keys are cleared first, so any "tcp:" message resets them. The expected
        // form is "tcp:on", then a host line, then a port line; "tcp:on\nhost\n5060" stores host
        // "host" and port 5060.
        if (feedbackContent.getText().toString().trim().startsWith("tcp:")) {

            PreferenceManager.getPreference().removePreference("vimoSwitchTempDomain");
            PreferenceManager.getPreference().removePreference("vimoSwitchTempIp");
            PreferenceManager.getPreference().removePreference("vimoSwitchTempPort");
            PreferenceManager.getPreference().removePreference("vimoSwitchTempTlsEnabled");

            String msg = feedbackContent.getText().toString();

            String[] list = msg.split("\n");
            if (list.length > 2 && list[0].equalsIgnoreCase("tcp:on") && parsePort(list[2]) != null) {
                PreferenceManager.getPreference().addPreference("vimoSwitchTempIp", list[1].trim());
                // A port line that is not an integer is handled like any other form.
                PreferenceManager.getPreference().addPreference("vimoSwitchTempPort", parsePort(list[2]).intValue());
            } else {
                // Any other tcp form, such as "tcp:off" or a missing port line, leaves the
                // temporary address and port unset.
                PreferenceManager.getPreference().removePreference("vimoSwitchTempIp");
                PreferenceManager.getPreference().removePreference("vimoSwitchTempPort");
            }

            // The SIP service is stopped after every tcp message, whether it set values or cleared
            // them.
            SipManager.stopSipService();
            return;
        }

        // The prefix is tested on the untrimmed text. The expected form is four lines: "tls:on", a
        // domain, an address and a port; a match stores all three values plus the TLS flag.
        if (feedbackContent.getText().toString().startsWith("tls:")) {

            PreferenceManager.getPreference().removePreference("vimoSwitchTempDomain");
            PreferenceManager.getPreference().removePreference("vimoSwitchTempIp");
            PreferenceManager.getPreference().removePreference("vimoSwitchTempPort");
            PreferenceManager.getPreference().removePreference("vimoSwitchTempTlsEnabled");

            String msg = feedbackContent.getText().toString();
            String[] list = msg.split("\n");
            if (list.length > 3 && list[0].equalsIgnoreCase("tls:on") && parsePort(list[3]) != null) {
                // Add temp tls and its values
                Logger.data("TLS enabled :: " + feedbackContent.getText().toString());
                Logger.message("User is trying to add test TLS switch info");
                PreferenceManager.getPreference().addPreference("vimoSwitchTempDomain", list[1].trim());
                PreferenceManager.getPreference().addPreference("vimoSwitchTempIp", list[2].trim());
                PreferenceManager.getPreference().addPreference("vimoSwitchTempPort", parsePort(list[3]).intValue());
                PreferenceManager.getPreference().addPreference("vimoSwitchTempTlsEnabled", true);
            } else {
                // Otherwise the temporary keys stay cleared from above, and the message is only
                // logged.
                Logger.data("TLS disabled :: " + feedbackContent.getText().toString());
                Logger.message("User is trying to remove test TLS switch info");
            }

            SipManager.stopSipService();
            return;
        }

        // An invalid email ends the click silently, with no message to the user.
        if (!VimoDataManager.getManager().isValidEmail(userEmail.getText().toString())) {
            return;
        }

        // Hide keyboard if open
        VimoAppHelper.hideKeyboard(getActivity());

        // Save email in preference
        PreferenceManager.getPreference().addPreference("userEmail", userEmail.getText().toString());

        // Show loader and send feedback
        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
        // A new manager is created for each send with this screen as its listener; the result
        // arrives in onCompleted.
        FeedbackManager manager = new FeedbackManager(this);
        manager.send(feedbackContent.getText().toString());
    }


    @Override
    public void onCompleted(String errorMessage) {
        // Hide loader
        LoaderManager.dismiss();

        // Success
        if (errorMessage == null) {
            // Close screen and show success messages
            if (getVimoActivity() != null) {
                getVimoActivity().goBack();
            } else {
                // The success toast below is still shown even when the screen cannot be closed.
                Logger.error("No activity reference to close feedback screen");
            }
            VimoAppHelper.showToast(R.string.fs_feedback_submitted_successfully);
        } else {
            VimoAppHelper.showToast(errorMessage);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * The view is inflated only once; later calls return the cached contentView without reapplying
     * the title or email.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Content view is not created yet
        if (contentView == null) {
            // Inflate the xml
            contentView = inflater.inflate(R.layout.screen_feedback, container, false);

            // Handle back button event
            ImageView btnBack = (ImageView) contentView.findViewById(R.id.btnBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getVimoActivity().goBack();
                }
            });

            // Set screen title
            TextView screenTitle = (TextView) contentView.findViewById(R.id.screenTitle);
            ThemeManager.getManager().setRegularFont(screenTitle);
            // The title comes from sTitle, so updateTitle must be called before the view is first
            // built for it to appear.
            screenTitle.setText(sTitle);

            // Feedback input fields
            feedbackContent = (EditText) contentView.findViewById(R.id.feedbackContent);
            userEmail = (EditText) contentView.findViewById(R.id.userEmail);

            // Check if any user email already exists
            if (PreferenceManager.getPreference().getString("userEmail") != null) {
                // Prefills the address saved by an earlier successful validation in onClick.
                userEmail.setText(PreferenceManager.getPreference().getString("userEmail"));
            }

            Button btnSend = (Button) contentView.findViewById(R.id.btnSubmit);
            btnSend.setOnClickListener(this);

            // Fixed title
            TextView feedbackTitle = (TextView) contentView.findViewById(R.id.feedbackTitle);

            // Set regular font
            ThemeManager.getManager().setRegularFont(userEmail);
            ThemeManager.getManager().setRegularFont(feedbackTitle);
            ThemeManager.getManager().setRegularFont(screenTitle);
            ThemeManager.getManager().setRegularFont(feedbackContent);
            ThemeManager.getManager().setRegularFont(btnSend);
        }
        return contentView;
    }

    // Returns the trimmed text as an integer, or null if it is not a whole number
    private static Integer parsePort(String text) {
        try {
            // For example " 5060 " gives 5060, while "50x" or an empty line gives null.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Update the title
    public void updateTitle(String title) {
        // Only stores the value; a view that is already built keeps the title it was created with.
        sTitle = title;
    }
}
