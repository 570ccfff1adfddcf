/*
 * Lists the countries that PopupActivity stored in VimoDataManager as tappable rows, each with a
 * flag and an upper-case name, under header text from a DidPopup argument. Each exit (back, close
 * or picking a country) first removes the showDidPopup preference, then finishes PopupActivity
 * through finishWithResult. A country pick returns SHOW_BUY_NUMBER_SCREEN with the row's index
 * under "selection". Close and back return RESULT_OK with no bundle. The view is built once and
 * cached in contentView.
 */
package com.galdebex.vimo.popup.adpopup;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.didnumber.Country;
import com.galdebex.vimo.model.didnumber.DidPopup;
import com.galdebex.vimo.popup.PopupActivity;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;
import java.util.Locale;

public class PopupBuyNumber  extends VimoBaseScreen {
    /**
     * Filled in onCreateView. Row tags are indices into this list.
     */
    public ArrayList<Country> countryList = null;

    public PopupBuyNumber() {
        // PopupActivity looks this name up to avoid adding the popup twice.
        this.screenName = "PopupBuyNumber";
    }


    private void removePreferenceData() {
        PreferenceManager.getPreference().removePreference("showDidPopup");
    }

    @Override
    public void onBack() {
        // The preference is removed before the activity finishes, so the popup is not offered
        // again.
        removePreferenceData();
        ((PopupActivity) getVimoActivity()).finishWithResult(Activity.RESULT_OK, null);
        super.onBack();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnClose) {
            removePreferenceData();
            ((PopupActivity) getVimoActivity()).finishWithResult(Activity.RESULT_OK, null);
        } else {
            // The tag holds the Integer set in onCreateView. It is concatenated to a String and
            // parsed back: tag 2 gives "2", then 2. Only the close button and country rows
            // register this listener, so any non-close click is a row.
            int index = Integer.parseInt("" + v.getTag());
            Logger.message("Selected country index " + index);
            // This guards against a list that has shrunk since the rows were built.
            if (countryList != null && countryList.size() > index) {
                Bundle bundle = new Bundle();
                bundle.putInt("selection", index);
                removePreferenceData();
                ((PopupActivity) getVimoActivity()).finishWithResult(SHOW_BUY_NUMBER_SCREEN, bundle);
            } else
                Logger.error("Popup has invalid country list");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Building runs once. Later calls return the cached view unchanged.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.popup_buy_number, container, false);
            ImageView imageView = contentView.findViewById(R.id.btnClose);
            imageView.setOnClickListener(this);

            TextView headerTxt = contentView.findViewById(R.id.popupHeader);
            ThemeManager.getManager().setRegularFont(headerTxt);
            TextView subHeaderTxt = contentView.findViewById(R.id.popupSubHeader);
            ThemeManager.getManager().setRegularFont(subHeaderTxt);
            TextView infoTxt = contentView.findViewById(R.id.header);
            ThemeManager.getManager().setRegularFont(infoTxt);

            countryList = VimoDataManager.getManager().getCountriesForNumbers();
            if (countryList != null && countryList.size() > 0) {
                LinearLayout countryContainer = contentView.findViewById(R.id.countryContainer);
                int i = 0;
                for (Country country : countryList) {
                    RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.list_popup_number_item, container, false);
                    // Post-increment, so the first row gets tag 0 and matches list position 0.
                    relativeLayout.setTag(i++);
                    relativeLayout.setOnClickListener(this);
                    TextView textView = relativeLayout.findViewById(R.id.countryName);
                    ThemeManager.getManager().setBoldFont(textView);
                    textView.setText(country.getCountryName().toUpperCase());
                    ImageView flagView = relativeLayout.findViewById(R.id.countryFlag);
                    // The flag drawable is looked up by name: "_" plus the lowercase ISO code, so
                    // "US" becomes "_us". Locale.ENGLISH keeps the lowercasing independent of the
                    // device locale. getIdentifier returns 0 when no such drawable exists.
                    int id = getContext().getResources().getIdentifier("_" + country.getIsoCountryCode().toLowerCase(Locale.ENGLISH), "drawable", getContext().getPackageName());
                    flagView.setImageResource(id);
                    countryContainer.addView(relativeLayout);
                }
            }

            // This is the parcelable PopupActivity put under "didPopup". Without it the layout's
            // default texts stay.
            DidPopup didPopup = getArguments().getParcelable("didPopup");
            if (didPopup != null) {
                headerTxt.setText(didPopup.getHeader());
                // A null or empty sub-header hides its view entirely.
                if (didPopup.getSubHeader() != null && didPopup.getSubHeader().length() > 0)
                    subHeaderTxt.setText(didPopup.getSubHeader());
                else
                    subHeaderTxt.setVisibility(View.GONE);
                infoTxt.setText(didPopup.getInfo());

                // Sizes come from the DidPopup data and are applied in sp.
                headerTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, didPopup.getHeaderSize());
                subHeaderTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, didPopup.getSubHeaderSize());
            }
        }
        return contentView;
    }
}
