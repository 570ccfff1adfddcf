/*
 * Shows one active number's details, asks the server for its renewal price options, lists them as
 * selectable cells and hands the chosen option to the payment screen. onCreateView reads the
 * "ActiveExtension" argument, fills the header and calls loadPriceInfo, which shows a loader and
 * sends a ServiceExtendOption request with this screen as listener. onSuccess stores the response
 * in extendExtension and goes through displayExtensionInfo to showPriceList, which builds the
 * cells and then calls updateSelection to highlight one. Cell clicks change selectedOptionIndex
 * and repaint, and the next button packs the option at that index into a SelectedInfo. Failure
 * shows a toast and leaves the screen.
 */
package com.galdebex.vimo.ui.module.did;

import android.content.res.Resources;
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
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.activeservice.ActiveExtensionDetail;
import com.galdebex.vimo.model.didnumber.BuyingOptions;
import com.galdebex.vimo.model.didnumber.ExtendExtension;
import com.galdebex.vimo.model.didnumber.SelectedInfo;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.module.payment.PaymentScreen;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts both as click listener for its own views and as connection listener for the price request,
 * so both the server callbacks and all user input come back into this object.
 */
public class ExtendNumberScreen extends VimoBaseScreen implements View.OnClickListener, ConnectionListener {

    /**
     * Kept from the first onCreateView so showPriceList can still inflate cells later, when the
     * server response arrives.
     */
    public LayoutInflater inflater = null;
    public ViewGroup container = null;
    /**
     * Stays null until displayExtensionInfo runs, and showPriceList builds nothing while it is
     * null.
     */
    public LinearLayout numberListView = null;
    /**
     * Holds one cell per buying option, in the same order as the options list, so selectedOptionIndex
     * indexes both lists.
     */
    public ArrayList<RelativeLayout> optionRows = new ArrayList<>();
    /**
     * Null until a successful response; displayExtensionInfo, showPriceList and the next button
     * all check it before use.
     */
    public ExtendExtension extendExtension;
    /**
     * Index of the selected price option from the server response.
     */
    public int selectedOptionIndex = 0;
    public ActiveExtensionDetail activeExtension;

    public void setActiveExtension(ActiveExtensionDetail activeExtension) {
        this.activeExtension = activeExtension;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Runs on every onCreateView, even when the content view is reused; getArguments() must be
        // non-null here or this line throws.
        setActiveExtension((ActiveExtensionDetail) getArguments().getParcelable("ActiveExtension"));


        // The views and the price request are built only on the first call; later calls return the
        // same view without asking the server again.
        if (contentView == null) {
            this.inflater = inflater;
            this.container = container;
            contentView = inflater.inflate(R.layout.screen_extend_number, container, false);

            initVimoActionBar();
            TextView lblLocation = (TextView) contentView.findViewById(R.id.lblLocation);
            ThemeManager.getManager().setBoldFont(lblLocation);

            // Shows "Country, Region" when a country name is present, and an empty label
            // otherwise.
            lblLocation.setText((activeExtension.getCountryName() != null) ?
                    activeExtension.getCountryName() + ", " + activeExtension.getRegionName() : "");

            TextView lblPhoneNumber = (TextView) contentView.findViewById(R.id.lblPhoneNumber);
            ThemeManager.getManager().setBoldFont(lblPhoneNumber);

            if (activeExtension.getIsoCountryCode() != null && activeExtension.getIsoCountryCode().length() > 0) {
                ImageView countryFlag = (ImageView) contentView.findViewById(R.id.countryFlag);
                Resources resources = getContext().getResources();
                // The drawable name is "_" plus the lower-cased ISO code, e.g. "US" gives "_us";
                // Locale.ENGLISH keeps the lower-casing the same on every device locale, and
                // getIdentifier returns 0 when no such drawable exists.
                final int resourceId = resources.getIdentifier("_" + activeExtension.getIsoCountryCode().toLowerCase(Locale.ENGLISH), "drawable",
                        getContext().getPackageName());
                countryFlag.setImageResource(resourceId);
            } else {
                Logger.error("No iso country code for " + activeExtension.getRawExtension());
            }


            TextView txtNumber = (TextView) contentView.findViewById(R.id.number);
            ThemeManager.getManager().setBoldFont(txtNumber);
            // The E.164 digits get a "+" prefix before national formatting, and any appended
            // extension is joined directly after the formatted number with no separator.
            String accessNumber = ContactsManager.getManager().getNationalFormatNumber("+" + activeExtension.getE164Number());
            txtNumber.setText((activeExtension.getAppendExtension() != null
                    && activeExtension.getAppendExtension().length() > 0) ?
                    accessNumber + activeExtension.getAppendExtension() : accessNumber);

            TextView rawExtension = (TextView) contentView.findViewById(R.id.rawExtension);
            if (activeExtension.getRawExtension() != null && activeExtension.getRawExtension().length() > 0) {
                // The "****" placeholder in the string resource is replaced by the raw extension;
                // with no raw extension the label is hidden instead.
                rawExtension.setText(getString(R.string.rns_ur_extension).replace("****",
                        activeExtension.getRawExtension()));
                ThemeManager.getManager().setRegularFont(rawExtension);
            } else {
                rawExtension.setVisibility(View.GONE);
            }

            ImageView didInfo = (ImageView) contentView.findViewById(R.id.didInfo);
            didInfo.setOnClickListener(this);

            TextView lblChooseOption = (TextView) contentView.findViewById(R.id.lblChooseOption);
            ThemeManager.getManager().setBoldFont(lblChooseOption);

            // Called only inside the first-build branch, so the request goes out once per content
            // view.
            loadPriceInfo();

        }
        return contentView;
    }

