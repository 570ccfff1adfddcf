/*
 * Builds and shows a single dashboard banner about the user's active numbers that need attention.
 * filterNumber empties three lists and sorts each active extension from DidNumberManager into an
 * expired, a pre-expired or a general list through add. It then calls showBanner on the UI thread,
 * which shows the first item of the first non-empty list, checking expired, then general, then
 * pre-expired. showBanner stores that item as the banner's tag, and onClick reads the tag to open
 * that number's screen. configureBanner must run before a banner is shown, since showBanner uses
 * the view holder without a null check.
 */
package com.galdebex.vimo.manager.common;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.activeservice.ActiveExtension;
import com.galdebex.vimo.model.activeservice.ActivePackage;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.utils.AppVariables;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class AppBannerManager implements View.OnClickListener, AppVariables
{
    /**
     * One banner entry: the source object, the id used for duplicate checks, the days until expiry
     * (zero or less once expired) and a duration that add uses to choose the list.
     */
    public static class BannerItem
    {
        public String sourceId = null;
        public Object source = null;
        public int expiryDays = TEMP_VALUE;
        public int duration = -1;

        public Object getSource()
        {
            return source;
        }

        public String getSourceId()
        {
            return sourceId;
        }

        public void setSourceId(String itemID)
        {
            sourceId = itemID;
        }

        public void setExpiryDays(int expire)
        {
            expiryDays = expire;
        }

        public void setSource(Object object)
        {
            source = object;
        }

        public int getExpiryDays()
        {
            return expiryDays;
        }

        public static int getDuration(BannerItem item)
        {
            return item.duration;
        }

        public void setDuration(int duration)
        {
            this.duration = duration;
        }
    }

    /**
     * Holds the three dashboard views that configureBanner looks up; each static setter returns
     * the view it stores.
     */
    public static class BannerViewHolder
    {
        public RelativeLayout bannerLayout = null;
        public TextView infoView = null;
        public TextView buttonView = null;

        public static RelativeLayout getBannerLayout(BannerViewHolder viewHolder)
        {
            return viewHolder.bannerLayout;
        }

        public static TextView getInfoView(BannerViewHolder viewHolder)
        {
            return viewHolder.infoView;
        }

        public static TextView getButtonView(BannerViewHolder viewHolder)
        {
            return viewHolder.buttonView;
        }

        public static RelativeLayout setBannerLayout(BannerViewHolder viewHolder, RelativeLayout layout)
        {
            viewHolder.bannerLayout = layout;
            return layout;
        }

        public static TextView setInfoView(BannerViewHolder viewHolder, TextView infoView)
        {
            viewHolder.infoView = infoView;
            return infoView;
        }

        public static TextView setButtonView(BannerViewHolder viewHolder, TextView buttonView)
        {
            viewHolder.buttonView = buttonView;
            return buttonView;
        }
    }

    /**
     * Created when the class loads; every caller shares this instance and its lists through
     * getManager.
     */
    public static final AppBannerManager ourInstance = new AppBannerManager();

    /**
     * Flags passed to contains to pick the list to search; they are constant expressions, so they
     * work as switch labels even as instance fields.
     */
    public final int EXPIRED = 1;
    public final int PRE_EXPIRED = 2;
    public final int GENERAL = 3;
    public BannerViewHolder viewHolder = null;
    /**
     * resetStack and sortStackToDisplay replace these lists instead of clearing them, so a
     * reference kept from an earlier call does not see later items.
     */
    public ArrayList<BannerItem> expiredStack = new ArrayList<>();
    public ArrayList<BannerItem> preExpiredStack = new ArrayList<>();
    public ArrayList<BannerItem> generalStack = new ArrayList<>();

    /**
     * Sentinel for no value, far below any real day or hour count. A duration above it sends an
     * item to the general list, and an expiry equal to it is at most zero, so such an item goes to
     * the expired list.
     */
    public static final int TEMP_VALUE = -10000;

    public static AppBannerManager getManager()
    {
        return ourInstance;
    }

    public AppBannerManager()
    {

    }

    /**
     * The background colour shows which list the item came from: red for expired, light gray for
     * general, orange for pre-expired. After sortStackToDisplay, the first expired or pre-expired
     * item is the one with the fewest expiry days.
     */
    private void showBanner()
    {
        Logger.method(this, "showBanner");

        BannerItem item = null;
        if (expiredStack.size() > 0)
        {
            Logger.message("Picked from expired stack");
            BannerViewHolder.getBannerLayout(viewHolder).setBackgroundResource(R.color.red_color);
            item = expiredStack.get(0);
        } else if (generalStack.size() > 0)
        {
            Logger.message("Picked from general stack");
            BannerViewHolder.getBannerLayout(viewHolder).setBackgroundResource(R.color.lightgray_color);
            item = generalStack.get(0);
        } else if (preExpiredStack.size() > 0)
        {
            Logger.message("Picked from pre expired stack");
            BannerViewHolder.getBannerLayout(viewHolder).setBackgroundResource(R.color.orange_color);
            item = preExpiredStack.get(0);
        }

        if (item != null)
        {
            BannerViewHolder.getBannerLayout(viewHolder).setVisibility(View.VISIBLE);
            BannerViewHolder.getBannerLayout(viewHolder).setTag(item);

            BannerViewHolder.getInfoView(viewHolder).setText(getBannerText(item));
            BannerViewHolder.getButtonView(viewHolder).setText(getButtonText(item));

        } else
        {
            // With nothing to show, the banner is hidden and its tag cleared, so onClick finds no
            // item.
            BannerViewHolder.getBannerLayout(viewHolder).setVisibility(View.GONE);
            BannerViewHolder.getBannerLayout(viewHolder).setTag(null);

            BannerViewHolder.getInfoView(viewHolder).setText(R.string.empty);
            BannerViewHolder.getButtonView(viewHolder).setText(R.string.empty);

            Logger.error("No detail to show data in banner");
        }
    }

    public boolean isVisible()
    {
        // Returns false before configureBanner has run or when the layout was not found.
        if (viewHolder != null && BannerViewHolder.getBannerLayout(viewHolder) != null && BannerViewHolder.getBannerLayout(viewHolder).getVisibility() == View.VISIBLE)
        {
            return true;
        }

        return false;
    }

    /**
     * Copies the list into a typed array and sorts it by expiry days, lowest first. Arrays.sort on
     * objects is stable, so items with equal days keep their insertion order. For example, days 5,
     * -10000 and 0 become -10000, 0, 5.
     */
    private BannerItem[] getSortedList(ArrayList<BannerItem> list)
    {
        Object objArray[] = list.toArray();
        BannerItem array[] = new BannerItem[objArray.length];

        for (int index = 0; index < objArray.length; index++)
        {
            array[index] = ((BannerItem) objArray[index]);
        }

        Arrays.sort(array, new Comparator<BannerItem>()
        {
            @Override
            public int compare(BannerItem o1, BannerItem o2)
            {
                return Integer.compare(o1.getExpiryDays(), o2.getExpiryDays());
            }
        });

        return array;
    }

    /**
     * Only ActiveExtension sources get a label. A positive duration gives info; otherwise an
     * expired item gets renew unless its verification status is failed or reapproval, and a live
     * item gets info. For example, duration TEMP_VALUE, expiry -3 and status null give renew;
     * status failed gives info.
     */
    private String getButtonText(BannerItem item)
    {
        if (item.source instanceof ActiveExtension)
        {
            if (BannerItem.getDuration(item) > 0)
            {
                return VimoAppHelper.getString(R.string.bt_info);
            } else
            {
                if (item.getExpiryDays() <= 0)
                {
                    ActiveExtension extension = (ActiveExtension) item.source;

                    if (extension.getVerificationStatus() == null || (!extension.getVerificationStatus().equals("failed") && !extension.getVerificationStatus().equals("reapproval")))
                    {
                        return VimoAppHelper.getString(R.string.bt_renew);
                    } else
                    {
                        return VimoAppHelper.getString(R.string.bt_info);
                    }

                } else
                {
                    return VimoAppHelper.getString(R.string.bt_info);
                }
            }
        }

        return "";
    }

    /**
     * Any duration above TEMP_VALUE, which marks a general-list item, gives the activation prompt.
     * Otherwise an expired item gets the expired or verification-failed text, and a live item gets
     * the renewal text with **** replaced by its day count, so 4 days puts 4 in the text.
     */
    private String getBannerText(BannerItem item)
    {
        if (item.source instanceof ActiveExtension)
        {
            if (BannerItem.getDuration(item) > TEMP_VALUE)
            {
                return VimoAppHelper.getString(R.string.bt_receive_call_to_activate_number);
            } else
            {
                if (item.getExpiryDays() <= 0)
                {
                    ActiveExtension extension = (ActiveExtension) item.source;

                    if (extension.getVerificationStatus() == null || (!extension.getVerificationStatus().equals("failed") && !extension.getVerificationStatus().equals("reapproval")))
                    {
                        return VimoAppHelper.getString(R.string.bt_ur_no_expired);
                    } else
                    {
                        return VimoAppHelper.getString(R.string.bt_id_verification_failed);
                    }
                } else
                {
                    return VimoAppHelper.getString(R.string.bt_ur_no_will_renew_in_x_days).replace("****", "" + item.getExpiryDays());
                }
            }
        }

        return "";
    }

    /**
     * Ignores a null source and any source whose id is already in one of the three lists, so a
     * number appears once per pass. A duration above TEMP_VALUE selects the general list;
     * otherwise an expiry of zero or less selects the expired list and a positive one the
     * pre-expired list.
     */
    private void add(Object source, int expireInDays, int duration)
    {
        Logger.method(this, "add");

        if (source == null)
        {
            Logger.error("Source to show in banner is null.");
        } else
        {
            if (!contains(EXPIRED, source) && !contains(PRE_EXPIRED, source) && !contains(GENERAL, source))
            {
                Logger.data("expireInDays :: " + expireInDays + " \t duration : " + duration);

                BannerItem item = new BannerItem();
                item.setSourceId(getId(source));
                item.setSource(source);
                item.setExpiryDays(expireInDays);
                item.setDuration(duration);

                if (duration > TEMP_VALUE)
                {
                    Logger.message("Added source to general stack");
                    generalStack.add(item);
                } else
                {
                    if (expireInDays <= 0)
                    {
                        Logger.message("Added source to expired stack");
                        expiredStack.add(item);
                    } else if (expireInDays > 0)
                    {
                        preExpiredStack.add(item);
                        Logger.message("Added source to pre expired stack");
                    }
                }

                // Re-sorting after each insert keeps the item that showBanner should show at the
                // front of the expired and pre-expired lists.
                sortStackToDisplay();
            } else
            {
                Logger.error("Source already added into stack");
            }
        }
    }

    private void resetStack()
    {
        Logger.method(this, "resetStack");

        expiredStack = new ArrayList<>();
        generalStack = new ArrayList<>();
        preExpiredStack = new ArrayList<>();
    }

    /**
     * The general list keeps insertion order; only the two expiry-based lists are sorted.
     */
    private void sortStackToDisplay()
    {
        if (expiredStack.size() > 0)
        {
            BannerItem[] sortedItems = getSortedList(expiredStack);
            expiredStack = new ArrayList<>(Arrays.asList(sortedItems));
        }

        if (preExpiredStack.size() > 0)
        {
            BannerItem[] sortedItems = getSortedList(preExpiredStack);
            preExpiredStack = new ArrayList<>(Arrays.asList(sortedItems));
        }
    }

    /**
     * Compares by the id from getId, so two different objects for the same number count as
     * duplicates. An unknown flag returns false.
     */
    private boolean contains(int flag, Object item)
    {
        switch (flag)
        {
            case EXPIRED:
                for (BannerItem object : expiredStack)
                {
                    if (object.getSourceId().equals(getId(item)))
                    {
                        Logger.data("Expired source id :: " + object.getSourceId());
                        return true;
                    }
                }
                break;
            case PRE_EXPIRED:
                for (BannerItem object : preExpiredStack)
                {
                    if (object.getSourceId().equals(getId(item)))
                    {
                        Logger.data("Pre expired source id :: " + object.getSourceId());
                        return true;
                    }
                }
                break;

            case GENERAL:
                for (BannerItem object : generalStack)
                {
                    if (object.getSourceId().equals(getId(item)))
                    {
                        Logger.data("General source id :: " + object.getSourceId());
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    /**
     * Any source that is not an ActiveExtension is cast to ActivePackage, so add accepts only
     * those two types.
     */
    private String getId(Object item)
    {
        if (item instanceof ActiveExtension)
        {
            return ((ActiveExtension) item).getExtension();
        } else
        {
            return ((ActivePackage) item).getPackageId();
        }
    }

    /**
     * Looks up the banner views in the dashboard layout and applies the regular font. It makes
     * this manager the button's click listener and hides the banner until showBanner has an item.
     */
    public void configureBanner(DashboardActivity activity)
    {
        viewHolder = new BannerViewHolder();

        BannerViewHolder.setBannerLayout(viewHolder, (RelativeLayout) activity.findViewById(R.id.dashboardBanner));
        BannerViewHolder.setInfoView(viewHolder, (TextView) activity.findViewById(R.id.infoView));
        ThemeManager.getManager().setRegularFont(BannerViewHolder.getInfoView(viewHolder));
        BannerViewHolder.setButtonView(viewHolder, (TextView) activity.findViewById(R.id.buttonView));
        ThemeManager.getManager().setRegularFont(BannerViewHolder.getButtonView(viewHolder));

        BannerViewHolder.getButtonView(viewHolder).setOnClickListener(this);
        BannerViewHolder.getBannerLayout(viewHolder).setVisibility(View.GONE);
    }

    /**
     * Numbers whose verification status is failed or reapproval are added with TEMP_VALUE for both
     * values. Because the expired list sorts by expiry days, they land in front of numbers that
     * merely expired.
     */
    public void filterNumber()
    {
        Logger.method(this, "filterNumber");

        resetStack();
        ArrayList<ActiveExtension> myNumbers = DidNumberManager.getManager().getActiveExtensions();

        if (myNumbers != null && myNumbers.size() > 0)
        {
            // Iterating a copy keeps the loop independent of changes to the manager's list while
            // it runs.
            ArrayList<ActiveExtension> numbersCopy = new ArrayList<>(myNumbers);
            for (ActiveExtension extension : numbersCopy)
            {
                if (extension.getVerificationStatus() != null && (extension.getVerificationStatus().equals("failed") || extension.getVerificationStatus().equals("reapproval")))
                {
                    add(extension, TEMP_VALUE, TEMP_VALUE);
                } else
                {
                    // The expiry date and timestamp are multiplied by 1000 before the day
                    // difference is taken, as in DidNumberManager.getNumberStatus.
                    int diffInDays = VimoDataManager.getManager().getDifferenceInDays(extension.getExpiryDate() * 1000d, extension.getTimestamp() * 1000d);

                    int numberStatus = DidNumberManager.getManager().getNumberStatus(extension.getTimestamp(), extension.getSaleDate(), extension.getExpiryDate(), extension.getFirstIncomingCall(), extension.getPreGracePeriod());
                    // A free-activation number is added with its sale-date hour count as its
                    // duration, which sends it to the general list. Any other status is added only
                    // if its pre-grace period is at least the day difference. For example, a
                    // period of 7 with 3 days left goes to the pre-expired list, and -2 days with
                    // a period of 0 goes to the expired list.
                    if (numberStatus == DidNumberManager.NUMBER_NONE)
                    {
                        continue;
                    } else if (numberStatus == DidNumberManager.FREE_ACTIVATION_ALERT)
                    {
                        int hours = VimoDataManager.getManager().getDifferenceInHours(extension.getSaleDate() * 1000d);
                        add(extension, diffInDays, hours); // added hours to check freeActivation status
                    } else
                    {
                        Logger.data("Grace Period :: " + extension.getPreGracePeriod() + " \t Difference :: " + diffInDays);
                        if (extension.getPreGracePeriod() >= diffInDays)
                        {
                            Logger.message("Adding to stack");
                            add(extension, diffInDays, TEMP_VALUE);
                        } else
                        {
                            Logger.error("");
                        }
                    }
                }
            }
        } else
        {
            Logger.error("No active numbers to filter");
        }

        // The banner is updated only while the dashboard is active. Off the main thread, the
        // update is posted to the current activity's UI thread and is skipped if there is no
        // current activity.
        if (DashboardActivity.isActive)
        {
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                showBanner();
            } else if (VimoAppHelper.getHelper().getActivity() != null)
            {
                VimoAppHelper.getHelper().getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showBanner();
                    }
                });
            }
        } else
        {
            Logger.error("Dashboard activity is not active to hide banner");
        }
    }

    @Override
    public void onClick(View v)
    {
        Logger.method(this, "onClick");

        if (viewHolder == null || BannerViewHolder.getBannerLayout(viewHolder) == null)
        {
            Logger.error("View hold or its banner is invalid");
        } else
        {
            BannerItem object = (BannerItem) BannerViewHolder.getBannerLayout(viewHolder).getTag();

            Logger.data("Selected object :: " + object);

            if (object != null && object.source instanceof ActiveExtension)
            {
                ActiveExtension extension = (ActiveExtension) object.source;
                DidNumberManager.getManager().showActiveExtensionScreen(extension);
            } else
            {
                Logger.error("Banner data is invalid");
            }
        }
    }
}
