/*
 * Builds the twelve dialpad keys once the dial pad container has a measured size. onTreeObserved
 * computes a square key size from the container's width, height and padding, then adds ImageViews
 * in a 4 by 3 grid with ids 1 to 12, which DialpadControl.onClick maps to characters. If either
 * side is still under twelve paddings and DialpadControl.createDialpadCount is under 2, it posts
 * ShowButtonsRetry for 50 ms later instead of building.
 */
package com.galdebex.vimo.ui.controls;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galdebex.vimo.R;
import com.galdebex.vimo.utils.listener.TreeObserverListener;
import com.brivovik.network.helper.Logger;

public class DialpadGridBuilder implements TreeObserverListener {

    public final DialpadControl control;
    public final View view;

    public DialpadGridBuilder(DialpadControl control, View view) {
        this.control = control;
        this.view = view;
    }

    @Override
    public void onTreeObserved() {
        RelativeLayout parentLayout = view.findViewById(R.id.dialPadView);

        // The dimension is truncated to int before doubling, so a 7.5 px padding gives 14.
        int mPadding = (int) control.context.getResources().getDimension(R.dimen.padding) * 2;

        int mContainerWidth = parentLayout.getWidth();
        int mContainerHeight = parentLayout.getHeight();
        Logger.message("Dialpad width " + mContainerWidth + "    height " + mContainerHeight + "      padding " + mPadding);

        // Example: a padding of 20 gives a minimum of 240 px, so on the first attempt a 720 by 200
        // container is retried.
        int minimumLength = 12 * mPadding;
        if (DialpadControl.createDialpadCount < 2 && (mContainerWidth < minimumLength || mContainerHeight < minimumLength)) {
            Logger.error("Something wrong to show dialpad buttons. I am going to try it after 50 ms");
            new Handler().postDelayed(new ShowButtonsRetry(this), 50L);
            return;
        }
        // Four rows leave five padding gaps vertically and three columns four gaps horizontally,
        // and the smaller size keeps keys square. For 720 by 960 with padding 20: height
        // (960-100)/4 = 215, width (720-80)/3 = 213, so keys are 213 px.
        int mBrickHeight = (mContainerHeight - 5 * mPadding) / 4;
        int mBrickWidth = (mContainerWidth - 4 * mPadding) / 3;
        int mBrick = mBrickWidth > mBrickHeight ? mBrickHeight : mBrickWidth;

        RelativeLayout.LayoutParams layoutParams;

        int[][] mDialpadButtons = {
                {R.drawable.number_1, R.drawable.number_2, R.drawable.number_3},
                {R.drawable.number_4, R.drawable.number_5, R.drawable.number_6},
                {R.drawable.number_7, R.drawable.number_8, R.drawable.number_9},
                {R.drawable.number_star, R.drawable.number_0, R.drawable.number_hash}};

        ImageView imageView;
        // id runs on across rows, so row two starts at 4 and the last key is 12; lastId is the key
        // to the left and combinedId the first key of the row above.
        int id = 0, lastId = 0, combinedId = 0;

        for (int i = 0; i < mDialpadButtons.length; i++) {
            lastId = 0;
            // first button of the current row; the next row is placed below it
            int rowFirstId = 0;
            for (int j = 0; j < mDialpadButtons[i].length; j++) {
                id++;

                imageView = new ImageView(control.context);
                imageView.setId(id);
                layoutParams = new RelativeLayout.LayoutParams(mBrick, mBrick);

                // Later keys in a row sit right of the previous key, and later rows sit below the
                // previous row's first key, which aligns the whole row since all keys share one
                // size.
                if (j != 0) {
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, (lastId));
                    layoutParams.leftMargin = mPadding;
                }

                if (i != 0) {
                    layoutParams.addRule(RelativeLayout.BELOW, combinedId);
                    layoutParams.topMargin = mPadding;
                }

                if (j == 0) {
                    rowFirstId = id;
                }

                lastId = id;
                imageView.setLayoutParams(layoutParams);
                imageView.setPadding(mPadding, mPadding, mPadding, mPadding);
                imageView.setOnClickListener(control.myController);

                imageView.setImageResource(mDialpadButtons[i][j]);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setBackgroundResource(R.drawable.button_normal);

                // Only the 0 key gets a long-click listener, which appends '+'.
                if (mDialpadButtons[i][j] == R.drawable.number_0) {
                    imageView.setOnLongClickListener(control.myController);
                }

                parentLayout.addView(imageView);
            }
            combinedId = rowFirstId;
        }
        // Resetting the shared counter gives the next showDialpadButtons call its own retry.
        DialpadControl.createDialpadCount = 0;
    }
}
