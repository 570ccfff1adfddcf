/*
 * Base for the app's activities. It registers itself as the application's current activity and
 * applies the stored language on create. It starts SIP registration when the app is in the
 * foreground and unregistered, and stops the SIP service on stop when the app seems backgrounded
 * with no call in progress. It also stacks VimoBaseScreen fragments in R.id.container on the back
 * stack. Back either pops and notifies the screens or, when disabled, forwards to the top screen's
 * onBack.
 */
package com.galdebex.vimo.root;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.sip.SipHandler;
import com.galdebex.vimo.ui.module.call.VimoCallActivity;
import com.galdebex.vimo.utils.AppVariables;
import com.brivovik.network.ViMoNetApplication;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.manager.AppController;
import com.brivovik.sipmno.SipManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VimoBaseActivity extends AppCompatActivity implements AppVariables {

    /**
     * When false, onBackPressed pops nothing and hands the press to the top screen's onBack.
     */
    public boolean enabledBackButton = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register this activity as the current activity of the app.
        ViMoNetApplication.getApplication().setCurrentActivity(this);

        // Hide Actionbar
        hideActionBar();

        // Applied after super.onCreate, so views a subclass inflates later in its onCreate use the
        // stored language.
        PreferenceManager preference = PreferenceManager.getPreference();
        String languageCode = preference.getString("selectLanguage");
        if (languageCode != null) {
            Locale myLocale = new Locale(languageCode);
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            Resources resources = getBaseContext().getResources();
            resources.updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

    }


    @Override
    public void onStart() {
        // Register this activity as the current activity of the app.
        super.onStart();
        // Set again on every start because a later activity may have replaced or cleared the
        // registration.
        ViMoNetApplication.getApplication().setCurrentActivity(this);

        // Connect to Vimo SIP server
        if (AppController.isRunningInForeground() && SipManager.getManager().getCurrentStatus() == SipManager.REGISTRATION_NONE) {
            SipHandler.getSipHandler().startSipWithConfiguration(null);
        }
    }

    @Override
    public void onStop() {
        // Dismiss any active loaders
        if (!DashboardActivity.isActive) {
            LoaderManager.dismiss();
        }

        // Clear the current activity only if it is this one
        AppCompatActivity currentActivity = ViMoNetApplication.getApplication().getCurrentActivity();
        // Cleared only if still this activity, since a newly started activity runs onStart before
        // this one stops and may already have registered itself.
        if (currentActivity != null && currentActivity.equals(this)) {
            ViMoNetApplication.getApplication().setCurrentActivity(null);
        }

        // Treated as backgrounded when the app is not in the foreground or neither the dashboard
        // nor the call activity is active; an ongoing call keeps SIP running.
        if (!AppController.isRunningInForeground() || !(DashboardActivity.isActive || VimoCallActivity.isActive)) {
            Logger.method(this, "Base :: Looks like app went to background.");
            if (!SipManager.getManager().anyActiveCall()) {
                Logger.message("Base :: There is no calls. App is going to terminate sip connection");
                SipManager.stopSipService();
            }
        }
        super.onStop();
    }

    private List<Fragment> getMyFragments() {
        FragmentManager manager = getSupportFragmentManager();
        return manager.getFragments();
    }

    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Tagged with the screen name so getMyFragment can find it, and added to the back stack so
     * back pops it. commitAllowingStateLoss permits committing after state is saved, and any
     * exception is logged and swallowed.
     */
    public void addScreen(VimoBaseScreen screen) {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.container, screen, screen.getScreenName());
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        } catch (Exception ignored) {
            Logger.error("Error occurred while adding new screen");
        }
    }

    public void disableBack() {
        enabledBackButton = false;
    }

    public void enableBack() {
        enabledBackButton = true;
    }


    public void showExistingScreen(Fragment myScreen) {
        List<Fragment> fragments = getMyFragments();
        List<Fragment> fragmentList = new ArrayList<>(fragments);
        // Works on a copy, so the pops do not shift the indices, and walks down from the top
        // calling goBack once per screen above myScreen. Example: with [A, B, C] and myScreen B,
        // i=2 pops C and i=1 breaks.
        for (int i = fragmentList.size() - 1; i > 0; i--) {
            if (fragmentList.get(i) == null) {
                Logger.error("No screen found " + myScreen);
                continue;
            }
            if (fragmentList.get(i).equals(myScreen)) {
                break;
            }
            goBack();
        }
    }

    public Fragment getCurrentFragment() {
        List<Fragment> fragments = getMyFragments();
        // The last fragment in the manager's list is the top one, and null is returned when there
        // are none.
        if (fragments.size() > 0) {
            return fragments.get(fragments.size() - 1);
        }
        return null;
    }

    public Fragment getMyFragment(String screen) {
        // Matches the tag given in addScreen.
        return getSupportFragmentManager().findFragmentByTag(screen);
    }

    public void goBack() {
        onBackPressed();
    }

    public void goToRoot() {
        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        // The count is read once, and each goBack pops one entry only while back is enabled.
        for (int i = 0; i < backStackCount; ++i) {
            goBack();
        }
    }

    public void updateCallType() {
        Logger.method(this, "updateCallType");
        List<Fragment> fragments = getMyFragments();
        if (fragments.size() > 0) {
            Fragment currentFragment = fragments.get(fragments.size() - 1);
            if (currentFragment instanceof VimoBaseScreen) {
                ((VimoBaseScreen) currentFragment).updateCallType();
            }
        }
    }

    /**
     * Empty hook that subclasses override; VimoBaseScreen.onStart calls it with null.
     */
    public void updateActivity(Object object) {

    }

    public void hideKeyboard() {
        List<Fragment> fragments = getMyFragments();
        if (fragments.size() > 0) {
            // Every VimoBaseScreen is asked, not only the top one.
            for (Fragment frag : fragments) {
                if (frag instanceof VimoBaseScreen) {
                    ((VimoBaseScreen) frag).hideKeyboard();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Try to remove the active screen if available and
        // update the screen immediate below the active screen.
        List<Fragment> fragments = getMyFragments();
        if (enabledBackButton) {
            int count = fragments.size();
            // With two or more fragments, the top one is uninitialised and the one below refreshed
            // with updateScreen(null) before the pop, so it is up to date as it becomes visible.
            if (count > 1) {
                Fragment currentFragment = fragments.get(count - 1);
                if (currentFragment instanceof VimoBaseScreen) {
                    ((VimoBaseScreen) currentFragment).uninitializeScreen();
                }

                // Check and update the screen immediate below ACTIVE one
                currentFragment = fragments.get(count - 2);
                if (currentFragment instanceof VimoBaseScreen) {
                    ((VimoBaseScreen) currentFragment).updateScreen(null);
                }
            }

            // Pop active screen from stack
            boolean isLastScreen = false;
            FragmentManager manager = getSupportFragmentManager();
            int fragmentsBackStack = manager.getBackStackEntryCount();
            // With no back stack entries this is the last screen, and the default back runs only
            // when no call is active, so during a call back does nothing here.
            if (fragmentsBackStack > 0) {
                try {
                    manager.popBackStackImmediate();
                } catch (IllegalStateException ignored) {
                    Logger.error("Unable to remove the screen");
                }
            } else {
                isLastScreen = true;
            }

            if (isLastScreen && !SipManager.getManager().anyActiveCall()) {
                try {
                    super.onBackPressed();
                } catch (IllegalStateException ignored) {
                    Logger.error("anyActiveCall :: onBackPressed :: Unable to remove the screen");
                }
            }
        } else {
            int size = fragments.size();
            if (size > 0) {
                Fragment currentFragment = fragments.get(size - 1);
                // If the top slot is null, the fragment below it receives onBack instead.
                if (currentFragment == null && size > 1) {
                    currentFragment = fragments.get(size - 2);
                }
                if (currentFragment instanceof VimoBaseScreen) {
                    ((VimoBaseScreen) currentFragment).onBack();
                }
            }
        }
    }
}
