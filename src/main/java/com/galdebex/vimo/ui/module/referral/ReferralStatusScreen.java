/*
 * Shows the user's referrals in two tabs, accepted and topped up, fetched from the server and
 * cached in two lists on the screen. onCreateView builds the pager and tabs only on first
 * inflation but calls loadReferralData on every call. While either list is null, that method shows
 * a loader and sends a fetch request; otherwise it pushes the cached lists into the page
 * fragments. onSuccess splits the response by status, attaches formatted numbers and contacts,
 * sorts each list by referral-use value with the largest first, and then reloads the pages. The
 * pager adapter creates each page fragment lazily and hands it whatever list exists at that
 * moment, which may still be null.
 */
package com.galdebex.vimo.ui.module.referral;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.referral.ReferralStatus;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;

import java.util.ArrayList;
import java.util.Collections;

public class ReferralStatusScreen extends VimoBaseScreen implements ConnectionListener {

    /**
     * The pager adapter's getItem creates these page fragments and stores them here so
     * reloadAdapters can push new lists into them. Each stays null until the pager asks for its
     * page.
     */
    public ReferralAcceptedScreen acceptedScreen;
    public ReferralToppedupScreen toppedupScreen;
    /**
     * Both lists stay null until the first successful response, and loadReferralData treats a null
     * in either list as the signal to fetch.
     */
    public ArrayList<ReferralStatus> acceptedList;
    public ArrayList<ReferralStatus> toppedupList;

    public ReferralStatusScreen() {
        this.screenName = "ReferralStatusScreen";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (this.contentView == null) {
            this.contentView = inflater.inflate(R.layout.screen_referral_status, container, false);

            ViewPager viewPager = (ViewPager) this.contentView.findViewById(R.id.viewPager);
            viewPager.setAdapter(new ReferralPagerAdapter(getChildFragmentManager()));

            TabLayout tabLayout = (TabLayout) this.contentView.findViewById(R.id.tabLayout);
            tabLayout.addTab(tabLayout.newTab().setText(R.string.isas_accepted));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.ists_topped_up));
            // setupWithViewPager repopulates the tabs from the adapter's getPageTitle values.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(),R.color.white));

