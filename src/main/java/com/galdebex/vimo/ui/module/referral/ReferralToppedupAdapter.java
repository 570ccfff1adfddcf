/*
 * Turns a list of topped-up referrals, set through setToppedupList, into rows showing the index
 * and number, contact name, provider text, bonus, and the date and time the benefit was given. Row
 * views are reused through a ToppedupViewHolder stored as the view tag. A plain TextView message
 * row is kept apart from data rows by an instanceof check, so neither kind is reused as the other.
 * ArrayAdapter's own item storage stays empty, and getCount reads the held list instead.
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
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.referral.ReferralStatus;
import com.brivovik.contacts.model.ContactObject;

import java.util.ArrayList;

public class ReferralToppedupAdapter extends ArrayAdapter {

    /**
     * The list is held by reference, and both null and empty give a count of 0.
     */
    public ArrayList<ReferralStatus> toppedupList;
    public LayoutInflater inflater;

    public ReferralToppedupAdapter(Context context) {
        super(context, 0);

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (this.toppedupList == null) {
            return 0;
        }
        return this.toppedupList.size();
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // Message branch for a missing or empty list. A recycled view is kept only if it is
        // already a TextView.
        if (this.toppedupList == null || this.toppedupList.size() == 0) {
            if (convertView == null || !(convertView instanceof TextView)) {
                convertView = this.inflater.inflate(R.layout.list_status_message_item, parent, false);
                ThemeManager.getManager().setRegularFont(convertView);
                ((TextView) convertView).setGravity(Gravity.CENTER);
            }
            ((TextView) convertView).setText(R.string.ists_friends_who_used_your_code_and_topped_up);
            return convertView;
        }

        ToppedupViewHolder holder;

        // A recycled TextView is the message row, so it is replaced with a fresh data row. Any
        // other recycled view carries its holder in the tag.
        if (convertView == null || convertView instanceof TextView) {
            convertView = this.inflater.inflate(R.layout.list_referral_toppedup_item, parent, false);

            holder = new ToppedupViewHolder();
            holder.numberText = (TextView) convertView.findViewById(R.id.number);
            ThemeManager.getManager().setRegularFont(holder.numberText);

            holder.nameText = (TextView) convertView.findViewById(R.id.name);
            ThemeManager.getManager().setRegularFont(holder.nameText);

            holder.provText = (TextView) convertView.findViewById(R.id.prov);
            ThemeManager.getManager().setRegularFont(holder.provText);

            holder.bonusText = (TextView) convertView.findViewById(R.id.bonus);
            ThemeManager.getManager().setRegularFont(holder.bonusText);

            holder.usedDateText = (TextView) convertView.findViewById(R.id.usedDate);
            ThemeManager.getManager().setRegularFont(holder.usedDateText);

            holder.usedTimeText = (TextView) convertView.findViewById(R.id.usedTime);
            ThemeManager.getManager().setRegularFont(holder.usedTimeText);

            convertView.setTag(holder);
        } else {
            holder = (ToppedupViewHolder) convertView.getTag();
        }

        ReferralStatus status = this.toppedupList.get(position);
        // The label is the 1-based position, a dot, and then the formatted number, so position 0
        // with number 0123 gives "1.0123".
        holder.numberText.setText(String.valueOf(position + 1).concat("." + status.getFormattedNumber()));
        if (status.getContactObject() != null) {
            ContactObject contact = (ContactObject) status.getContactObject();
            String name = contact.getName();
            holder.nameText.setText(name);
        } else {
            holder.nameText.setText(R.string.ists_unknown_number);
        }
        // Shows the referrer benefit only when it was given; otherwise shows 0.0 as text.
        holder.bonusText.setText(status.isBenefitGiven() ? String.valueOf(status.getReferrerBenefit()) : String.valueOf(0.0));

        // Null, blank or whitespace-only provider text falls back to the dots placeholder.
        if (status.getDidBenefit() != null && status.getDidBenefit().trim().length() != 0) {
            holder.provText.setText(status.getDidBenefit());
        } else {
            holder.provText.setText(R.string.dots);
        }

        // The benefit-given value is scaled by 1000.0 before formatting, so 1.5 becomes 1500.0.
        holder.usedDateText.setText(VimoDataManager.getManager().getFormattedDate((status.getBenefitGivenOn() * 1000.0)));
        holder.usedTimeText.setText(VimoDataManager.getManager().getFormattedTime((status.getBenefitGivenOn() * 1000.0)));

        return convertView;
    }

    /**
     * Only stores the reference and does not call notifyDataSetChanged, so a list already on
     * screen redraws only when that is done separately.
     */
    public void setToppedupList(ArrayList<ReferralStatus> toppedupList) {
        this.toppedupList = toppedupList;
    }

    /**
     * Caches the row's six TextViews so that getView can skip findViewById on recycled rows.
     */
    public class ToppedupViewHolder {

        public TextView numberText;
        public TextView nameText;
        public TextView provText;
        public TextView bonusText;
        public TextView usedDateText;
        public TextView usedTimeText;
    }
}
