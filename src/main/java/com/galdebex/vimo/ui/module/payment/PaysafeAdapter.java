package com.galdebex.vimo.ui.module.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.PaySafeOption;
import com.galdebex.vimo.utils.VimoAppHelper;

import java.util.ArrayList;

/**
 *
 * Class used to display paysafe list in listview.
 *
 */
public class PaysafeAdapter extends ArrayAdapter {

    /**
     * Data source for the rows. The base ArrayAdapter holds no items, so getCount and getView read
     * this list instead.
     */
    public ArrayList<PaySafeOption> list;
    public LayoutInflater inflater = null;
    /**
     * Row that shows radio_on. -1 means no row is marked.
     */
    public int selectedItem = -1;

    /**
     * Constructor which initializes arraylist and inflater.
     * @param context : Context of activity
     * @param paysafeList : list of returned paysafe amount list.
     */
    public PaysafeAdapter (Context context, ArrayList<PaySafeOption> paysafeList) {
        // Passing 0 as the layout is harmless because getView always inflates list_credit_item
        // itself.
        super(context,0);
        list = paysafeList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list view instead of failing.
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    /**
     * <pre>
     *
     *     Show single item from list to display in listview
     * <pre/>
     * @param position : Position of item
     * @param convertView : View of list
     * @param parent : Parent view group
     * @return return view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View newView = convertView;
        ViewHolder holder;

        if (newView == null) {
            newView = inflater.inflate(R.layout.list_credit_item, parent, false);
            holder = new ViewHolder();

            holder.radioIcon = (ImageView) newView.findViewById(R.id.radioIcon);
            holder.title = (TextView) newView.findViewById(R.id.creditTitle);
            ThemeManager.getManager().setRegularFont(holder.title);

            // Tagged under the layout id as key, so the holder is read back in the else branch
            // below, when the view is recycled, with that same key.
            newView.setTag(R.layout.list_credit_item, holder);

        } else {
            holder = (ViewHolder) newView.getTag(R.layout.list_credit_item);
        }

        PaySafeOption option = list.get(position);

        // Rows are recycled, so each branch sets the title, the icon and the enabled state again.
        // Inactive rows are always unselected and disabled.
        if (option.isActive()) {
            String title = "<font color=#000000>" + VimoAppHelper.getString(R.string.bcs_credit) +
                    "</font> <font color=#F7931E>" + VimoDataManager.getManager().getCost(option.getAmount())
                    + "</font>";
            VimoAppHelper.showHtml(holder.title, title);

            // Only active rows can show as selected.
            if (selectedItem == position) {
                holder.radioIcon.setImageResource(R.drawable.radio_on);
            } else {
                holder.radioIcon.setImageResource(R.drawable.radio_off);
            }
            newView.setEnabled(true);

        } else {
            String title = "<font color=#808080>" + VimoAppHelper.getString(R.string.bcs_credit) +
                    VimoDataManager.getManager().getCost(option.getAmount()) + "</font>";

            VimoAppHelper.showHtml(holder.title, title);
            holder.radioIcon.setImageResource(R.drawable.radio_off);
            newView.setEnabled(false);
        }
        return newView;
    }

    /**
     * Method used to highlight selected item
     * @param position : Position of the selected item
     */
    public void setSelectedItem(int position) {
        selectedItem = position;
    }

    /**
     * Class used to hold view for each item
     */
    public class ViewHolder {
        public TextView title;
        public ImageView radioIcon;
    }
}