    /**
     * Setup price list for the active number.
     */
    private void displayExtensionInfo() {

        Logger.method(this, "displayExtensionInfo");

        // Guards against being called before a response has been stored.
        if (extendExtension == null) {
            Logger.error("Renew extension info is not available");
            return;
        }

        numberListView = (LinearLayout) contentView.findViewById(R.id.numberListView);

        showPriceList();

        // The next button is shown and wired only here, after price data has arrived.
        Button btnNext = (Button) contentView.findViewById(R.id.btnNext);
        btnNext.setVisibility(View.VISIBLE);
        btnNext.setOnClickListener(this);
        ThemeManager.getManager().setRegularFont(btnNext);
    }

    /**
     * Returns display text for the duration.
     * @param duration Duration type, year, month
     * @param count Number of years, months to display
     * @return Return duration text
     */
    private String getDuration(String duration, int count) {
        // A null duration type would throw here; any value other than "year" or "month" falls
        // through to the day strings. Example: ("year", 3) takes bns_years and replaces "****"
        // with "3".
        switch (duration) {
            case "year":
                return ((count == 1) ? VimoAppHelper.getString(R.string.bns_year) :
                        VimoAppHelper.getString(R.string.bns_years)).
                        replace("****", ((count == 1) ? "1" : "" + count));
            case "month":
                return ((count == 1) ? VimoAppHelper.getString(R.string.bns_month) :
                        VimoAppHelper.getString(R.string.bns_months)).
                        replace("****", ((count == 1) ? "1" : "" + count));
            default:
                return ((count == 1) ? VimoAppHelper.getString(R.string.bns_day) :
                        VimoAppHelper.getString(R.string.bns_days)).
                        replace("****", ((count == 1) ? "1" : "" + count));
        }
    }

    /**
     * Make request to server to get renewal price option for the active number.
     */
    private void loadPriceInfo() {
        Logger.method(this, "loadPriceInfo");
        // Without an extension there is nothing to price, so the screen leaves instead.
        if (activeExtension != null) {

            // The loader is dismissed in onSuccess or onFailure, whichever the network call
            // reports.
            LoaderManager.showLoader(getActivity(), getContext().getString(R.string.please_wait));
            RequestParam param = VimoRequestParam.myParam();
            param.addParam("fullExtension", activeExtension.getFullExtension());
            param.addParam("e164Number", activeExtension.getE164Number());
            param.addParam("rawExtension", activeExtension.getRawExtension());
            param.addParam("type", activeExtension.getType());

            // The reply comes back to onSuccess or onFailure on this screen.
            VimoSocketNetwork.send(param, RequestID.ServiceExtendOption, this);
        } else {
            Logger.error("Extension detail is not found");
            if (getVimoActivity() != null) {
                getVimoActivity().goBack();
            }
        }
    }

