/*
 * Shows the accepted referrals in a ListView fed by ReferralAcceptedAdapter. The list can arrive
 * through reloadList before or after the view exists. Before, it is only stored and onCreateView
 * hands it to the new adapter; after, the adapter is updated and redrawn at once.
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

public class ReferralAcceptedScreen extends VimoBaseScreen {

    /**
     * Binding with Xml elements
     */
    public ListView acceptedListView;

    /**
     * Binding with Adapters
     */
    public ReferralAcceptedAdapter acceptedAdapter;

    /**
     * Class variables
     */
    public ArrayList<ReferralStatus> acceptedList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // contentView is kept across calls, so the views and adapter are built only the first
        // time.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_referral_accepted, container, false);

            TextView lblHeader = (TextView) contentView.findViewById(R.id.lblHeader);
            ThemeManager.getManager().setRegularFont(lblHeader);

            TextView name = (TextView) contentView.findViewById(R.id.name);
            ThemeManager.getManager().setRegularFont(name);

            TextView cost = (TextView) contentView.findViewById(R.id.cost);
            ThemeManager.getManager().setRegularFont(cost);

            TextView usedDate = (TextView) contentView.findViewById(R.id.usedDate);
            ThemeManager.getManager().setRegularFont(usedDate);

            acceptedListView = (ListView) contentView.findViewById(R.id.acceptedListView);
            acceptedAdapter = new ReferralAcceptedAdapter(getContext());

            // Passes any list stored by an earlier reloadList; a null list makes the adapter show
            // its invite message.
            acceptedAdapter.setAcceptedList(acceptedList);
            acceptedListView.setAdapter(acceptedAdapter);
        }
        return contentView;
    }

    public void reloadList(ArrayList<ReferralStatus> acceptedList) {

        Logger.method(this, "reloadList");
        this.acceptedList = acceptedList;

        // A 1-pixel divider separates real rows, while an empty list's single message row gets no
        // divider. Either height is set only once the ListView exists.
        if (acceptedListView != null && acceptedList != null && acceptedList.size() != 0)
            acceptedListView.setDividerHeight(1);
        else if (acceptedListView != null)
            acceptedListView.setDividerHeight(0);

        // Skipped while the view has not been built; onCreateView picks up the stored list
        // instead.
        if (acceptedAdapter != null) {
            acceptedAdapter.setAcceptedList(this.acceptedList);
            acceptedAdapter.notifyDataSetChanged();
        }
    }
}
