/*
 * Feeds the history list of the call detail screen, one row per RecentCalls entry, showing call
 * type icon, caller ID, time and duration. getView recycles rows through a DetailViewHolder kept
 * as a tag under the row layout id, then fills it from the entry at that position. A null list
 * counts as zero rows.
 */
package com.galdebex.vimo.ui.module.recent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.brivovik.contacts.model.RecentCalls;
import com.brivovik.sipmno.SipVariables;

import java.util.ArrayList;
import java.util.Locale;

public class RecentDetailAdapter extends ArrayAdapter implements SipVariables {

    public LayoutInflater inflater;
    public ArrayList<RecentCalls> list;

    public RecentDetailAdapter(Context context, ArrayList<RecentCalls> list) {
        // Resource 0 and no items go to ArrayAdapter; rows come only from list through the
        // overridden getCount and getView.
        super(context, 0);
        this.list = list;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        DetailViewHolder holder;
        // There is only one row layout here, so any non-null recycled view already carries a
        // holder.
        if (currentView == null) {
            currentView = inflater.inflate(R.layout.list_recentcall_detail_item, parent, false);
            holder = new DetailViewHolder();
            holder.callTypeIcon = currentView.findViewById(R.id.callType);
            holder.callerId = currentView.findViewById(R.id.callerId);
            holder.callTime = currentView.findViewById(R.id.callTime);
            holder.callDuration = currentView.findViewById(R.id.callDuration);

            currentView.setTag(R.layout.list_recentcall_detail_item, holder);

            ThemeManager.getManager().setRegularFont(holder.callerId);
            ThemeManager.getManager().setRegularFont(holder.callTime);
            ThemeManager.getManager().setRegularFont(holder.callDuration);

        } else {
            holder = (DetailViewHolder) currentView.getTag(R.layout.list_recentcall_detail_item);
        }
        RecentCalls recentCalls = list.get(position);
        // The cast binds before the division, so the duration is cut to int and then divided by
        // 1000 as milliseconds; 125000 gives 125 seconds, m 2 and s 5, shown as "02:05".
        final int totalSec = (int) recentCalls.getDuration() / 1000;
        final int m = totalSec / 60;
        final int s = totalSec - m * 60;
        String callDuration;
        // Right-to-left mode formats with Locale.UK, which gives ASCII digits; otherwise the
        // default locale's digits are used.
        if (VimoDataManager.isRightToLeft()) {
            callDuration = String.format(Locale.UK, "%02d", m) + ":" + String.format(Locale.UK, "%02d", s);
        } else {
            callDuration = String.format(Locale.getDefault(), "%02d", m) + ":" + String.format(Locale.getDefault(), "%02d", s);
        }
        // The rds_min string holds a "****" placeholder that receives the mm:ss text.
        holder.callDuration.setText(VimoAppHelper.getString(R.string.rds_min).replace("****", callDuration));

        // A caller ID of exactly "free" shows the free-call label; any other value, null included,
        // goes to setText as is.
        if (recentCalls.getCallerId() != null && recentCalls.getCallerId().equals("free")) {
            holder.callerId.setText(VimoAppHelper.getString(R.string.rds_vimo_free));
        } else
            holder.callerId.setText(recentCalls.getCallerId());
        // Uses getRecentDateTime, while the main list row uses getRecentDateOrTime.
        holder.callTime.setText(VimoDataManager.getManager().getRecentDateTime(recentCalls.getTimestamp()));
        switch (recentCalls.getCallType()) {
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

        return currentView;
    }

    public class DetailViewHolder {
        public TextView callerId;
        public TextView callTime;
        public TextView callDuration;
        public ImageView callTypeIcon;
    }
}
