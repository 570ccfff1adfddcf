/*
 * Wires three call-screen buttons (mute, speaker, keypad) found in a given view to one click
 * handler that recolors them and forwards each press to a CallControlListener. Mute and speaker
 * are toggles whose on state lives in the view tag, and callers read it back through the status
 * getters. Colors follow isFreeCall: blue when true, green when false, gray when off. A listener
 * must be set through addListener before clicks have any effect.
 */
package com.galdebex.vimo.ui.controls;

import android.view.View;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.ui.module.call.CallControlListener;
import com.brivovik.network.helper.Logger;

public class OutgoingCallControl implements View.OnClickListener
{
    public TextView btnCallMute;
    public TextView btnCallSpeaker;
    public TextView btnCallKeypad;
    public CallControlListener listener;
    public boolean isFreeCall;

    /**
     * The view must contain all three button ids, since each lookup is cast to TextView and used
     * at once.
     */
    public OutgoingCallControl(View view, boolean isFreeCall)
    {
        this.isFreeCall = isFreeCall;
        this.btnCallMute = (TextView) view.findViewById(R.id.btnCallMute);
        this.btnCallSpeaker = (TextView) view.findViewById(R.id.btnCallSpeaker);
        this.btnCallKeypad = (TextView) view.findViewById(R.id.btnCallKeypad);
        this.btnCallMute.setOnClickListener(this);
        this.btnCallSpeaker.setOnClickListener(this);
        this.btnCallKeypad.setOnClickListener(this);
        // A non-null tag marks a toggle button as switched on
        this.btnCallMute.setTag(null);
        this.btnCallSpeaker.setTag(null);
        this.btnCallKeypad.setTag(null);

        ThemeManager.getManager().setRegularFont(btnCallMute);
        ThemeManager.getManager().setRegularFont(btnCallSpeaker);
        ThemeManager.getManager().setRegularFont(btnCallKeypad);
    }
    public void addListener(CallControlListener listener)
    {
        Logger.method(this, "addListener");
        this.listener = listener;
    }
    /**
     * Returns the raw tag: null while mute is off, an empty string while it is on.
     */
    public Object getMuteStatus()
    {
        return btnCallMute.getTag();
    }
    public Object getSpeakerStatus()
    {
        return btnCallSpeaker.getTag();
    }
    @Override
    public void onClick(View view)
    {
        Logger.method(this, "onClick");
        // Clicks before addListener are logged and dropped, so the button tags and backgrounds
        // stay unchanged.
        if (listener == null)
        {
            Logger.error("No listener available");
            return;
        }
        switch (view.getId())
        {
            case R.id.btnCallMute:
                // A null tag means off, so this press turns mute on; the next press takes the else
                // branch back to off and calls the listener with false.
                if (btnCallMute.getTag() == null)
                {
                    btnCallMute.setTag("");
                    if (isFreeCall)
                        btnCallMute.setBackgroundResource(R.drawable.corner_left_blue);
                    else
                        btnCallMute.setBackgroundResource(R.drawable.corner_left_green);
                    listener.onMuteClicked(true);
                }
                else
                {
                    btnCallMute.setTag(null);
                    btnCallMute.setBackgroundResource(R.drawable.corner_left_gray);
                    listener.onMuteClicked(false);
                }
                break;
            case R.id.btnCallSpeaker:
                if (btnCallSpeaker.getTag() == null)
                {
                    btnCallSpeaker.setTag("");
                    if (isFreeCall)
                        btnCallSpeaker.setBackgroundResource(R.color.blue_color);
                    else
                        btnCallSpeaker.setBackgroundResource(R.color.green_color);
                    listener.onSpeakerClicked(true);
                }
                else
                {
                    btnCallSpeaker.setTag(null);
                    btnCallSpeaker.setBackgroundResource(R.color.lightgray_text);
                    listener.onSpeakerClicked(false);
                }
                break;
            case R.id.btnCallKeypad:
                // The keypad is not a toggle: it gets the active color before the listener call
                // and gray after it, so it ends gray and keeps no state.
                if (isFreeCall)
                    btnCallKeypad.setBackgroundResource(R.drawable.corner_right_blue);
                else
                    btnCallKeypad.setBackgroundResource(R.drawable.corner_right_green);
                listener.onKeypadClicked();
                btnCallKeypad.setBackgroundResource(R.drawable.corner_right_gray);
                break;
            default:
                Logger.error("OutgoingCallControl :: Default event will be executed");
        }
    }
}
