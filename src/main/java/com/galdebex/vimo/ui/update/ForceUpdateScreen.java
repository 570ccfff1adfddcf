/*
 * Shows a forced-update message with a single button that sends the user to this app's store
 * listing. The layout is inflated once and cached in contentView. The button's listener builds the
 * listing address from the running app's package name and tries the store app's market scheme
 * before the web page.
 */
package com.galdebex.vimo.ui.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.VimoBaseScreen;

public class ForceUpdateScreen extends VimoBaseScreen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the cached view, so fonts and the click listener are set only once.
        if (this.contentView == null) {
            this.contentView = inflater.inflate(R.layout.screen_force_update, container, false);

            TextView tv = (TextView) this.contentView.findViewById(R.id.message);
            ThemeManager.getManager().setRegularFont(tv);

            Button btnGotToPlayStore = (Button) this.contentView.findViewById(R.id.goToPlayStore);
            ThemeManager.getManager().setRegularFont(btnGotToPlayStore);
            btnGotToPlayStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String appPackageName = ForceUpdateScreen.this.getContext().getPackageName();
                    try {
                        ForceUpdateScreen.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException e) {
                        // No market app installed, open the store page in a browser instead
                        ForceUpdateScreen.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });
        }
        return this.contentView;
    }

    public ForceUpdateScreen() {
        // screenName is set in the constructor, before any lifecycle callback runs.
        screenName = "ForceUpdateScreen";
    }
}
