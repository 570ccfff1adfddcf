/*
 * Runs the screen where a user picks a country and a city or provider for a number, then requests
 * that number from the server or continues without one. Startup loads the local country list and
 * quietly asks the server which countries offer numbers. The Next button works in two stages,
 * keyed on whether the city field is visible. Stage one matches the chosen country against the
 * server list. Stage two needs contacts access and a finished contact sync, then opens a proof
 * screen or sends the number request, whose reply in onSuccess opens the detail screen.
 */
package com.galdebex.vimo.ui.get_number;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.contact.ContactSyncManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.PopupManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.didnumber.Country;
import com.galdebex.vimo.model.didnumber.Region;
import com.galdebex.vimo.model.services.CountryInfo;
import com.galdebex.vimo.model.services.InitTrans;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.sip.SipHandler;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.module.did.PhotoConfirmationScreen;
import com.galdebex.vimo.ui.module.did.ProofTemplateScreen;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.galdebex.vimo.utils.listener.PopupListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity is the callback for clicks, popups and socket replies. onClick, onItemSelected,
 * onSuccess and onFailure all read and write the shared selection fields below.
 */
public class GetNumberActivity extends VimoBaseActivity implements OnClickListener,
        ConnectionListener, PopupListener {


    /**
     * Stays hidden until a ServiceLocations reply with a non-null result arrives in onSuccess.
     */
    public TextView offerTitle = null;

    /**
     * Stays invisible until onItemSelected sets a flag drawable, and is hidden again by
     * enableCitySelection.
     */
    public ImageView countryFlag = null;
    public TextView country = null;
    /**
     * Gone until enableCitySelection shows it. Its visibility is what onClick uses to tell Next's
     * first stage from its second.
     */
    public TextView city = null;

    /**
     * Copy of the data manager's country list, or empty if that returns null. A CountryInfo popup
     * pick is resolved by indexing this list with the popup position.
     */
    public ArrayList<CountryInfo> countryList = new ArrayList<>();
    /**
     * Null means the server list has not arrived yet. onClick reacts to null by requesting it
     * again with a loader.
     */
    public ArrayList<Country> availableCountryList = null;
    public CountryInfo selectedCountry = null;
    /**
     * Set by the ISO match in onClick or by a Country popup pick. Every region lookup and the
     * number request read from it.
     */
    public Country selectedAvailableCountry = null;
    /**
     * Only set in onItemSelected's region branch, which requires selectedAvailableCountry to be
     * non-null. buyNumber can therefore rely on both being set.
     */
    public Region selectedCity = null;

    /**
     * Created in onCreate, registered in onStart and unregistered in onStop.
     */
    public BroadcastReceiver reloadContactReceiver = null;

    /**
     * Set true only by the "choose another" dialog button. After that, the country picker offers
     * the server list instead of the full local list.
     */
    public boolean chooseDifferentCountry = false;


    /*
     * Method to show ViMo Theme
     * */
    public void showViMoTheme() {
        // The main layout is hidden so that the theme screen added next is the only content shown.
        Logger.method(this, "showViMoTheme");
        ((RelativeLayout) findViewById(R.id.getNumberScreenLayout)).setVisibility(View.INVISIBLE);
        addScreen(new ThemeScreen());
    }

    /**
     * Sends the number request for the selected country and region. Its reply comes back through
     * onSuccess's non-ServiceLocations branch, and a failure goes through onFailure. Both dismiss
     * the loader shown here.
     */
    private void buyNumber() {
        Logger.method(this, "buyNumber");

        LoaderManager.showLoader(this, VimoAppHelper.getString(R.string.please_wait));
        RequestParam param = VimoRequestParam.myParam();
        param.addParam("didIsoCountryCode", selectedAvailableCountry.getIsoCountryCode());
        param.addParam("regionCode", selectedCity.getRegionCode());
        // The 3000 and "clientedge" arguments are passed through unchanged to the socket layer.
        VimoSocketNetwork.send(param, RequestID.ServiceTrialExtension, 3000, "clientedge", this);

    }

    private void doContinueWithoutNumber() {
        Logger.method(this, "doContinueWithoutNumber");
        // The activity is finished before the dashboard starts, so back navigation does not return
        // to this screen.
        finish();
        startActivity(new Intent(this, DashboardActivity.class));
    }

    /**
     * Switches the screen to city selection. The flag is hidden and the country padding becomes
     * symmetric, because no flag sits in front of the text. When the country is known, the first
     * region is selected through onItemSelected, which overwrites the region label. For example,
     * regions [A, B] set selectedCity to A and the city text to A's name.
     */
    private void enableCitySelection() {
        Logger.method(this, "enableCitySelection");

        // After choosing a different country, the previous name is replaced by the prompt until
        // the user picks from the server list.
        if (chooseDifferentCountry) {
            country.setText(R.string.gns_choose_country);
        }
        int padding = (int) getResources().getDimension(R.dimen.s_padding);

        country.setPadding(padding, 0, padding, 0);
        countryFlag.setVisibility(View.INVISIBLE);
        countryFlag.setImageDrawable(null);
        city.setVisibility(View.VISIBLE);
        if (selectedAvailableCountry != null) {
            city.setText(selectedAvailableCountry.getRegionLabel());
            if (selectedAvailableCountry.getRegions() != null && selectedAvailableCountry.getRegions().size() > 0) {
                // A Region is neither CountryInfo nor Country, so this lands in onItemSelected's
                // last branch, which uses index 0.
                onItemSelected(selectedAvailableCountry.getRegions().get(0), 0);
            } else {
                Logger.error("Region list is not available for " + selectedAvailableCountry.getCountryName());
            }
        } else {
            city.setText(R.string.gns_choose_city);
        }
    }

    /**
     * Only onCreate passes false, so the first load runs without a loader. Later reloads triggered
     * by a user action show one.
     */
    private void loadAvailableCountryList(boolean showLoader) {
        Logger.method(this, "loadCountry");

        if (showLoader) {
            LoaderManager.showLoader(this, VimoAppHelper.getString(R.string.please_wait));
        }
        VimoSocketNetwork.send(VimoRequestParam.myParam(), RequestID.ServiceLocations, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.method(this, "onActivityResult :: requestCode :: " + requestCode);

        // The camera screen saved the photo URI in preferences under "imageUri". That URI is read
        // back and decoded here.
        if (requestCode == CAMERA_REQUEST) {
            Fragment currentFragment = getCurrentFragment();

            if (currentFragment == null) {
                Logger.error("GetNumberActivity :: Something went wrong.. Photo screen is not found");
                return;
            }

            if (resultCode == Activity.RESULT_OK) {
                Bitmap bitmap = null;
                try {
                    Logger.data("GetNumberActivity :: Image URI :: " + PreferenceManager.getPreference().getString("imageUri"));
                    Uri uri = Uri.parse(PreferenceManager.getPreference().getString("imageUri"));
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                } catch (Exception e) {
                    Logger.error("GetNumberActivity :: Something went wrong.. error :: " + e.getMessage());
                }
                ((VimoBaseScreen) currentFragment).updateScreen(bitmap == null ? "" : bitmap);
            } else {
                Logger.error("GetNumberActivity :: Something went wrong.. can not take photo");
                ((VimoBaseScreen) currentFragment).updateScreen("");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.country:

                Logger.message("GetNumber :: Country selection");
                // Once the user has been sent to choose another country, or the city step is
                // showing, the picker lists only countries with numbers. If that list is still
                // null, it is reloaded, and the user must tap again to see the popup.
                if (chooseDifferentCountry || city.getVisibility() == View.VISIBLE) {
                    if (availableCountryList == null) {
                        loadAvailableCountryList(true);
                    } else {
                        PopupManager.showPopup(this, getString(R.string.reg_select_country), availableCountryList, this);
                    }
                } else {
                    // Before city selection starts, the picker lists every local country.
                    // onItemSelected then takes its CountryInfo branch.
                    PopupManager.showPopup(this, getString(R.string.reg_select_country), countryList, this);
                }

                break;

            case R.id.btnNext:

                Logger.message("GetNumber :: Going to next step");
                // Stage two: city selection is active, so the number can be requested.
                if (city.getVisibility() == View.VISIBLE) {

                    if (selectedCity == null) {
                        Logger.error("Please choose city / provider");
                        VimoAppHelper.showToast(R.string.gns_choose_city);

                    } else {

                        Logger.message("Selected city/provider :: " + selectedCity.getRegionName());
                        // 1. read all contacts
                        // 2. start contact sync
                        // 3. Call ProofTemplate API if required otherwise call ServiceTrialExtension API

                        if (!VimoAppHelper.permissionNotGranted(Manifest.permission.READ_CONTACTS)) {

                            // The number is only requested once this preference flag is set. Until
                            // then, this tap only starts contact loading or sync, and Next must be
                            // pressed again later.
                            if (PreferenceManager.getPreference().getBoolean("contactSyncDone")) {

                                // Countries that need verification go to the proof template
                                // screen. It gets the same country and region codes that buyNumber
                                // would send, plus the verification text.
                                if (selectedAvailableCountry.isVerificationRequired()) {
                                    // Goto proof template screen

                                    ((RelativeLayout) findViewById(R.id.getNumberScreenLayout)).setVisibility(View.INVISIBLE);
                                    ProofTemplateScreen proofTemplateScreen = new ProofTemplateScreen();
                                    Bundle args = new Bundle();
                                    args.putString("didIsoCountryCode", selectedAvailableCountry.getIsoCountryCode());
                                    args.putString("regionCode", selectedCity.getRegionCode());
                                    args.putString("text", selectedAvailableCountry.getVerificationMsg());
                                    proofTemplateScreen.setArguments(args);
                                    addScreen(proofTemplateScreen);
                                } else {
                                    // Call ServiceTrialExtension
                                    buyNumber();
                                }

                            } else {
                                Logger.message("GetNumberActivity :: Showing please wait.... Loading contacts from native phone book");
                                // A null list is only logged, an empty one triggers a phone book
                                // load, and a non-empty one starts the sync. The wait alert is
                                // shown in all three cases.
                                ArrayList<ContactObject> nativeContacts = ContactsManager.getManager().getNativeContacts();
                                if (nativeContacts == null) {
                                    Logger.error("GetNumberActivity :: Native contacts are not available");
                                } else if (nativeContacts.size() == 0) {
                                    // load native contacts
                                    ContactsManager.getManager().loadPhoneContacts(this);
                                } else {
                                    ContactSyncManager.syncManager().startContactSync();
                                }
                                AlertViewManager.showAlert(R.string.bis_please_wait_loading_contacts_to_process_your_request);
                            }

                        } else {

                            Logger.message("GetNumberActivity :: No access to native phone book");

                            // Show alert with settings and close
                            AlertViewListener alertViewListener = new AlertViewListener() {
                                @Override
                                public void alertViewCancelClicked() {

                                    Logger.message("GetNumberActivity :: User closed the alert view");
                                    AlertViewManager.dismiss();
                                }

                                @Override
                                public void alertViewOkClicked() {

                                    AlertViewManager.dismiss();
                                    VimoAppHelper.openAppSettings();
                                }
                            };

                            AlertViewManager.showAlert(alertViewListener, null,
                                    VimoAppHelper.getString(R.string.bis_vimo_needs_access_to_your_native_contacts),
                                    VimoAppHelper.getString(R.string.more_settings),
                                    VimoAppHelper.getString(R.string.alert_close), false);
                        }
                    }

                } else {
                    // Stage one: a country from the full local list must be chosen first.
                    if (selectedCountry == null) {
                        Logger.error("Please choose a country");
                        VimoAppHelper.showToast(R.string.gns_choose_country);
                    } else {

                        // When chooseDifferentCountry is true, this stage does nothing. The user
                        // proceeds through the server-list picker and the city step instead.
                        if (!chooseDifferentCountry) {
                            Logger.message("Selected country code :: " + selectedCountry.getCountryCode());

                            // Check if freenumber is avail in your country
                            boolean isNumberAvailable = false;

                            // The server list is not loaded yet, so it is requested with a loader.
                            // The user has to press Next again once it arrives.
                            if (availableCountryList == null) {
                                Logger.message("Available country list is not available. Going to load it from server.");
                                loadAvailableCountryList(true);
                            } else {
                                // Inside this loop, `country` is the loop variable, not the
                                // TextView field. ISO codes are compared case-insensitively, so
                                // "us" matches "US", and the first match wins.
                                for (Country country : availableCountryList) {
                                    if (country.getIsoCountryCode().equalsIgnoreCase(selectedCountry.getIsoCountryCode())) {
                                        isNumberAvailable = true;
                                        selectedAvailableCountry = country;
                                        break;
                                    }
                                }


                                if (isNumberAvailable) {
                                    enableCitySelection();
                                } else {
                                    Logger.error("Free number is not available for country " + selectedCountry.getCountryName());

                                    // The dialog is not cancelable, so the user has to choose one
                                    // of its two buttons.
                                    final Dialog dialog = new Dialog(this, R.style.RegConfirmDialog);
                                    dialog.setCancelable(false);
                                    dialog.setContentView(R.layout.dialog_get_number_confirmation);

                                    TextView title = (TextView) dialog.findViewById(R.id.lblConfirmationTitle);
                                    title.setText(R.string.gnca_sorry);
                                    ThemeManager.getManager().setRegularFont(title);

                                    TextView message = (TextView) dialog.findViewById(R.id.lblWithNumber);
                                    // The "****" placeholder in the string resource is replaced
                                    // with the selected country's name.
                                    message.setText(getString(R.string.gnca_we_dont_provide_number).replace("****", selectedCountry.getCountryName()));
                                    ThemeManager.getManager().setRegularFont(message);


                                    Button chooseAnother = (Button) dialog.findViewById(R.id.btnWithNo);
                                    chooseAnother.setText(R.string.gnca_choose_another);
                                    ThemeManager.getManager().setRegularFont(chooseAnother);
                                    chooseAnother.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            // Setting the flag before enableCitySelection makes
                                            // that method reset the country text to the
                                            // choose-country prompt. It also makes the next
                                            // country tap open the server list.
                                            dialog.dismiss();

                                            // User clicked on choose another country
                                            chooseDifferentCountry = true;

                                            enableCitySelection();

                                        }
                                    });


                                    Button close = (Button) dialog.findViewById(R.id.btnWithoutNo);
                                    close.setText(R.string.gnca_close);
                                    ThemeManager.getManager().setRegularFont(close);
                                    close.setOnClickListener(new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();

                                            // Closing leaves the number flow and shows the theme
                                            // screen instead.
                                            showViMoTheme();
                                        }
                                    });

                                    dialog.show();
                                }
                            }
                        }
                    }
                }
                break;

            case R.id.btnContinue:

                Logger.message("GetNumber :: Continue without number");

                // This reuses the same dialog layout with its default texts. Here btnWithNo means
                // "stay" and only dismisses, while btnWithoutNo confirms leaving without a number.
                final Dialog dialog = new Dialog(GetNumberActivity.this, R.style.RegConfirmDialog);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_get_number_confirmation);

                TextView dialogTitle = (TextView) dialog.findViewById(R.id.lblConfirmationTitle);
                ThemeManager.getManager().setRegularFont(dialogTitle);


                TextView withoutNo = (TextView) dialog.findViewById(R.id.lblWithNumber);
                ThemeManager.getManager().setRegularFont(withoutNo);


                Button noBtn = (Button) dialog.findViewById(R.id.btnWithNo);
                ThemeManager.getManager().setRegularFont(noBtn);
                noBtn.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                Button yesBtn = (Button) dialog.findViewById(R.id.btnWithoutNo);
                ThemeManager.getManager().setRegularFont(yesBtn);
                yesBtn.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();

                        doContinueWithoutNumber();
                    }
                });
                dialog.show();
                break;

            case R.id.city:

                Logger.message("GetNumber :: City/provider selection");

                // The region list belongs to the available country, so nothing is shown until one
                // is selected. The popup returns Region items, which onItemSelected's last branch
                // handles.
                if (selectedAvailableCountry == null) {
                    Logger.error("Please choose your country");
                } else {
                    Logger.message("Selected country :: " + selectedAvailableCountry.getCountryName());
                    PopupManager.showPopup(this, getString(R.string.reg_select_country), selectedAvailableCountry.getRegions(), this);
                }
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_get_number);
        // The current activity is registered here and again in onStart. onStop clears it only if
        // it still points at this class.
        VimoAppHelper.getHelper().setCurrentActivity(this);


        // Setting text font
        TextView getNumberTitle = (TextView) findViewById(R.id.screenTitle);
        getNumberTitle.setText(R.string.gns_get_ur_no);
        ThemeManager.getManager().setRegularFont(getNumberTitle);

        offerTitle = (TextView) findViewById(R.id.offerTitle);
        offerTitle.setVisibility(View.GONE);
        ThemeManager.getManager().setRegularFont(offerTitle);


        country = (TextView) findViewById(R.id.country);
        country.setOnClickListener(this);
        ThemeManager.getManager().setRegularFont(country);

        countryFlag = (ImageView) findViewById(R.id.countryFlag);
        countryFlag.setOnClickListener(this);
        countryFlag.setVisibility(View.INVISIBLE);

        city = (TextView) findViewById(R.id.city);
        city.setOnClickListener(this);
        city.setVisibility(View.GONE);
        ThemeManager.getManager().setRegularFont(city);

        Button next = (Button) findViewById(R.id.btnNext);
        next.setOnClickListener(this);
        ThemeManager.getManager().setRegularFont(next);

        Button continueWithoutNumber = (Button) findViewById(R.id.btnContinue);
        continueWithoutNumber.setOnClickListener(this);
        ThemeManager.getManager().setRegularFont(continueWithoutNumber);


        // The list is copied into a new ArrayList. Later changes to this field's contents
        // therefore do not alter the list the manager returned.
        if (VimoDataManager.getManager().loadCountryList() != null) {
            countryList = new ArrayList<>(VimoDataManager.getManager().loadCountryList());
        }

        // The server list is requested quietly at startup, so it is usually ready by the time Next
        // is pressed.
        loadAvailableCountryList(false);

        reloadContactReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.method(this, "GetNumber :: Broadcast :: Contact :: onReceive :: " + intent.getAction());
                // The loader is dismissed only when the broadcast carries "contact" set to true. A
                // missing extra counts as false, and a missing loadStatus is logged as -1.
                boolean isContactLoaded = intent.getBooleanExtra("contact", false);
                Logger.message("GetNumber :: Broadcast :: Contact :: " + isContactLoaded);

                if (isContactLoaded) {
                    Logger.message("Load contact status :: " + intent.getIntExtra("loadStatus", -1));
                    LoaderManager.dismiss();
                }
            }
        };

        // Phone contacts start loading at startup, ahead of the sync that Next needs later.
        ContactsManager.getManager().loadPhoneContacts(this);
    }

    /**
     * Handles both socket failures and the missing-extension case raised by onSuccess with its own
     * error code. The loader is always dismissed, but an alert appears only for a non-null
     * message.
     */
    @Override
    public void onFailure(String message, int errorCode, int requestID) {
        Logger.method(this, "onFailure");
        Logger.error("Request ID : " + requestID + " ==> " + message);
        LoaderManager.dismiss();
        if (message != null) {
            AlertViewManager.showAlert(message);
        }
    }

    /**
     * Branches on the runtime type of the picked item, but reads the value by index. The index
     * must line up with the list the popup showed: countryList for CountryInfo,
     * availableCountryList for Country, and the selected country's regions for anything else.
     */
    @Override
    public void onItemSelected(Object object, int index) {
        Logger.method(this, "onItemSelected");

        if (object instanceof CountryInfo) {

            Logger.message("Selected from all available countries");
            selectedCountry = countryList.get(index);
            country.setText(selectedCountry.getCountryName());

            int padding = (int) getResources().getDimension(R.dimen.s_padding);

            // The fivefold left padding leaves room for the flag drawn in front of the name. For
            // example, an s_padding of 10 px gives 50 px on the left and 10 px on the right.
            country.setPadding(padding * 5, 0, padding, 0);

            Logger.message("Selected country name " + selectedCountry.getCountryName());

            // Flag drawables are looked up by name: "_" plus the lowercased ISO code, so "US"
            // becomes "_us". getIdentifier returns 0 when no such drawable exists.
            int flagId = getResources().getIdentifier("_" + selectedCountry.getIsoCountryCode().toLowerCase(Locale.ENGLISH), "drawable",
                    getPackageName());

            countryFlag.setVisibility(View.VISIBLE);
            countryFlag.setImageResource(flagId);

        } else if (object instanceof Country) {

            Logger.message("Selected from available country list");
            selectedAvailableCountry = availableCountryList.get(index);
            country.setText(selectedAvailableCountry.getCountryName());

            int padding = (int) getResources().getDimension(R.dimen.s_padding);

            country.setPadding(padding * 5, 0, padding, 0);

            Logger.message("Selected country name " + selectedAvailableCountry.getCountryName());

            int flagId = getResources().getIdentifier("_" + selectedAvailableCountry.getIsoCountryCode().toLowerCase(Locale.ENGLISH), "drawable",
                    getPackageName());

            countryFlag.setVisibility(View.VISIBLE);
            countryFlag.setImageResource(flagId);

            // Picking an available country auto-selects its first region, so selectedCity is set
            // without the user opening the city list. With no regions, selectedCity is cleared.
            if (selectedAvailableCountry.getRegions() != null && selectedAvailableCountry.getRegions().size() > 0) {
                onItemSelected(selectedAvailableCountry.getRegions().get(0), 0);
            } else {
                selectedCity = null;
                city.setText(selectedAvailableCountry.getRegionLabel());
                Logger.error("onItemSelected :: Region list is not available for " + selectedAvailableCountry.getCountryName());
            }

        } else {

            Logger.message("Selected from city/provider list");

            if (selectedAvailableCountry != null) {
                // The region is taken from the selected available country's list at the popup
                // index. That list must not be null here.
                selectedCity = selectedAvailableCountry.getRegions().get(index);
                city.setText(selectedCity.getRegionName());
            } else {
                Logger.error("Selected country from available country list is not available");
            }

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.method(this, "onRequestPermissionsResult :: requestCode :: " + requestCode);

        // A granted contacts permission starts the phone book load. An empty result array, which
        // can come from an interrupted request, is only logged.
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {

            if (grantResults.length == 0) {

                Logger.error("GetNumberActivity :: Grant Result is empty");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.message("GetNumberActivity :: Permission Granted for contact sync");
                ContactsManager.getManager().loadPhoneContacts(this);

            } else {
                Logger.error("GetNumberActivity :: Permission denied for contact sync");
            }

        } else if (requestCode == 10) {

            // For request code 10, contacts are loaded whatever the grant result.
            ContactsManager.getManager().loadPhoneContacts(this);

        } else if (requestCode == PERMISSIONS_REQUEST_CAMERA) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Logger.message("GetNumberActivity :: User granted the camera permission");

                Fragment fragment = getCurrentFragment();
                // The camera starts only if the photo confirmation screen is still the current
                // fragment. Otherwise the grant is ignored.
                if (fragment instanceof PhotoConfirmationScreen) {
                    PhotoConfirmationScreen screen = (PhotoConfirmationScreen) fragment;
                    screen.startCamera();
                }

            } else {

                Logger.error("GetNumberActivity :: User denied the camera permission");

            }
        } else if (requestCode == PERMISSIONS_REQUEST_FOR_OTHERS) {

            // For this request code, SIP is started with a null configuration regardless of the
            // grant results.
            SipHandler.getSipHandler().startSipWithConfiguration(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.method(this, "onStart");

        VimoAppHelper.getHelper().setCurrentActivity(this);
        // Registering in onStart pairs with the unregister in onStop. The receiver therefore only
        // dismisses the loader while the screen is visible.
        VimoAppHelper.registerReceiver(this, reloadContactReceiver, "contactReceiver");
    }

    @Override
    public void onStop() {

        // The shared current activity is cleared only if it is a GetNumberActivity, so a reference
        // set by another screen is left alone.
        if (VimoAppHelper.getHelper().getActivity() != null && VimoAppHelper.getHelper().getActivity() instanceof GetNumberActivity) {
            VimoAppHelper.getHelper().setCurrentActivity(null);
        }

        if (reloadContactReceiver != null) {
            unregisterReceiver(reloadContactReceiver);
        }

        super.onStop();
    }

    /**
     * The loader is dismissed before the response is processed. processServerResponse's result
     * replaces the raw object, and a null result is treated as no usable data.
     */
    @Override
    public void onSuccess(Object object, int requestID) {
        Logger.method(this, "onSuccess");

        LoaderManager.dismiss();
        object = VimoSocketNetwork.network().processServerResponse(object, this, requestID);

        // A ServiceLocations reply only stores the list and reveals the offer title. It does not
        // reopen the country popup or repeat the Next step.
        if (requestID == RequestID.ServiceLocations.myReqId()) {

            if (object != null) {
                offerTitle.setVisibility(View.VISIBLE);
                availableCountryList = new ArrayList<>((ArrayList) object);
            }

        } else {

            if (object != null) {

                // Besides ServiceLocations, this activity only sends ServiceTrialExtension, so any
                // other reply is cast to InitTrans.
                InitTrans trans = (InitTrans) object;
                // A blank extension counts as missing: "  " trims to length 0 and goes to
                // onFailure. Only a non-blank value hides the main layout and opens the detail
                // screen with it as "extension".
                if (trans.getFullExtension() != null && trans.getFullExtension().trim().length() != 0) {

                    ((RelativeLayout) findViewById(R.id.getNumberScreenLayout)).setVisibility(View.INVISIBLE);
                    GetNumberDetailScreen getNumberDetailScreen = new GetNumberDetailScreen();
                    Bundle args = new Bundle();
                    args.putString("extension", trans.getFullExtension());
                    getNumberDetailScreen.setArguments(args);
                    addScreen(getNumberDetailScreen);
                } else {
                    Logger.error("Full extension is not received. Showing **please contact vimo team** message");
                    onFailure(getString(R.string.please_contact_team_vimo), -11111111, requestID);
                }

            } else {
                Logger.error("Number activity :: onSuccess :: invalid response for " + requestID);
            }
        }
    }
}
