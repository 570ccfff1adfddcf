/*
 * Shows a list picker in an AlertDialog and reports the tapped item to a PopupListener. Each
 * static show call closes the current popup, then creates a new PopupManager that holds the list,
 * the listener and the builder. It fills a vimo_listview with a PopupAdapter or a
 * MoreControlAdapter and stores the created dialog in the static field. The instance is the list's
 * item-click listener, so each popup keeps its own list and listener, while the static field holds
 * the latest dialog.
 */
package com.galdebex.vimo.manager.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galdebex.vimo.R;
import com.galdebex.vimo.popup.adapter.MoreControlAdapter;
import com.galdebex.vimo.popup.adapter.PopupAdapter;
import com.galdebex.vimo.utils.listener.PopupListener;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;

public class PopupManager implements AdapterView.OnItemClickListener{

	/**
	 * Raw list; items are handed to the listener untyped, exactly as the caller supplied them.
	 */
	public ArrayList list;
	public AlertDialog.Builder builder = null;
	public PopupListener listener;
	public static AlertDialog dialog;

	/**
	 * Static synchronized methods share the class lock, so dismiss and the static show calls do
	 * not interleave; the instance methods lock the instance instead.
	 */
	public static synchronized  void dismiss(){
		try {
			if(dialog!=null && dialog.isShowing()){
				dialog.dismiss();
			}
		}catch(Exception e){

			Logger.error("Popup is already died");
		}finally {
			dialog = null;
		}
	}
	
	private synchronized void initPopup(Activity activity, String title, ArrayList list){
		this.list = list;
		builder = new AlertDialog.Builder(activity);
		// With a null title, no custom title view is set and the builder's default header applies.
		if(title!=null){
			TextView titleView = (TextView) View.inflate(activity, R.layout.dialog_title, null);
			titleView.setText(title);
			ThemeManager.getManager().setRegularFont(titleView);
			builder.setCustomTitle(titleView);
		}
		
		ListView listView = (ListView) View.inflate(activity, R.layout.vimo_listview, null);
		listView.setAdapter(new PopupAdapter(activity, list));
		listView.setOnItemClickListener(this);
		builder.setView(listView);
	}

	private synchronized void initPopupWithDesc(Activity activity, String title, ArrayList list){
		this.list = list;
		builder = new AlertDialog.Builder(activity);
		if(title!=null){
			TextView titleView = (TextView) View.inflate(activity, R.layout.dialog_title, null);
			titleView.setText(title);
			ThemeManager.getManager().setRegularFont(titleView);
			builder.setCustomTitle(titleView);
		}

		ListView listView = (ListView) View.inflate(activity, R.layout.vimo_listview, null);
		// The only difference from initPopup is MoreControlAdapter, used for items that carry a
		// description.
		listView.setAdapter(new MoreControlAdapter(activity, list));
		listView.setOnItemClickListener(this);
		builder.setView(listView);
	}
	
	public static synchronized void showDetailPopup(Activity activity, String title, ArrayList list, PopupListener listener){
		// Order matters: the listener and builder must be set before showPopup, which reads
		// builder.
		PopupManager.dismiss();
		PopupManager manager = new PopupManager();
		manager.setListener(listener);
		manager.initPopupWithDesc(activity, title, list);
		manager.showPopup();
	}

	public static synchronized  void showPopup(Activity activity, String title, ArrayList list, PopupListener listener){
		PopupManager.dismiss();
		PopupManager manager = new PopupManager();
		manager.setListener(listener);
		manager.initPopup(activity, title, list);
		manager.showPopup();
	}

	/**
	 * position indexes this.list, so the adapter must show items in list order. The listener gets
	 * the item before the popup is closed through the static dialog.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(listener!=null){
			listener.onItemSelected(list.get(position), position);
		}
		dialog.dismiss();
	}
	
	public void setListener(PopupListener listener){
		this.listener = listener;
	}
	
	private synchronized void showPopup(){
		// create is used rather than show so the instance can be stored before it appears, letting
		// the static dismiss close it.
		dialog = builder.create();
		dialog.show();
	}
	
}
