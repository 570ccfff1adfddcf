/*
 * Lets the user pick a country, a region and a buying option for a phone number, then starts the
 * purchase. The initial country comes from the screen arguments and the cached country list, or
 * from a ServiceLocations request. Choosing a country selects its first region, which sends a
 * ServiceDIDPriceList request; the reply becomes buyExtension and is shown as tappable rows that
 * set selectedOptionIndex. The buy button checks contacts access and any existing number in that
 * country, then processBuyNumber opens the proof screen or the payment screen, or sends an offer
 * purchase directly. onSuccess sorts replies by request id, onFailure clears buyExtension, and
 * onResume then leaves the screen.
 */
package com.galdebex.vimo.ui.module.did;

import android.Manifest;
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
import com.galdebex.vimo.manager.common.DidNumberManager;
import com.galdebex.vimo.manager.common.PermissionManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.PopupManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.activeservice.ActiveExtension;
import com.galdebex.vimo.model.didnumber.BuyExtension;
import com.galdebex.vimo.model.didnumber.BuyingOptions;
import com.galdebex.vimo.model.didnumber.Country;
import com.galdebex.vimo.model.didnumber.SelectedInfo;
import com.galdebex.vimo.model.services.InitTrans;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.module.payment.PaymentScreen;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.galdebex.vimo.utils.listener.PopupListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.manager.AppController;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;
import java.util.Locale;

public class BuyNumberScreen extends VimoBaseScreen implements View.OnClickListener, ConnectionListener, PopupListener {

    /**
     * Kept from onCreateView so showPriceList can inflate option rows later, after a server reply.
     */
    public LayoutInflater inflater = null;
    public ViewGroup container = null;

    /**
     * Filled from the VimoDataManager cache or from the ServiceLocations reply; while it is null,
     * showCountryList requests it instead of showing the popup.
     */
    public ArrayList<Country> countryList;
    public Country selectedCountry;

    public TextView country = null;
    public ImageView countryFlag = null;
    public TextView region = null;
    public LinearLayout numberListView = null;

    public Button btnNext = null;

    /**
     * Holds one row per buying option, in the same order as buyExtension's options, so index i
     * here matches option i and the row tagged "i".
     */
    public ArrayList<RelativeLayout> optionRows = new ArrayList<>();

    /**
     * Index into the current buying options; onClick sets it from a row tag, showPriceList resets
     * it to 0 when it is out of range, and processBuyNumber buys the option at this index.
     */
    public int selectedOptionIndex = 0;

    /**
     * Stays null until a price list reply arrives, and onFailure sets it back to null; the buy
     * button refuses to proceed while it is null.
     */
    public BuyExtension buyExtension;

    /**
     * Set by onFailure; together with a null buyExtension it makes onResume close the screen.
     */
    private boolean requestFailed = false;

    /**
     * Taken from the "isoCountryCode" argument and used to find the matching country once a
     * country list is available.
     */
    public String selectedIsoCountryCode;

