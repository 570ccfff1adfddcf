/*
 * Shows a non-cancelable dialog with a message and a button through one shared instance. Tapping
 * the message calls the listener's dismissedWithOk, when a listener is given, and closes the
 * dialog. Tapping the button only closes it.
 */
package com.galdebex.vimo.ui.oneify;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.brivovik.network.helper.Logger;

public class CallPopup {

    /**
     * Shared instance. The class keeps no fields, so each showConfirmation call builds its own
     * dialog.
     */
    public static final CallPopup getPopup = new CallPopup();

    public void showConfirmation(Context context, final CallPopupListener callPopupListener, String msg) {
        Logger.method(this, "showConfirmation");

        final Dialog dialog = new Dialog(context, R.style.CallPopupDialog);
        // Back press and touches outside do not close the dialog; only the two taps below do.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_call_popup);
        TextView lbl = (TextView) dialog.findViewById(R.id.lbl);
        lbl.setText(msg);
        ThemeManager.getManager().setRegularFont(lbl);
        lbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, in which case a tap on the message only closes the
                // dialog.
                if (callPopupListener != null) {
                    callPopupListener.dismissedWithOk();
                }
                dialog.dismiss();
            }
        });

        TextView button = (TextView) dialog.findViewById(R.id.button);
        ThemeManager.getManager().setRegularFont(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
