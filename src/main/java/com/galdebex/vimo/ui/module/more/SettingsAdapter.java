/*
 * Binds a list of string resource IDs to checkbox rows. Each ID is the row title, and its resolved
 * text is also the key of a stored boolean preference that picks the checked or unchecked icon.
 * Rows are recycled through a ViewHolder kept under the layout ID tag, and SettingsScreen reads
 * that holder back on a click to flip the icon in place.
 */
package com.galdebex.vimo.ui.module.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.ui.ThemeManager;

import java.util.ArrayList;

public class SettingsAdapter extends ArrayAdapter {

    public LayoutInflater inflater;
    public ArrayList<Integer> list;

    public SettingsAdapter(Context context, ArrayList<Integer> list) {
        // Resource 0 is passed because getView inflates its own layout, and no items are handed to
        // the superclass; the rows come from list.
        super(context, 0);
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Counts the given list, since the superclass holds no items.
        return list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_settings_item, parent, false);
            holder = new ViewHolder();
            holder.checkIcon = (ImageView) view.findViewById(R.id.checkBox);
            holder.titleView = (TextView) view.findViewById(R.id.settingsTitle);
            // The holder is stored under the layout ID key rather than the plain tag, and
            // SettingsScreen.onItemClick reads it back with the same key.
            view.setTag(R.layout.list_settings_item, holder);
            ThemeManager.getManager().setRegularFont(holder.titleView);
        } else
            holder = (ViewHolder) view.getTag(R.layout.list_settings_item);

        holder.titleView.setText(list.get(position));
        // The ID is turned into its text to use as the preference key, so rewording the string
        // changes which stored value is read.
        if (PreferenceManager.getPreference().getBoolean(getContext().getString(list.get(position)))) {
            holder.checkIcon.setImageResource(R.drawable.checkbox_on);
        } else {
            holder.checkIcon.setImageResource(R.drawable.checkbox_off);
        }

        return view;
    }

    public class ViewHolder {
        public ImageView checkIcon;
        public TextView titleView;
    }
}
