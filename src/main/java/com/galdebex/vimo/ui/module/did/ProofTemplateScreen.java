/*
 * Shows an HTML instruction text passed in the "text" argument. On Next, it opens
 * PhotoConfirmationScreen and passes on the country code, region code, extension and selected
 * service it received.
 */
package com.galdebex.vimo.ui.module.did;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.didnumber.SelectedInfo;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.network.helper.Logger;

public class ProofTemplateScreen extends VimoBaseScreen {
    public String didIsoCountryCode, fullExtension, regionCode;
    public SelectedInfo selectedInfo;
    public ProofTemplateScreen() {
        screenName = "ProofTemplateScreen";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Built only once; the arguments are read and the fonts set on first creation only.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_proof_template, container, false);
            TextView textView = (TextView) contentView.findViewById(R.id.header);
            VimoAppHelper.showHtml(textView, getArguments().getString("text"));
            didIsoCountryCode = getArguments().getString("didIsoCountryCode");
            regionCode = getArguments().getString("regionCode");
            fullExtension = getArguments().getString("fullExtension");
            selectedInfo = getArguments().getParcelable("service");
            ThemeManager.getManager().setRegularFont(textView);
            Button btnNext = (Button) contentView.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(this);
            ThemeManager.getManager().setRegularFont(btnNext);
        }
        return contentView;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.btnNext) {
            Logger.message(screenName + " :: Going to take photo in next screen");
            PhotoConfirmationScreen confirmationScreen = new PhotoConfirmationScreen();
            Bundle args = new Bundle();
            // Null strings are left out rather than stored, so the next screen's getString returns
            // null for them, and its startPayment branches on that.
            if (didIsoCountryCode != null)
                args.putString("didIsoCountryCode", didIsoCountryCode);
            if (regionCode != null)
                args.putString("regionCode", regionCode);
            if (fullExtension != null)
                args.putString("fullExtension", fullExtension);
            // The service is forwarded even when null; a null value sends the next screen down its
            // resend or trial paths.
            args.putParcelable("service", selectedInfo);
            confirmationScreen.setArguments(args);
            addScreen(confirmationScreen);
        }
    }
}
