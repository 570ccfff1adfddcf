/*
 * Handles Firebase Cloud Messaging callbacks. Messages that carry data are handed to
 * NotificationManager. A token refresh fetches the current instance ID token and saves it, on a
 * background thread, both in a SharedPreferences file and through PreferenceManager, each under
 * the key deviceToken. Task removal is only logged.
 */
package com.galdebex.vimo.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;

public class VimoFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Logger.method(this, "onMessageReceived :: Firebase data :: " + remoteMessage.getData());
		// Messages with an empty data map are logged and go no further.
		if (remoteMessage.getData().size() > 0) {
			Logger.data("Message received from :: " + remoteMessage.getFrom());
			NotificationManager.getManager().processRemoteNotification(remoteMessage);
		}
	}

	@Override
	public void onNewToken(@NonNull String s) {
		super.onNewToken(s);
		FirebaseApp.initializeApp(this);
		// The token argument s is not stored. The current token is fetched from
		// FirebaseInstanceId, and the success and failure listeners are attached to two separate
		// getInstanceId calls.
		FirebaseInstanceId.getInstance().getInstanceId()
			.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
				@Override
				public void onSuccess(InstanceIdResult instanceIdResult) {
					final String token = instanceIdResult.getToken();
					Logger.data("FirebaseMessaging Service :: Refreshed token received");
					// A new thread writes the same token to the deviceToken preferences file, with
					// apply, and to PreferenceManager, so both stores hold the same value.
					Thread thread = new Thread(){
						@Override
						public void run() {
							SharedPreferences dPref = ViMoNetApplication.getApplication().getSharedPreferences("deviceToken", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = dPref.edit();
							edit.putString("deviceToken",token);
							edit.apply();
							PreferenceManager.getPreference().addPreference("deviceToken",token);
						}
					};
					thread.start();
				}
			});
		// A failure is only printed and logged, so any previously stored token stays as it was.
		FirebaseInstanceId.getInstance().getInstanceId().addOnFailureListener(new OnFailureListener(){
			@Override
			public void onFailure(@NonNull Exception e) {
				e.printStackTrace();
				Logger.error("FirebaseMessaging Service :: Error :: " + e.getMessage());
			}
		});
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Logger.method(this, "onTaskRemoved");
	}

}
