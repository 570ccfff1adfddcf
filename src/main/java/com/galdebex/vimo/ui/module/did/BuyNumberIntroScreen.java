/*
 * Shows an intro screen for buying a number and, on its first display, requests the list of
 * service countries over the socket network while a loader is shown. The fetched list is kept in
 * countryList and also handed to VimoDataManager, and tapping the choose-country label opens a
 * popup over that list. Picking an entry opens BuyNumberScreen with that country's ISO code as an
 * argument. A failed request shows the error and leaves the screen, but a null processed response
 * only dismisses the loader, so the fetch runs again the next time the view is created.
 */
package com.galdebex.vimo.ui.module.did;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.PopupManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.didnumber.Country;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.PopupListener;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;

import java.util.ArrayList;

public class BuyNumberIntroScreen extends VimoBaseScreen implements PopupListener, ConnectionListener {

    /**
     * Stays null until a ServiceLocations response is processed; onCreateView uses that null to
     * decide whether to fetch, and onItemSelected indexes it by popup position.
     */
    public ArrayList<Country> countryList;

    public BuyNumberIntroScreen() {
        screenName = "BuyNumberIntroScreen";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The inflated view is kept in contentView and reused, so the fonts and the click listener
        // are set only once even when the view is created again.
        if (contentView == null) {

            contentView = inflater.inflate(R.layout.screen_buy_number_intro, container, false);

            TextView textView;

            textView = contentView.findViewById(R.id.header);
            ThemeManager.getManager().setRegularFont(textView);

            textView = contentView.findViewById(R.id.label1);
            ThemeManager.getManager().setRegularFont(textView);

            textView = contentView.findViewById(R.id.label2);
            ThemeManager.getManager().setRegularFont(textView);

            textView = contentView.findViewById(R.id.label3);
            ThemeManager.getManager().setRegularFont(textView);

            textView = contentView.findViewById(R.id.chooseCountry);
            ThemeManager.getManager().setRegularFont(textView);
            // The screen itself receives this tap in onClick.
            textView.setOnClickListener(this);
        }

        // Fetches only while no list is held, so returning to an already loaded screen sends no
        // new request.
        if (countryList == null) loadCountry();

        return contentView;
    }

    @Override
    public void onClick(View view) {

        // When isActionButtonEvent reports true the click goes no further; any other click opens
        // the country popup.
        if (isActionButtonEvent(view)) return;

        PopupManager.showPopup(
                getVimoActivity(),
                getString(R.string.reg_select_country),
                countryList,
                this);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////    NETWORK SERVICES   //////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void loadCountry() {

        Logger.method(this, "loadCountry");

        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));

        // The answer arrives in onSuccess or onFailure, with this screen passed as the connection
        // listener.
        VimoSocketNetwork.send(VimoRequestParam.myParam(), RequestID.ServiceLocations, this);
    }

    @Override
    public void onSuccess(Object responseObj, int requestId) {

        Logger.method(this, "onSuccess");

        Object response = VimoSocketNetwork.network().processServerResponse(responseObj, this, requestId);
        // With a null result the loader is dismissed but countryList stays null, so the next
        // onCreateView sends the request again.
        if (response == null) {
            Logger.error("Received null response for request id " + requestId);
            LoaderManager.dismiss();
            return;
        }

        LoaderManager.dismiss();

        // The response is cast to a list of Country and copied into a new list, so countryList is
        // a separate list object from the one returned.
        countryList = new ArrayList<>((ArrayList<Country>) response);

        VimoDataManager.getManager().setCountriesForNumbers(countryList);
    }

    @Override
    public void onFailure(String responseError, int responseErrorCode, int requestId) {

        Logger.method(this, "onFailure");
        Logger.error("Request ID : " + requestId + " ==> " + responseError);

        LoaderManager.dismiss();

        AlertViewManager.showAlert(responseError);

        // Navigates back only while getVimoActivity returns an activity.
        if (getVimoActivity() != null) {
            getVimoActivity().goBack();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////    POPUP LISTENER    /////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemSelected(Object object, int position) {

        // The popup position is used directly as an index into countryList, the same list handed
        // to the popup in onClick.
        Country country = countryList.get(position);

        Logger.message("Selected country name " + country.getCountryName());

        BuyNumberScreen nextScreen = new BuyNumberScreen();

        Bundle bundle = new Bundle();
        // The country reaches the next screen only as its ISO code, stored under the key
        // isoCountryCode.
        bundle.putString("isoCountryCode", country.getIsoCountryCode());
        nextScreen.setArguments(bundle);

        addScreen(nextScreen);
    }
}
