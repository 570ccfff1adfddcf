/*
 * Shows a single line of text per item for lists of mixed model objects. Each row takes the name
 * field that matches the item's type, and items of any other type use toString. Inflated rows are
 * reused when the list recycles them.
 */
package com.galdebex.vimo.popup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.didnumber.Country;
import com.galdebex.vimo.model.didnumber.Region;
import com.galdebex.vimo.model.sendcredit.Provider;
import com.galdebex.vimo.model.services.CountryInfo;
import com.brivovik.contacts.model.PhoneNumber;

import java.util.ArrayList;

public class PopupAdapter extends ArrayAdapter {
    public LayoutInflater inflater = null;
    public ArrayList list;

    public PopupAdapter(Context context, ArrayList arrayList) {
        // The superclass is given no items, so the count and items come from list instead.
        super(context, 0);
        list = arrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list shows zero rows.
        if (list == null) {
            return 0;
        }

        return list.size();
    }

    @NonNull
    @Override
    public View getView(int pos, View view, @NonNull ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.list_popup_item, viewGroup, false);
            // The font is set only on inflation, and recycled rows keep it.
            ThemeManager.getManager().setRegularFont(view);
        }

        // The cast relies on the root of list_popup_item being a TextView.
        TextView textView = (TextView) view;
        Object object = list.get(pos);
        // Each known model type shows its own name or number field. For example, a Region shows
        // getRegionName and a PhoneNumber shows getActualNumber.
        if (object instanceof CountryInfo)
            textView.setText(((CountryInfo) object).getCountryName());
        else if (object instanceof PhoneNumber)
            textView.setText(((PhoneNumber) object).getActualNumber());
        else if (object instanceof Country)
            textView.setText(((Country) object).getCountryName());
        else if (object instanceof Region)
            textView.setText(((Region) object).getRegionName());
        else if (object instanceof Provider)
            textView.setText(((Provider) object).getName());
        else
            textView.setText(object.toString());

        return view;
    }
}
