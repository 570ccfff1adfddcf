/*
 * Shows a three-page introduction and moves between the pages by switching the visibility of three
 * layouts inside one inflated view. onCreateView inflates the layout once, keeps the page layouts
 * in fields, applies the regular font to every label and button, and registers this screen as the
 * click listener of all five buttons. onClick then reads those page fields, so it depends on
 * onCreateView having run first. The close button leaves the pages alone and hands navigation back
 * to the hosting activity.
 */
package com.galdebex.vimo.ui.module.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.VimoBaseScreen;

/**
 * Acts as its own click listener, so one switch in onClick routes every button on all three pages.
 */
public class IntroductionScreen extends VimoBaseScreen implements View.OnClickListener {

    /**
     * Page layouts are set in onCreateView and flipped between VISIBLE and INVISIBLE by onClick;
     * they stay null until the view is first created.
     */
    public RelativeLayout page1 = null;
    public RelativeLayout page2 = null;
    public RelativeLayout page3 = null;

    public IntroductionScreen() {
        // screenName is taken from the class's simple name, so it follows any rename of the class.
        screenName = IntroductionScreen.class.getSimpleName();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView is inherited and kept across calls, so the layout is inflated and wired only
        // the first time; later calls return the same view, still showing whichever page was last
        // visible.
        if (contentView == null) {

            // Passing false leaves attaching the view to the fragment machinery; the container
            // only supplies layout parameters.
            contentView = inflater.inflate(R.layout.screen_introduction, container, false);

            page1 = contentView.findViewById(R.id.page1);
            page2 = contentView.findViewById(R.id.page2);
            page3 = contentView.findViewById(R.id.page3);

            TextView lblIntro = contentView.findViewById(R.id.introTitle);
            TextView lblHead1 = contentView.findViewById(R.id.heading1);

            TextView lblSl1 = contentView.findViewById(R.id.serial1);
            TextView lblSl1h1 = contentView.findViewById(R.id.serial1Heading);
            TextView lblSl1ct1 = contentView.findViewById(R.id.serial1Content);
            TextView lblSl1ct2 = contentView.findViewById(R.id.serial1Content2);

            TextView lblSl2 = contentView.findViewById(R.id.serial2);
            TextView lblSl2h1 = contentView.findViewById(R.id.serial2Heading);
            TextView lblSl2ct1 = contentView.findViewById(R.id.serial2Content);
            TextView lblSl2ct2 = contentView.findViewById(R.id.serial2Content2);
            TextView lblSwitchConnection = contentView.findViewById(R.id.switchConnection);

            TextView lblEnjoy = contentView.findViewById(R.id.lblEnjoy);

            // Each label gets the regular font here; a label added to the layout needs both a
            // lookup above and a line here, or it keeps the default typeface.
            ThemeManager.getManager().setRegularFont(lblIntro);
            ThemeManager.getManager().setRegularFont(lblHead1);
            ThemeManager.getManager().setRegularFont(lblSl1);
            ThemeManager.getManager().setRegularFont(lblSl1h1);
            ThemeManager.getManager().setRegularFont(lblSl1ct1);
            ThemeManager.getManager().setRegularFont(lblSl1ct2);
            ThemeManager.getManager().setRegularFont(lblSl2);
            ThemeManager.getManager().setRegularFont(lblSl2h1);
            ThemeManager.getManager().setRegularFont(lblSl2ct1);
            ThemeManager.getManager().setRegularFont(lblSl2ct2);
            ThemeManager.getManager().setRegularFont(lblSwitchConnection);
            ThemeManager.getManager().setRegularFont(lblEnjoy);

            Button btnPg1Next = contentView.findViewById(R.id.page1Next);
            // All five buttons share this listener, and onClick tells them apart by view id.
            btnPg1Next.setOnClickListener(this);

            Button btnPg2Back = contentView.findViewById(R.id.page2Back);
            btnPg2Back.setOnClickListener(this);

            Button btnPg2Next = contentView.findViewById(R.id.page2Next);
            btnPg2Next.setOnClickListener(this);

            Button btnPg3Back = contentView.findViewById(R.id.page3Back);
            btnPg3Back.setOnClickListener(this);

            Button btnClose = contentView.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(this);

            ThemeManager.getManager().setRegularFont(btnPg1Next);
            ThemeManager.getManager().setRegularFont(btnPg2Back);
            ThemeManager.getManager().setRegularFont(btnPg2Next);
            ThemeManager.getManager().setRegularFont(btnPg3Back);
            ThemeManager.getManager().setRegularFont(btnClose);
        }

        return contentView;
    }

    @Override
    public void onClick(View view) {

        // Each navigation case hides one page and shows its neighbour. Page1 has only Next and
        // page3 only Back, so the steps run 1 to 2 to 3 and back, and one page stays visible as
        // long as only one starts visible.
        switch (view.getId()) {

            case R.id.page1Next:
                page1.setVisibility(View.INVISIBLE);
                page2.setVisibility(View.VISIBLE);
                break;
            case R.id.page2Back:
                page1.setVisibility(View.VISIBLE);
                page2.setVisibility(View.INVISIBLE);
                break;
            case R.id.page2Next:
                page2.setVisibility(View.INVISIBLE);
                page3.setVisibility(View.VISIBLE);
                break;
            case R.id.page3Back:
                page2.setVisibility(View.VISIBLE);
                page3.setVisibility(View.INVISIBLE);
                break;
            case R.id.btnClose:
                // Close pops this screen through the hosting activity instead of changing pages.
                getVimoActivity().goBack();
                break;
        }
    }
}
