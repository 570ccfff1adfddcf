/*
 * Starts the intro flow: it sets the layout, disables back, hides the root container and adds the
 * first IntroScreen with a count argument of -1.
 */
package com.galdebex.vimo.ui.intro;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.galdebex.vimo.R;
import com.galdebex.vimo.root.VimoBaseActivity;

public class IntroActivity extends VimoBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_intro);
		disableBack();
		RelativeLayout rootContainer = findViewById(R.id.registerScreenLayout);
		rootContainer.setVisibility(View.INVISIBLE);
		IntroScreen introScreen = new IntroScreen();
		Bundle bundle = new Bundle();
		// IntroScreen increments the count before using it, so -1 makes the first page index 0.
		bundle.putInt("introCount", -1);
		introScreen.setArguments(bundle);
		addScreen(introScreen);
	}
}