    public BuyNumberScreen() {
        super();
        // Label this screen passes to the base class.
        screenName = "BuyNumberScreen";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built once and then reused, so later calls return the existing view with its
        // selections and rows intact.
        if (contentView == null) {
            this.inflater = inflater;
            this.container = container;

            contentView = inflater.inflate(R.layout.screen_buynumber, container, false);

            initVimoActionBar();

            country = contentView.findViewById(R.id.country);
            country.setOnClickListener(BuyNumberScreen.this);
            ThemeManager.getManager().setRegularFont(country);

            countryFlag = contentView.findViewById(R.id.countryFlag);
            countryFlag.setOnClickListener(BuyNumberScreen.this);

            region = contentView.findViewById(R.id.region);
            region.setOnClickListener(BuyNumberScreen.this);
            ThemeManager.getManager().setRegularFont(region);

            btnNext = contentView.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(BuyNumberScreen.this);
            // Starts disabled; showPriceList enables it only when the price list has at least one
            // option.
            updateBuyButton(false);
            ThemeManager.getManager().setRegularFont(btnNext);

            numberListView = contentView.findViewById(R.id.numberListView);

            TextView autoRenewMessage = contentView.findViewById(R.id.autoRenewMessage);
            ThemeManager.getManager().setRegularFont(autoRenewMessage);
            // INVISIBLE rather than GONE keeps the message's space reserved until
            // updateAutoRenewText fills it.
            autoRenewMessage.setVisibility(View.INVISIBLE);

            Bundle bundle = getArguments();
            countryList = VimoDataManager.getManager().getCountriesForNumbers();

            if (null != bundle) {
                if (null != bundle.getString("isoCountryCode")) {
                    selectedIsoCountryCode = bundle.getString("isoCountryCode");
                }

                // With a cached list, a given country code is matched case-insensitively; with no
                // code, the "selection" int picks the index, and Bundle.getInt gives 0 when that
                // key is missing. If the code matches no country, nothing is selected and no
                // request is sent.
                if (null != countryList && countryList.size() > 0) {
                    if (null != selectedIsoCountryCode) {
                        for (int i = 0; i < countryList.size(); i++) {
                            Country item = countryList.get(i);
                            if (item.getIsoCountryCode().equalsIgnoreCase(selectedIsoCountryCode)) {
                                onItemSelected(item, i);

                                break;
                            }
                        }
                    } else {
                        int selection = bundle.getInt("selection");
                        onItemSelected(countryList.get(selection), selection);
                    }
                } else {
                    // No cached list: ask the server, passing the code (if any) so the reply can
                    // be matched in onSuccess.
                    loadCountry(selectedIsoCountryCode);
                }
            } else {
                // With no arguments the cached list is dropped and the full list is requested;
                // since no code is set, onSuccess then selects the first country.
                VimoDataManager.getManager().setCountriesForNumbers(null);
                loadCountry(null);
            }
        }

        return contentView;
    }

    /**
     * Builds the localized duration text for the given duration type and count
     */
    private String getDuration(String type, int count) {
        // Only "year" and "month" are matched; any other type falls to days. For example ("month",
        // 3) uses bns_months with "****" replaced by "3", while a count of 1 uses the singular
        // string. The type must not be null, since a switch on a null String throws
        // NullPointerException.
        String duration;

        switch (type) {
            case "year":
                if (1 == count) {
                    duration = VimoAppHelper.getString(R.string.bns_year).replace("****", "1");
                } else {
                    duration = VimoAppHelper.getString(R.string.bns_years).replace("****", "" + count);
                }

                break;

            case "month":
                if (1 == count) {
                    duration = VimoAppHelper.getString(R.string.bns_month).replace("****", "1");
                } else {
                    duration = VimoAppHelper.getString(R.string.bns_months).replace("****", "" + count);
                }

                break;

            default:
                if (1 == count) {
                    duration = VimoAppHelper.getString(R.string.bns_day).replace("****", "1");
                } else {
                    duration = VimoAppHelper.getString(R.string.bns_days).replace("****", "" + count);
                }

                break;
        }

        return duration;
    }

