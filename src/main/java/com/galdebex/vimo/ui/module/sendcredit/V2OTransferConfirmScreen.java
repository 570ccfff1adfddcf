/*
 * Shows the destination number, its country and operator, and a radio-style list of credit amounts
 * for a transfer, then passes the chosen product and a filtered set of payment options to the
 * payment screen. onCreateView reads the number and a ThirdPartyOption from the arguments. If the
 * caller gave a provider index, that operator's products are fetched over the socket. Otherwise
 * the provider matching the option's provider code is selected and the option's own products are
 * shown. productList, productRows and selectedProduct are shared by showProductList,
 * updateSelection and alertViewOkClicked, and their indexes must stay aligned.
 */
package com.galdebex.vimo.ui.module.sendcredit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.PopupManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.didnumber.SelectedInfo;
import com.galdebex.vimo.model.sendcredit.CreditProduct;
import com.galdebex.vimo.model.sendcredit.Product;
import com.galdebex.vimo.model.sendcredit.Provider;
import com.galdebex.vimo.model.sendcredit.ThirdPartyOption;
import com.galdebex.vimo.model.sendcredit.V2OTransfer;
import com.galdebex.vimo.model.services.CountryInfo;
import com.galdebex.vimo.model.services.PaymentOption;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.module.payment.PaymentScreen;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.galdebex.vimo.utils.listener.BalanceListener;
import com.galdebex.vimo.utils.listener.PopupListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;
import java.util.Locale;

public class V2OTransferConfirmScreen extends VimoBaseScreen implements AlertViewListener, ConnectionListener, BalanceListener, PopupListener
{
	/**
	 * Kept from onCreateView so showProductList can inflate rows later, including when it is
	 * called from onSuccess.
	 */
	public LayoutInflater inflater = null;
	public ViewGroup container = null;
	public TextView lblCurrentBalance = null;
	public LinearLayout priceListView = null;
	/**
	 * One row per entry of productList, in the same order; separators are added to priceListView
	 * but not here.
	 */
	public ArrayList<LinearLayout> productRows = new ArrayList<LinearLayout>();
	public ArrayList<Product> productList = new ArrayList<Product>();
	public ArrayList<PaymentOption> paymentOptions = new ArrayList<PaymentOption>();
	public ThirdPartyOption thirdPartyOption;
	public CountryInfo countryInfo = null;
	/**
	 * Index into thirdPartyOption.getProviders(); stays -1 until an operator is chosen, and
	 * alertViewOkClicked refuses to continue while it is -1.
	 */
	public int selectedProvider = -1;
	/**
	 * -1 means no amount is chosen; with -1 the Next button does nothing.
	 */
	public int selectedProduct = -1;

	public V2OTransferConfirmScreen()
	{
		screenName = "V2OTransferConfirmScreen";
	}

	@Override public void onClick(View view)
	{
		// Edit returns to the number entry, and Next calls alertViewOkClicked directly rather than
		// through an alert.
		if(isActionButtonEvent(view))
			return;

		int id = view.getId();
		if(id == R.id.btnEdit)
		{
			getVimoActivity().goBack();
		}
		else if(id == R.id.btnNext)
		{
			// Both lists must hold the index, because the confirm step reads productList at
			// selectedProduct and the radio rows come from productRows.
			if(selectedProduct >= 0 && productRows.size() > selectedProduct && productList.size() > selectedProduct)
				alertViewOkClicked();
		}
		else if(id == R.id.countryName)
		{
			// The countryName click listener is only set when thirdPartyOption is non-null; the
			// popup reports the choice back through onItemSelected.
			PopupManager.showPopup(getVimoActivity(), VimoAppHelper.getString(R.string.v2otcs_choose_operator), thirdPartyOption.getProviders(), this);
		}
		else
		{
			// Price list rows carry their index as tag
			selectedProduct = Integer.parseInt("" + view.getTag());
			updateSelection();
		}
	}

	@Nullable
	@Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		this.inflater = inflater;
		this.container = container;

