/*
 * Keeps at most one non-cancellable ProgressDialog in a static field. Each showLoader closes the
 * previous loader, then builds a new one on the given activity with an optional title and a
 * message that defaults to the please_wait string. It then applies the regular font to the message
 * view.
 */
package com.galdebex.vimo.manager.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.brivovik.network.helper.Logger;

public class LoaderManager {
	public static ProgressDialog progressDialog;

	public static void dismiss() { 
		try {
			if (progressDialog != null) { 
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		}catch(Exception e){
			Logger.error("Unknown error occurred - removing progress dialog");
		}finally {
			progressDialog = null;
		}

	}
	
	public static void showLoader() {
		showLoader(null, null);
	}
	
	public static void showLoader(Activity activity,String title) {
		// The single string becomes the message; the title stays unset.
		showLoader(activity, null, title);
	}

	public static void showLoader(Activity activity,String title,String message) {
		if(activity==null) {
			Logger.error("Unable to show loader");
			return;
		}
		// The old loader is closed before the field is overwritten, so it is not left on screen
		// with nothing pointing at it.
		dismiss();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        if(title!=null){
        	progressDialog.setTitle(title);
        }
        if(message==null){
        	progressDialog.setMessage(activity.getString(R.string.please_wait));	
        }else{
        	progressDialog.setMessage(message);
        }
        // A finishing activity cannot host a new window, so the loader is built but not shown; it
        // is still stored, and dismiss clears it.
        if (!activity.isFinishing()) {
			progressDialog.show();
		}

		//set text font
		if(progressDialog != null) {
			// android.R.id.message is the ProgressDialog's own message view; it is null-checked
			// because it can be absent when the dialog was not shown.
			TextView messageView = (TextView) progressDialog.findViewById(android.R.id.message);
			if(messageView != null)
			ThemeManager.getManager().setRegularFont(messageView);
		}
    }
}
