/*
 * Shows the user's own registered number, prefixed with "+" and formatted by ContactsManager,
 * above fixed labels. The view is built once and cached in contentView. The close button returns
 * through the activity's goBack.
 */
package com.galdebex.vimo.popup.adpopup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.brivovik.contacts.manager.ContactsManager;

// popup with caller id information
public class PopupCallerIdInfo extends VimoBaseScreen {
    public PopupCallerIdInfo() {
        // This name identifies the screen to the hosting activity.
        this.screenName = "PopupCallerIdInfo";
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Fonts, listener and number are set only on the first build. Later calls reuse the cached
        // view.
        if (contentView == null) {
            contentView = layoutInflater.inflate(R.layout.popup_callerid_info, container, false);
            TextView textView = contentView.findViewById(R.id.regPhoneNumber);
            ThemeManager.getManager().setRegularFont(textView);
            textView = contentView.findViewById(R.id.lblCalling);
            ThemeManager.getManager().setRegularFont(textView);
            textView = contentView.findViewById(R.id.lblHeader);
            ThemeManager.getManager().setRegularFont(textView);
            textView = contentView.findViewById(R.id.callerIdInfo);
            ThemeManager.getManager().setRegularFont(textView);

            Button button = contentView.findViewById(R.id.btnClose);
            ThemeManager.getManager().setRegularFont(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getVimoActivity().goBack();
                }
            });

            // A "+" is added to the stored number before formatting, so "15551234567" is passed on
            // as "+15551234567".
            String phoneNo = "+" + VimoDataManager.getManager().getMyNumber();
            phoneNo = ContactsManager.getManager().getFormattedNumber(phoneNo);
            // This is the same regPhoneNumber view that got its font above.
            textView = contentView.findViewById(R.id.regPhoneNumber);
            textView.setText(phoneNo);
        }

        return contentView;
    }

}