		// contentView survives returning from the back stack, so the views are built once, while
		// showProductList below still runs on every call.
		if(contentView == null)
		{
			contentView = inflater.inflate(R.layout.screen_v2o_transfer_confirm, container, false);

			initVimoActionBar();

			lblCurrentBalance = contentView.findViewById(R.id.lblCurrentBalance);
			// Fills the label from the cached balance at once; later changes arrive through
			// didBalanceUpdated.
			didBalanceUpdated(VimoDataManager.getManager().getMyBalance());
			ThemeManager.getManager().setRegularFont(lblCurrentBalance);

			TextView mobileNumber = contentView.findViewById(R.id.mobileNumber);
			ThemeManager.getManager().setRegularFont(mobileNumber);
			// The argument holds the number without '+'; it is added for display and for the ISO
			// lookup, and stripped again in alertViewOkClicked.
			String number = "+" + getArguments().getString("number");
			mobileNumber.setText( number );

			thirdPartyOption = getArguments().getParcelable("option");
			int providerIndex = -1;
			if(getArguments().containsKey("provider"))
				providerIndex = getArguments().getInt("provider");

			TextView btnEdit = contentView.findViewById(R.id.btnEdit);
			ThemeManager.getManager().setRegularFont(btnEdit);
			btnEdit.setOnClickListener(this);

			TextView countryName = contentView.findViewById(R.id.countryName);
			ThemeManager.getManager().setRegularFont(countryName);
			// The country list is loaded before findCountry looks up the ISO code.
			VimoDataManager.getManager().loadCountryList();
			String isoCountryCode = ContactsManager.getManager().getIsoCode(number);
			countryInfo = VimoDataManager.getManager().findCountry(isoCountryCode);
			if(countryInfo != null)
			{
				countryName.setText(countryInfo.getCountryName());
			}
			else
			{
				countryName.setText(R.string.empty);
			}

			if(thirdPartyOption != null)
			{
				if(providerIndex >= 0)
				{
					// Passing a non-null Provider makes onItemSelected clear the list and fetch
					// that operator's products.
					onItemSelected(thirdPartyOption.getProviders().get(providerIndex), providerIndex);
				}
				else
				{
					String providerCode = thirdPartyOption.getProviderCode();
					if(providerCode != null)
					{
						for (int i = 0; i < thirdPartyOption.getProviders().size(); i++)
						{
							Provider provider = thirdPartyOption.getProviders().get(i);
							if(provider.getProviderCode().equalsIgnoreCase(providerCode))
							{
								// A null object only sets selectedProvider and the label and sends
								// no request, because the option already carries the products.
								onItemSelected(null, i);
								break;
							}
						}
					}

					if(thirdPartyOption.getProducts() != null)
						productList = new ArrayList<>(thirdPartyOption.getProducts());

					if(thirdPartyOption.getPaymentOptions() != null)
						paymentOptions = new ArrayList<PaymentOption>(thirdPartyOption.getPaymentOptions());
				}

				countryName.setOnClickListener(this);
			}

			if(productList == null)
				productList = new ArrayList<>();

			// The flag drawable is named "_" plus the lowercase ISO code, e.g. "IN" gives "_in";
			// getIdentifier returns 0 when no such drawable exists.
			int identifier = getContext().getResources().getIdentifier("_" + isoCountryCode.toLowerCase(Locale.ENGLISH), "drawable", getContext().getPackageName());
			ImageView countryFlag = contentView.findViewById(R.id.countryFlag);
			countryFlag.setImageResource(identifier);

			priceListView = contentView.findViewById(R.id.priceListView);

			Button btnNext = contentView.findViewById(R.id.btnNext);
			ThemeManager.getManager().setRegularFont(btnNext);
			btnNext.setOnClickListener(this);
		}

		showProductList();

