/*
 * Shows a non-cancellable confirmation dialog with a title, a message and a single dismiss button.
 * It is built on a plain Dialog with the RegConfirmDialog style and the dialog_confirmation_alert
 * layout. The int overload takes string resource ids for title and message, and the String
 * overloads take text. In every overload, -1 for button or color keeps the layout's own label or
 * text colour. No reference to the dialog is kept outside its click handler, so only its own
 * button closes it.
 */
package com.galdebex.vimo.manager.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.utils.listener.ConfirmationAlertListener;
import com.brivovik.network.helper.Logger;

public class ConfirmationAlert {

	public static void showConfirmation(Activity activity, final ConfirmationAlertListener confirmListener, int title, int message){
		// Passing -1 for button and color keeps the layout's default label and message colour.
		showConfirmation(activity, confirmListener, title, message, -1, -1);
	}
	
	public static void showConfirmation(final Activity activity, final ConfirmationAlertListener confirmListener, int title, int message, int button, int color){
		Logger.method(ConfirmationAlert.class, "showConfirmation");
		final Dialog dialog = new Dialog(activity, R.style.RegConfirmDialog);
		// Back press does not close it, so the button is the only way out and the listener always
		// hears about the close.
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_confirmation_alert);
		
		TextView titleView = (TextView) dialog.findViewById(R.id.lblConfirmationTitle);
		titleView.setText(title);
		ThemeManager.getManager().setBoldFont(titleView);
		TextView msgView = (TextView) dialog.findViewById(R.id.lblConfirmationMessage);
		msgView.setText(message);
		// color is a colour resource id handed to ThemeManager, not a packed colour value.
		if(color!=-1){
			ThemeManager.getManager().setResourceTextColor(msgView, color);
		}
		ThemeManager.getManager().setRegularFont(msgView);
		Button btnOk = (Button) dialog.findViewById(R.id.btnDismiss);
		if(button!=-1){
			btnOk.setText(button);
		}
		ThemeManager.getManager().setRegularFont(btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is notified before the dialog closes, and the dialog closes whether
				// or not a listener was given.
				if(confirmListener!=null){
					confirmListener.dismissConfirmationAlert();
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	public static void showConfirmation(final Activity activity, final ConfirmationAlertListener confirmListener, String title, String message, int button, int color){
		// With bold false the message gets the regular font, matching the int overload.
		showConfirmation(activity, confirmListener, title, message, button, color, false);
	}
	
	public static void showConfirmation(final Activity activity, final ConfirmationAlertListener confirmListener, String title, String message, int button, int color, boolean bold){
		Logger.method(ConfirmationAlert.class, "showConfirmation");
		final Dialog dialog = new Dialog(activity, R.style.RegConfirmDialog);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_confirmation_alert);
		
		TextView titleView = (TextView) dialog.findViewById(R.id.lblConfirmationTitle);
		titleView.setText(title);
		ThemeManager.getManager().setBoldFont(titleView);
		TextView msgView = (TextView) dialog.findViewById(R.id.lblConfirmationMessage);
		msgView.setText(message);
		if(color!=-1){
			ThemeManager.getManager().setResourceTextColor(msgView, color);
		}
		// bold affects only the message; the title is always bold.
		if(bold){
			ThemeManager.getManager().setBoldFont(msgView);
		}else{
			ThemeManager.getManager().setRegularFont(msgView);
		}
		Button btnOk = (Button) dialog.findViewById(R.id.btnDismiss);
		if(button!=-1){
			btnOk.setText(button);
		}
		ThemeManager.getManager().setRegularFont(btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(confirmListener!=null){
					confirmListener.dismissConfirmationAlert();
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}



}
