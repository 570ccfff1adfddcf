/*
 * Overlays an in-call keypad on a FrameLayout root: it inflates the keypad layout once and hides
 * the dialpad's call button. It embeds a DialpadControl whose key presses it forwards to
 * CallControlListener.onNumberClicked. Taps on the end-call button and the avatar go to the same
 * listener, and updateInfo shows the contact photo or a default avatar.
 */
package com.galdebex.vimo.ui.controls;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.ui.module.call.CallControlListener;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.contacts.model.PhoneNumber;

public class OngoingKeypadScreen implements View.OnClickListener, DialpadListener {
    public ImageView keypadAvatarImage;
    public View keypadScreen = null;
    public CallControlListener listener;

    public OngoingKeypadScreen(Context context, View rootView, CallControlListener listener) {
        this.listener = listener;
        // Runs before the lookups so the inflated keypad layout is already inside rootView when
        // they search it.
        showKeypadScreen(context, rootView);

        keypadAvatarImage = rootView.findViewById(R.id.keypadAvatarImage);
        keypadAvatarImage.setOnClickListener(this);

        ImageView btnEndCall = rootView.findViewById(R.id.btnKeypadEndCall);
        btnEndCall.setOnClickListener(this);

        // The keypad is used during a call, so its call button is hidden.
        Button btnCall = rootView.findViewById(R.id.btnCall);
        if (btnCall != null) {
            btnCall.setVisibility(View.GONE);
        }
        // The DialpadControl is not kept; its key clicks reach onClickDialPad through the
        // listener.
        new DialpadControl(context, rootView).addListener(this);
    }

    public void hideKeypadScreen() {
        // INVISIBLE keeps the inflated view attached and referenced, so showKeypadScreen reuses it
        // rather than inflating again.
        keypadScreen.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnKeypadEndCall:
                if (listener != null) {
                    listener.onDisconnectClicked();
                }
                break;

            case R.id.btnMinimize:
                if (listener != null) {
                    listener.onMinimizeClicked();
                }
                break;

            case R.id.keypadAvatarImage:
                if (listener != null) {
                    listener.onAvatarClicked();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClickDialPad(char number) {
        if (listener != null) {
            listener.onNumberClicked(number);
        }
    }

    public void showKeypadScreen(Context context, View rootView) {
        if (keypadScreen == null) {
            // Inflated without a parent and added by hand; rootView must be a FrameLayout or the
            // cast throws.
            keypadScreen = LayoutInflater.from(context).inflate(R.layout.screen_ongoing_keypad, null, false);
            ((FrameLayout) rootView).addView(keypadScreen);
        }

        keypadScreen.setVisibility(View.VISIBLE);
    }

    public void updateInfo(PhoneNumber phoneNumber){
        // Falls back to the default avatar when there is no number, no contact, or no photo URI,
        // or when the URI yields no drawable.
        if(phoneNumber==null || phoneNumber.getContactObject()==null){
            keypadAvatarImage.setImageResource(R.drawable.avatar_large);
        } else {
            ContactObject contactObject = (ContactObject) phoneNumber.getContactObject();
            if (contactObject.getPhotoUri() != null) {
                keypadAvatarImage.setImageURI(Uri.parse(contactObject.getPhotoUri()));
                if (keypadAvatarImage.getDrawable() == null) keypadAvatarImage.setImageResource(R.drawable.avatar_large);
            } else {
                keypadAvatarImage.setImageResource(R.drawable.avatar_large);
            }
        }
    }
}
