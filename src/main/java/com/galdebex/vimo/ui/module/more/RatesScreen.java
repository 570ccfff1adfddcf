/*
 * Downloads the rate sheet for the user's plan, lists one entry per country with a prefix search
 * box, and opens a dialog with per-line-type costs when a country is tapped. onSuccess parses the
 * reply into rateSheets and a parallel countryNameList with matching indexes. It then copies
 * rateSheets into searchedRateSheets, the list the adapter shows. Typing rebuilds
 * searchedRateSheets from the full lists. The clear button empties the box, which restores the
 * full list through the same text watcher. Item clicks index into searchedRateSheets, so they
 * refer to the filtered rows on screen.
 */
package com.galdebex.vimo.ui.module.more;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.services.RateSheet;
import com.galdebex.vimo.model.services.Rates;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.manager.AppController;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RatesScreen extends VimoBaseScreen implements AdapterView.OnItemClickListener, View.OnClickListener, ConnectionListener {

	public EditText searchBox = null;
	public ImageView btnClear = null;

	public RatesAdapter adapter = null;
	/**
	 * Full parsed sheets in server order; countryNameList holds each sheet's name at the same
	 * index, and searchCountry relies on that pairing.
	 */
	public ArrayList<RateSheet> rateSheets = new ArrayList<>();
	/**
	 * The subset currently shown; each search replaces it with a new list rather than editing it,
	 * and hands the new list to the adapter.
	 */
	public ArrayList<RateSheet> searchedRateSheets = new ArrayList<>();
	public ArrayList<String> countryNameList = new ArrayList<>();
	public LayoutInflater inflater = null;

	public RatesScreen() {
		screenName = RatesScreen.class.getSimpleName();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so onItemClick can inflate the dialog's detail rows.
		this.inflater = inflater;

		if (contentView == null) {
			contentView = inflater.inflate(R.layout.screen_rates, container, false);

			initVimoActionBar();

			ListView list = contentView.findViewById(R.id.ratesList);

			// The adapter starts on the empty searched list; rows appear once onSuccess fills it.
			adapter = new RatesAdapter(getContext(), searchedRateSheets);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);

			// Load rate sheet
			loadRates();

			searchBox = contentView.findViewById(R.id.searchBox);
			btnClear = contentView.findViewById(R.id.btnClear);

			btnClear.setOnClickListener(this);
			// Every text change reruns the search, including the change the clear button makes.
			searchBox.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					searchCountry(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			ThemeManager.getManager().setRegularFont(searchBox);
		}


		return contentView;
	}

	private void loadRates() {
		LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));

		RequestParam param = VimoRequestParam.myParam();
		param.addParam("planId", VimoDataManager.getManager().getPlanId());

		// The reply arrives in onSuccess or onFailure; the two extra arguments go to the network
		// layer along with the request.
		VimoSocketNetwork.send(param, RequestID.ServiceRateSheet, 100000, "clientedge", this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		VimoAppHelper.hideKeyboard(getVimoActivity(), searchBox);

		// The index points into the filtered list, which matches the adapter rows.
		RateSheet rate = searchedRateSheets.get(i);

		if (rate == null) {
			return;
		}

		final Dialog dialog = new Dialog(getVimoActivity(), R.style.rate_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.screen_rate_detail);

		TextView lbl = dialog.findViewById(R.id.countryName);
		lbl.setText(rate.getCountryName());
		ThemeManager.getManager().setRegularFont(lbl);

		ImageView image = dialog.findViewById(R.id.countryFlag);
		// Uses the flag id the adapter cached on this sheet when it drew the row.
		image.setImageResource(rate.getCountryFlagIconId());

		LinearLayout layout = dialog.findViewById(R.id.layoutFee);

		// The info row is added only when the sheet carries the offer flag and the device's
		// carrier name contains one of the two spellings checked; a null carrier name skips it.
		if (rate.isHasYoopiOffer()) {

			Logger.message("Rates :: Has Yoopi offer :: Phone carrier name :: " + AppController.getCarrierName());

			if (AppController.getCarrierName() != null &&
					(AppController.getCarrierName().contains("yooopi") || AppController.getCarrierName().contains("yoopi"))) {

				LinearLayout rateItem = (LinearLayout) inflater.inflate(R.layout.list_rate_info, null, false);

				TextView lblInfo = rateItem.findViewById(R.id.info);

				ThemeManager.getManager().setRegularFont(lblInfo);

				layout.addView(rateItem);
			}
		}

		// One detail row per parsed rate, appended below the optional info row.
		for (Rates r : rate.getRates()) {
			RelativeLayout rateItem = (RelativeLayout) inflater.inflate(R.layout.list_rate_detail_item, null, false);

			TextView lineFee = rateItem.findViewById(R.id.lineFee);
			ImageView feeIcon = rateItem.findViewById(R.id.feeIcon);
			String lineType;
			// The rate type is the JSON key split on underscores. A second part equal to CELLULAR
			// gets the mobile icon and label, and any other second part gets the landline ones;
			// e.g. XX_CELLULAR is shown as mobile and XX_FIXED as landline.
			String[] rateType = r.getRateType().split("_");
			if (rateType.length > 1) {
				if (rateType[1].equals("CELLULAR")) {
					feeIcon.setImageResource(R.drawable.rate_mobileline);
					lineType = VimoAppHelper.getString(R.string.rss_mobile_line) + " : " +
							VimoDataManager.getManager().getCost(r.getCost());
				} else {
					feeIcon.setImageResource(R.drawable.rate_landline);
					lineType = VimoAppHelper.getString(R.string.rss_landline) + " : " +
							VimoDataManager.getManager().getCost(r.getCost());
				}
			} else {
				// A key without an underscore becomes its own label with the mobile icon, e.g. XYZ
				// is shown as XYZ, a colon, then the cost.
				feeIcon.setImageResource(R.drawable.rate_mobileline);
				lineType = rateType[0] + " : " +
						VimoDataManager.getManager().getCost(r.getCost());
			}

			lineFee.setText(lineType);

			TextView connectionFee = rateItem.findViewById(R.id.connectionFee);
			connectionFee.setText(VimoDataManager.getManager().getCost(r.getConnectionFee(), VimoAppHelper.getString(R.string.rss_connection_fee)));

			layout.addView(rateItem);

			ThemeManager.getManager().setRegularFont(lineFee);
			ThemeManager.getManager().setRegularFont(connectionFee);
		}

		final Button btnClose = dialog.findViewById(R.id.btnClose);
		ThemeManager.getManager().setRegularFont(btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		// A new dialog is built on each tap, so nothing carries over between countries.
		dialog.show();
	}

	@Override
	public void onSuccess(Object response, int reqID) {
		Logger.method(this, "onSuccess");

		Object retVal = VimoSocketNetwork.network().processServerResponse(response, this, reqID);

		if (retVal != null) {
			try {
				// Expects an array of countries, each an array of single-key objects; a cast or
				// JSON error drops into the catch and leaves the shown list unchanged.
				JSONArray array = (JSONArray) retVal;

				Gson gson = new Gson();

				for (int i = 0; i < array.length(); i++) {

					RateSheet rateSheet = new RateSheet();

					JSONArray arr = array.getJSONArray(i);
					for (int j = 0; j < arr.length(); j++) {
						JSONObject object = arr.getJSONObject(j);

						JSONArray names = object.names();

						// The country code comes from the first object's key: the part before the
						// first underscore, lower-cased with the English locale, e.g. FR_CELLULAR
						// gives fr.
						if (rateSheet.getCountryCode() == null) {
							rateSheet.setCountryCode(names.getString(0).split("_")[0].toLowerCase(Locale.ENGLISH));
						}

						// Only the first key of each object is read.
						JSONObject rateJson = (JSONObject) object.get(names.getString(0));

						// The offer flag is set only when present, so a later object without it
						// keeps an earlier true.
						if (rateJson.has("hasYoopiOffer")) {
							rateSheet.setHasYoopiOffer(rateJson.getBoolean("hasYoopiOffer"));
						}

						Rates rate = gson.fromJson(rateJson.toString(), Rates.class);
						// The full key overrides any rate type Gson parsed; onItemClick later
						// splits it.
						rate.setRateType(names.getString(0));

						// Each object rewrites the sheet's name, so the last object's country name
						// wins.
						rateSheet.setCountryName(rate.getCountryName());
						rateSheet.addRates(rate);
					}

					// The name and the sheet are appended together to keep their indexes aligned.
					countryNameList.add(rateSheet.getCountryName());
					rateSheets.add(rateSheet);
				}

				// The shown list is a copy, so filtering never changes rateSheets.
				searchedRateSheets = new ArrayList<>(rateSheets);
				adapter.updateRateSheet(searchedRateSheets);
				adapter.notifyDataSetChanged();

			} catch (Exception e) {
				Logger.error("Error Occurred while loading Rate Sheet : " + e);
			}
		}

		// The loader is dismissed whether parsing succeeded, failed, or the payload was null.
		LoaderManager.dismiss();
	}

	@Override
	public void onFailure(String error, int errorCode, int reqID) {
		Logger.method(this, "onFailure");
		Logger.error("Request ID : " + reqID + " ==> " + error);

		LoaderManager.dismiss();
	}

	@Override
	public void hideKeyboard() {
		VimoAppHelper.hideKeyboard(getVimoActivity(), searchBox);
	}

	@Override
	public void onClick(View view) {

		// The base screen handles action bar taps; the only other view registered here is the
		// clear button.
		if (isActionButtonEvent(view)) {
			return;
		}

		// Clearing the text fires onTextChanged with an empty key, which restores the full list
		// and hides the button.
		searchBox.setText("");
	}

	private void searchCountry(String key) {
		// An empty key shows every sheet again.
		if (key == null || key.length() == 0) {
			btnClear.setVisibility(View.INVISIBLE);
			searchedRateSheets = new ArrayList<>(rateSheets);
			adapter.updateRateSheet(searchedRateSheets);
			adapter.notifyDataSetChanged();

			return;
		}

		btnClear.setVisibility(View.VISIBLE);

		// Keep sheets whose country name starts with the search key
		searchedRateSheets = new ArrayList<>();
		for (int i = 0; i < countryNameList.size(); i++) {
			// Matches only at the start of the name, ignoring case: the key ca keeps Canada and
			// Cameroon but not Africa.
			if (countryNameList.get(i).toLowerCase().indexOf(key.toLowerCase()) == 0) {
				// Keeps the index inside rateSheets before reading from it.
				if (rateSheets.size() > i) {
					searchedRateSheets.add(rateSheets.get(i));
				}
			}
		}
		adapter.updateRateSheet(searchedRateSheets);
		adapter.notifyDataSetChanged();
	}
}
