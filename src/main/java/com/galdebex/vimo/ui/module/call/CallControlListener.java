package com.galdebex.vimo.ui.module.call;

/**
 * Callbacks from the call screen's buttons. The mute and speaker methods get the requested state
 * and return a boolean.
 */
public interface CallControlListener {

	/**
	 * Minimize button is pressed.
	 */
	public void onMinimizeClicked();

	/**
	 * Disconnect call is pressed.
	 */
	public void onDisconnectClicked();

	/**
	 * Mute button is pressed.
	 */
	public boolean onMuteClicked(boolean mute);

	/**
	 * Speaker is pressed
	 */
	public boolean onSpeakerClicked(boolean speaker);

	/**
	 * Keypad button is pressed.
	 */
	public void onNumberClicked(char number);

	/**
	 * Key pad is clicked.
	 */
	public void onKeypadClicked();

	/**
	 * Avatar on Call screen is clicked.
	 */
	public void onAvatarClicked();

}
