/*
 * Lists the user's active numbers from DidNumberManager in a ListView through MyNumberAdapter and
 * opens the active extension screen through DidNumberManager when a row is tapped. The first
 * onCreateView builds the view and adapter; later calls reuse them and call reloadMyNumber to copy
 * the manager's list again. The new number button is shown only when the "buy_did" preference is
 * true, and its click opens the buy number screen.
 */
package com.galdebex.vimo.ui.module.did;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.DidNumberManager;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.activeservice.ActiveExtension;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.ui.module.did.adapter.MyNumberAdapter;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;

public class MyNumberScreen extends VimoBaseScreen implements AdapterView.OnItemClickListener {

    /**
     * Copy of the manager's list, so row positions given by the adapter index into this list; it
     * stays null if the manager had no list on the first build.
     */
    public ArrayList<ActiveExtension> activeExtensions = null;
    public TextView lblVimoNumber;

    public MyNumberAdapter numberAdapter;

    public MyNumberScreen() {
        screenName = "MyNumberScreen";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view, label and adapter are built only once; returning to the screen goes to the
        // reload branch instead.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_my_number, container, false);
            lblVimoNumber = (TextView) contentView.findViewById(R.id.lblVimoNumber);
            ThemeManager.getManager().setBoldFont(lblVimoNumber);
            ListView listView = (ListView) contentView.findViewById(R.id.numberListView);
            listView.setOnItemClickListener(this);

            if (DidNumberManager.getManager().getActiveExtensions() != null) {
                activeExtensions = new ArrayList<>(DidNumberManager.getManager().getActiveExtensions());

                if (activeExtensions.size() == 0) {
                    lblVimoNumber.setText(R.string.mns_you_dont_have_any_active_numbers);
                } else {
                    lblVimoNumber.setText(R.string.mns_your_vimo_no);
                }

            } else {
                lblVimoNumber.setText(R.string.mns_you_dont_have_any_active_numbers);
            }
            // The adapter may receive null here when the manager returned no list.
            numberAdapter = new MyNumberAdapter(getContext(), activeExtensions);
            listView.setAdapter(numberAdapter);
            resetView();
        }else {
            Logger.message("My number screen content view is available");
            // Refreshes the list each time the existing view is shown again.
            reloadMyNumber();
        }

        return contentView;
    }

    /**
     * Show or hide the new number button depending on the buy_did preference.
     */
    private void resetView() {

        Button btnNewNumber = (Button) contentView.findViewById(R.id.btnNewNumber);

        // With buy_did off the button is hidden and never wired, so onClick cannot be reached
        // through it.
        if (!PreferenceManager.getPreference().getBoolean("buy_did")) {
            //If functionality not enabled then hide add number button.
            btnNewNumber.setVisibility(View.GONE);
        } else {
            btnNewNumber.setOnClickListener(this);
            ThemeManager.getManager().setRegularFont(btnNewNumber);
        }
    }

    /**
     * Reload list of active numbers.
     */
    public void reloadMyNumber() {
        // Needs lblVimoNumber and numberAdapter, so it must only run after the first onCreateView.
        // If the manager returns null, an empty list is handed to the adapter.
        Logger.method(this, "reloadMyNumber");
        if (DidNumberManager.getManager().getActiveExtensions() != null) {
            // A fresh copy each reload, so later changes in the manager's list do not alter rows
            // on screen until the next reload.
            activeExtensions = new ArrayList<>(DidNumberManager.getManager().getActiveExtensions());

            if (activeExtensions.size() == 0) {
                lblVimoNumber.setText(R.string.mns_you_dont_have_any_active_numbers);
            } else {
                lblVimoNumber.setText(R.string.mns_your_vimo_no);
            }

        } else {
            activeExtensions = new ArrayList<>();
            lblVimoNumber.setText(R.string.mns_you_dont_have_any_active_numbers);
        }

        // The adapter is given the new list before notifyDataSetChanged, so the redraw uses the
        // refreshed numbers.
        numberAdapter.setNumbers(activeExtensions);
        numberAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {

        // Check if action bar button event.
        Logger.method(this, "onClick");
        if (!isActionButtonEvent(view)) {
            // The new number button is the only view here given this listener, so any other click
            // opens the buy number screen, with null as argument.
            VimoDataManager.getManager().showBuyNumberScreen(null);
        }
    }

    /**
     * Guards against a null list or a position past its end before opening the chosen number.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        //Show active number information.
        if (activeExtensions != null && activeExtensions.size() > position) {
            ActiveExtension selectedExtension = activeExtensions.get(position);
            DidNumberManager.getManager().showActiveExtensionScreen(selectedExtension);
        } else {
            Logger.error("Invalid index to get active extension");
        }
    }
}
