/*
 * Shows a list of ReferralStatus entries in a ListView backed by ReferralToppedupAdapter, with the
 * header and column labels set in the regular font. The list can arrive through reloadList before
 * or after the view exists. The toppedupList field holds it, onCreateView hands it to the adapter
 * when the view is first built, and later reloads push it to the existing adapter and refresh it.
 * Once the list view exists, reloads also set the divider height so that a null or empty list
 * draws no divider lines.
 */
package com.galdebex.vimo.ui.module.referral;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.referral.ReferralStatus;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;

public class ReferralToppedupScreen extends VimoBaseScreen
{
    //region View
    /**
     * ReferralToppedupScreen's List view
     */
    public ListView toppedupListView;
    /**
     * ReferralToppedupScreen's List Adapter
     */
    public ReferralToppedupAdapter toppedupAdapter;
    //endregion

    //region Variables
    /**
     * ReferralToppedupScreen's Referral status list
     */
    public ArrayList<ReferralStatus> toppedupList;
    //endregion

    //region System Methods
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        // The inflated view is kept in contentView and reused, so the widgets and the adapter are
        // built only on the first call and later calls return the same view.
        if (contentView == null)
        {
            contentView = inflater.inflate(R.layout.screen_referral_toppedup, container, false);
            TextView lblHeader = contentView.findViewById(R.id.lblHeader);
            ThemeManager.getManager().setRegularFont(lblHeader);

            TextView name = contentView.findViewById(R.id.name);
            ThemeManager.getManager().setRegularFont(name);

            TextView cost = contentView.findViewById(R.id.cost);
            ThemeManager.getManager().setRegularFont(cost);

            TextView usedDate = contentView.findViewById(R.id.usedDate);
            ThemeManager.getManager().setRegularFont(usedDate);

            toppedupListView = contentView.findViewById(R.id.toppedupListView);
            toppedupAdapter = new ReferralToppedupAdapter(getContext());
            // Passes whatever reloadList stored earlier, which is still null if no reload has
            // happened yet.
            toppedupAdapter.setToppedupList(toppedupList);
            toppedupListView.setAdapter(toppedupAdapter);
        }
        return contentView;
    }
    //endregion

    //region Public Functions

    /**
     * This function used to reload the list in this screen
     *
     * @param referralStatusArrayList for data source of adapter
     */
    public void reloadList(ArrayList<ReferralStatus> referralStatusArrayList)
    {
        Logger.method(this, "reloadList");
        this.toppedupList = referralStatusArrayList;
        // Before onCreateView runs, only the field is stored. onCreateView then picks it up when the
        // adapter is created.
        if (toppedupListView != null)
        {
            // Dividers are 1 pixel only when there is at least one entry; a null or empty list
            // sets them to 0.
            if (toppedupList != null && toppedupList.size() != 0)
            {
                toppedupListView.setDividerHeight(1);
            }
            else
            {
                toppedupListView.setDividerHeight(0);
            }
        }

        if (toppedupAdapter != null)
        {
            // The adapter gets the new reference before notifyDataSetChanged, so the ListView
            // redraws its rows from the new list rather than the old one.
            toppedupAdapter.setToppedupList(toppedupList);
            toppedupAdapter.notifyDataSetChanged();
        }
    }
    //endregion

}
