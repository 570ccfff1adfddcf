/*
 * Lets the user pick the app language from a fixed list of five codes. On first launch with no
 * stored choice, it seeds the "selectLanguage" preference from the device language before the base
 * activity applies it, then highlights the stored code in the list. Tapping a row only moves the
 * highlight. The next button stores the choice, then goes to the dashboard when a userId is
 * stored, after applying the locale, or otherwise to the country chooser.
 */
package com.galdebex.vimo.root;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.model.info.MyLanguage;
import com.galdebex.vimo.ui.oneify.ChooseCountryActivity;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.manager.DataManager;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageSelectionActivity extends VimoBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public LanguageAdapter adapter;
    /**
     * -1 means nothing chosen, and onClick refuses to continue in that state.
     */
    public int selectedIndex = -1;

    /**
     * List order sets the indices that selectedIndex and the adapter use.
     */
    public ArrayList<MyLanguage> languages = new ArrayList<MyLanguage>() {{
        add(new MyLanguage("en", R.string.ls_english));
        add(new MyLanguage("de", R.string.ls_german));
        add(new MyLanguage("da", R.string.ls_danish));
        add(new MyLanguage("tr", R.string.ls_turkish));
        add(new MyLanguage("fa", R.string.ls_farsi));
    }};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        PreferenceManager preference = PreferenceManager.getPreference();

        // Runs before super.onCreate so the base activity's locale step already finds a stored
        // code.
        if (preference.getString("selectLanguage") == null) {
            String deviceDefaultLanguage = DataManager.getSystemLanguage();
            // For example "de-DE" becomes "de" and matches index 1, while "fr-FR" becomes "fr",
            // matches nothing, and "en" is stored instead.
            String[] deviceDefaultLanguages = deviceDefaultLanguage.split("-");
            if (deviceDefaultLanguages.length > 0) {
                deviceDefaultLanguage = deviceDefaultLanguages[0];
            }
            Logger.data("System default Language :: " + deviceDefaultLanguage);
            for (int i = 0; i < languages.size(); i++) {
                String result = languages.get(i).getCode();
                if (deviceDefaultLanguage.equals(result)) {
                    selectedIndex = i;
                    break;
                }
            }
            // selectedIndex stays -1 here, and findSelectedLanguage later resolves the stored "en"
            // to index 0.
            if (selectedIndex == -1) {
                deviceDefaultLanguage = "en";
            }
            preference.addPreference("selectLanguage", deviceDefaultLanguage);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_language_selection);

        // Runs after the preference is seeded; a stored code that is not in the list leaves
        // selectedIndex unchanged.
        findSelectedLanguage();

        ListView listView = findViewById(R.id.languageList);
        adapter = new LanguageAdapter(this, languages);
        adapter.setSelectedIndex(selectedIndex);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);


        Button nextButton = findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
    }

    public void findSelectedLanguage() {
        Logger.method(this, "findSelectedLanguage");
        PreferenceManager preference = PreferenceManager.getPreference();
        String languageCode = preference.getString("selectLanguage");
        if (languageCode == null) {
            Logger.error("Language Selection :: Language not chosen");
            return;
        }
        // Linear search by code, and the first match wins.
        for (int i = 0; i < languages.size(); i++) {
            String result = languages.get(i).getCode();
            if (languageCode.equals(result)) {
                selectedIndex = i;
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Logger.method(this, "onClick");
        if (selectedIndex == -1) {
            Logger.error("Language Selection :: Language not yet selected");
            return;
        }
        MyLanguage selectedLanguage = languages.get(selectedIndex);
        Logger.message("Language Selection :: Chosen language is :: " + selectedLanguage.getName());

        Intent intent;

        PreferenceManager preference = PreferenceManager.getPreference();
        // Saved before branching so that both destinations see the new code.
        preference.addPreference("selectLanguage", selectedLanguage.getCode());

        // A stored userId selects the signed-in route, which applies the locale to this context's
        // resources at once, finishes this activity and clears the stack above the dashboard.
        // Otherwise this activity stays underneath the country chooser.
        if (preference.getString("userId") != null) {
            Locale myLocale = new Locale(selectedLanguage.getCode());
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            Resources resources = getBaseContext().getResources();
            resources.updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            this.finish();
            intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(this, ChooseCountryActivity.class);
        }
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only moves the highlight, and nothing is saved until the next button is pressed.
        selectedIndex = position;
        Logger.data("My Selected Language :: " + languages.get(selectedIndex).getCode());
        adapter.setSelectedIndex(selectedIndex);
        adapter.notifyDataSetChanged();
    }
}
