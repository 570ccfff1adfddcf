/*
 * Feeds a list view with notification rows, or with a single status row while the list is unloaded
 * or empty. A null list shows a loading message and an empty list shows a no-notifications
 * message; both use the same one-row count. For real items it fills title, message and date
 * through a cached holder, and rewrites any phone number in the message as a contact name or a
 * formatted number. The owning screen swaps the list in with setNotificationList and then has to
 * call notifyDataSetChanged.
 */
package com.galdebex.vimo.ui.module.more;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.info.NotificationItem;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactObject;

import java.util.ArrayList;

public class NotificationAdapter extends ArrayAdapter {

	public ArrayList<NotificationItem> notificationList = null;
	public LayoutInflater inflater = null;

	public NotificationAdapter(Context context, ArrayList<NotificationItem> notificationList) {
		super(context, 0);

		this.notificationList = notificationList;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Returns 1 rather than 0 for a null or empty list, so the list view still asks for one
		// row, which getView turns into the status message.
		if (notificationList == null || notificationList.size() == 0) {
			return 1;
		}

		return notificationList.size();
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {

		if (notificationList == null || notificationList.size() == 0) {
			// Status row: loading or empty-list message
			if (convertView == null || convertView instanceof TextView == false) {
				// A recycled convertView is reused only when it is already the status TextView; an
				// earlier item row is replaced.
				convertView = inflater.inflate(R.layout.list_status_message_item, parent, false);
				ThemeManager.getManager().setRegularFont(convertView);
			}

			// null means the data has not arrived yet; an empty list means it arrived with no
			// entries.
			if (notificationList == null) {
				((TextView) convertView).setText(R.string.cls_loading);
			} else {
				((TextView) convertView).setText(R.string.nls_no_notifications);
			}

			((TextView) convertView).setGravity(Gravity.CENTER);
			return convertView;
		}

		NotificationViewHolder holder = null;
		// A TextView here is the old status row, which carries no holder tag, so it is replaced by
		// a freshly inflated item row.
		if (convertView == null || convertView instanceof TextView) {
			holder = new NotificationViewHolder();

			convertView = inflater.inflate(R.layout.list_notification_item, parent, false);
			holder.title = convertView.findViewById(R.id.title);
			holder.message = convertView.findViewById(R.id.message);
			holder.dateTime = convertView.findViewById(R.id.dateTime);

			ThemeManager.getManager().setRegularFont(holder.title);
			ThemeManager.getManager().setRegularFont(holder.message);
			ThemeManager.getManager().setRegularFont(holder.dateTime);
			// The holder rides on the row's tag so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (NotificationViewHolder) convertView.getTag();
		}

		final NotificationItem item = notificationList.get(position);

		holder.title.setText(item.getTitle());
		// With a number, each occurrence of it in the message is replaced by the matching
		// contact's name when the E.164 lookup finds one. Otherwise it is replaced by the
		// formatter's output for the number with a plus prepended, e.g. 12345 is formatted as
		// +12345.
		if (item.getNumber() == null) {
			holder.message.setText(item.getMsg());
		} else {
			ContactObject obj = ContactsManager.getManager().getContactByE164(item.getNumber());

			if (obj != null) {
				holder.message.setText(item.getMsg().replace(item.getNumber(), obj.getName()));
			} else {
				String formattedNumber = ContactsManager.getManager().getFormattedNumber("+" + item.getNumber());

				holder.message.setText(item.getMsg().replace(item.getNumber(),formattedNumber));
			}
		}

		// The stored timestamp is multiplied by 1000.0 before formatting, so a stored 5 reaches
		// the formatter as 5000.0.
		holder.dateTime.setText(VimoDataManager.getManager().getFormattedDate(item.getTimeStamp() * 1000.0));

		return convertView;
	}

	/**
	 * Only replaces the reference; the caller triggers the redraw.
	 */
	public void setNotificationList(ArrayList<NotificationItem> notificationList) {
		this.notificationList = notificationList;
	}

	public class NotificationViewHolder {
		public TextView title;
		public TextView message;
		public TextView dateTime;
	}
}
