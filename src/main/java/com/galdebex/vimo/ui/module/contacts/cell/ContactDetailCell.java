/*
 * Builds one row view for a contact's detail list and routes its taps to a ContactDetailListener.
 * The first constructor makes either a free-call row (no phone number given) or an invite row, and
 * leaves the view tag null. The second constructor makes a row for one specific number and stores
 * that PhoneNumber as the view tag. onClick reads the tag to pick the listener callback, so the
 * tag set in each constructor decides which action a tap on the row triggers.
 */
package com.galdebex.vimo.ui.module.contacts.cell;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.contacts.ContactRateInfo;
import com.galdebex.vimo.utils.listener.ContactDetailListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.PhoneNumber;

/*
 * This class is responsible to manage the contact detail screen cell
 */
public class ContactDetailCell implements View.OnClickListener {
    /**
     * Receives the callbacks that onClick chooses for each tap.
     */
    public ContactDetailListener listener;
    public View contentView;
    /**
     * True only when the first constructor got a null number. The second constructor never sets
     * it, so it stays false there, but those rows carry a non-null tag and never reach this check.
     */
    public boolean isVimoFree;

    public ContactDetailCell(ContactDetailListener listener, LayoutInflater inflater, ViewGroup parent, PhoneNumber details) {
        this.listener = listener;
        isVimoFree = details == null;
        contentView = inflater.inflate(R.layout.list_detailvimo_item, parent, false);

        // Set number text
        TextView lblNumber = contentView.findViewById(R.id.lblNumber);
        // With a null number, the label keeps the text from the layout and the button keeps the
        // image from the layout.
        if (details != null) {
            String country = ContactsManager.getManager().getCountryCode( details.getActualNumber());
            // A number whose country code differs from the user's (compared ignoring case) gets
            // the talk-free text. A number from the same country, or one whose code cannot be
            // found (null), gets the earn-money text.
            if (country != null && !country.equalsIgnoreCase(VimoDataManager.getManager().getCountryCode())) {
                lblNumber.setText(R.string.cds_invite_now_talk_free);
            } else {
                lblNumber.setText(R.string.cds_invite_now_earn_money);
            }

            // Show invite image for numbers that are not vimo free
            ImageView btnCall = contentView.findViewById(R.id.btnDetailItem);
            btnCall.setImageResource(R.drawable.cds_invite);
        }

        // Set regular font
        ThemeManager.getManager().setRegularFont(lblNumber);

        // Set click action
        contentView.setTag(null);
        contentView.setOnClickListener(this);
    }

    /**
     * Static factory for the first constructor that returns only the inflated view. The cell
     * object stays reachable through the view's click listener, which is how taps still reach
     * onClick.
     */
    public static View getCell(ContactDetailListener listener, LayoutInflater inflater, ViewGroup parent, PhoneNumber details) {
        ContactDetailCell cell = new ContactDetailCell(listener, inflater, parent, details);
        return cell.getContentView();
    }

    public View getContentView() {
        return contentView;
    }

    @Override
    public void onClick(View view) {
        // Only the second constructor sets a tag, so a non-null tag means a row for one concrete
        // number.
        if (view.getTag() == null) {
            // Check whether user is going for call or invite
            if (isVimoFree) {
                listener.onFreeCallClicked();
            } else {
                listener.onInviteClicked();
            }
        } else {
            listener.onPstnCallClicked((PhoneNumber)view.getTag());
        }
    }

    /**
     * For Contact detail screen
     * */
    public ContactDetailCell(ContactDetailListener listener, LayoutInflater inflater, ViewGroup parent, PhoneNumber phoneNumber, ContactRateInfo details) {
        this.listener = listener;
        contentView = inflater.inflate(R.layout.list_detailcontact_item, parent, false);

        TextView lblNumber = contentView.findViewById(R.id.lblNumber);
        lblNumber.setText(phoneNumber.getType());
        // Set regular font
        ThemeManager.getManager().setRegularFont(lblNumber);

        TextView txtNumber = contentView.findViewById(R.id.number);
        txtNumber.setText(phoneNumber.getActualNumber());
        // Set regular font
        ThemeManager.getManager().setRegularFont(txtNumber);

        // The stored number is cast back in onClick and passed to onPstnCallClicked.
        contentView.setTag(phoneNumber);
        contentView.setOnClickListener(this);
    }

    /**
     * Unlike the other getCell, this returns the cell object itself, and the caller reads the row
     * through getContentView.
     */
    public static ContactDetailCell getCell(ContactDetailListener listener, LayoutInflater inflater, ViewGroup parent, PhoneNumber phoneNumber, ContactRateInfo details) {
        return new ContactDetailCell(listener, inflater, parent, phoneNumber, details);
    }
}