    /**
     * Handles clicks on the country, region and buy button and on the price list items
     */
    @Override
    public void onClick(View v) {
        Logger.method(this, "onClick");

        // Action bar buttons are handled by the base class and stop here.
        if (isActionButtonEvent(v)) {
            return;
        }

        switch (v.getId()) {
            case R.id.country:
                showCountryList();

                break;

            case R.id.countryFlag:
                showCountryList();

                break;

            case R.id.region:
                if (null == selectedCountry) {
                    VimoAppHelper.showToast(VimoAppHelper.getString(R.string.bns_select_your_country));
                    return;
                }

                // A country's own region label, when present, replaces the default popup title;
                // the popup reports the chosen region back through onItemSelected.
                if (null == selectedCountry.getRegionLabel()) {
                    PopupManager.showPopup(getActivity(), getString(R.string.bns_select_region),
                            selectedCountry.getRegions(), BuyNumberScreen.this);
                } else {
                    PopupManager.showPopup(getActivity(), selectedCountry.getRegionLabel(),
                            selectedCountry.getRegions(), BuyNumberScreen.this);
                }

                break;

            // Checks run in this order: contacts permission, contacts loaded, button enabled,
            // country chosen, price data present; the first one that fails shows its message and
            // stops.
            case R.id.btnNext:
                final ActiveExtension activeExtension;

                if (PermissionManager.getInstance().hasPermissions(getContext(), Manifest.permission.READ_CONTACTS)) {
                    // Contacts are still loading from the phone book, so the user is asked to wait
                    // and must tap the button again.
                    if (null == ContactsManager.getManager().getNativeContacts()) {
                        Logger.message("BuyNumber :: Showing please wait.... " +
                                "Loading contacts from native phone book");

                        AlertViewManager.showAlert(R.string.bis_please_wait_loading_contacts_to_process_your_request);

                        return;
                    }

                    if (!btnNext.isEnabled()) {
                        Logger.message("Buy button is not enabled");

                        return;
                    }

                    if (null == selectedCountry) {
                        Logger.error("User not yet selected a country");

                        VimoAppHelper.showToast(VimoAppHelper.getString(R.string.bns_select_your_country));

                        return;
                    }

                    if (null == buyExtension) {
                        Logger.error("Extension information is not available");

                        VimoAppHelper.showToast(VimoAppHelper.getString(R.string.please_contact_team_vimo));

                        return;
                    }

                    // An existing number in the same country lets the user renew it, which records
                    // that extension as updated and goes back, or buy another number through
                    // processBuyNumber.
                    activeExtension = DidNumberManager.getManager()
                            .findActiveExtension(selectedCountry.getIsoCountryCode());

                    if (null != activeExtension) {
                        AlertViewManager.showAlert(new AlertViewListener() {
                            @Override
                            public void alertViewOkClicked() {
                                AlertViewManager.dismiss();

                                Logger.message("BuyNumber :: Going to renew the same existing number");

                                DidNumberManager.getManager().setUpdatedFullExtension(activeExtension.getExtension());

                                BuyNumberScreen.this.getVimoActivity().goBack();
                            }

                            @Override
                            public void alertViewCancelClicked() {
                                Logger.message("BuyNumber :: Going to buy a new number from same country");

                                AlertViewManager.dismiss();

                                processBuyNumber();
                            }
                        }, null, VimoAppHelper.getString(R.string.bns_already_you_have_number_you_want_to_renew)
                                        .replace("****", selectedCountry.getCountryName()),
                                VimoAppHelper.getString(R.string.bns_renew),
                                VimoAppHelper.getString(R.string.bns_new_number), false);

                    } else {
                        processBuyNumber();
                    }
                } else {
                    // Without READ_CONTACTS nothing is bought; the alert can open the app settings
                    // so the permission can be granted.
                    Logger.message("BuyNumber :: No access to native phone book");

                    AlertViewManager.showAlert(new AlertViewListener() {
                        @Override
                        public void alertViewOkClicked() {
                            AlertViewManager.dismiss();

                            VimoAppHelper.openAppSettings();
                        }

                        @Override
                        public void alertViewCancelClicked() {
                            Logger.message("BuyNumber :: User closed the alert view");

                            AlertViewManager.dismiss();
                        }
                    }, null, VimoAppHelper.getString(R.string.bis_vimo_needs_access_to_your_native_contacts),
                            VimoAppHelper.getString(R.string.more_settings),
                            VimoAppHelper.getString(R.string.alert_close), false);
                }

                break;

            default:
                // Any other clicked view is a price row whose tag is its index as a string; for
                // example the tag "2" selects the third option.
                selectedOptionIndex = Integer.valueOf((String) v.getTag());
                updateSelection();

                break;
        }
    }

