/*
 * Fills the accepted-referrals list with one row per ReferralStatus: its position, formatted
 * number, contact name, and the date and time it was used. When the list is null or empty, it
 * shows a single centred message inviting the user to refer contacts. That message fills its two
 * placeholders with bonus amounts worked out from the "ReferrerBonus" preference and the size of
 * the native contact list. The owning screen sets the list through setAcceptedList and then calls
 * notifyDataSetChanged.
 */
package com.galdebex.vimo.ui.module.referral;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.referral.ReferralStatus;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactObject;

import java.util.ArrayList;

public class ReferralAcceptedAdapter extends ArrayAdapter implements AppVariables {

    /**
     * Binding objects with xml
     */
    public LayoutInflater inflater;

    /**
     * Class variables
     */
    public ArrayList<ReferralStatus> acceptedList;

    /**
     * Starts with no list, so until setAcceptedList is called the adapter shows the message row.
     */
    public ReferralAcceptedAdapter(Context context) {
        super(context, 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Returns 1 when there is nothing to list so the message row is still drawn.
        if (acceptedList != null && acceptedList.size() != 0)
            return acceptedList.size();
        else
            return 1;
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent) {

        ReferralItemHolder referralItemHolder;
        if (acceptedList == null || acceptedList.size() == 0) {
            if (itemView == null || !(itemView instanceof TextView)) {
                itemView = inflater.inflate(R.layout.list_status_message_item, parent, false);

                ThemeManager.getManager().setRegularFont(itemView);
                ((TextView) itemView).setGravity(Gravity.CENTER);
            }
            PreferenceManager preferenceManager = PreferenceManager.getPreference();

            // Both amounts need a non-empty bonus string and a loaded native contact list;
            // otherwise both placeholders become "...".
            if (preferenceManager.getString("ReferrerBonus") != null &&
                    preferenceManager.getString("ReferrerBonus").length() > 0 &&
                    ContactsManager.getManager().getNativeContacts() != null) {

                ArrayList<ContactObject> contacts = ContactsManager.getManager().getNativeContacts();
                // An empty native list falls back to a count of 25. "****" gets the bonus for one
                // contact and "++++" gets the bonus times the count; for example, a bonus of 2
                // with 10 contacts gives getCost(2) and getCost(20).
                int nativeCount = contacts.size() == 0 ? 25 : contacts.size();
                float cost = Float.parseFloat(preferenceManager.getString("ReferrerBonus"));
                ((TextView) itemView).setText(VimoAppHelper.getString(R.string.ifp_invite_your_contacts_to_vimo)
                        .replace("****", VimoDataManager.getManager().getCost(cost))
                        .replace("++++", VimoDataManager.getManager().getCost(cost*nativeCount)));
            } else {
                ((TextView) itemView).setText(VimoAppHelper.getString(R.string.ifp_invite_your_contacts_to_vimo)
                        .replace("****", "...")
                        .replace("++++", "..."));
            }
        } else {
            // The holder is reused only from a recycled row that is not the message TextView and
            // already has a tag; anything else gets a fresh row.
            if (itemView != null && !(itemView instanceof TextView) && itemView.getTag() != null) {
                referralItemHolder = (ReferralItemHolder) itemView.getTag();
            } else {
                itemView = inflater.inflate(R.layout.list_referral_accepted_item, parent, false);
                referralItemHolder = new ReferralItemHolder();
                referralItemHolder.numberView = (TextView) itemView.findViewById(R.id.number);
                ThemeManager.getManager().setRegularFont(referralItemHolder.numberView);
                referralItemHolder.nameView = (TextView) itemView.findViewById(R.id.name);
                ThemeManager.getManager().setRegularFont(referralItemHolder.nameView);
                referralItemHolder.usedDateView = (TextView) itemView.findViewById(R.id.usedDate);
                ThemeManager.getManager().setRegularFont(referralItemHolder.usedDateView);
                referralItemHolder.usedTimeView = (TextView) itemView.findViewById(R.id.usedTime);
                ThemeManager.getManager().setRegularFont(referralItemHolder.usedTimeView);
                itemView.setTag(referralItemHolder);
            }

            ReferralStatus referralStatus = acceptedList.get(position);

            // Rows are numbered from 1, so position 0 shows "1." followed by the formatted number.
            referralItemHolder.numberView.setText(String.valueOf(position + 1).concat("." + referralStatus.getFormattedNumber()));

            if (referralStatus.getContactObject() != null) {
                // getContactObject is cast, so it must hold a ContactObject when non-null; a null
                // value shows the unknown-number label instead.
                ContactObject contactObject = (ContactObject) referralStatus.getContactObject();
                referralItemHolder.nameView.setText(contactObject.getName());
            } else {
                referralItemHolder.nameView.setText(R.string.isas_unknown_number);
            }

            // The used-on value is multiplied by 1000.0, as a double, before the date and time
            // formatters receive it.
            referralItemHolder.usedDateView.setText(VimoDataManager.getManager().getFormattedDate(referralStatus.getReferralUsedOn() * 1000.0));
            referralItemHolder.usedTimeView.setText(VimoDataManager.getManager().getFormattedTime(referralStatus.getReferralUsedOn() * 1000.0));
        }

        return itemView;
    }

    public class ReferralItemHolder {
        public TextView numberView;
        public TextView nameView;
        public TextView usedDateView;
        public TextView usedTimeView;
    }

    /**
     * Replaces the reference only; the caller redraws with notifyDataSetChanged.
     */
    public void setAcceptedList(ArrayList<ReferralStatus> acceptedList) {
        this.acceptedList = acceptedList;
    }
}
