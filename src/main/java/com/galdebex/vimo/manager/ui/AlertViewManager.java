/*
 * Shows one themed alert over the current activity and keeps it in the static dialog field, so any
 * caller can close it with dismiss. Each showing variant builds a fresh AlertDialog.Builder,
 * inflates the shared dialog_title and dialog_content layouts and applies the regular font through
 * ThemeManager. It then shows or hides the OK button and widens the close button according to its
 * arguments. The String and message-id overloads delegate to the six-argument variant, while the
 * int-resource and Activity variants build their dialogs themselves. Each new alert replaces the
 * field, so dismiss reaches only the most recent one.
 */
package com.galdebex.vimo.manager.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galdebex.vimo.R;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.AlertViewListener;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;

public class AlertViewManager {
	/**
	 * Set by each builder-based showAlert when builder.show() returns, and cleared by dismiss.
	 */
	public static AlertDialog dialog;

	public static void dismiss(){
		try {
			if(dialog!=null && dialog.isShowing()){
				dialog.dismiss();
			}
		}catch(Exception e){
			Logger.error("Alert view is already died");
		}finally {
			// Reset in finally, so the field is cleared even when dismissing throws, and a second
			// call does nothing.
			dialog = null;
		}
	}
	
	public static void showAlert(int message){
		showAlert(VimoAppHelper.getString(message));
	}
	
	public static void showAlert(String message){
		// The nulls select the defaults: the alert string as title, no OK button, a full-width
		// close button, and a cancellable dialog.
		showAlert(null, null, message, null, null);
	} 
	
	public static void showAlert(AlertViewListener listener, String title, String message, String button1, String button2){
		showAlert(listener, title, message, button1, button2, true);
	}
	
