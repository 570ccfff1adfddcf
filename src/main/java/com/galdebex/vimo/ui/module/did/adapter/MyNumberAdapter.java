/*
 * Binds a list of ActiveExtension records to list rows, inflating the row layout only when no
 * recycled view is given and caching its children in a ViewHolder kept as the row's tag. getView
 * formats the number and flag, then picks row colours and a status line from the code
 * DidNumberManager derives from the extension's dates. A verification status of "pending",
 * "failed" or "reapproval" can replace those colours and that text. The helpers both restyle the
 * row and return text that getView writes into the expiry line afterwards. Every info button
 * shares this adapter as its click listener and carries its row's extension as a tag, which
 * onClick passes to the extension screen.
 */
package com.galdebex.vimo.ui.module.did.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.DidNumberManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.activeservice.ActiveExtension;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Passes no items to ArrayAdapter, so the row count and row data come from the numbers field
 * through the overridden getCount and getView.
 */
public class MyNumberAdapter extends ArrayAdapter implements View.OnClickListener, AppVariables {

    public LayoutInflater inflater;
    /**
     * Backing list, held by reference and replaced through setNumbers; a null list shows as zero
     * rows.
     */
    public ArrayList<ActiveExtension> numbers = null;


    /**
     * Resource 0 is passed because rows are inflated here in getView rather than by the
     * superclass.
     */
    public MyNumberAdapter(Context context, ArrayList<ActiveExtension> numbers) {
        super(context, 0);
        this.numbers = numbers;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        // A null list reports 0 rows, so the list renders empty instead of dereferencing null.
        if (numbers != null) {
            return numbers.size();
        }
        return 0;
    }


    /**
     * ViewHolder class to hold list item components
     */
    public class ViewHolder {
        public ImageView flagImage;
        public TextView phoneNumberView;
        public TextView rawExtensionView;
        public TextView expiryInfoView;
        public TextView numberDetailView;
        public TextView infoButton;
    }


    /**
     * Every visual property set here is set on every path that uses it, because a recycled row
     * still carries the colours, texts and visibility of whatever extension it showed before.
     */
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Declare views
        ViewHolder viewHolder;
        View rowView;

