/*
 * Feeds a ListView of phone contacts with a pick mark on each row. When the contact list is null
 * or empty, it shows a single centred "no contacts to invite" row instead. The owning screen
 * passes in the contact list and the list of selected contact ids, swaps them through the two
 * setters, and then calls notifyDataSetChanged. getView reads both lists on every bind, so a row's
 * check image follows whichever id list was set last, and contact rows reuse a view holder kept in
 * the view's tag.
 */
package com.galdebex.vimo.ui.module.referral;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.brivovik.contacts.model.ContactObject;

import java.util.ArrayList;

public class ReferContactAdapter extends ArrayAdapter {

    /**
     * Binding objects with xml
     */
    public LayoutInflater inflater;

    /**
     * Class variables
     */
    public ArrayList<ContactObject> contactList;
    /**
     * Ids of picked contacts; getView marks a row as selected when its contact id is in this list,
     * so the list must be non-null whenever contactList has entries.
     */
    public ArrayList<Long> selectedContactIds;

    /**
     * The resource id is 0 because rows are inflated here in getView, not by ArrayAdapter.
     */
    public ReferContactAdapter(Context context, ArrayList<ContactObject> contactList, ArrayList<Long> selectedContactIds) {
        super(context, 0);
        this.contactList = contactList;
        this.selectedContactIds = selectedContactIds;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Returns 1 for a null or empty list so the ListView still draws one row, which getView
        // fills with the status message.
        if (contactList != null && contactList.size() != 0)
            return contactList.size();
        else
            return 1;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        ContactItemHolder contactItemHolder;

        if (contactList == null || contactList.size() == 0) {
            // Only a TextView can be reused as the message row; a recycled contact row is
            // replaced.
            if (itemView == null || !(itemView instanceof TextView)) {
                itemView = inflater.inflate(R.layout.list_status_message_item, parent, false);
                ThemeManager.getManager().setRegularFont(itemView);
                ((TextView) itemView).setGravity(Gravity.CENTER);
            }
            ((TextView) itemView).setText(R.string.ics_no_contacts_to_invite);
        } else {
            // A recycled TextView is the old message row and carries no holder tag, so it is
            // dropped and a contact row is inflated instead.
            if (itemView != null && !(itemView instanceof TextView)) {
                contactItemHolder = (ContactItemHolder) itemView.getTag();
            } else {
                itemView = inflater.inflate(R.layout.list_pick_contact_item, parent, false);

                contactItemHolder = new ContactItemHolder();

                contactItemHolder.pickStatusView = (ImageView) itemView.findViewById(R.id.pickStatus);

                contactItemHolder.avatarView = (ImageView) itemView.findViewById(R.id.avatarImage);
                contactItemHolder.nameView = (TextView) itemView.findViewById(R.id.name);

                ThemeManager.getManager().setRegularFont(contactItemHolder.nameView);
                itemView.setTag(contactItemHolder);
            }

            ContactObject contactObject = contactList.get(position);

            contactItemHolder.nameView.setText(contactObject.getName());

            if (contactObject.getPhotoUri() != null) {

                contactItemHolder.avatarView.setImageURI(Uri.parse(contactObject.getPhotoUri()));
                // When the URI cannot be loaded, setImageURI leaves no drawable, and the default
                // avatar then fills the slot.
                if (contactItemHolder.avatarView.getDrawable() == null) {
                    contactItemHolder.avatarView.setImageResource(R.drawable.avatar_large);
                }
            } else {
                contactItemHolder.avatarView.setImageResource(R.drawable.avatar_large);
            }

            if (selectedContactIds.contains(contactObject.getContactId()))
                contactItemHolder.pickStatusView.setImageResource(R.drawable.contact_selected);
            else
                contactItemHolder.pickStatusView.setImageResource(R.drawable.contact_unselected);
        }
        return itemView;
    }

    /**
     * Replaces the reference only; the caller must call notifyDataSetChanged for the ListView to
     * redraw.
     */
    public void setContactList(ArrayList<ContactObject> contactList) {
        this.contactList = contactList;
    }

    public void setSelectedContactIds(ArrayList<Long> selectedContactIds) {
        this.selectedContactIds = selectedContactIds;
    }

    public class ContactItemHolder {
        public ImageView pickStatusView;
        public ImageView avatarView;
        public TextView nameView;
    }
}
