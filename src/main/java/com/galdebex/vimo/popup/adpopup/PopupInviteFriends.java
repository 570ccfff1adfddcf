/*
 * Invites contacts using a message template in which "****" becomes the per-signup referral bonus
 * and "++++" becomes that bonus times the number of native contacts. Both placeholders become
 * "..." when the stored bonus is missing or empty, or when the contact list is null. The terms
 * button opens the referral terms in a web view, and the close button re-enables back and goes
 * back. The view is built once and cached in contentView.
 */
package com.galdebex.vimo.popup.adpopup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactObject;

import java.util.ArrayList;

public class PopupInviteFriends extends VimoBaseScreen implements View.OnClickListener {

    public PopupInviteFriends() {
        this.screenName = "PopupInviteFriends";
    }

    @Override
    public void onClick(View v) {
        // Only the terms button and btnClose register this listener, so the else branch handles
        // close.
        if (v.getId() == R.id.btnTermsAndCondition) {
            final String header = getString(R.string.ifs_terms_and_condition);
            String url = VimoDataManager.getTermsAndCondition("referral-terms");
            VimoAppHelper.showWebView(header, url);
        } else {
            if (getVimoActivity() != null) {
                // Back is enabled before goBack is called, so that the navigation can take place.
                getVimoActivity().enableBack();
                getVimoActivity().goBack();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.popup_invite_friends, container, false);
            TextView textView = contentView.findViewById(R.id.lblInvite);
            ThemeManager.getManager().setRegularFont(textView);
            textView = contentView.findViewById(R.id.inviteMessage);
            ThemeManager.getManager().setRegularFont(textView);

            PreferenceManager manager = PreferenceManager.getPreference();
            // textView now refers to inviteMessage. The bonus string must be non-empty and the
            // native contact list non-null before the amounts are computed.
            if (manager.getString("ReferrerBonus") == null || manager.getString("ReferrerBonus").length() <= 0 || ContactsManager.getManager().getNativeContacts() == null)
                textView.setText(getString(R.string.ifp_invite_your_contacts_to_vimo).replace("****", "...").replace("++++", "..."));
            else {
                // sign up bonus * invite count

                ArrayList<ContactObject> contacts = ContactsManager.getManager().getNativeContacts();
                // An empty contact list counts as 25. With a bonus of 0.5 and 40 contacts, "++++"
                // becomes the cost of 20.0; with no contacts it becomes the cost of 12.5.
                int signUpCount = contacts.size() == 0 ? 25 : contacts.size();
                // The stored bonus string is parsed as a float. Both amounts are formatted with
                // getCost before substitution.
                float signUpBonus = Float.parseFloat(manager.getString("ReferrerBonus"));
                String kindlyInviteFormat = getString(R.string.ifp_invite_your_contacts_to_vimo);
                kindlyInviteFormat = kindlyInviteFormat.replace("****", VimoDataManager.getManager().getCost(signUpBonus));
                kindlyInviteFormat = kindlyInviteFormat.replace("++++", VimoDataManager.getManager().getCost(signUpBonus * signUpCount));
                textView.setText(kindlyInviteFormat);
            }

            // textView is reused for the two buttons, which share this screen's click handler.
            textView = contentView.findViewById(R.id.btnTermsAndCondition);
            ThemeManager.getManager().setRegularFont(textView);
            textView.setOnClickListener(this);
            textView = contentView.findViewById(R.id.btnClose);
            ThemeManager.getManager().setRegularFont(textView);
            textView.setOnClickListener(this);
        }
        return contentView;
    }
}
