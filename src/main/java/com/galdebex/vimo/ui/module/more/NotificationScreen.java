/*
 * Fetches the notification list for the user's plan from the server and shows it through
 * NotificationAdapter. Tapping a row opens an alert with the full message. notificationList also
 * serves as the load state: while it is null the adapter shows a loading row and onCreateView
 * sends the request. onSuccess replaces it with the received items, or with an empty list, and
 * hands it to the adapter. onFailure only logs and hides the loader, leaving it null so the next
 * onCreateView asks again.
 */
package com.galdebex.vimo.ui.module.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.model.info.NotificationItem;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;

public class NotificationScreen extends VimoBaseScreen implements AdapterView.OnItemClickListener, ConnectionListener {

	public NotificationAdapter adapter = null;
	public ArrayList<NotificationItem> notificationList = null;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The view and the adapter are built once; the adapter starts with the current list, which
		// may still be null.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.screen_notifications, container, false);

			initVimoActionBar();

			ListView list = contentView.findViewById(R.id.listView);

			adapter = new NotificationAdapter(getContext(), notificationList);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
		}

		// This check sits outside the contentView block, so returning to this screen before any
		// successful load sends the request again.
		if (notificationList == null) {

			LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));

			RequestParam param = VimoRequestParam.myParam();
			param.addParam("planId", VimoDataManager.getManager().getPlanId());

			// Passing this screen as the listener routes the reply to onSuccess or onFailure.
			VimoSocketNetwork.send(param, RequestID.ServiceNotificationList, this);
		}

		return contentView;
	}

	@Override
	public void onSuccess(Object response, int reqID) {
		Logger.method(this, "onSuccess");

		// The shared network helper turns the raw reply into the payload; a null payload is
		// treated as no notifications.
		Object retVal = VimoSocketNetwork.network().processServerResponse(response, this, reqID);

		if (retVal != null) {
			// Copies the items into a new list owned by this screen and its adapter.
			notificationList = new ArrayList<>((ArrayList<NotificationItem>) retVal);
		} else {
			notificationList = new ArrayList<>();
		}

		// The adapter gets the same list instance that onItemClick reads, so row positions line up
		// in both.
		adapter.setNotificationList(notificationList);
		adapter.notifyDataSetChanged();

		LoaderManager.dismiss();
	}

	@Override
	public void onFailure(String error, int errorCode, int reqID) {
		Logger.method(this, "onFailure");
		Logger.error("Request ID : " + reqID + " ==> " + error);

		// The loader is hidden on failure too; the list stays null, so the adapter keeps showing
		// the loading row.
		LoaderManager.dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Guards the status row: while the list is loading or empty, position 0 has no item behind
		// it.
		if (notificationList == null || notificationList.size() <= position) {
			return;
		}

		Logger.data("Notification :: " + notificationList.get(position));

		NotificationItem item = notificationList.get(position);

		// The message is rewritten the same way as in the adapter row, so the alert matches what
		// the row showed.
		if (item.getNumber() == null) {
			AlertViewManager.showAlert(item.getTitle(), item.getMsg());
		} else {
			ContactObject obj = ContactsManager.getManager().getContactByE164(item.getNumber());

			if (obj != null) {
				AlertViewManager.showAlert(item.getTitle(), item.getMsg().replace(item.getNumber(), obj.getName()));
			} else {
				String formattedNumber = ContactsManager.getManager().getFormattedNumber("+" + item.getNumber());

				AlertViewManager.showAlert(item.getTitle(), item.getMsg().replace(item.getNumber(), formattedNumber));
			}
		}
	}
}
