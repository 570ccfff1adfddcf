/*
 * Shows one text-input dialog at a time and passes the typed text to an InputListener when Save is
 * pressed. The static dialog field holds the open dialog: showInputDialog first closes any earlier
 * one, and dismiss closes and forgets it. The inputType code selects the keyboard: phone-style
 * digits, email text or plain text.
 */
package com.galdebex.vimo.manager.ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galdebex.vimo.R;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.InputListener;

public class InputManager {
	/**
	 * Codes for the inputType argument; any value other than the number and email codes gets plain
	 * text, like INPUT_NONE.
	 */
	public static final int INPUT_NONE = 0;
	public static final int INPUT_NUMBER = 1;
	public static final int INPUT_EMAIL = 2;
	public static Dialog dialog;
	
	public static void dismiss(){
		if(dialog!=null){
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			dialog = null;
		}
	}
	
	public static void showInputDialog(final Activity activity, final String title, final String hint, final String extra, final InputListener inputListener, final int inputType){
		// A null buttonText keeps the layout's own label on the save button.
		showInputDialog(activity, title, hint, null, extra, inputListener, inputType);
	}
	
	public static void showInputDialog(final Activity activity, final String title, final String hint, final String buttonText,  final String extra, final InputListener inputListener, final int inputType){
		// Closing the previous dialog first keeps the static field pointing at the only open input
		// dialog.
		InputManager.dismiss();
		dialog = new Dialog(activity, R.style.cust_dialog);
		// Only outside touches are blocked; the Dialog default still lets the back key cancel it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_input_view);
		dialog.setTitle(title);
		final EditText inputField = (EditText) dialog.findViewById(R.id.inputField);
		inputField.setHint(hint);
		switch(inputType){
			case INPUT_NUMBER:
				// TYPE_CLASS_PHONE gives a dial-pad style keyboard with digits and phone symbols.
				inputField.setInputType(InputType.TYPE_CLASS_PHONE);
				break;
			case INPUT_EMAIL:
				inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			default:
				inputField.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
		}
		ThemeManager.getManager().setGreenCorner(inputField);
		ThemeManager.getManager().setRegularFont(inputField);
		Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
		if(buttonText!=null){
			btnSave.setText(buttonText);
		}
		ThemeManager.getManager().setGreenBackground(btnSave);
		ThemeManager.getManager().setRegularFont(btnSave);
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VimoAppHelper.hideKeyboard(activity, inputField);
				if(inputListener!=null){
					// Save does not close the dialog; the listener gets the static dialog, the
					// text and the caller's extra value, and decides whether to close it, for
					// example after validating.
					inputListener.didReceivedInput(dialog, inputField.getText().toString(), extra);
				}			
			}
		});
		dialog.show();
	}

}
