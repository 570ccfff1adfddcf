/*
 * Base fragment for app screens. It holds its action bar, content view and name, pushes new
 * screens through the hosting VimoBaseActivity, and offers empty hooks that the activity calls
 * during back navigation, call type updates and keyboard hiding. Clicks are routed to
 * isActionButtonEvent for the shared action bar buttons.
 */
package com.galdebex.vimo.root;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.galdebex.vimo.R;
import com.galdebex.vimo.ui.controls.MoreControlView;
import com.galdebex.vimo.ui.module.balance.BalanceScreen;
import com.galdebex.vimo.ui.module.contacts.ContactListScreen;
import com.galdebex.vimo.ui.module.did.MyNumberScreen;
import com.galdebex.vimo.ui.module.sendcredit.V2OTransferScreen;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.PopupListener;
import com.brivovik.network.helper.Logger;

public class VimoBaseScreen extends Fragment implements View.OnClickListener, AppVariables {

    public RelativeLayout vimoActionBar = null;
    /**
     * Used as the fragment tag by addScreen, and it stays null unless a subclass sets it.
     */
    public String screenName = null;
    public View contentView = null;

    public VimoBaseActivity getVimoActivity() {
        return (VimoBaseActivity) getActivity();
    }

    public void addScreen(VimoBaseScreen screen) {
        if (getVimoActivity() != null) {
            getVimoActivity().addScreen(screen);
        } else {
            Logger.error("Vimo Activity is null. Unable to add screen :: " + screen);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every screen except these four calls updateActivity(null) on start; the cast in
        // getVimoActivity requires a VimoBaseActivity host.
        if (!(this instanceof MyNumberScreen ||
                this instanceof ContactListScreen ||
                this instanceof V2OTransferScreen ||
                this instanceof BalanceScreen)) {
            getVimoActivity().updateActivity(null);
        }
    }


    public String getScreenName() {
        return screenName;
    }

    public void  updateCallType() {}

    public void uninitializeScreen() {}

    public void hideKeyboard() {
    }


    public void updateScreen(Object obj) {}

    public void onBack() { }

    /**
     * The more button opens the options popup and then falls through to return true like the app
     * icon; any other id returns false, leaving it to the subclass.
     */
    public boolean isActionButtonEvent(View view) {
        int viewID = view.getId();
        switch (viewID) {
            case R.id.btnMoreOption:
                // The helper's activity must implement PopupListener or this cast fails.
                PopupListener listener = (PopupListener) VimoAppHelper.getHelper().getActivity();
                MoreControlView.showMoreOptions(VimoAppHelper.getHelper().getActivity(), listener);
                // falls through
            case (R.id.appIcon):
                return true;
        }
        return false;
    }


    /**
     * contentView must already be set, because it is searched here for the action bar.
     */
    public void initVimoActionBar() {
            vimoActionBar = contentView.findViewById(R.id.vimoActionBar);
            createActions();
    }

    public void createActions() {
        // Without an action bar no listeners are attached, so isActionButtonEvent never sees these
        // buttons.
        if (vimoActionBar != null) {
            ImageView appIcon = vimoActionBar.findViewById(R.id.appIcon);
            appIcon.setOnClickListener(this);
            ImageView moreButton = vimoActionBar.findViewById(R.id.btnMoreOption);
            moreButton.setOnClickListener(this);
        }
    }

    public void updateActionBar(RelativeLayout view) {
        vimoActionBar = view;
        createActions();
    }


    @Override
    public void onClick(View v) {
        isActionButtonEvent(v);
    }

}
