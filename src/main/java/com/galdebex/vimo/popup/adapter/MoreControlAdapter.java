/*
 * Renders option titles as radio rows whose checked state comes from
 * VimoDataManager.isLocalAccessCall. A row whose title matches the localized more_auto string is
 * on when local access is off. Every other title is on when local access is on, so the auto row
 * and the other rows always show opposite states. Rows reuse recycled views through a ViewHolder
 * stored as a view tag.
 */
package com.galdebex.vimo.popup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.utils.VimoAppHelper;

import java.util.ArrayList;

public class MoreControlAdapter extends ArrayAdapter {
    public LayoutInflater inflater;
    public ArrayList list;

    public MoreControlAdapter(Context context, ArrayList arrayList) {
        // The superclass gets no items. Data lives in list, so getCount is overridden to read it.
        super(context, 0);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        list = arrayList;
    }

    @Override
    public int getCount() {
        // A null list shows zero rows.
        if (list != null) {
            return list.size();
        }

        return 0;
    }

    @NonNull
    @Override
    public View getView(int pos, View view, @NonNull ViewGroup viewGroup) {
        ViewHolder viewHolder;

        if (view == null) {
            view = inflater.inflate(R.layout.list_more_control_item, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = view.findViewById(R.id.selection);
            viewHolder.title = view.findViewById(R.id.title);
            viewHolder.description = view.findViewById(R.id.desc);
            // The holder is stored under the layout id as tag key, and recycled views are read
            // back with the same key.
            view.setTag(R.layout.list_more_control_item, viewHolder);

            // Fonts are applied only when a row is inflated, because recycled rows keep them.
            ThemeManager.getManager().setRegularFont(viewHolder.title);
            ThemeManager.getManager().setRegularFont(viewHolder.description);
        } else
            viewHolder = (ViewHolder) view.getTag(R.layout.list_more_control_item);

        String title = list.get(pos).toString();
        viewHolder.title.setText(title);

        // The comparison ignores case and uses the localized string. Any title that does not match
        // is treated as the local access row.
        if (title.equalsIgnoreCase(VimoAppHelper.getString(R.string.more_auto))) {
            if (VimoDataManager.getManager().isLocalAccessCall())
                viewHolder.icon.setImageResource(R.drawable.radio_off);
            else
                viewHolder.icon.setImageResource(R.drawable.radio_on);

            viewHolder.description.setText(R.string.more_auto_desc);
        } else {
            if (VimoDataManager.getManager().isLocalAccessCall())
                viewHolder.icon.setImageResource(R.drawable.radio_on);
            else
                viewHolder.icon.setImageResource(R.drawable.radio_off);

            viewHolder.description.setText(R.string.more_local_access_desc);
        }

        return view;
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView description;
    }
}
