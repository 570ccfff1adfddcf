/*
 * Helpers that sign in, build DashboardActivity under Robolectric and reach its fragments by
 * simple class name. screen, view, text and type need dashboard to have been set by dashboard()
 * first. view and text throw NullPointerException when the named fragment is not added, so tests
 * call waitScreen before using them. alert and alertOk go through AlertViewManager's static
 * dialog.
 */
package com.galdebex.vimo.transfer;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivovik.contacts.model.ContactConfig;
import com.galdebex.vimo.R;
import com.galdebex.vimo.VimoTestBase;
import com.galdebex.vimo.manager.ui.AlertViewManager;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.utils.AppVariables;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Finding and driving the dashboard's screens, for the transfer, referral and caller-ID tests. */
abstract class TransferScreens extends VimoTestBase {

    DashboardActivity dashboard;

    DashboardActivity dashboard(String myNumber) {
        signIn(myNumber, "GB");
        ContactConfig.getInstance().setIsoCountryCode("GB"); // as the sign-up screens set it
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        return dashboard;
    }

    /** Opens a row of the More menu as the user does: the action bar's more button, then the row. */
    void more(int option) {
        dashboard.findViewById(R.id.btnMoreOption).performClick();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.moreListView);
        // The list has one row ahead of the options, hence the +1. An option missing from
        // moreOptions gives -1 + 1, so row 0.
        int row = AppVariables.moreOptions.indexOf(option) + 1;
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        idle();
    }

    Fragment screen(String name) {
        for (Fragment f : dashboard.getSupportFragmentManager().getFragments())
            if (f.getClass().getSimpleName().equals(name) && f.isAdded()) return f;
        return null;
    }

    View view(String screen, int id) {
        return screen(screen).getView().findViewById(id);
    }

    String text(String screen, int id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    void type(String screen, int id, String text) {
        ((EditText) view(screen, id)).setText(text);
    }

    void waitScreen(String name) {
        // Also waits for the fragment's view, which is created after the fragment is added.
        waitFor(name, () -> screen(name) != null && screen(name).getView() != null);
    }

    static String alert() {
        Dialog d = AlertViewManager.dialog;
        // Has no isShowing check, so the message of a dismissed alert is still returned.
        return d == null ? null : ((TextView) d.findViewById(R.id.lblMessage)).getText().toString();
    }

    static void alertOk() {
        // Does not idle; callers wait for what follows.
        AlertViewManager.dialog.findViewById(R.id.btnOk).performClick();
    }
}