    /**
     * This method is useful to buying the new number
     */
    private void processBuyNumber() {
        Logger.method(this, "processBuyNumber");

        // selectedOptionIndex must index an existing option; otherwise the user is told to contact
        // support and nothing is sent.
        if ((null != buyExtension.getBuyingOptions()) && (buyExtension.getBuyingOptions().size() > selectedOptionIndex)) {
            BuyingOptions option = buyExtension.getBuyingOptions().get(selectedOptionIndex);

            // SelectedInfo carries the request id, extension and chosen option to the next screen
            // or request, plus either the "offer" payment method or the payment options sorted for
            // this option's cost.
            SelectedInfo selectedInfo = new SelectedInfo();
            selectedInfo.setRequestId(RequestID.ServiceBuyExtension);
            selectedInfo.setExtension(buyExtension.getExtension());
            selectedInfo.setBuyingOptions(option);

            if ((null != option.getType()) && option.getType().equals("offer")) {
                selectedInfo.setPaymentMethod(option.getType());
            } else {
                selectedInfo.setPaymentOptions(VimoDataManager.getSortedPaymentOptions(buyExtension.getPaymentOptions(),
                        option.getCost()));
            }

            if (null == selectedCountry) {
                VimoAppHelper.showToast(VimoAppHelper.getString(R.string.please_contact_team_vimo));
            } else {
                // When the country needs verification, the proof screen always comes next, for
                // both offer and paid options, together with the country's verification message.
                if (selectedCountry.isVerificationRequired()) {
                    ProofTemplateScreen proofTemplateScreen = new ProofTemplateScreen();

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("service", selectedInfo);
                    bundle.putString("text", selectedCountry.getVerificationMsg());

                    proofTemplateScreen.setArguments(bundle);
                    addScreen(proofTemplateScreen);
                } else {
                    // An offer option needs no payment step: the purchase is sent straight away,
                    // with numbers sent as strings, and onSuccess handles the ServiceBuyExtension
                    // reply.
                    if ((null != option.getType()) && option.getType().equals("offer")) {
                        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));

                        RequestParam param = VimoRequestParam.myParam();
                        param.addParam("paymentMethod", selectedInfo.getPaymentMethod());
                        param.addParam("extension", selectedInfo.getExtension());
                        param.addParam("durationType", option.getDurationType());
                        param.addParam("duration", "" + option.getDuration());
                        param.addParam("cost", "" + option.getCost());

                        VimoSocketNetwork.send(param, RequestID.ServiceBuyExtension, BuyNumberScreen.this);
                    } else {
                        // A paid option goes to the payment screen with the sorted payment
                        // options.
                        PaymentScreen paymentScreen = new PaymentScreen();

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("service", selectedInfo);

                        paymentScreen.setArguments(bundle);
                        addScreen(paymentScreen);
                    }
                }
            }
        } else {
            Logger.error("Buying options are not available");

            VimoAppHelper.showToast(VimoAppHelper.getString(R.string.please_contact_team_vimo));
        }
    }

    /**
     * This method handles the successful server responses
     */
    @Override
    public void onSuccess(Object result, int requestId) {
        Logger.method(this, "onSuccess");

        // The raw reply is turned into a typed object for this request id; a null result means
        // there is nothing to apply, so only the loader is closed.
        Object object = VimoSocketNetwork.network().processServerResponse(result, BuyNumberScreen.this, requestId);

        if (null == object) {
            Logger.error("Received null response for request id " + requestId);

            LoaderManager.dismiss();

            return;
        }

        // A completed purchase records the new full extension, reloads the user's numbers,
        // notifies other screens only while the app is in the foreground, and returns to the root
        // screen.
        if (requestId == RequestID.ServiceBuyExtension.myReqId()) {
            InitTrans initTrans = (InitTrans) object;
            DidNumberManager.getManager().setUpdatedFullExtension(initTrans.getFullExtension());

            DidNumberManager.getManager().reloadMyNumbers();

            if (AppController.isRunningInForeground()) {
                VimoAppHelper.sendBroadcast("reloadServiceReceiver", null);
            }

            LoaderManager.dismiss();

            if (getVimoActivity() != null) {
                getVimoActivity().goToRoot();
            } else {
                Logger.error("Activity is not active to close buy number screen");
            }
        } else if (requestId == RequestID.ServiceLocations.myReqId()) {
            LoaderManager.dismiss();
            // A new country list means the old prices no longer apply, so buying is blocked until
            // a new price list arrives.
            updateBuyButton(false);

            countryList = (ArrayList<Country>) object;

            if (countryList.size() > 0) {
                boolean found = false;

                // A requested country missing from the reply is reported through onFailure, which
                // also clears buyExtension and sets requestFailed, so onResume later closes the
                // screen. An empty list selects nothing and leaves the loader closed.
                if ((null != selectedIsoCountryCode) && (selectedIsoCountryCode.length() > 0)) {
                    for (int i = 0; i < countryList.size(); i++) {
                        Country item = countryList.get(i);
                        if (item.getIsoCountryCode().equalsIgnoreCase(selectedIsoCountryCode)) {
                            onItemSelected(item, i);
                            found = true;

                            break;
                        }
                    }

                    if (!found) {
                        onFailure(VimoAppHelper.getString(R.string.bns_dont_have_number_for_selected_country),
                                -11111111, requestId);
                    }
                } else {
                    onItemSelected(countryList.get(0), 0);
                }
            }
        } else {
            // The remaining request this class sends is ServiceDIDPriceList, so the reply is read
            // as the price data for the chosen region.
            buyExtension = (BuyExtension) object;

            showPriceList();

            LoaderManager.dismiss();
        }
    }

    /**
     * This method is used to notify the pop up list item change
     */
    @Override
    public void onItemSelected(Object o, int position) {
        // A Country sets the country; anything else, including null, is a region choice where
        // position indexes the current country's regions.
        if (o instanceof Country) {
            // A Country sets the country; anything else, including null, is a region choice where
            // position indexes the current country's regions.
            selectedCountry = (Country) o;
            country.setText(selectedCountry.getCountryName());

            // The flag view is looked up again from contentView if the field is null, so a
            // selection that arrives early can still show a flag.
            if (null == countryFlag) {
                if (null != contentView) {
                    countryFlag = contentView.findViewById(R.id.countryFlag);
                }
            }

            if (null != getContext()) {
                if (null != countryFlag) {
                    if ((null != selectedCountry.getIsoCountryCode()) && (selectedCountry.getIsoCountryCode().length() > 0)) {
                        // The flag drawable is found by name: ISO code "US" becomes "_us" in the
                        // drawable resources of this package.
                        countryFlag.setImageResource(getContext().getResources().
                                getIdentifier("_" + selectedCountry.getIsoCountryCode().toLowerCase(Locale.ENGLISH),
                                        "drawable", getContext().getPackageName()));
                    } else {
                        countryFlag.setImageDrawable(null);
                    }
                }

                // Selecting a country also selects its first region through a recursive call with
                // null and 0, which loads that region's prices. A country without regions only
                // shows the region prompt, and no price request is sent.
                if ((null != selectedCountry.getRegions()) && (selectedCountry.getRegions().size() > 0)) {
                    onItemSelected(null, 0);
                } else {
                    region.setText(R.string.bns_select_region);
                }
            } else {
                // Without a context nothing is updated beyond the country name, and the user is
                // told to try again later.
                VimoAppHelper.showToast(R.string.unable_to_process_your_request_please_try_again_later);
            }
        } else {
            // Region choice: position must be valid for selectedCountry's regions; the chosen
            // region's code drives the price list request.
            region.setText(selectedCountry.getRegions().get(position).getRegionName());
            loadNumberInfo(selectedCountry.getRegions().get(position).getRegionCode());
        }
    }

    /**
     * This method shows the country list, loading it from the server if not yet available
     */
    private void showCountryList() {
        // When the list has to be loaded, the reply selects a country on its own in onSuccess
        // instead of opening this popup.
        if (null == countryList) {
            loadCountry(null);
        } else {
            PopupManager.showPopup(getActivity(), getString(R.string.bns_select_country), countryList, BuyNumberScreen.this);
        }
    }

    /**
     * This method is used show the price list
     */
    private void showPriceList() {
        Logger.method(this, "showPriceList");

        if (null != numberListView) {
            // Old rows are dropped first so rows and optionRows always match the current options.
            if (numberListView.getChildCount() > 0) {
                numberListView.removeAllViews();
            }

            optionRows.clear();

            // Rows are already cleared at this point, so a null extension leaves an empty list;
            // onFailure relies on this to drop stale prices.
            if (null == buyExtension) {
                Logger.error("Extension is null to show price list");

                return;
            }

            ArrayList<BuyingOptions> list = buyExtension.getBuyingOptions();

            if (list.size() > 0) {
                updateBuyButton(true);
            } else {
                updateBuyButton(false);
            }

            int counter = 0;
            for (BuyingOptions option : list) {
                // Rows are inflated with the saved container as parent for layout params but not
                // attached to it; each is added to numberListView instead.
                RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.list_buy_number_item, container, false);

                TextView duration = rl.findViewById(R.id.durationInfo);
                ThemeManager.getManager().setRegularFont(duration);
                duration.setText(getDuration(option.getDurationType(), option.getDuration()));

                TextView cost = rl.findViewById(R.id.priceInfo);
                ThemeManager.getManager().setBoldFont(cost);
                cost.setText(VimoDataManager.getManager().getCost(option.getCost()));

                View separator = rl.findViewById(R.id.separator);
                // Separator and description start hidden; updateSelection shows them only on the
                // selected row.
                separator.setVisibility(View.GONE);

                TextView priceDescription = rl.findViewById(R.id.priceDescription);
                ThemeManager.getManager().setRegularFont(priceDescription);
                priceDescription.setVisibility(View.GONE);
                priceDescription.setText(option.getDescription());

                // The tag holds the row's index as a string, and onClick turns it back into
                // selectedOptionIndex.
                rl.setTag("" + counter);
                rl.setOnClickListener(BuyNumberScreen.this);

                numberListView.addView(rl);

                optionRows.add(rl);

                counter++;
            }

            // selectedOptionIndex is kept when still in range of the new list, else the first option is
            // selected.
            if (selectedOptionIndex >= list.size()) {
                selectedOptionIndex = 0;
            }
            updateSelection();
        }
    }

    /**
     * This method enables/disables the buy button
     */
    private void updateBuyButton(boolean val) {
        // Background and enabled state always change together, and onClick reads isEnabled to
        // refuse a purchase.
        if (val) {
            btnNext.setBackgroundResource(R.drawable.theme_orange);
            btnNext.setEnabled(true);
        } else {
            btnNext.setBackgroundResource(R.drawable.theme_orange_disabled);
            btnNext.setEnabled(false);
        }
    }

    /**
     * Fills the auto-renew message for the selected option, putting the renew duration in place of
     * "****" and the formatted renew amount in place of "++++". It needs a non-null buyExtension,
     * which updateSelection checks before calling it. An index out of range empties the text and
     * hides it.
     */
    private void updateAutoRenewText() {
        ArrayList<BuyingOptions> list = buyExtension.getBuyingOptions();
        TextView autoRenewMessage = contentView.findViewById(R.id.autoRenewMessage);

        if (list.size() > selectedOptionIndex) {
            BuyingOptions option = list.get(selectedOptionIndex);

            autoRenewMessage.setText(VimoAppHelper.getString(R.string.bns_autorenew_every_x_days_u_can_cancel_at_any_time)
                    .replace("****", "" + option.getAutoRenewDuration())
                    .replace("++++", VimoDataManager.getManager().getCost(option.getAutoRenewAmount())));
            autoRenewMessage.setVisibility(View.VISIBLE);
        } else {
            autoRenewMessage.setText("");
            autoRenewMessage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Styles every row as selected or unselected, then refreshes the auto-renew text. If the index
     * is outside the rows or the options, styling is skipped and the auto-renew text is hidden
     * instead.
     */
    private void updateSelection() {
        Logger.method(this, "updateSelection");

        if (null == buyExtension) {
            Logger.error("updateSelection :: Extension detail is null");

            return;
        }

        ArrayList<BuyingOptions> list = buyExtension.getBuyingOptions();

        if ((optionRows.size() <= selectedOptionIndex) || (list.size() <= selectedOptionIndex)) {
            Logger.error("Tried to update invalid selection");
        } else {
            for (int i = 0; i < optionRows.size(); i++) {
                RelativeLayout rl = optionRows.get(i);

                ImageView radioButton = rl.findViewById(R.id.radioButton);
                TextView duration = rl.findViewById(R.id.durationInfo);
                TextView cost = rl.findViewById(R.id.priceInfo);
                TextView discountPriceInfo = rl.findViewById(R.id.discountPriceInfo);
                View separator = rl.findViewById(R.id.separator);
                TextView priceDescription = rl.findViewById(R.id.priceDescription);

                // The selected row gets the filled radio icon, a green background, black duration
                // and cost text, and a visible separator and description; the other rows get the
                // muted style.
                if (i == selectedOptionIndex) {
                    radioButton.setImageResource(R.drawable.radio_on_green);
                    ThemeManager.getManager().setBackground(rl, R.color.green_color);
                    duration.setTextColor(Color.BLACK);
                    cost.setTextColor(Color.BLACK);
                    discountPriceInfo.setTextColor(Color.WHITE);
                    separator.setVisibility(View.VISIBLE);
                    priceDescription.setVisibility(View.VISIBLE);
                } else {
                    radioButton.setImageResource(R.drawable.radio_off_green);
                    ThemeManager.getManager().setBackground(rl, R.color.light_green_color);
                    ThemeManager.getManager().setResourceTextColor(duration, R.color.gray_text);
                    ThemeManager.getManager().setResourceTextColor(cost, R.color.gray_text);
                    ThemeManager.getManager().setOrangeText(discountPriceInfo);
                    separator.setVisibility(View.GONE);
                    priceDescription.setVisibility(View.GONE);
                }
            }
        }

        updateAutoRenewText();
    }

    /**
     * This method is useful to get the price list
     */
    private void loadNumberInfo(String selectedRegion) {
        // Needs selectedCountry to be set; the loader shown here is closed by onSuccess or
        // onFailure when the reply arrives.
        Logger.method(this, "loadNumberInfo");

        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));

        RequestParam param = VimoRequestParam.myParam();
        param.addParam("didIsoCountryCode", selectedCountry.getIsoCountryCode());
        param.addParam("regionCode", selectedRegion);

        VimoSocketNetwork.send(param, RequestID.ServiceDIDPriceList, BuyNumberScreen.this);
    }

    /**
     * This method requests the list of countries from the server
     */
    private void loadCountry(String isoCountryCode) {
        // Requests the country list, adding "requestedCountry" only when a code is given; the
        // reply is handled in onSuccess.
        Logger.method(this, "loadCountry");

        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));

        RequestParam param = VimoRequestParam.myParam();

        if (null != isoCountryCode) {
            param.addParam("requestedCountry", isoCountryCode);
        }

        VimoSocketNetwork.send(param, RequestID.ServiceLocations, BuyNumberScreen.this);
    }

    @Override
    public void onFailure(String error, int errorCode, int requestId) {
        Logger.method(this, "onFailure");
        Logger.error("Request ID : " + requestId + " ==> " + error);

        LoaderManager.dismiss();
        AlertViewManager.showAlert(error);

        // Any failed request clears the price data, so the buy button stops at its null check and
        // onResume can close the screen.
        buyExtension = null;
        requestFailed = true;

        // Failed country or price requests also clear the shown rows through showPriceList; a
        // failed purchase leaves the rows in place but with no price data behind them.
        if ((requestId == RequestID.ServiceDIDPriceList.myReqId()) ||
                (requestId == RequestID.ServiceLocations.myReqId())) {

            showPriceList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a failed request that left no price data, coming back to this screen goes straight
        // back, for example after the requested country was not found.
        if (null == buyExtension && requestFailed) {
            getVimoActivity().goBack();
        }
    }
}
