/*
 * Backs a language list view: each row shows a language's name, and only the row at selectedIndex
 * shows the selected icon. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.galdebex.vimo.root;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.model.info.MyLanguage;

import java.util.ArrayList;

/**
 * The ArrayAdapter parent is given no items, so getCount and getView read the languages list
 * instead.
 */
public class LanguageAdapter extends ArrayAdapter {

    /**
     * Starts at 0, so the first row shows the icon until setSelectedIndex is called; -1 marks no
     * row.
     */
    public int selectedIndex;
    public ArrayList<MyLanguage> languages;

    public class ViewHolder {
        public TextView nameView;
        public ImageView selectedIcon;
    }

    public LanguageAdapter(Context context, ArrayList<MyLanguage> languages) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0);
        this.languages = languages;
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row caches its two child views in a ViewHolder stored as the tag, so recycled rows
        // skip the findViewById lookups.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_language_select_cell, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameView = convertView.findViewById(R.id.name);
            viewHolder.selectedIcon = convertView.findViewById(R.id.langSelected);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MyLanguage language = languages.get(position);
        viewHolder.nameView.setText(language.getName());
        // Both branches set the visibility because a recycled row keeps whatever state its
        // previous position left.
        if (position == selectedIndex) {
            viewHolder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectedIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Does not redraw the list; the caller must call notifyDataSetChanged afterwards.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

}
