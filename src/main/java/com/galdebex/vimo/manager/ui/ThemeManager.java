package com.galdebex.vimo.manager.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.galdebex.vimo.R;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;

/**
 * Application UI Theme Manager for applying common
 * UI facets across the application
 */

public class ThemeManager {

    /**
     * Single shared instance, created on the first getManager call. It is public and static, so
     * assigning it directly skips initializeTheme.
     */
    public static ThemeManager instanceManager;

    /**
     * The fonts and colors below keep their null or -1 defaults until initializeTheme runs;
     * getManager runs it before returning a new instance.
     */
    public Typeface vimoRegularFont = null;
    public Typeface vimoBoldFont = null;
    public int greenColor = -1;
    public int orangeColor = -1;
    public int moreColor = -1;
    public int whiteColor = -1;
    public int separatorColor = -1;

    /**
     * Obtain reference to the application theme manager singleton
     * @return Application theme manager
     */
    public static ThemeManager getManager() {

        // Check if manager hasn't been instantiated
        if (instanceManager == null) {

            // The first call reads assets and colors through ViMoNetApplication.getApplication(),
            // so getManager must not be called before that application object is available.
            instanceManager = new ThemeManager();
            instanceManager.initializeTheme();
        }

        return instanceManager;
    }

    /**
     * Load the application fonts and themed colors
     */
    private void initializeTheme() {

        // Load the application fonts
        vimoRegularFont = Typeface.createFromAsset(ViMoNetApplication.getApplication().getAssets(), "Roboto-Regular.ttf");
        vimoBoldFont = Typeface.createFromAsset(ViMoNetApplication.getApplication().getAssets(), "Roboto-Bold.ttf");
        // Retrieve the standard themed colors
        greenColor = ContextCompat.getColor(ViMoNetApplication.getApplication(), R.color.green_color);
        orangeColor = ContextCompat.getColor(ViMoNetApplication.getApplication(), R.color.orange_color);
        moreColor = ContextCompat.getColor(ViMoNetApplication.getApplication(), R.color.more_color);
        whiteColor = ContextCompat.getColor(ViMoNetApplication.getApplication(), R.color.white);

        // Manually create the required colors
        separatorColor = Color.argb(255, 230, 230, 230);
    }

    /**
     * Obtain the standard green color
     * @return Green color
     */
    public int getGreenColor() {

        return greenColor;
    }

    /**
     * Applies the drawable, then forces the white text color. On a view that is not a text view
     * only the background changes. view must not be null.
     */
    public void setBackground(View view, @DrawableRes int resourceId) {

        view.setBackgroundResource(resourceId);
        setTextColor(view, whiteColor);
    }

    /**
     * Apply the application bold font for the view
     * @param view Reference view
     */
    public void setBoldFont(View view) {

        // Check if view is null
        if (view == null) {

            return;
        }

        // Views that match none of these types keep their current typeface.
        if (view instanceof EditText) {

            EditText editText = (EditText) view;
            editText.setTypeface(vimoBoldFont);
        }
        else if (view instanceof TextView) {

            TextView textView = (TextView) view;
            textView.setTypeface(vimoBoldFont);
        }
        else if (view instanceof Button) {

            Button button = (Button) view;
            button.setTypeface(vimoBoldFont);
        }
    }

