/*
 * Static helpers that let sign-up tests walk the app screen by screen under Robolectric. next
 * reads the intent the previous activity started, builds that activity through setup and idles, so
 * each step starts where the last one left off. click, choose and clickAlert each idle after
 * clicking, so posted work runs before the test asserts. texts flattens visible text into one line
 * per view; choose matches dialog rows against it. alertMessage and clickAlert go through
 * AlertViewManager's static dialog.
 */
package com.galdebex.vimo.signup;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galdebex.vimo.R;
import com.galdebex.vimo.VimoTestBase;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.ui.AlertViewManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the sign-up tests share: following the activities the app starts, prefs, the alert shown. */
abstract class SignupTestBase extends VimoTestBase {

    static PreferenceManager prefs() {
        return PreferenceManager.getPreference();
    }

    /** The activity the given one started, created and shown as the system would. */
    static Activity next(Activity from) {
        Intent intent = startedBy(from);
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        return show(intent);
    }

    static Intent startedBy(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    static Activity show(Intent intent) {
        try {
            // The intent must name a component. An implicit intent has a null component and throws
            // NullPointerException here. A class that is not an Activity fails asSubclass with
            // ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, post-create, resume and visible, the lifecycle an activity
            // goes through before the user sees it.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static String name(Intent intent) {
        if (intent == null || intent.getComponent() == null) {
            // An intent with no component is named by its action instead; a null intent gives
            // null.
            return intent == null ? null : intent.getAction();
        }
        // The greedy pattern drops everything up to the last dot, so a short class name ".ui.Foo"
        // becomes "Foo".
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    /** The screen on top of an activity's container. */
    static Fragment top(Activity activity) {
        // Throws ClassCastException for an activity that is not a FragmentActivity, and gives null
        // when nothing sits in R.id.container.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** The texts shown under a view, one a line. */
    static String texts(View view) {
        StringBuilder shown = new StringBuilder();
        // Hidden views, and everything under a hidden group, are skipped. GONE and INVISIBLE both
        // count as hidden. Children are visited in order, so lines follow the layout.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            shown.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return shown.toString();
    }

    /** Picks the row showing the label in the list of the latest dialog (the app's popups). */
    static void choose(String label) {
        // Throws NullPointerException when no dialog has been shown or its window holds no
        // ListView.
        ListView list = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter and checked for the label followed by a
            // newline. This anchors only the end of a line: "Top" won't match a row reading "Top
            // up", but it will match one reading "Stop Top".
            if (texts(list.getAdapter().getView(i, null, list)).contains(label + "\n")) {
                // The first matching row wins. The clicked view is passed as null, so an item
                // listener that reads its view argument gets null.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Depth-first search where the first ListView found wins. For a leaf that is not a
        // ListView, the instanceof test ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The message of the app's alert (AlertViewManager), or null when none shows. */
    static String alertMessage() {
        // A dismissed dialog stays in the static field, so isShowing decides whether a message is
        // reported.
        return AlertViewManager.dialog == null || !AlertViewManager.dialog.isShowing() ? null
                : ((TextView) AlertViewManager.dialog.findViewById(R.id.lblMessage)).getText().toString();
    }

    static void clickAlert(int buttonId) {
        // Has no null or showing check, unlike alertMessage, so call it only while an alert is up.
        AlertViewManager.dialog.findViewById(buttonId).performClick();
        idle();
    }
}
