/*
 * Handles the mute, speaker and keypad buttons of an ongoing call and reports them to a
 * CallControlListener. Mute and speaker are toggles whose state is the view tag, null meaning off
 * and non-null on. Switching on colors a button blue for a free call or green otherwise, and
 * switching off colors it gray. The keypad button only flashes its color around the listener call,
 * and updateMute and updateSpeaker set the toggle state from outside.
 */
package com.galdebex.vimo.ui.controls;

import android.view.View;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.ui.module.call.CallControlListener;
import com.brivovik.network.helper.Logger;

public class OngoingCallControl implements View.OnClickListener {
    public TextView btnMute, btnKeypad, btnSpeaker;

    public CallControlListener listener;
    /**
     * Chooses blue over green for the on color of every button.
     */
    public boolean isFreeCall = false;

    public OngoingCallControl(View rootView, boolean isFreeCall) {
        this.isFreeCall = isFreeCall;

        btnMute = rootView.findViewById(R.id.btnMute);
        btnSpeaker = rootView.findViewById(R.id.btnSpeaker);
        btnKeypad = rootView.findViewById(R.id.btnKeypad);

        btnMute.setOnClickListener(this);
        btnSpeaker.setOnClickListener(this);
        btnKeypad.setOnClickListener(this);

        // Null tags start both toggles off.
        btnMute.setTag(null);
        btnSpeaker.setTag(null);
        btnKeypad.setTag(null);

        ThemeManager.getManager().setRegularFont(btnMute);
        ThemeManager.getManager().setRegularFont(btnSpeaker);
        ThemeManager.getManager().setRegularFont(btnKeypad);
    }

    public void addListener(CallControlListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        Logger.method(this, "onClick");
        // Without a listener, clicks change neither state nor colors.
        if (listener == null) {
            Logger.error("No listener available");
            return;
        }

        switch (v.getId()) {

            case R.id.btnMute:
                if (btnMute.getTag() == null) {
                    btnMute.setTag("");
                    if (isFreeCall) {
                        btnMute.setBackgroundResource(R.drawable.corner_left_blue);
                    } else {
                        btnMute.setBackgroundResource(R.drawable.corner_left_green);
                    }

                    listener.onMuteClicked(true);
                } else {
                    btnMute.setTag(null);
                    btnMute.setBackgroundResource(R.drawable.corner_left_gray);
                    listener.onMuteClicked(false);
                }
                break;

            case R.id.btnSpeaker:
                if (btnSpeaker.getTag() == null) {
                    btnSpeaker.setTag("");
                    if (isFreeCall) {
                        btnSpeaker.setBackgroundResource(R.color.blue_color);
                    } else {
                        btnSpeaker.setBackgroundResource(R.color.green_color);
                    }

                    listener.onSpeakerClicked(true);
                } else {
                    btnSpeaker.setTag(null);
                    btnSpeaker.setBackgroundResource(R.color.lightgray_text);
                    listener.onSpeakerClicked(false);
                }
                break;

            case R.id.btnKeypad:
                if (isFreeCall) {
                    btnKeypad.setBackgroundResource(R.drawable.corner_right_blue);
                } else {
                    btnKeypad.setBackgroundResource(R.drawable.corner_right_green);
                }

                // Colored before this call and set back to gray right after it returns.
                listener.onKeypadClicked();
                btnKeypad.setBackgroundResource(R.drawable.corner_right_gray);
                break;

            default:
                Logger.error("OutgoingCallControl :: Default event will be executed");
                break;
        }
    }

    /**
     * A non-null tag marks mute on and colors it; a null tag only clears the state and leaves the
     * background as it was.
     */
    public void updateMute(Object tag) {
        btnMute.setTag(tag);
        if (tag != null) {
            if (isFreeCall) {
                btnMute.setBackgroundResource(R.drawable.corner_left_blue);
            } else {
                btnMute.setBackgroundResource(R.drawable.corner_left_green);
            }
        }
    }

    /**
     * Same rule as updateMute, applied to the speaker.
     */
    public void updateSpeaker(Object tag) {
        btnSpeaker.setTag(tag);
        if (tag != null) {
            if (isFreeCall) {
                btnSpeaker.setBackgroundResource(R.color.blue_color);
            } else {
                btnSpeaker.setBackgroundResource(R.color.green_color);
            }
        }
    }
}
