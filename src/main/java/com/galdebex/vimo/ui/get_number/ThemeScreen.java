/*
 * Shows a theme screen with back disabled, then after 2000 ms finishes the host activity and
 * starts DashboardActivity. The delayed transition runs on a handler owned by the screen.
 * onDestroyView clears that handler, so the transition is cancelled if the view goes away before
 * the delay ends.
 */
package com.galdebex.vimo.ui.get_number;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.brivovik.network.helper.Logger;

public class ThemeScreen extends VimoBaseScreen {

    /**
     * Shared by the delayed transition and onDestroyView, which must reach the same handler to
     * cancel it.
     */
    private final Handler handler = new Handler();

    public ThemeScreen() {
        super();
        screenName = ThemeScreen.class.getSimpleName();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_theme, container, false);
            TextView lblInfo = contentView.findViewById(R.id.themeText);
            ThemeManager.getManager().setRegularFont(lblInfo);
        }
        getVimoActivity().disableBack();
        // The activity is captured when the view is created. The runnable uses that reference, not
        // whichever activity is attached when it fires.
        final VimoBaseActivity baseActivity = getVimoActivity();
        // Show the theme briefly, then move on to the dashboard
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (baseActivity != null) {
                    baseActivity.finish();
                    Intent dashboard = new Intent(baseActivity, DashboardActivity.class);
                    baseActivity.startActivity(dashboard);
                } else {
                    Logger.error("Get Number :: Activity reference is not available");
                }
            }
        }, 2000);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // A null token matches every pending callback and message, so the delayed dashboard launch
        // is dropped.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

}