    /**
     * Setup price list views for the active number.
     */
    private void showPriceList() {

        Logger.method(this, "showPriceList");

        // Position of the next cell; it becomes the cell's tag and matches the option's index in
        // the list.
        int count = 0;

        if (numberListView != null) {

            //Remove all view from the list view
            if (numberListView.getChildCount() > 0) {
                // Clearing the old cells and optionRows first keeps a repeated call from adding
                // duplicates.
                numberListView.removeAllViews();
            }

            //Clear the adapter
            optionRows.clear();

            if (extendExtension == null) {
                Logger.error("Extension is null to show price list");
                return;
            }

            // The options list is iterated without a null check, so the response must carry a list
            // here.
            for (BuyingOptions buyingOption : extendExtension.getBuyingOptions()) {

                // Inflated with the container only for layout parameters; the cell is attached to
                // numberListView below.
                RelativeLayout buyNumberCell = (RelativeLayout) inflater.inflate(R.layout.list_buy_number_item, container, false);

                TextView txtDuration = (TextView) buyNumberCell.findViewById(R.id.durationInfo);
                ThemeManager.getManager().setRegularFont(txtDuration);
                String duration = getDuration(buyingOption.getDurationType(),
                        buyingOption.getDuration());
                txtDuration.setText(duration);


                TextView txtPriceInfo = (TextView) buyNumberCell.findViewById(R.id.priceInfo);
                ThemeManager.getManager().setBoldFont(txtPriceInfo);
                // Formatting of the price text is left to VimoDataManager.
                String priceInfo = VimoDataManager.getManager().getCost(buyingOption.getCost());
                txtPriceInfo.setText(priceInfo);

                View separator = buyNumberCell.findViewById(R.id.separator);
                // Separator and description start hidden; updateSelection shows them only on the
                // selected cell.
                separator.setVisibility(View.GONE);

                TextView txtPriceDescription = (TextView) buyNumberCell.findViewById(R.id.priceDescription);
                ThemeManager.getManager().setRegularFont(txtPriceDescription);
                txtPriceDescription.setVisibility(View.GONE);

                txtPriceDescription.setText(buyingOption.getDescription());

                // The position is stored as a String tag. onClick parses it back into
                // selectedOptionIndex, e.g. the third cell gets "2".
                buyNumberCell.setTag("" + count);
                buyNumberCell.setOnClickListener(this);

                numberListView.addView(buyNumberCell);
                optionRows.add(buyNumberCell);
                count++;
            }

            // The highlight is applied only after every cell exists. selectedOptionIndex starts at 0, so
            // the first option is preselected.
            updateSelection();
        }
    }

    /**
     * Highlight the selected price option.
     */
    private void updateSelection() {
        Logger.method(this, "updateSelection");
        // Reached only from showPriceList after its null check, or from a click on a cell, which
        // exists only after a response was stored.
        ArrayList<BuyingOptions> buyingOptions = extendExtension.getBuyingOptions();

        // Changes the views only when selectedOptionIndex is a valid index in both the cells and the
        // options. An empty options list just logs an error.
        if (optionRows.size() > selectedOptionIndex && buyingOptions.size() > selectedOptionIndex) {

            // Every cell is repainted on each call, so the highlight on the previously selected
            // cell is cleared at the same time.
            for (int i = 0; i < optionRows.size(); i++) {

                RelativeLayout view = optionRows.get(i);

                ImageView radioBtn = (ImageView) view.findViewById(R.id.radioButton);
                TextView durationInfo = (TextView) view.findViewById(R.id.durationInfo);
                TextView priceInfo = (TextView) view.findViewById(R.id.priceInfo);
                TextView discountPriceInfo = (TextView) view.findViewById(R.id.discountPriceInfo);

                View separator = view.findViewById(R.id.separator);
                TextView priceDescription = (TextView) view.findViewById(R.id.priceDescription);

                if (i == selectedOptionIndex) {
                    radioBtn.setImageResource(R.drawable.radio_on_green);
                    ThemeManager.getManager().setBackground(view, R.color.green_color);
                    durationInfo.setTextColor(Color.BLACK);
                    priceInfo.setTextColor(Color.BLACK);
                    discountPriceInfo.setTextColor(Color.WHITE);
                    separator.setVisibility(View.VISIBLE);
                    priceDescription.setVisibility(View.VISIBLE);
                } else {
                    radioBtn.setImageResource(R.drawable.radio_off_green);
                    ThemeManager.getManager().setBackground(view, R.color.light_green_color);
                    ThemeManager.getManager().setResourceTextColor(durationInfo, R.color.gray_text);
                    ThemeManager.getManager().setResourceTextColor(priceInfo, R.color.gray_text);
                    ThemeManager.getManager().setOrangeText(discountPriceInfo);
                    separator.setVisibility(View.GONE);
                    priceDescription.setVisibility(View.GONE);
                }
            }
        } else {
            Logger.error("Tried to update invalid selection");
        }
    }

