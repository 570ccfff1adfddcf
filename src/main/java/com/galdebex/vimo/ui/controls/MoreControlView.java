/*
 * Shows the "more" menu as a dialog held in a static field, so one is open at a time: the first
 * row names the current connection type and the rest come from the moreOptions resource ids.
 * Tapping the first row, when both VoIP and local calls are enabled, opens a second popup that
 * switches between auto and local access calling. Any other row is reported to the caller's
 * PopupListener with its moreOptions entry and index.
 */
package com.galdebex.vimo.ui.controls;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.PopupManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.popup.adapter.PopupAdapter;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.PopupListener;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;

public class MoreControlView implements AppVariables {
    public static Dialog dialog = null;
    public static boolean needPopup = false;

    /**
     * Can be called when nothing is shown; clearing the field lets showMoreOptions start fresh.
     */
    public static void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    public static void showMoreOptions(Context context, final PopupListener listener) {
        // Runs before the context check, so even a null context leaves no earlier menu open.
        dismiss();
        if (context == null) {
            Logger.error("Context is null. Unable to show more menu");
            return;
        }

        dialog = new Dialog(context, R.style.RegConfirmDialog);
        dialog.setContentView(R.layout.control_more_option);

        TextView versionView = dialog.findViewById(R.id.appVersion);
        versionView.setText("ViMo v." + VimoDataManager.getAppVersionInfo());
        ThemeManager.getManager().setRegularFont(versionView);

        ListView listView = dialog.findViewById(R.id.moreListView);

        ArrayList<String> optionList = new ArrayList<>();
        // Reset on each call; the first row acts as a switch only when both call types are
        // enabled.
        needPopup = false;

        // The row replaces the "****" placeholder in more_con_type with a mode name: local access
        // when both types are enabled and the manager reports local access, or when only local
        // calls are enabled; auto otherwise.
        if (PreferenceManager.getPreference().getBoolean("enabledVoipCall") && PreferenceManager.getPreference().getBoolean("enabledLocalCall")) {
            needPopup = true;
            //connection type option
            if (VimoDataManager.getManager().isLocalAccessCall()) {
                optionList.add(context.getString(R.string.more_con_type).replace("****", context.getString(R.string.more_local_access)));
            } else {
                optionList.add(context.getString(R.string.more_con_type).replace("****", context.getString(R.string.more_auto)));
            }
        } else if (PreferenceManager.getPreference().getBoolean("enabledLocalCall")) {
            optionList.add(context.getString(R.string.more_con_type).replace("****", context.getString(R.string.more_local_access)));
        } else {
            optionList.add(context.getString(R.string.more_con_type).replace("****", context.getString(R.string.more_auto)));
        }

        for (Integer i : moreOptions) {
            optionList.add(context.getString(i));
        }

        PopupAdapter arrayAdapter = new PopupAdapter(context, optionList);
        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();

                if (position == 0) {
                    //connection type option

                    if (needPopup) {

                        if (VimoAppHelper.getHelper().getActivity() != null) {
                            ArrayList<String> optionList = new ArrayList<String>() {{
                                add(VimoAppHelper.getString(R.string.more_auto));
                                add(VimoAppHelper.getString(R.string.more_local_access));
                            }};

                            // The title is the same template with its placeholder removed; choice
                            // 0 means auto and any other choice local access, and both record that
                            // the user changed the call type.
                            PopupManager.showDetailPopup(VimoAppHelper.getHelper().getActivity(), VimoAppHelper.getString(R.string.more_con_type).replace("****", ""), optionList, new PopupListener() {
                                @Override
                                public void onItemSelected(Object selectedItem, int position) {

                                    if (position == 0) {
                                        Logger.message("User enabled auto");
                                        PreferenceManager.getPreference().addPreference("isUserChangedCallType", true);
                                        VimoAppHelper.showToast(R.string.enabled_voip_call);
                                        VimoDataManager.getManager().setLocalAccessCall(false);
                                        MoreControlView.dismiss();
                                    } else {
                                        Logger.message("User enabled local access");
                                        PreferenceManager.getPreference().addPreference("isUserChangedCallType", true);
                                        VimoAppHelper.showToast(R.string.enabled_local_access_call);
                                        VimoDataManager.getManager().setLocalAccessCall(true);
                                        MoreControlView.dismiss();
                                    }
                                }
                            });
                        } else {
                            Logger.error("NO activity found to show this popup");
                        }
                    } else {
                        Logger.message("Only local access call is available for this user");
                    }

                } else {
                    if (listener != null) {
                        // Rows after the first are offset by one: tapping row 3 passes
                        // moreOptions.get(2) and index 2.
                        listener.onItemSelected(moreOptions.get(position - 1), position - 1);
                    }
                }
            }
        });

        // Any exception from showing the dialog is only logged.
        try {
            dialog.show();
        } catch (Exception e) {
            Logger.error("Unable to show more menu :: " + e);
        }
    }
}
