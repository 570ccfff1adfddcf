/*
 * Shows a settings screen with a checkbox list of boolean preferences and a button that
 * deactivates the account after a yes/no alert. The list entry, listeners and adapter are set up
 * only when contentView is null, and the cached view is returned on later calls. A row click flips
 * the preference keyed by the row's title text and updates the icon through the adapter's
 * ViewHolder. Confirming deactivation shows a loader and sends a socket request with this screen
 * as the listener. On success the dashboard activity clears the account; on failure the loader is
 * closed and the message is shown.
 */
package com.galdebex.vimo.ui.module.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;

public class SettingsScreen extends VimoBaseScreen implements AdapterView.OnItemClickListener, ConnectionListener {

    /**
     * Holds string resource IDs. Each one is a row title and, once resolved to text, the
     * preference key for that row.
     */
    public ArrayList<Integer> list = new ArrayList<>();

    public SettingsScreen() {
        screenName = "SettingsScreen";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null contentView is returned as is, so the single list entry is added and the
        // adapter attached only on the first build of this instance.
        if (contentView == null) {
            list.add(R.string.ss_incoming_call_notification_sound);
            contentView = inflater.inflate(R.layout.screen_settings, container, false);
            initVimoActionBar();
            ListView listView = contentView.findViewById(R.id.settingsList);
            TextView txtActiv = contentView.findViewById(R.id.btnDeactive);
            ThemeManager.getManager().setRegularFont(txtActiv);
            txtActiv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deactivation runs only from the OK button; cancel just logs and closes the
                    // alert.
                    AlertViewManager.showAlert(new AlertViewListener() {
                        @Override
                        public void alertViewCancelClicked() {
                            Logger.message("Account deactivation is canceled");
                            AlertViewManager.dismiss();
                        }

                        @Override
                        public void alertViewOkClicked() {
                            AlertViewManager.dismiss();
                            deactivateAccount();
                        }
                    }, VimoAppHelper.getString(R.string.ss_confirmation), VimoAppHelper.getString(R.string.ss_want_to_deactivate_your_account), VimoAppHelper.getString(R.string.alert_yes), VimoAppHelper.getString(R.string.alert_no));
                }
            });
            // The adapter is given this screen's list, so both share the same IDs and positions.
            listView.setAdapter(new SettingsAdapter(getContext(), list));
            listView.setOnItemClickListener(this);
        }
        return contentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // SettingsAdapter.getView set the holder under the layout ID key, and the same key must be
        // used here to get it back.
        SettingsAdapter.ViewHolder holder = (SettingsAdapter.ViewHolder) view.getTag(R.layout.list_settings_item);
        holder.titleView.setText(list.get(position));

        // Toggle the stored preference keyed by the setting's title string
        boolean setting = !PreferenceManager.getPreference().getBoolean(getString(list.get(position)));
        // The flipped value is written back under the same text key the adapter reads, so a later
        // rebind shows the state chosen here.
        PreferenceManager.getPreference().addPreference(getString(list.get(position)), setting);

        if (setting) {
            holder.checkIcon.setImageResource(R.drawable.checkbox_on);
        } else {
            holder.checkIcon.setImageResource(R.drawable.checkbox_off);
        }
    }

    /**
     * The loader stays up until a reply arrives; onFailure dismisses it.
     */
    private void deactivateAccount() {
        LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
        RequestParam param = VimoRequestParam.myParam();
        param.addParam("number", VimoDataManager.getManager().getMyNumber());
        // Passing this screen routes the reply to onSuccess or onFailure together with this
        // request's code.
        VimoSocketNetwork.send(param, RequestID.ServiceDeactivateAccount, this);
    }

    @Override
    public void onSuccess(Object object, int requestCode) {
        Logger.method(this, "onSuccess");
        // A null result from processServerResponse is logged as an invalid reply, and the account
        // is left as it is.
        Object response = VimoSocketNetwork.network().processServerResponse(object, this, requestCode);
        if (response == null) {
            Logger.error("Settings screen :: Received invalid response");
        } else {
            // The screen may be detached by the time the reply arrives, so the activity is checked
            // before it is cast to DashboardActivity.
            if (getActivity() != null)
                ((DashboardActivity) getActivity()).clearAccount();
            else {
                Logger.error("Screen is not attached with activity");
            }
        }
    }

    @Override
    public void onFailure(String message, int errorCode, int requestCode) {
        Logger.method(this, "onFailure");
        Logger.error("Request ID : " + requestCode + " ==> " + message);
        // Closes the loader, then shows the server message as a toast.
        LoaderManager.dismiss();
        VimoAppHelper.showToast(message);
    }
}
