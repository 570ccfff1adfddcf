/*
 * Lists contacts in a ListView from its own contacts list rather than from ArrayAdapter's storage.
 * getCount and getView both read that list, and setList swaps it out. getView inflates a row or
 * reuses a recycled one, and keeps the row's avatar and name views in a ViewHolder stored as the
 * view's tag. After setList the caller must call notifyDataSetChanged for the rows to refresh.
 */
package com.brivovik.contacts;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brivovik.contacts.model.ContactObject;

import java.util.ArrayList;

public class ContactMainAdapter extends ArrayAdapter {

	public ArrayList<ContactObject> contacts;
	public LayoutInflater inflater;
	public int itemLayoutId;

	/**
	 * Holds a row's child views so that a recycled row skips findViewById.
	 */
	public class ViewHolder {
		public ImageView avatarView;
		public TextView nameView;
	}

	public ContactMainAdapter(Context context, ArrayList<ContactObject> list) {
		// The resource passed is 0 because getView inflates itemLayoutId itself.
		super(context, 0);
		this.contacts = list;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.itemLayoutId = R.layout.list_contact_item;
	}

	/*
Returns count of list item
*/
	@Override
	public int getCount() {
		// A null list yields zero rows, so the adapter can be built before any contacts have
		// loaded.
		return (contacts != null) ? contacts.size() : 0;
	}

	/*
	Returns the item view corresponding to position of the list
	 */
	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup viewGroup) {
		// An ViewHolder object stores each list-item's view
		ViewHolder view = null;
		// Check if the given view can be reused
		if (convertView == null || convertView.getTag() == null || !(convertView instanceof RelativeLayout)) {
			// A fresh row is inflated when there is nothing to recycle, the view has no holder
			// tag, or it is not a RelativeLayout.
			convertView = inflater.inflate(this.itemLayoutId, viewGroup, false);
			view = new ViewHolder();
			view.avatarView = convertView.findViewById(R.id.avatarImage);
			view.nameView = convertView.findViewById(R.id.name);
			convertView.setTag(view);
		}
		else {
			view = (ViewHolder) convertView.getTag();
		}
		// Get object
		ContactObject object = this.contacts.get(position);
		view.nameView.setText(object.getName());

		// Set avatar
		if (object.getPhotoUri() != null && !object.getPhotoUri().equals("")) {
			view.avatarView.setImageURI(Uri.parse(object.getPhotoUri()));
			// If the URI could not be loaded, the ImageView is left with no drawable, so the
			// default avatar is used instead.
			if (view.avatarView.getDrawable() == null) {
				view.avatarView.setImageResource(R.drawable.avatar_large);
			}
		} else{
			view.avatarView.setImageResource(R.drawable.avatar_large);
		}

		// return the view
		return convertView;
	}

	public void setList(ArrayList<ContactObject> list){
		// Does not notify the list view, so the caller calls notifyDataSetChanged, as
		// ContactsMainActivity does.
		this.contacts = list;
	}
}
