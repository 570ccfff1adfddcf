/*
 * Renders the contact picker rows from two parallel lists, with a number and a contact at each
 * position, instead of using ArrayAdapter's own item storage. While the contact list is null or
 * empty, the adapter reports a single status row showing either a wait message or a no-contacts
 * message. Otherwise each row shows a name, a number and an avatar. Recycled views are checked by
 * type because status rows and contact rows come from different layouts, and the setters only swap
 * references, so the caller must call notifyDataSetChanged afterwards.
 */
package com.galdebex.vimo.ui.module.contacts;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.brivovik.contacts.model.ContactObject;

import java.util.ArrayList;

/**
 * Custom adapter list view
 */

public class VimoContactsAdapter extends ArrayAdapter {

    public LayoutInflater inflater;


    public ArrayList<String> vimoNumbers;
    public ArrayList<ContactObject> vimoContacts;

    public VimoContactsAdapter(Context context, ArrayList<String> objects, ArrayList<ContactObject> vimoContacts) {
        // No items and resource id 0 are passed because getCount and getView are overridden to
        // read vimoNumbers and vimoContacts directly.
        super(context, 0);
        this.vimoNumbers = objects;
        this.vimoContacts = vimoContacts;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list means loading has not finished, and an empty list means there are no vimo
        // contacts. One row is reported in either case so that getView can show the status message.
        return (vimoContacts == null || vimoContacts.isEmpty()) ? 1 : vimoContacts.size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (vimoContacts == null || vimoContacts.size() == 0) {
            // A recycled contact row is not a TextView, so it is replaced by a fresh status-row
            // layout whose root is cast to TextView below.
            if (convertView == null || !(convertView instanceof TextView)) {
                convertView = inflater.inflate(R.layout.list_status_message_item, parent, false);
                ThemeManager.getManager().setRegularFont(convertView);
            }
            if (vimoContacts == null) {
                ((TextView) convertView).setText(R.string.please_wait);
            } else {
                ((TextView) convertView).setText(R.string.v2vtcs_no_vimo_contacts);
            }
            ((TextView) convertView).setGravity(Gravity.CENTER);
        } else {
            // Populate the list view
            ViewHolder viewHolder;
            // A recycled status row is a TextView with no ViewHolder tag, so it is inflated anew.
            // Only non-TextView views are reused, which relies on the contact row layout root not
            // being a TextView.
            if (convertView == null || convertView instanceof TextView) {
                convertView = inflater.inflate(R.layout.list_vimo_contact_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.avatar = convertView.findViewById(R.id.avatarImage);
                viewHolder.name = convertView.findViewById(R.id.name);
                ThemeManager.getManager().setRegularFont(viewHolder.name);
                viewHolder.number = convertView.findViewById(R.id.number);
                ThemeManager.getManager().setRegularFont(viewHolder.number);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.name.setText(vimoContacts.get(position).getName());
            // vimoNumbers must be at least as long as vimoContacts, because the row count comes
            // from vimoContacts alone.
            viewHolder.number.setText(vimoNumbers.get(position));
            if (vimoContacts.get(position).getPhotoUri() != null) {
                viewHolder.avatar.setImageURI(Uri.parse(vimoContacts.get(position).getPhotoUri()));
                // If the photo cannot be loaded from the URI, the view ends up with no drawable,
                // so the default avatar is shown in that case as well.
                if (viewHolder.avatar.getDrawable() == null) {
                    viewHolder.avatar.setImageResource(R.drawable.avatar_large);
                }
            } else {
                viewHolder.avatar.setImageResource(R.drawable.avatar_large);
            }
        }
        return convertView;
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it appear on the next
     * redraw.
     */
    public void setVimoNumbers(ArrayList<String> vimoNumbers) {
        this.vimoNumbers = vimoNumbers;
    }

    public void setVimoContacts(ArrayList<ContactObject> vimoContacts) {
        this.vimoContacts = vimoContacts;
    }

    public class ViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView number;
    }
}
