/*
 * Drives a phone dialpad: it fills a number display from twelve generated keys and deletes
 * characters with a remove button. The call button does one of three things: it recalls the last
 * dialed number, sends a log and device report by email for one fixed key sequence, or formats the
 * number and places a call. The constructor wires the call and remove buttons, then asks
 * DialpadGridBuilder to create the keys, whose view ids 1 to 12 are the ids onClick switches on. A
 * DialpadListener, if added, hears each key character, while hold-to-delete state lives in
 * numberHandler, handleRunnable and count.
 */
package com.galdebex.vimo.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.ui.module.call.VimoCallActivity;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.network.helper.Logger;

import java.io.File;

public class DialpadControl implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    public Context context;
    public EditText display;
    public Button btnRemove;
    /**
     * Points at this instance so DialpadGridBuilder can register it as the click and long-click
     * listener of each generated key.
     */
    public DialpadControl myController;
    public DialpadListener listener;

    /**
     * Created on each ACTION_DOWN of the remove button and nulled by removeHandler; the repeat
     * runnable reposts itself only while this is non-null.
     */
    public Handler numberHandler = null;
    public Runnable handleRunnable = null;
    /**
     * Number of runs of the repeat-delete runnable in the current hold. Reset to 0 on ACTION_UP or ACTION_CANCEL.
     */
    public int count = 0;
    /**
     * Shared by all instances: incremented each time showDialpadButtons gets past its activity
     * check and reset to 0 once DialpadGridBuilder has added the keys. The builder retries only
     * while it is below 2, so a too-small measurement is retried at most once before the keys are
     * laid out anyway.
     */
    public static int createDialpadCount = 0;
    /**
     * Set by a long press on the 0 key, which appends '+'; the click that follows the same press
     * then clears it instead of also appending '0'.
     */
    public boolean isPlusAdded = false;

    public DialpadControl(Context context, View view) {
        this.context = context;
        myController = this;
        // The call button may be absent, hence the null check; display and btnRemove have no such
        // check and must exist in the view.
        Button btnCall = view.findViewById(R.id.btnCall);
        if (btnCall != null) {
            btnCall.setOnClickListener(this);
            ThemeManager.getManager().setRegularFont(btnCall);
        }

        display = view.findViewById(R.id.display);
        display.setText("");
        ThemeManager.getManager().setRegularFont(display);

        btnRemove = view.findViewById(R.id.btnRemove);
        btnRemove.setOnTouchListener(this);
        btnRemove.setOnLongClickListener(this);

        showDialpadButtons(view);
    }

    /**
     * Cancels any pending repeat-delete and drops both references, so a runnable that is mid-run
     * sees numberHandler null and does not repost.
     */
    private void removeHandler() {
        if (numberHandler != null && handleRunnable != null) {
            numberHandler.removeCallbacks(handleRunnable);
        }
        handleRunnable = null;
        numberHandler = null;
    }

    final void showDialpadButtons(View rootView) {
        Logger.method(this, "showDialpadButtons");
        // Keys are built only while the dashboard or the call screen is marked active.
        if (!DashboardActivity.isActive && !VimoCallActivity.isActive) {
            Logger.error("Show dialpad :: no activity to show show dialpad");
            return;
        }

        ++createDialpadCount;
        // Hands dialPadView and a new DialpadGridBuilder to VimoAppHelper.viewTreeObserver; the
        // builder's onTreeObserved reads the measured size and adds the keys.
        VimoAppHelper.viewTreeObserver((RelativeLayout) rootView.findViewById(R.id.dialPadView), new DialpadGridBuilder(this, rootView));
    }

    public void addListener(DialpadListener listener) {
        this.listener = listener;
    }


    @Override
    public void onClick(View v) {
        int tempButtonChar = 0;

        // Ids 1 to 12 are the ones DialpadGridBuilder gives its keys row by row, so 10 is the star
        // key, 11 is 0 and 12 is hash.
        switch (v.getId()) {
            case 1:
                tempButtonChar = '1';
                break;

            case 2:
                tempButtonChar = '2';
                break;

            case 3:
                tempButtonChar = '3';
                break;

            case 4:
                tempButtonChar = '4';
                break;

            case 5:
                tempButtonChar = '5';
                break;

            case 6:
                tempButtonChar = '6';
                break;

            case 7:
                tempButtonChar = '7';
                break;

            case 8:
                tempButtonChar = '8';
                break;

            case 9:
                tempButtonChar = '9';
                break;

            case 10:
                tempButtonChar = '*';
                break;

            case 11:
                // A long press on 0 already appended '+', and because onLongClick returns false
                // the release still clicks; this branch swallows that click so the display ends in
                // '+' rather than '+0'.
                if (isPlusAdded) {
                    isPlusAdded = false;
                } else {
                    tempButtonChar = '0';
                }
                break;

            case 12:
                tempButtonChar = '#';
                break;

            case R.id.btnCall:
                // An empty display is filled with the saved last number and the method stops
                // there, so a second press dials it.
                if (display.getText().length() == 0) {
                    String previousNumber = PreferenceManager.getPreference().getString("lastDialedNumber");
                    if (previousNumber != null && previousNumber.trim().length() > 0) {
                        display.setText(previousNumber);
                        btnRemove.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        btnRemove.setVisibility(View.GONE);
                    }
                } else {
                    // Saved before any validation, so even a number that later fails formatting
                    // becomes the next recalled number.
                    PreferenceManager.getPreference().addPreference("lastDialedNumber", display.getText().toString());
                    btnRemove.setVisibility(View.VISIBLE);
                }

                // Catches a display of only spaces, as well as an empty display with no usable
                // saved number.
                if(display.getText().toString().trim().length()==0){
                    VimoAppHelper.showToast(VimoAppHelper.getString(R.string.cs_dialed_an_invalid_number));
                    return;
                }

                // This exact sequence sends an email instead of dialing: the log file, if a path
                // exists, is attached through the FileProvider named by the package name plus
                // ".provider", and the body lists account and device details.
                if (display.getText().toString().equals("+*****#")) {
                    Logger.message("Trying to send logs by email");
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);

                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@dialer.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");

                    String path = Logger.getLogFilePath();
                    if (path != null && !path.equalsIgnoreCase("")) {
                        File logFile = new File(path);

                        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                                context.getApplicationContext().getPackageName() + ".provider", logFile));
                    }

                    emailIntent.putExtra(Intent.EXTRA_TEXT, "number=+" + VimoDataManager.getManager().getMyNumber() + "\n userId=" + VimoDataManager.getManager().getUserId() + "\n deviceId=" + VimoDataManager.getManager().getDeviceId() + "\n Android=" + Build.VERSION.SDK_INT + "\n app=" + VimoDataManager.getAppVersionInfo() + "\n deviceModel=" + Build.MANUFACTURER + " " + Build.MODEL + "; isoCountryCode=" + VimoDataManager.getManager().getIsoCountryCode());


                    context.startActivity(emailIntent);

                    return;
                }

                // A null result marks the input as invalid; otherwise the unformatted form of the
                // formatted number is what gets dialed.
                String validNumber = ContactsManager.getManager().getFormattedNumber(display.getText().toString());
                if (validNumber == null) {
                    VimoAppHelper.showToast(context.getString(R.string.cs_dialed_an_invalid_number));
                    return;
                } else {
                    String number = ContactsManager.getManager().getUnformattedNumber(validNumber);
                    VimoAppHelper.getHelper().makeCall(-1L, number, false);
                }
                break;

            case R.id.btnRemove:
                if (display.getText().length() > 0) {
                    display.setText(display.getText().subSequence(0, display.getText().length() - 1));
                }
                break;

            default:
                break;
        }

        // Only key presses set a character; the call and remove paths leave it 0, so they neither
        // append nor reach the listener.
        if (tempButtonChar != 0) {
            display.setText(display.getText().append((char) tempButtonChar));
        }

        // Runs after every path that did not return early, keeping the remove button visible only
        // while there is text.
        if (display.getText().length() > 0) {
            btnRemove.setVisibility(View.VISIBLE);
        } else {
            btnRemove.setVisibility(View.GONE);
        }

        if (listener != null && tempButtonChar != 0) {
            listener.onClickDialPad((char) tempButtonChar);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // The remove button also registers this listener but is excluded here, so holding it only
        // drives the repeat-delete in onTouch. Any other view, in practice the 0 key, appends '+',
        // and returning false lets the release click still fire.
        if (view.getId() != R.id.btnRemove) {
            display.setText(display.getText().append("+"));
            isPlusAdded = true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Traced from count 0: runs at 600, 700, 800 and 900 ms each delete one character and
        // repost after 100 ms. The fifth run, at 1000 ms, sees count 4, clears the whole display
        // and stops.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            numberHandler = new Handler();
            handleRunnable = new Runnable() {
                @Override
                public void run() {
                    if (count > 3) {
                        display.setText("");
                        removeHandler();
                    } else {
                        if (display.getText().length() > 0) {
                            display.setText(display.getText().subSequence(0, display.getText().length() - 1));
                        }
                        if (numberHandler != null) {
                            numberHandler.postDelayed(this, 100L);
                        }
                    }
                    count++;
                }
            };
            numberHandler.postDelayed(handleRunnable, 600L);

        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Release cancels the repeat and deletes one more character, so a short tap deletes
            // exactly one; if the display was already empty the remove button is hidden.
            removeHandler();
            count = 0;
            if (display.getText().length() > 0) {
                display.setText(display.getText().subSequence(0, display.getText().length() - 1));
            } else {
                btnRemove.setVisibility(View.GONE);
            }

        } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture stops the repeat without the extra single deletion done on
            // release.
            removeHandler();
            count = 0;
        }
        // Returning false leaves the touch unconsumed, so the view's own long-click detection
        // still runs.
        return false;
    }

}
