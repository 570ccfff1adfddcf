/*
 * Builds the rows of the recent-calls list from an ArrayList of RecentCalls, and shows one
 * centered status message row when that list is null or empty. getView picks between the two row
 * kinds by checking whether the recycled view is a TextView. It caches the child views of a call
 * row in a CallViewHolder, stored as a tag under the layout id. Each row's info icon carries its
 * RecentCalls entry as a tag, so the single onClick handler can open a RecentDetailCallScreen for
 * that entry. updateCalls swaps the backing list in place.
 */
package com.galdebex.vimo.ui.module.recent;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.contacts.model.RecentCalls;
import com.brivovik.sipmno.SipManager;

import java.util.ArrayList;

public class RecentCallsAdapter extends ArrayAdapter implements View.OnClickListener {
    public LayoutInflater inflater;
    /**
     * Backing list read directly by getCount and getView; ArrayAdapter's own item storage stays
     * empty.
     */
    public ArrayList<RecentCalls> recentCalls;
    /**
     * Serves both as the row layout and as the tag key for the holder on rows and for the entry on
     * info icons; setTag(int, Object) needs a resource id as key, which this is.
     */
    public int layout = R.layout.list_recentcall_item;

    public RecentCallsAdapter(Context ctx, ArrayList<RecentCalls> list) {
        super(ctx, 0);
        this.recentCalls = list;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Reports one row for a null or empty list, so the status message row can be drawn in
        // place of calls.
        if (recentCalls != null && recentCalls.size() > 0) return recentCalls.size();
        else return 1;
    }

    @NonNull
    @Override
    public View getView(int position, View currentView, @NonNull ViewGroup parent) {

        if (recentCalls == null || recentCalls.size() == 0) {
            // A recycled call row is not a TextView, so a fresh message view is inflated instead
            // of casting it; the message layout's root is cast to TextView below.
            if (currentView == null || !(currentView instanceof TextView)) {
                currentView = inflater.inflate(R.layout.list_status_message_item, parent, false);
                ThemeManager.getManager().setRegularFont(currentView);
            }
            TextView tv = (TextView) currentView;
            tv.setText(R.string.rcs_no_recent_calls_to_show);
            tv.setGravity(Gravity.CENTER);

        } else {
            CallViewHolder holder;
            // The reverse case: a recycled message view has no holder, so a full call row is
            // inflated and a holder built for it.
            if (currentView == null || currentView instanceof TextView) {
                currentView = inflater.inflate(layout, parent, false);
                holder = new CallViewHolder();
                holder.name = currentView.findViewById(R.id.name);
                holder.number = currentView.findViewById(R.id.number);
                holder.callTypeIcon = currentView.findViewById(R.id.callType);
                holder.infoIcon = currentView.findViewById(R.id.infoIcon);
                holder.dateTime = currentView.findViewById(R.id.dateTime);
                // This adapter is the one listener for every row; the entry tagged on the icon
                // tells onClick which call was tapped.
                holder.infoIcon.setOnClickListener(this);
                currentView.setTag(layout, holder);

                ThemeManager.getManager().setRegularFont(holder.name);
                ThemeManager.getManager().setRegularFont(holder.number);
                ThemeManager.getManager().setRegularFont(holder.dateTime);

            } else {
                holder = (CallViewHolder) currentView.getTag(layout);
            }

            RecentCalls entry = recentCalls.get(position);
            holder.infoIcon.setTag(layout, entry);
            holder.infoIcon.setImageResource(R.drawable.info_gray);
            String nn = "";
            // With a linked contact, the first line shows the contact name and the second the
            // actual number; otherwise the number moves to the first line and the second shows the
            // unknown-number text. A call count above 1 is appended, so a count of 3 adds " (3)".
            if (entry.getPhoneNumber() != null && entry.getPhoneNumber().getContactObject() != null) {

                if (entry.getCallCount() > 1) {
                    nn = ((ContactObject) entry.getPhoneNumber().getContactObject()).getName() + " (" + entry.getCallCount() + ")";
                } else {
                    nn = ((ContactObject) entry.getPhoneNumber().getContactObject()).getName();
                }
                holder.number.setText(entry.getActualNumber());
            } else {
                if (entry.getCallCount() > 1) {
                    nn = entry.getActualNumber() + " (" + entry.getCallCount() + ")";
                } else {
                    nn = entry.getActualNumber();
                }
                holder.number.setText(R.string.rcs_unknown_number);
            }
            // Runs after the branch above, so for call types SipManager treats as free the free
            // label replaces whatever second line was set.
            if (SipManager.isFreeCall(entry.getCallType())) {
                holder.number.setText(getContext().getString(R.string.rcs_vimo_free));
            }
            holder.name.setText(nn);
            holder.dateTime.setText(VimoDataManager.getManager().getRecentDateOrTime(entry.getTimestamp()));

            switch (entry.getCallType()) {
                case 2://Incoming
                    holder.callTypeIcon.setImageResource(R.drawable.call_incoming);
                    break;

                case 0://Outgoing
                    holder.callTypeIcon.setImageResource(R.drawable.call_outgoing);
                    break;

                case 1://FreeOutgoing
                    holder.callTypeIcon.setImageResource(R.drawable.call_free_outgoing);
                    break;

                case 3://FreeIncoming
                    holder.callTypeIcon.setImageResource(R.drawable.call_free_incoming);
                    break;

                case 4: //Missed
                    holder.callTypeIcon.setImageResource(R.drawable.call_missed);
                    break;

                case 5: //Missed Vimo
                    holder.callTypeIcon.setImageResource(R.drawable.call_missed_vimo);
                    break;
            }

        }
        return currentView;
    }

    @Override
    public void onClick(View v) {
        // Reads the entry tagged on the info icon in getView; the detail screen receives
        // newRecentCall() of it, not the row's entry itself.
        RecentCalls calls = (RecentCalls) v.getTag(layout);
        RecentDetailCallScreen screen = new RecentDetailCallScreen();
        screen.setRecentCall(calls.newRecentCall());
        VimoAppHelper.getHelper().addScreen(screen);
    }

    public void updateCalls(ArrayList<RecentCalls> calls) {
        // Only swaps the reference; rows change when the list is next redrawn.
        this.recentCalls = calls;
    }

    public class CallViewHolder {
        public TextView number;
        public TextView name;
        public TextView dateTime;
        public ImageView infoIcon;
        public ImageView callTypeIcon;
    }
}