        if (convertView == null) {
            // Inflate the list item and store its views in a new view holder
            rowView = inflater.inflate(R.layout.list_my_number_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.flagImage = (ImageView) rowView.findViewById(R.id.countryFlag);
            viewHolder.phoneNumberView = (TextView) rowView.findViewById(R.id.phoneNumber);
            ThemeManager.getManager().setRegularFont(viewHolder.phoneNumberView);
            viewHolder.rawExtensionView = (TextView) rowView.findViewById(R.id.rawExtension);
            ThemeManager.getManager().setRegularFont(viewHolder.rawExtensionView);
            viewHolder.expiryInfoView = (TextView) rowView.findViewById(R.id.expiryInfo);
            ThemeManager.getManager().setRegularFont(viewHolder.expiryInfoView);
            viewHolder.numberDetailView = (TextView) rowView.findViewById(R.id.numberDetail);
            ThemeManager.getManager().setRegularFont(viewHolder.numberDetailView);
            viewHolder.infoButton = (TextView) rowView.findViewById(R.id.btnInfo);
            ThemeManager.getManager().setRegularFont(viewHolder.infoButton);
            // One listener, this adapter, serves every row's button; the clicked row is identified
            // by the tag set just before getView returns.
            viewHolder.infoButton.setOnClickListener(this);

            // Save it in TAG
            rowView.setTag(viewHolder);
        } else {
            // Recycle the list item (convertView) and get viewholder
            rowView = convertView;
            // Relies on every freshly inflated row having had its holder stored as its tag above.
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Lets get the object for this current position
        ActiveExtension extension = numbers.get(position);

        // Country flag
        if (extension.getIsoCountryCode() != null) {
            // The flag drawable is looked up by name, "_" plus the lowercased ISO code, so "DE"
            // looks for drawable "_de"; Locale.ENGLISH keeps the lowercasing independent of the
            // device language.
            viewHolder.flagImage.setImageResource(getContext().getResources().getIdentifier("_" + extension.getIsoCountryCode().toLowerCase(Locale.ENGLISH), "drawable", getContext().getPackageName()));
        } else {
            // Clears the image so a recycled row does not keep the previous extension's flag.
            viewHolder.flagImage.setImageDrawable(null);
        }

        // phone number
        String digitNumber = "+" + extension.getE164Number();
        // The E.164 value is stored without a plus sign, so "+" is prefixed before it goes to the
        // national formatter; for example 4930123 becomes "+4930123".
        digitNumber = ContactsManager.getManager().getNationalFormatNumber(digitNumber);
        if (extension.getAppendExtension() != null && extension.getAppendExtension().length() > 0) {
            // The appended extension is joined directly to the formatted number, with no
            // separator.
            digitNumber = digitNumber + extension.getAppendExtension();
        }
        viewHolder.phoneNumberView.setText(digitNumber);

        // Raw extension
        if (extension.getRawExtension() != null && extension.getRawExtension().length() > 0) {
            viewHolder.rawExtensionView.setVisibility(View.VISIBLE);
            // The "****" placeholder in the localized string is replaced by the raw extension.
            viewHolder.rawExtensionView.setText(VimoAppHelper.getString(R.string.mns_extension).replace("****", extension.getRawExtension()));
        } else {
            // Hidden explicitly so a recycled row does not show the previous extension's value.
            viewHolder.rawExtensionView.setVisibility(View.GONE);
        }

        // Null means no branch has chosen a status text yet; an empty or null value at the end
        // hides the expiry line.
        String message = null;
        // A code that matches none of the cases below leaves message null, so the expiry line is
        // hidden and the row keeps its previous colours.
        int numberStatus = DidNumberManager.getManager().getNumberStatus(extension.getTimestamp(), extension.getSaleDate(), extension.getExpiryDate(),
                extension.getFirstIncomingCall(), extension.getPreGracePeriod());
        switch (numberStatus) {
            // The number is waiting for its first incoming call to activate, and the row shows a
            // countdown in hours.
            case DidNumberManager.FREE_ACTIVATION_ALERT:
                // Hide trial number detail
                viewHolder.numberDetailView.setVisibility(View.GONE);

                // Waiting for the first incoming call
                ThemeManager.getManager().setResourceBackgroundColor(rowView, R.color.lightgray_color);
                ThemeManager.getManager().setResourceTextColor(viewHolder.phoneNumberView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.rawExtensionView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.expiryInfoView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.infoButton, R.color.white);
                viewHolder.infoButton.setBackgroundResource(R.drawable.corner_white_transparent);
                viewHolder.infoButton.setText(R.string.mns_info);

                String activeString = VimoAppHelper.getString(R.string.mns_receive_call_within_time_to_activate_free_number);

                // Convert to Mili seconds, and get number of hours difference
                int hours = VimoDataManager.getManager().getDifferenceInHours((extension.getSaleDate() * 1000.0));
                // getFirstIncomingCall is used as an hour allowance: an allowance of 48 with 10
                // hours returned gives 38. The result is not clamped, so it can go negative.
                int hoursLeft = extension.getFirstIncomingCall() - hours;

                // Pending is checked first and wins; otherwise a failed or reapproval status may
                // supply the text, and only when both give nothing does the countdown below apply.
                if (!showPendingStatus(rowView, viewHolder.expiryInfoView, extension.getVerificationStatus())) {
                    message = showFailedStatus(rowView, viewHolder, extension.getVerificationStatus());
                } else {
                    message = VimoAppHelper.getString(R.string.ans_your_number_activation_is_pending);
                }

                if (message == null) {
                    // The "****" placeholder in the activation string is replaced by the remaining
                    // hours.
                    message = activeString.replace("****", "" + hoursLeft);
                }
                break;


            // The number is close to expiry. The detail line's visibility is left to
            // getTextWithUiUpdate, or to showFailedStatus when verification failed.
            case DidNumberManager.PRE_EXPIRY_ALERT:
                ThemeManager.getManager().setResourceBackgroundColor(rowView, R.color.orange_color);
                ThemeManager.getManager().setResourceTextColor(viewHolder.phoneNumberView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.rawExtensionView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.expiryInfoView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.numberDetailView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.infoButton, R.color.white);
                viewHolder.infoButton.setBackgroundResource(R.drawable.corner_white_transparent);

                if (!showPendingStatus(rowView, viewHolder.expiryInfoView, extension.getVerificationStatus())) {
                    message = showFailedStatus(rowView, viewHolder, extension.getVerificationStatus());
                } else {
                    // Called only for its effects on the info button and detail line; its returned
                    // text is dropped because the pending message wins.
                    getTextWithUiUpdate(viewHolder, extension);
                    message = VimoAppHelper.getString(R.string.ans_your_number_activation_is_pending);
                }

                // If showFailedStatus returned text, this is skipped, so the detail line it hid
                // stays hidden.
                if (message == null) {
                    // Expiry date
                    message = getTextWithUiUpdate(viewHolder, extension);

                }
                break;


            // No pending check is made here, so a pending number that has expired still shows the
            // expired text unless its verification failed.
            case DidNumberManager.EXPIRED_NUMBER:
                // Hide trial number detail
                viewHolder.numberDetailView.setVisibility(View.GONE);

                // Expired
                ThemeManager.getManager().setResourceBackgroundColor(rowView, R.color.red_color);
                ThemeManager.getManager().setResourceTextColor(viewHolder.phoneNumberView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.rawExtensionView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.expiryInfoView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.infoButton, R.color.white);
                viewHolder.infoButton.setBackgroundResource(R.drawable.corner_white_transparent);
                // Expired rows label the button as renew instead of info.
                viewHolder.infoButton.setText(R.string.mns_renew);

                message = showFailedStatus(rowView, viewHolder, extension.getVerificationStatus());

                if (message == null) {
                    message = VimoAppHelper.getString(R.string.mns_expired_you_dont_receive_calls);
                }
                break;


            // Active number with no alert. Same flow as the pre-expiry case, but on a white
            // background with gray and green text.
            case DidNumberManager.NUMBER_NONE:
                // Activated
                ThemeManager.getManager().setResourceBackgroundColor(rowView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.phoneNumberView, R.color.gray_text);
                ThemeManager.getManager().setResourceTextColor(viewHolder.rawExtensionView, R.color.gray_text);
                ThemeManager.getManager().setResourceTextColor(viewHolder.expiryInfoView, R.color.green_color);
                ThemeManager.getManager().setResourceTextColor(viewHolder.numberDetailView, R.color.lightgray_text);
                ThemeManager.getManager().setResourceTextColor(viewHolder.infoButton, R.color.gray_text);
                viewHolder.infoButton.setBackgroundResource(R.drawable.corner_gray);

                if (!showPendingStatus(rowView, viewHolder.expiryInfoView, extension.getVerificationStatus())) {
                    message = showFailedStatus(rowView, viewHolder, extension.getVerificationStatus());
                } else {
                    getTextWithUiUpdate(viewHolder, extension);
                    message = VimoAppHelper.getString(R.string.ans_your_number_activation_is_pending);
                }

                if (message == null) {
                    message = getTextWithUiUpdate(viewHolder, extension);
                }
                break;
        }


        // An empty string hides the line as well. Trial numbers get "" from getTextWithUiUpdate,
        // so their expiry line is hidden.
        if (message != null && message.length() > 0) {
            viewHolder.expiryInfoView.setVisibility(View.VISIBLE);
            viewHolder.expiryInfoView.setText(message);
        } else {
            viewHolder.expiryInfoView.setVisibility(View.GONE);
        }

        // Set tag to info button
        viewHolder.infoButton.setTag(extension);
        // The button's tag is refreshed on each bind so onClick sees the extension currently shown
        // in this row, not a recycled one.
        return rowView;
    }


    /**
     * Returns "renews in X days" text for regular numbers and "" for trial numbers, where X is the
     * day difference between the expiry date and the timestamp, both converted from seconds to
     * milliseconds. As a side effect it resets the button label and fills or hides the detail
     * line.
     */
    private String getTextWithUiUpdate(ViewHolder viewHolder, ActiveExtension extension) {
        // Expiry date
        int difference = VimoDataManager.getManager().getDifferenceInDays((extension.getExpiryDate() * 1000.0), (extension.getTimestamp() * 1000.0));

        viewHolder.infoButton.setText(R.string.mns_info);

        String expiryText = "";
        // Trial numbers get no renewal countdown; their detail line below carries the free-renewal
        // date instead.
        if (!extension.isTrialNumber()) {
            expiryText = VimoAppHelper.getString(R.string.mns_renews_in_x_days).replace("****", "" + difference);
        }

        // Number Detail
        if (extension.getRenewAmount() > 0) {
            viewHolder.numberDetailView.setVisibility(View.VISIBLE);

            String topup = VimoDataManager.getManager().getCost(extension.getRenewAmount());

            // Trial numbers use the free renewal date in the detail line, while regular numbers
            // use the expiry date.
            if (extension.isTrialNumber()) {
                // Trial number: top up till the free renewal date
                viewHolder.numberDetailView.setText(VimoAppHelper.getString(R.string.mns_topup_for_min_x_till_x_to_renew_for_free).replace("****", topup)
                        .replace("++++", VimoDataManager.getManager().getFormattedDate(extension.getFreeRenewalDate() * 1000.0)));

            } else {
                // Regular number: talk for the renew amount till the expiry date
                viewHolder.numberDetailView.setText(VimoAppHelper.getString(R.string.mns_talk_for_x_credit_to_renew_for_free).replace("****", topup)
                        .replace("++++", VimoDataManager.getManager().getFormattedDate(extension.getExpiryDate() * 1000.0)));
            }
        } else {
            viewHolder.numberDetailView.setVisibility(View.GONE);
        }
        return expiryText;
    }


    /**
     * Matches exactly "pending", case-sensitive. It recolours only the row background and the
     * expiry text, so other views keep the colours the calling branch just set. A true result
     * tells the caller to use the pending message.
     */
    private boolean showPendingStatus(View rowView, TextView expiryInfoView, String verificationStatus) {
        Logger.method(this, "showPendingStatus");
        if (verificationStatus != null && verificationStatus.equals("pending")) {
            expiryInfoView.setText(R.string.ans_your_number_activation_is_pending);

            ThemeManager.getManager().setResourceBackgroundColor(rowView, R.color.seperator_color);
            ThemeManager.getManager().setResourceTextColor(expiryInfoView, R.color.gray_text);
            return true;
        }
        return false;
    }

    /**
     * "failed" and "reapproval" both turn the row red with white text, reset the button to info
     * and hide the detail line, then return the matching message. A null or any other status
     * changes nothing and returns null, so the caller falls back to its own text.
     */
    private String showFailedStatus(View rowView, ViewHolder viewHolder, String verificationStatus) {
        Logger.method(this, "showFailedStatus :: " + verificationStatus);
        if (verificationStatus != null) {
            if (verificationStatus.equals("failed")) {
                viewHolder.expiryInfoView.setText(R.string.ans_your_id_verification_failed);

                ThemeManager.getManager().setResourceBackgroundColor(rowView, R.color.red_color);
                ThemeManager.getManager().setResourceTextColor(viewHolder.phoneNumberView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.rawExtensionView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.expiryInfoView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.numberDetailView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.infoButton, R.color.white);
                viewHolder.infoButton.setBackgroundResource(R.drawable.corner_white_transparent);
                viewHolder.infoButton.setText(R.string.mns_info);
                viewHolder.numberDetailView.setVisibility(View.GONE);
                return VimoAppHelper.getString(R.string.ans_your_id_verification_failed);
            } else if (verificationStatus.equals("reapproval")) {
                viewHolder.expiryInfoView.setText(R.string.ans_we_will_verify_your_uploaded_photo);

                ThemeManager.getManager().setResourceBackgroundColor(rowView, R.color.red_color);
                ThemeManager.getManager().setResourceTextColor(viewHolder.phoneNumberView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.rawExtensionView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.expiryInfoView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.numberDetailView, R.color.white);
                ThemeManager.getManager().setResourceTextColor(viewHolder.infoButton, R.color.white);
                viewHolder.infoButton.setBackgroundResource(R.drawable.corner_white_transparent);
                viewHolder.infoButton.setText(R.string.mns_info);
                viewHolder.numberDetailView.setVisibility(View.GONE);
                return VimoAppHelper.getString(R.string.ans_we_will_verify_your_uploaded_photo);
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // The tag is the extension set at the end of getView; a view without one is only logged.
        if (v.getTag() != null) {
            ActiveExtension extension = (ActiveExtension) v.getTag();
            DidNumberManager.getManager().showActiveExtensionScreen(extension);
        } else {
            Logger.error("No number info available");
        }
    }


    /**
     * @param numbers the numbers to set
     */
    public void setNumbers(ArrayList<ActiveExtension> numbers) {
        // Only swaps the reference; no refresh is triggered here, so rows reflect the new list
        // once the adapter is notified.
        this.numbers = numbers;
    }
}
