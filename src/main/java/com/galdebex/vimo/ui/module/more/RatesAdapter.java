/*
 * Draws one row per rate sheet with the country name and flag, taken from whatever list the screen
 * last passed to updateRateSheet. Flag drawables are looked up by name the first time a sheet is
 * displayed, and the id is stored on the sheet itself, so later redraws and the detail dialog
 * reuse it.
 */
package com.galdebex.vimo.ui.module.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.RateSheet;

import java.util.ArrayList;

public class RatesAdapter extends ArrayAdapter {

	public LayoutInflater inflater = null;
	public ArrayList<RateSheet> list = null;

	public RatesAdapter(Context context, ArrayList<RateSheet> rateSheet) {
		super(context, 0);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		list = rateSheet;

	}

	@Override
	public int getCount() {
		// A null list shows no rows.
		if (list == null) {
			return 0;
		}

		return list.size();
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {

		RatesViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_rates_item, parent, false);

			holder = new RatesViewHolder();

			holder.countryName = convertView.findViewById(R.id.countryName);
			holder.flag = convertView.findViewById(R.id.countryFlag);

			// The holder is stored under a keyed tag, the layout id, and read back with the same
			// key.
			convertView.setTag(R.layout.list_rates_item, holder);

			ThemeManager.getManager().setRegularFont(holder.countryName);
		} else {
			holder = (RatesViewHolder) convertView.getTag(R.layout.list_rates_item);
		}

		RateSheet item = list.get(position);

		// Resolve the flag drawable once and cache it on the sheet
		if (item.getCountryFlagIconId() == -1) {

			// Looks up a drawable named with an underscore before the country code, e.g. code fr
			// looks up _fr. Resources.getIdentifier returns 0 when no such drawable exists, and
			// that 0 is cached as well, so the lookup is not repeated.
			int iconId = getContext().
					getResources().
					getIdentifier("_" + item.getCountryCode(),
							"drawable",
							getContext().getPackageName());

			item.setCountryFlagIconId(iconId);
		}

		holder.countryName.setText(item.getCountryName());
		holder.flag.setImageResource(item.getCountryFlagIconId());

		return convertView;
	}

	/**
	 * Swaps the reference only; callers call notifyDataSetChanged afterwards.
	 */
	public void updateRateSheet(ArrayList<RateSheet> newSheet) {
		list = newSheet;
	}

	public class RatesViewHolder {
		public ImageView flag;
		public TextView countryName;
	}
}