		return contentView;
	}

	@Override public void onStart()
	{
		super.onStart();

		SyncServiceManager.getManager().addListener(this);
	}

	@Override public void onStop()
	{
		super.onStop();

		SyncServiceManager.getManager().removeListener(this);
	}

	/**
	 * Only replies to ServiceTransferProducts are used; a null result there gives empty product
	 * and payment lists.
	 */
	@Override public void onSuccess(Object result, int requestId)
	{
		Logger.method(this, "onSuccess");
		result = VimoSocketNetwork.network().processServerResponse(result, this, requestId);
		LoaderManager.dismiss();
		if(result == null)
			Logger.error("v2o transfer confirmation :: Received invalid response");

		if(requestId == RequestID.ServiceTransferProducts.myReqId())
		{
			CreditProduct creditProduct = (CreditProduct) result;
			if(creditProduct != null && creditProduct.getProducts() != null)
				productList = new ArrayList<>(creditProduct.getProducts());
			else
				productList = new ArrayList<>();

			if(creditProduct != null && creditProduct.getPaymentOptions() != null)
				paymentOptions = new ArrayList<PaymentOption>(creditProduct.getPaymentOptions());
			else
				paymentOptions = new ArrayList<>();

			// The reply can arrive after the screen has left its activity, so rows are only built
			// while it is attached.
			if(getActivity() != null)
				showProductList();
			else
				Logger.error("V2o transfer screen is not active");
		}
		else
		{
			Logger.error("Something wrong!.. Request id implementation is not available here " + requestId);
		}
	}

	/**
	 * Also reached from alertViewOkClicked with placeholder codes; when there is nothing to choose
	 * from, the screen closes after the alert.
	 */
	@Override public void onFailure(String message, int errorCode, int requestId)
	{
		Logger.method(this, "onFailure");
		Logger.error("Request ID : " + requestId + " ==> " + message);
		LoaderManager.dismiss();
		AlertViewManager.showAlert(message);

		if(productList.size() == 0 && getVimoActivity() != null)
			getVimoActivity().goBack();
	}

	/**
	 * Rebuilds every row from productList; each row is followed by a 3 px separator view, so
	 * priceListView holds two children per product while productRows holds one.
	 */
	private void showProductList()
	{
		Logger.method(this, "showProductList");
		if(priceListView != null)
		{
			if(priceListView.getChildCount() > 0)
				priceListView.removeAllViews();
			// Clearing productRows with the views keeps its indexes in step with productList.
			productRows.clear();


			LinearLayout itemView;
			int index = 0;
			for (Product product : productList)
			{
				itemView = (LinearLayout) inflater.inflate(R.layout.list_transfer_credit_item, container, false);

				ImageView imgView = itemView.findViewById(R.id.radioButton);
				imgView.setImageResource(R.drawable.radio_off);

				TextView priceInfo = itemView.findViewById(R.id.priceInfo);
				ThemeManager.getManager().setRegularFont(priceInfo);
				// Inserts a space after each occurrence of the currency code in the formatted
				// amount, e.g. "EUR5" becomes "EUR 5".
				priceInfo.setText(VimoDataManager.getManager().getCostWithCurrency(product.getCreditAmount(), product.getCreditCurrency()).replace(product.getCreditCurrency(), product.getCreditCurrency() + " "));
				itemView.setTag("" + index++);
				itemView.setOnClickListener(this);
				priceListView.addView(itemView);
				productRows.add(itemView);

				View seperator = new View(getContext());
				seperator.setBackgroundResource(R.color.seperator_color);
				seperator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));
				priceListView.addView(seperator);
			}
			// Reapplies selectedProduct, so a choice survives a rebuild while it is still in
			// range.
			updateSelection();
		}
	}

	/**
	 * With selectedProduct at -1 the check passes and every radio is set off; an index past either
	 * list leaves the radios unchanged and only logs.
	 */
	private void updateSelection()
	{
		Logger.method(this, "updateSelection");
		if(productRows.size() > selectedProduct && productList.size() > selectedProduct)
		{
			ImageView imgView;
			for (int index = 0; index < productRows.size(); index++)
			{
				imgView = productRows.get(index).findViewById(R.id.radioButton);
				if(index == selectedProduct)
				{
					imgView.setImageResource(R.drawable.radio_on);
				}
				else
				{
					imgView.setImageResource(R.drawable.radio_off);
				}
			}
		}
		else
		{
			Logger.error("Tried to update invalid selection");
		}
	}

	@Override public void didBalanceUpdated(String balance)
	{
		if(lblCurrentBalance != null)
			lblCurrentBalance.setText(VimoDataManager.getManager().getCost(balance));
	}

	/**
	 * Builds the V2OTransfer from the option, the displayed number, the selected provider and the
	 * selected product.
	 */
	@Override public void alertViewOkClicked()
	{
		Logger.message("V2OTransferConfirmScreen :: User confirmed to transfer");
		AlertViewManager.dismiss();

		// Any failure here goes through onFailure, which shows the message and leaves the screen
		// when productList is empty.
		if(thirdPartyOption == null || selectedProvider <= -1 || thirdPartyOption.getProviders().size() <= selectedProvider)
		{
			onFailure(VimoAppHelper.getString(R.string.please_try_again_later), -11111111, -11111111);
			return;
		}


		TextView mobileNumber = contentView.findViewById(R.id.mobileNumber);
		// Reads the number back from the label and removes the '+' added in onCreateView.
		String number = mobileNumber.getText().toString();
		number = number.replace("+", "");
		Logger.message("V2OTransferConfirmScreen :: Trying to transfer credit to " + number);

		Product product = productList.get(selectedProduct);

		PaymentScreen paymentScreen = new PaymentScreen();

		V2OTransfer v2OTransfer = new V2OTransfer();
		v2OTransfer.setReceiverCountryCode(thirdPartyOption.getReceiverCountryCode());
		v2OTransfer.setPhoneNumber(number);
		v2OTransfer.setProvider(thirdPartyOption.getProviders().get(selectedProvider));
		v2OTransfer.setProduct(product);

		Bundle bundle = new Bundle();

		// This local list shadows the field. Products with a balance drop "voucher" options, and
		// the others drop "mainbalance", e.g. a product without a balance keeps voucher but not
		// mainbalance.
		ArrayList<PaymentOption> paymentOptions = new ArrayList<PaymentOption>();
		for (PaymentOption paymentOption : this.paymentOptions)
		{
			if(!product.isHasBalance())
			{
				if(!paymentOption.getType().equals("mainbalance"))
					paymentOptions.add(paymentOption);
			}
			else
			{
				if(!paymentOption.getType().equals("voucher"))
					paymentOptions.add(paymentOption);
			}
		}


		SelectedInfo selectedInfo = new SelectedInfo();
		// The request id travels with the transfer so the payment screen knows which service it is
		// paying for.
		selectedInfo.setRequestId(RequestID.ServiceTransferFund);
		selectedInfo.setTransfer(v2OTransfer);
		selectedInfo.setPaymentOptions(paymentOptions);
		bundle.putParcelable("service", selectedInfo);
		paymentScreen.setArguments(bundle);

		addScreen(paymentScreen);
	}

	@Override public void alertViewCancelClicked()
	{
		Logger.message("User canceled the transaction");
		AlertViewManager.dismiss();
	}

	/**
	 * The label shows "country, operator", or only the operator when the country is unknown.
	 */
	@Override public void onItemSelected(Object object, int selectedIndex)
	{
		selectedProvider = selectedIndex;
		TextView countryName = contentView.findViewById(R.id.countryName);
		Provider provider = thirdPartyOption.getProviders().get(selectedProvider);
		countryName.setText(countryInfo == null ? provider.getName() : countryInfo.getCountryName() + ", " + provider.getName());

		if(object != null)
		{
			// Resets the selection and shows an empty list, with a loader, until onSuccess brings
			// the new operator's products.
			selectedProduct = -1;

			productList.clear();
			paymentOptions.clear();
			showProductList();
			LoaderManager.showLoader(getVimoActivity(), null);
			RequestParam requestParam = VimoRequestParam.myParam();
			requestParam.addParam("providerCode", provider.getProviderCode());
			VimoSocketNetwork.send(requestParam, RequestID.ServiceTransferProducts, this);
		}
	}
}