    //#region IMPLEMENT CONNECTION LISTENER

    @Override
    public void onSuccess(Object object, final int requestId) {
        // The loader is dismissed before the response is processed, so it also closes when
        // processing returns null.
        LoaderManager.dismiss();

        // A null result leaves the screen without price options and without the next button.
        object = VimoSocketNetwork.network().processServerResponse(object, this, requestId);
        if (object != null) {
            // ServiceExtendOption is the only request this screen sends, so the result is taken to
            // be an ExtendExtension.
            extendExtension = (ExtendExtension) object;
            displayExtensionInfo();
        }
    }

    @Override
    public void onFailure(String message, int errorCode, int requestId) {
        // With no options to show, the user is told why and sent back.
        LoaderManager.dismiss();
        VimoAppHelper.showToast(message);
        if (getVimoActivity() != null) {
            getVimoActivity().goBack();
        }
    }


    //#endregion IMPLEMENT CONNECTION LISTENER

    //#region ON EVENT

    @Override
    public void onClick(View view) {

        // Action bar buttons are handled by the base screen and skipped here.
        if (!isActionButtonEvent(view)) {
            int id = view.getId();
            switch (id) {
                case R.id.didInfo: {
                    // The info icon shows the terms from the response in an alert, and logs only
                    // if there is no response or no terms.
                    if (extendExtension != null && extendExtension.getTerms() != null) {
                        AlertViewManager.showAlert(getString(R.string.ads_terms_and_condition),
                                extendExtension.getTerms());
                    } else {
                        Logger.error("Review :: Terms and condition for extension is not available");
                    }
                }
                break;
                case R.id.btnNext:
                    if (extendExtension == null) {
                        Logger.error("Renew extension information is not available");
                        VimoAppHelper.showToast(VimoAppHelper.
                                getString(R.string.please_contact_team_vimo));
                    } else if (extendExtension.getBuyingOptions() == null ||
                            extendExtension.getBuyingOptions().size() <= selectedOptionIndex) {
                        Logger.data("Buying options :: " + extendExtension.getBuyingOptions() +
                                "   selected cost :: " + selectedOptionIndex);
                        VimoAppHelper.showToast(R.string.
                                unable_to_process_your_request_please_try_again_later);
                    } else {
                        BuyingOptions selectedOption = extendExtension.getBuyingOptions().get(selectedOptionIndex);

                        SelectedInfo selectedInfo = new SelectedInfo();
                        // The request id passed on is ServiceExtendExtension, which differs from
                        // the ServiceExtendOption request used to fetch prices.
                        selectedInfo.setRequestId(RequestID.ServiceExtendExtension);
                        selectedInfo.setExtension(activeExtension.getFullExtension());
                        selectedInfo.setRawExtension(activeExtension.getRawExtension());
                        selectedInfo.setExtensionType(activeExtension.getType());

                        selectedInfo.setBuyingOptions(selectedOption);
                        // Payment options are sorted by VimoDataManager using the cost of the
                        // chosen option.
                        selectedInfo.setPaymentOptions(VimoDataManager.
                                getSortedPaymentOptions(extendExtension.getPaymentOptions(),
                                        selectedOption.getCost()));

                        PaymentScreen paymentScreen = new PaymentScreen();
                        Bundle bundle = new Bundle();
                        // The payment screen receives everything in one parcelable under the key
                        // "service".
                        bundle.putParcelable("service", selectedInfo);
                        paymentScreen.setArguments(bundle);
                        addScreen(paymentScreen);
                    }
                    break;
                // Any other view with a tag is an option cell; its String tag is parsed back, e.g.
                // "2" selects index 2. A tag that is not a numeric String would throw here.
                default: {
                    if (view.getTag() != null) {
                        selectedOptionIndex = Integer.valueOf((String) view.getTag());
                        updateSelection();
                    } else {
                        Logger.error("Unable to get the selected price info");
                    }
                }
                break;
            }
        }
    }

    //#endregion ON EVENT
}