	public static void showAlert(final AlertViewListener alertListener, String title, String message, String button1, String button2, boolean cancellable){
		Logger.message("AlertViewmanager :: showAlert :: listener, title, message, button1, 2, bool");
		// The cast requires the current activity to be a VimoBaseActivity; any other activity type
		// makes this line throw ClassCastException.
		VimoBaseActivity activity = (VimoBaseActivity) ViMoNetApplication.getApplication().getCurrentActivity();
		// Without an activity there is no window to attach to, so the call shows nothing and
		// leaves dialog unchanged.
		if(activity==null || activity.getApplicationContext()==null){
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(cancellable);
		
		TextView titleView = (TextView) View.inflate(activity, R.layout.dialog_title, null);
		ThemeManager.getManager().setRegularFont(titleView);
		builder.setCustomTitle(titleView);
		if(title==null){
			titleView.setText(R.string.alert);
		}else{
			titleView.setText(title);
		}
		
		LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.dialog_content, null);
		builder.setView(layout);
		
		TextView msgView;
		msgView = (TextView) layout.findViewById(R.id.lblMessage);
		msgView.setText(message);
		ThemeManager.getManager().setRegularFont(msgView);
		
		if(button1!=null){
			Button btnOk = (Button) layout.findViewById(R.id.btnOk);
			ThemeManager.getManager().setRegularFont(btnOk);
			btnOk.setText(button1);
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With a listener, OK does not close the alert; it stays open until the
					// listener calls AlertViewManager.dismiss.
					if(alertListener!=null){
						alertListener.alertViewOkClicked();
					}else{
						AlertViewManager.dismiss();
					}
				}
			});
		}
		Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
		ThemeManager.getManager().setRegularFont(btnCancel);
		if(button1==null){
			Button btnOk = (Button) layout.findViewById(R.id.btnOk);
			btnOk.setVisibility(View.GONE);
			// The cast requires the close button's parent in dialog_content to be a LinearLayout;
			// MATCH_PARENT lets the lone button fill the row once OK is gone.
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) btnCancel.getLayoutParams();
			param.width = LinearLayout.LayoutParams.MATCH_PARENT;
			btnCancel.setLayoutParams(param);
		}
		if(button2==null){
			btnCancel.setText(R.string.alert_close);
		}else{
			btnCancel.setText(button2);
		}
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(alertListener!=null){
					alertListener.alertViewCancelClicked();
				}else{
					AlertViewManager.dismiss();
				}
			}
		});
		// builder.show() creates and shows the dialog in one call, and the returned instance is
		// what dismiss later closes.
		dialog = builder.show();
	}
	
	/**
	 * Takes string resource ids, with -1 meaning "use the default" for title and button2; this
	 * variant has no listener and no OK button.
	 */
	public static void showAlert(int title, int message, int button2){
		Logger.message("AlertViewmanager :: showAlert :: title, message, button");
		VimoBaseActivity activity = (VimoBaseActivity) ViMoNetApplication.getApplication().getCurrentActivity();
		if(activity==null || activity.getApplicationContext()==null){
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		TextView titleView = (TextView) View.inflate(activity, R.layout.dialog_title, null);
		ThemeManager.getManager().setRegularFont(titleView);
		builder.setCustomTitle(titleView);
		// For example, -1 gives the R.string.alert title, and any other value is used as a string
		// resource id.
		if(title==-1){
			titleView.setText(R.string.alert);
		}else{
			titleView.setText(title);
		}
		
		LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.dialog_content, null);
		builder.setView(layout);
		
		TextView msgView;
		msgView = (TextView) layout.findViewById(R.id.lblMessage);
		msgView.setText(message);
		ThemeManager.getManager().setRegularFont(msgView);
		
		Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
		ThemeManager.getManager().setRegularFont(btnCancel);
		Button btnOk = (Button) layout.findViewById(R.id.btnOk);
		btnOk.setVisibility(View.GONE);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) btnCancel.getLayoutParams();
		param.width = LinearLayout.LayoutParams.MATCH_PARENT;
		btnCancel.setLayoutParams(param);
		
		if(button2==-1){
			btnCancel.setText(R.string.alert_close);
		}else{
			// Only a custom button label locks the dialog so the user must press it; with -1 the
			// builder keeps its default cancellable setting.
			builder.setCancelable(false);
			btnCancel.setText(button2);
		}
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AlertViewManager.dismiss();
			}
		});
		dialog = builder.show();
	}
	
	public static void showAlert(String title, String message){
		Logger.message("AlertViewmanager :: showAlert :: title, message");
		// A null activity makes the next overload fall back to the application's current activity.
		showAlert((Activity) null, title, message);
	}
	
	/**
	 * Unlike the listener variant, this one accepts any Activity type without a cast and does not
	 * check the application context.
	 */
	public static void showAlert(Activity ownerActivity, String title, String message){
		Logger.message("AlertViewmanager :: showAlert :: activity, title, message");
		Activity activity = ownerActivity;
		if(activity==null){
			Logger.message("Getting activity reference from app helper");
			activity = ViMoNetApplication.getApplication().getCurrentActivity();
		}
		if(activity==null) {
            return;
        }
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		TextView titleView = (TextView) View.inflate(activity, R.layout.dialog_title, null);
		ThemeManager.getManager().setRegularFont(titleView);
		builder.setCustomTitle(titleView);
		if(title==null){
			titleView.setText(R.string.alert);
		}else{
			titleView.setText(title);
		}
		
		LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.dialog_content, null);
		builder.setView(layout);
		
		TextView msgView;
		msgView = (TextView) layout.findViewById(R.id.lblMessage);
		msgView.setText(message);
		ThemeManager.getManager().setRegularFont(msgView);
		
		Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
		ThemeManager.getManager().setRegularFont(btnCancel);
		// The close button is the only action, and pressing it goes through dismiss, which also
		// clears the static field.
		btnCancel.setText(R.string.alert_close);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AlertViewManager.dismiss();
			}
		});
		Button btnOk = (Button) layout.findViewById(R.id.btnOk);
		btnOk.setVisibility(View.GONE);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) btnCancel.getLayoutParams();
		param.width = LinearLayout.LayoutParams.MATCH_PARENT;
		btnCancel.setLayoutParams(param);
		
		dialog = builder.show();
	}
}