    /**
     * Apply a custom font size for the specified view
     * @param view Reference view
     * @param dimensionId Dimension ID from resources
     */
    public void setCustomFontSize(View view, int dimensionId) {

        // Check if view is null
        if (view == null) {

            return;
        }

        // getDimension already returns pixels scaled for the device, so the size is applied in PX
        // to avoid scaling twice. For example, a 14sp dimension at density 2.0 and font scale 1.0
        // gives 28 px; passing that number as SP would show 56.
        if (view instanceof EditText) {

            EditText editText = (EditText) view;
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViMoNetApplication.getApplication().getResources().getDimension(dimensionId));
        }
        else if (view instanceof TextView) {

            TextView textView = (TextView) view;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViMoNetApplication.getApplication().getResources().getDimension(dimensionId));
        }
        else if (view instanceof Button) {

            Button button = (Button) view;
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViMoNetApplication.getApplication().getResources().getDimension(dimensionId));
        }
    }

    /**
     * Set the standard gray-colored view rounded corners
     * @param view Reference to the view
     */
    public void setGrayCorner(View view) {

        // view must not be null. Only a Button also has its text recolored; other views keep their
        // text color.
        view.setBackgroundResource(R.drawable.corner_gray);

        if (view instanceof Button) {

            setMoreText(view);
        }
    }

    public void setGreenBackground(View view) {

        setBackground(view, R.drawable.theme_green);
    }

    public void setGreenCorner(View view) {

        view.setBackgroundResource(R.drawable.corner_green);

        if (view instanceof Button) {

            setGreenText(view);
        }
    }

    /**
     * Set the standard green color of the application
     * @param view Reference view
     */
    public void setGreenText(View view) {

        setTextColor(view ,this.greenColor);
    }

    public void setMoreBackground(View view) {

        setBackground(view, R.drawable.theme_more);
    }

    public void setMoreCorner(View view) {

        view.setBackgroundResource(R.drawable.corner_more);

        if (view instanceof Button) {

            setMoreText(view);
        }
    }

    /**
     * Apply the standard "more" color defined in the color theme
     * of the application
     * @param view Reference view
     */
    public void setMoreText(View view) {

        setTextColor(view, this.moreColor);
    }

    public void setOrangeBackground(View view) {

        setBackground(view, R.drawable.theme_orange);
    }

    public void setOrangeCorner(View view) {

        view.setBackgroundResource(R.drawable.corner_orange);

        if (view instanceof Button) {

            setOrangeText(view);
        }
    }

    /**
     * Apply the standard orange color defined in the color theme
     * of the application
     * @param view Reference view
     */
    public void setOrangeText(View view) {

        setTextColor(view,this.orangeColor);
    }

    /**
     * Apply the application regular font for the view
     * @param view Reference view
     */
    public void setRegularFont(View view) {

        // Check if view is null
        if (view == null) {

            return;
        }

        if (view instanceof EditText) {

            EditText editText = (EditText) view;
            editText.setTypeface(vimoRegularFont);
        }
        else if (view instanceof TextView) {

            TextView textView = (TextView) view;
            textView.setTypeface(vimoRegularFont);
        }
        else if (view instanceof Button) {

            Button button = (Button) view;
            button.setTypeface(vimoRegularFont);
        }
    }

    /**
     * Set a resource color for the background of the specified view
     * @param view Reference view
     * @param colorId Color ID value from resources
     */
    public void setResourceBackgroundColor(View view, @ColorRes int colorId) {

        // Unlike the other background setters, a null view is logged here instead of throwing.
        if (view != null) {

            view.setBackgroundColor(ContextCompat.getColor(ViMoNetApplication.getApplication(), colorId));
        }
        else {

            Logger.error("Received null view reference");
        }
    }

    public void setResourceTextColor(View view, @ColorRes int colorId) {

        // The color is resolved through the application context on every call rather than cached
        // like the theme colors.
        setTextColor(view, ContextCompat.getColor(ViMoNetApplication.getApplication(), colorId));
    }

    public void setSeparatorColor(View view) {

        // Uses the color built once in initializeTheme; view must not be null.
        view.setBackgroundColor(separatorColor);
    }

    /**
     * A null view, or one that is not a text view, is ignored, because instanceof is false for
     * both.
     */
    public void setTextColor(View view, int color) {

        if (view instanceof EditText) {

            ((EditText) view).setTextColor(color);
        }
        else if (view instanceof TextView) {

            ((TextView) view).setTextColor(color);
        }
        else if (view instanceof Button) {

            ((Button) view).setTextColor(color);
        }
    }
}
