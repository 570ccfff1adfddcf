/*
 * Shows one page of a five-page intro, with each page being a separate IntroScreen added on top of
 * the previous one. A new screen receives the previous page's index, and update increments it to
 * pick the title, icon, text and highlighted page dot. The next button is enabled 1000 ms after
 * each page is shown. Tapping it on the last page (index 4) finishes the activity and opens a
 * registration activity chosen by the "otpFlow" preference.
 */
package com.galdebex.vimo.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.ui.account.RegistrationActivity;
import com.galdebex.vimo.ui.oneify.OneTouchRegActivity;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;

public class IntroScreen extends VimoBaseScreen {

	public TextView screenTitle = null;
	public View iconBackground = null;
	public ImageView infoIcon = null;
	public TextView introInfo = null;
	public Button btnNext = null;

	/**
	 * Page dots in display order; the dot whose position equals introCount is shown as active.
	 */
	public ArrayList<ImageView> pageList = new ArrayList<ImageView>();

	/**
	 * Holds the received index until update increments it to this page's own index.
	 */
	public int introCount = -1;

	public IntroScreen() {
		super();
		screenName = IntroScreen.class.getSimpleName();
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.screen_intro, container, false);

			// The argument is the previous page's index, and update adds one.
			if (getArguments() != null) introCount = getArguments().getInt("introCount");

			screenTitle = contentView.findViewById(R.id.screenTitle);
			ThemeManager.getManager().setRegularFont(screenTitle);
			iconBackground = contentView.findViewById(R.id.iconBackground);
			infoIcon = contentView.findViewById(R.id.infoIcon);
			introInfo = contentView.findViewById(R.id.introInfo);
			ThemeManager.getManager().setRegularFont(introInfo);

			btnNext = contentView.findViewById(R.id.btnNext);
			// Stays disabled until the delayed runnable in update turns it green and enables it.
			btnNext.setEnabled(false);
			btnNext.setOnClickListener(this);
			ThemeManager.getManager().setRegularFont(btnNext);

			ImageView page1 = contentView.findViewById(R.id.page1);
			pageList.add(page1);
			ImageView page2 = contentView.findViewById(R.id.page2);
			pageList.add(page2);
			ImageView page3 = contentView.findViewById(R.id.page3);
			pageList.add(page3);
			ImageView page4 = contentView.findViewById(R.id.page4);
			pageList.add(page4);
			ImageView page5 = contentView.findViewById(R.id.page5);
			pageList.add(page5);

			update();
		}
		return contentView;
	}

	private void startAnimation() {
		Logger.method(this, "startAnimation");
		// Returns early on the last page (index 4), so only pages 0 to 3 log the message.
		if (introCount > 3) return;
		Logger.message("Starting logo animation");

	}

	private void update() {
		// For example, IntroActivity passes -1, which becomes 0. Tapping next on page 0 passes 0
		// to a new screen, which becomes 1.
		introCount = introCount + 1;

		ThemeManager.getManager().setResourceBackgroundColor(iconBackground, R.color.green_color);
		btnNext.setBackgroundResource(R.drawable.theme_light_gray);
		btnNext.setEnabled(false);

		startAnimation();

		// Exactly one dot is turned on when introCount is between 0 and 4.
		for (int tracker = 0; tracker < pageList.size(); tracker++) {
			ImageView page = pageList.get(tracker);
			if (introCount == tracker) page.setImageResource(R.drawable.page_on);
			else page.setImageResource(R.drawable.page_off);
		}

		switch (introCount) {
			case 0:
				screenTitle.setText(R.string.vi_whats_vimo);
				infoIcon.setImageResource(R.drawable.page1);
				introInfo.setText(R.string.vi_vimo_provides_you_second_line);
				break;
			case 1:
				screenTitle.setText(R.string.vi_free_calls);
				infoIcon.setImageResource(R.drawable.page2);
				introInfo.setText(R.string.vi_choose_your_home_country);
				break;
			case 2:
				screenTitle.setText(R.string.vi_its_free);
				infoIcon.setImageResource(R.drawable.page3);
				introInfo.setText(R.string.vi_your_number_is_free);
				break;
			// Pages 3 and 4 toggle introInfo and infoContainer in opposite ways, with page 4
			// swapping the text for four info lines.
			case 3:
				screenTitle.setText(R.string.vi_money_transfer);
				infoIcon.setImageResource(R.drawable.page5);
				introInfo.setVisibility(View.VISIBLE);
				introInfo.setText(R.string.vi_recharge_any_phonenumber_or_send_cash);
				RelativeLayout infoContainer = contentView.findViewById(R.id.infoContainer);
				infoContainer.setVisibility(View.GONE);
				break;
			case 4:
				screenTitle.setText(R.string.vi_privacy_cares);
				infoIcon.setImageResource(R.drawable.page4);
				introInfo.setVisibility(View.GONE);
				RelativeLayout infoContainer1 = contentView.findViewById(R.id.infoContainer);
				infoContainer1.setVisibility(View.VISIBLE);
				TextView info1 = contentView.findViewById(R.id.info1);
				ThemeManager.getManager().setRegularFont(info1);
				TextView info2 = contentView.findViewById(R.id.info2);
				ThemeManager.getManager().setRegularFont(info2);
				TextView info3 = contentView.findViewById(R.id.info3);
				ThemeManager.getManager().setRegularFont(info3);
				TextView info4 = contentView.findViewById(R.id.info4);
				ThemeManager.getManager().setRegularFont(info4);
				break;
		}
		// Re-enable the next button after a short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The green background marks the button as tappable again.
				btnNext.setBackgroundResource(R.drawable.theme_green);
				btnNext.setEnabled(true);
			}
		}, 1000);
	}

	@Override
	public void onClick(View view) {
		// A count above 3 means this is the last page, index 4.
		if (introCount > 3) {
			// Disabled before leaving so a second tap cannot start another activity.
			btnNext.setEnabled(false);

			getVimoActivity().finish();

			boolean otpFlow = PreferenceManager.getPreference().getBoolean("otpFlow");
			Intent registerActivity = null;
			// true opens RegistrationActivity; false, or the preference returning false, opens
			// OneTouchRegActivity.
			if(otpFlow){
				registerActivity = new Intent(getContext(), RegistrationActivity.class);
			} else {
				registerActivity = new Intent(getContext(), OneTouchRegActivity.class);
			}
			startActivity(registerActivity);
		} else {
			// Each tap adds a new screen rather than updating this one, passing the current index
			// on.
			IntroScreen introScreen = new IntroScreen();
			Bundle bundle = new Bundle();
			bundle.putInt("introCount", introCount);
			introScreen.setArguments(bundle);
			addScreen(introScreen);
		}
	}
}
