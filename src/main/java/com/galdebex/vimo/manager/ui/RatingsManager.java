/*
 * Asks the user to rate a finished call and sends the rating to the server. showAlert builds a
 * non-cancellable dialog with a rating bar and a review field for the payload's callId. It closes
 * any other rating dialogs and records the new one in dialogStack under that callId. Submit with a
 * rating above zero creates a RatingsManager, whose constructor sends the callId, review and star
 * count through VimoSocketNetwork with itself as ConnectionListener. The dialog for that callId
 * then closes; Cancel only closes it. Both network callbacks are empty, so the request's outcome
 * is not reported to the user.
 */
package com.galdebex.vimo.manager.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galdebex.vimo.R;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import java.util.HashMap;
import java.util.Map;

public class RatingsManager implements ConnectionListener {
	/**
	 * Open rating dialogs keyed by callId; showAlert clears all entries before adding one, so it
	 * holds at most one after each showAlert.
	 */
	public static Map<String, AlertDialog> dialogStack = new HashMap<>();

	public static void dismiss(){
		for(String key : dialogStack.keySet()){
			dismiss(key);
		}
	}
	
	public static void showAlert(final Map<String, String> payload){
		// The payload supplies the callId used as the dialog key and the request's call
		// identifier.
		if(payload==null){
			Logger.error("Received invalid payload to show rating view");
			return;
		}
		final VimoBaseActivity activity = VimoAppHelper.getHelper().getActivity();
		// Rating prompts are shown only while DashboardActivity reports itself active.
		if(activity==null || !DashboardActivity.isActive){
			Logger.error("Activity reference is not available or activity is not active");
			return;
		}
		
		// A repeat prompt for the same call is ignored while its dialog is open; a missing callId
		// yields a null key, which HashMap also accepts.
		if(dialogStack.containsKey(payload.get("callId"))){
			Logger.error("Already showing the alert to get rating for this callId");
			return;
		}
		// Closes rating dialogs for other calls, so only the new one remains on screen.
		dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		
		TextView title = (TextView) View.inflate(activity, R.layout.dialog_title, null);
		ThemeManager.getManager().setRegularFont(title);
		builder.setCustomTitle(title);
		title.setText(R.string.ra_rate_call_quality);
		
		LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.dialog_ratings, null);
		builder.setView(layout);
		
		final RatingBar ratingBar = ((RatingBar)layout.findViewById(R.id.callRating));
		final EditText reviewField = (EditText) layout.findViewById(R.id.callReview);
		ThemeManager.getManager().setRegularFont(reviewField);
		Button btnSubmit = (Button) layout.findViewById(R.id.btnSubmit);
		// The callId travels on each button's tag, so the click handlers read it from the view.
		btnSubmit.setTag(payload.get("callId"));
		ThemeManager.getManager().setRegularFont(btnSubmit);
		btnSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A zero rating makes Submit do nothing, and the dialog stays open until stars are
				// chosen or Cancel is pressed.
				if(ratingBar.getRating()>0){
					VimoAppHelper.hideKeyboard(activity, reviewField);
					// The cast truncates a fractional rating, for example 3.5 is sent as 3; the
					// constructor sends the request at once.
					new RatingsManager((String)v.getTag(), reviewField.getText().toString(), (int)ratingBar.getRating());
					RatingsManager.dismiss((String)v.getTag());
				}
			}
		});
		Button btnCancel = (Button) layout.findViewById(R.id.btnCancel);
		ThemeManager.getManager().setRegularFont(btnCancel);
		btnCancel.setTag(payload.get("callId"));
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VimoAppHelper.hideKeyboard(activity, reviewField);
				RatingsManager.dismiss((String)v.getTag());
			}
		});
		AlertDialog dialog = builder.show();
		// The dialog is stored only after it is shown, under the same callId the buttons carry.
		dialogStack.put(payload.get("callId"), dialog);
	}
	
	/**
	 * Creating the object is what sends the ServiceUpdateRatings request; the instance is passed
	 * as the response listener.
	 */
	public RatingsManager(String callId, String message, int stars){
		RequestParam param = VimoRequestParam.myParam();
		param.addParam("callId", callId);
		param.addParam("review", message);
		param.addParam("rating", stars);
		VimoSocketNetwork.send(param, RequestID.ServiceUpdateRatings, this);
	}

	@Override
	public void onSuccess(Object object,int requestId) {
	}

	@Override
	public void onFailure(String message, int code, int request) {
		
	}
	
	/**
	 * A non-null callId closes and removes only that entry, and the entry is removed in finally
	 * even if closing throws; a null callId closes every stored dialog and clears the map.
	 */
	public static void dismiss(String callId){
		if(callId!=null){
			try {
                Dialog dialog = dialogStack.get(callId);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }catch(Exception e){
				Logger.error("Aler view is already died");
			}finally {
				dialogStack.remove(callId);
			}
		}else{
			try{
                for (String key : dialogStack.keySet()) {
                    Dialog dialog = dialogStack.get(key);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }catch (Exception e){
                Logger.error("Rating view is already died");
            }finally {
                dialogStack.clear();
            }
		}
		
	}
}
