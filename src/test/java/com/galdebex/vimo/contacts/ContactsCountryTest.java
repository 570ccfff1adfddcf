/*
 * Checks that ChooseCountryActivity picks the country from the network operator code, not from the
 * network ISO code, when the two disagree. It also checks that the dial code and ISO code land in
 * VimoDataManager and in the preferences, and that the country list has one entry per line of the
 * countries.dat asset.
 */
package com.galdebex.vimo.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.galdebex.vimo.VimoTestBase;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.model.services.CountryInfo;
import com.galdebex.vimo.ui.oneify.ChooseCountryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** ChooseCountryActivity: the country list comes from countries.dat and the phone's country from its MCC/MNC. */
public class ContactsCountryTest extends VimoTestBase {

    @Test
    public void countryListFromAssetAndPhoneCountryFromMccMnc() throws Exception {
        TelephonyManager phone = app().getSystemService(TelephonyManager.class);
        shadowOf(phone).setNetworkOperator("26201"); // a German network ...
        shadowOf(phone).setNetworkCountryIso("at"); // ... which the MCC/MNC table decides over
        ChooseCountryActivity activity = Robolectric.buildActivity(ChooseCountryActivity.class).setup().get();
        // The name field is filled after startup work, so the test polls for non-empty text before
        // it reads the chosen country.
        waitFor("country chosen", () -> activity.countryName.getText().length() > 0);
        assertEquals("Germany", activity.countryName.getText().toString());
        assertEquals("49", VimoDataManager.getManager().getCountryCode());
        assertEquals("DE", PreferenceManager.getPreference().getString("isoCountryCode"));

        long lines;
        // Counting lines ties the expected list size to one country per line of the asset. It is
        // read as UTF-8, the same way a name such as Åland has to decode.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(app().getAssets().open("countries.dat"), "UTF-8"))) {
            lines = in.lines().count();
        }
        assertEquals(lines, activity.countryList.size());
        // findCountry looks a country up by its ISO code. Åland checks that a non-ASCII name comes
        // through the load together with its dial code.
        CountryInfo aland = VimoDataManager.getManager().findCountry("AX");
        assertEquals("Åland Islands/358", aland.getCountryName() + "/" + aland.getCountryCode());
    }
}