            // Walks the TabLayout's own view tree. Its first child holds one ViewGroup per tab,
            // and every TextView inside each tab gets the regular font.
            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
            int tabsCount = vg.getChildCount();
            for (int j = 0; j < tabsCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int tabChildsCount = vgTab.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        ThemeManager.getManager().setRegularFont(tabViewChild);
                    }
                }
            }
        }

        // This call sits outside the inflation guard, so every onCreateView either refreshes from
        // the cache or fetches.
        loadReferralData();

        return this.contentView;
    }

    public void loadReferralData(){
        Logger.method(this, "loadReferralData");
        // After a success both lists are non-null, even when empty, so later calls only refresh
        // the pages.
        if (this.acceptedList == null || this.toppedupList == null) {
            LoaderManager.showLoader(getActivity(), VimoAppHelper.getString(R.string.please_wait));
            VimoSocketNetwork.send(VimoRequestParam.myParam(), RequestID.ServiceFetchReferrals, this);
        } else {
            reloadAdapters();
        }
    }

    /**
     * Skips pages the pager has not created yet. Those pages receive their list when getItem
     * builds them.
     */
    private void reloadAdapters() {
        Logger.method(this, "reloadAdapters");
        //Update pages
        if (this.acceptedScreen != null) {
            this.acceptedScreen.reloadList(this.acceptedList);
        }
        if (this.toppedupScreen != null) {
            this.toppedupScreen.reloadList(this.toppedupList);
        }
    }

    @Override
    public void onFailure(String message, int responseCode, int reqId) {
        Logger.method(this, "onFailure");
        Logger.error("Request ID : " + reqId + " ==> " + message);

        // The lists stay null after a failure, so the next loadReferralData call fetches again.
        LoaderManager.dismiss();
        VimoAppHelper.showToast(message);
    }

    @Override
    public void onSuccess(Object response, int reqId) {
        Logger.method(this, "onSuccess");

        ArrayList<ReferralStatus> statusList = (ArrayList<ReferralStatus>)
                VimoSocketNetwork.network().processServerResponse(response, this, reqId);

        // A null result only hides the loader and leaves the lists null for a later retry.
        if (statusList == null) {
            LoaderManager.dismiss();
            return;
        }

        // Each list is created only when null, so entries are appended to any existing contents.
        if (this.acceptedList == null) {
            this.acceptedList = new ArrayList<>();
        }

        if (this.toppedupList == null) {
            this.toppedupList = new ArrayList<>();
        }

        for (ReferralStatus status : statusList) {
            // A referral counts as accepted only when the benefit has not been given and the user
            // has not topped up. Either flag being set moves it to the topped-up list.
            if (!status.isBenefitGiven() && !status.isUserTopuped()) {
                this.acceptedList.add(status);
            } else {
                this.toppedupList.add(status);
            }
            // A "+" is prefixed before formatting. When formatting returns null, the raw number is
            // shown instead.
            String formattedNumber = ContactsManager.getManager()
                    .getFormattedNumber("+" + status.getPhoneNumber());
            if (formattedNumber == null) {
                status.setFormattedNumber(status.getPhoneNumber());
            } else {
                status.setFormattedNumber(formattedNumber);
            }

            // The contact lookup uses the raw number without the "+". A null contact is shown as
            // an unknown number by the topped-up adapter.
            status.setContactObject(ContactsManager.getManager()
                    .getContactByE164(status.getPhoneNumber()));
        }

        sortAcceptedList();
        sortToppedupList();

        // The loader is hidden only after both lists are sorted, and the pages are reloaded last.
        LoaderManager.dismiss();

        reloadAdapters();
    }

    /**
     * Reorders acceptedList by getReferralUsedOn with the largest value first. Each sorted value
     * is looked up in the unsorted values, and the matched slot is overwritten with -1 so that
     * equal values map to different entries. Example: [5, 9, 5] sorts to [9, 5, 5]. The 9 picks
     * entry 1, the first 5 picks entry 0, and the second 5 then picks entry 2.
     */
    public void sortAcceptedList() {
        Logger.method(this, "sortAcceptedList");
        if (this.acceptedList.size() > 0) {
            ArrayList<ReferralStatus> tempList = new ArrayList<>(this.acceptedList);
            ArrayList<Double> dateArray = new ArrayList<>();
            for (ReferralStatus intObj : tempList) {
                dateArray.add(Double.valueOf(intObj.getReferralUsedOn()));
            }

            ArrayList<Double> sortedDates = new ArrayList<>(dateArray);
            Collections.sort(sortedDates);
            Collections.reverse(sortedDates);

            this.acceptedList = new ArrayList<>();
            int index;

            for (Double num : sortedDates) {
                index = dateArray.indexOf(num);
                if (index >= 0) {
                    if (dateArray.size() > index) {
                        this.acceptedList.add(tempList.get(index));
                        // The slot is replaced rather than removed, which keeps dateArray the same
                        // size and every index aligned with tempList.
                        dateArray.remove(index);
                        dateArray.add(index, Double.valueOf("-1"));
                    }
                }
            }
        }
    }

    /**
     * Applies the same largest-first ordering to toppedupList, keyed on getReferralUsedOn rather
     * than on the benefit date that the rows display.
     */
    public void sortToppedupList() {

        Logger.method(this, "sortToppedupList");

        if (this.toppedupList.size() > 0) {

            ArrayList<ReferralStatus> tempList = new ArrayList<>(this.toppedupList);
            ArrayList<Double> dateArray = new ArrayList<>();

            for (ReferralStatus intObj : tempList) {
                dateArray.add(Double.valueOf(intObj.getReferralUsedOn()));
            }

            ArrayList<Double> sortedDates = new ArrayList<>(dateArray);
            Collections.sort(sortedDates);
            Collections.reverse(sortedDates);

            this.toppedupList = new ArrayList<>();
            int index;

            for (Double num : sortedDates) {
                index = dateArray.indexOf(num);
                if (index >= 0) {
                    if (dateArray.size() > index) {
                        this.toppedupList.add(tempList.get(index));
                        dateArray.remove(index);
                        dateArray.add(index, Double.valueOf("-1"));
                    }
                }
            }

        }
    }

    /**
     * A non-static inner class, so it reads and sets the outer screen's page fragments and lists.
     */
    public class ReferralPagerAdapter extends FragmentStatePagerAdapter {

        public ReferralPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 0:
                    // Each page is cached on the outer screen. A new page is seeded with the
                    // current list, which is still null if no data has arrived yet.
                    if (acceptedScreen == null) {
                        acceptedScreen = new ReferralAcceptedScreen();
                        acceptedScreen.reloadList(acceptedList);
                    }
                    return acceptedScreen;
                case 1:
                    if (toppedupScreen == null) {
                        toppedupScreen = new ReferralToppedupScreen();
                        toppedupScreen.reloadList(toppedupList);
                    }
                    return toppedupScreen;
                // getCount returns 2, so only positions 0 and 1 exist.
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.isas_accepted);
                case 1:
                    return getString(R.string.ists_topped_up);
                default:
                    return "";
            }
        }
    }
}
