/*
 * Shows one recent call in detail: name or number, avatar, a history list through
 * RecentDetailAdapter, and buttons to call back. The call must be handed in through setRecentCall
 * before the screen resumes. onResume builds everything from it; when it is null, onResume shows
 * the loader and goes back once the view tree is laid out. onClick opens the contact detail screen
 * from the avatar or starts a call through VimoAppHelper, passing the linked contact id or -1.
 */
package com.galdebex.vimo.ui.module.recent;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.ui.LoaderManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.root.VimoBaseActivity;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.ui.module.contacts.ContactDetailScreen;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.TreeObserverListener;
import com.brivovik.contacts.db.DatabaseHandler;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.contacts.model.RecentCalls;
import com.brivovik.network.helper.Logger;

import java.util.ArrayList;

// this screen is for displaying specific call details
public class RecentDetailCallScreen extends VimoBaseScreen implements View.OnClickListener {
    public ImageView avatarImage = null;
    public RecentCalls recentCall = null;

    public RecentDetailCallScreen() {
        screenName = "RecentDetailCallScreen";
    }

    /**
     * Loads the linked contact's photo when it has a URI; if setImageURI leaves no drawable, the
     * large avatar placeholder is put back. Without a photo URI or avatar view, the image is left
     * as it is.
     */
    private void updateAvatarPhoto() {
        String photoUri = null;
        if (recentCall != null && recentCall.getPhoneNumber() != null && recentCall.getPhoneNumber().getContactObject() != null)
            photoUri = ((ContactObject) recentCall.getPhoneNumber().getContactObject()).getPhotoUri();

        if (avatarImage != null && photoUri != null) {
            avatarImage.setImageResource(R.drawable.avatar_large);
            avatarImage.setImageURI(Uri.parse(photoUri));
            if (avatarImage.getDrawable() == null) avatarImage.setImageResource(R.drawable.avatar_large);
        }
    }

    @Override
    public void onClick(View v) {
        Logger.method(this, "onClick");

        // Clicks that isActionButtonEvent reports as handled stop here.
        if (isActionButtonEvent(v)) return;
        // -1 stands for no linked contact and is passed on to makeCall.
        long contactId = -1;
        if (recentCall.getPhoneNumber() != null && recentCall.getPhoneNumber().getContactObject() != null) {
            contactId = ((ContactObject) recentCall.getPhoneNumber().getContactObject()).getContactId();
        }

        int clickedViewId = v.getId();
        // This branch has no contact null check; it depends on onResume setting the avatar
        // listener only when the call has a contact object.
        if (clickedViewId == R.id.avatarImage) {
            ContactObject contactObject = (ContactObject) recentCall.getPhoneNumber().getContactObject();
            ContactDetailScreen screen = new ContactDetailScreen();
            Bundle bundle = new Bundle();
            // Both ids travel as arguments under the keys "contactId" and "contactIdInPhoneBook".
            bundle.putLong("contactId", contactObject.getContactId());
            bundle.putLong("contactIdInPhoneBook", contactObject.getContactIdInPhoneBook());
            screen.setArguments(bundle);
            addScreen(screen);
        } else if (clickedViewId == R.id.btnVimoCall) {
            if (recentCall != null) {
                // Both buttons dial getDialedNumber; the Vimo button passes true and the PSTN
                // button false.
                VimoAppHelper.getHelper().makeCall(contactId, recentCall.getDialedNumber(), true);
            }
        } else if (clickedViewId == R.id.btnPstnCall) {
            if (recentCall != null) {
                VimoAppHelper.getHelper().makeCall(contactId, recentCall.getDialedNumber(), false);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // An existing contentView is returned as is, so inflation, action bar setup and the avatar
        // lookup happen once per screen object.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_recentcall_detail, container, false);
            initVimoActionBar();
            avatarImage = contentView.findViewById(R.id.avatarImage);
        }
        return contentView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Listeners, fonts and texts are set again on every resume from recentCall.
        if (recentCall != null) {
            TextView number = contentView.findViewById(R.id.number);
            TextView name = contentView.findViewById(R.id.name);
            Button btnPstnCall = contentView.findViewById(R.id.btnPstnCall);
            Button btnVimoCall = contentView.findViewById(R.id.btnVimoCall);
            TextView history = contentView.findViewById(R.id.lblHistory);

            btnPstnCall.setOnClickListener(this);
            btnVimoCall.setOnClickListener(this);

            ThemeManager.getManager().setRegularFont(number);
            ThemeManager.getManager().setRegularFont(name);
            ThemeManager.getManager().setRegularFont(btnPstnCall);
            ThemeManager.getManager().setRegularFont(btnVimoCall);
            ThemeManager.getManager().setRegularFont(history);

            if (recentCall.getPhoneNumber() != null && recentCall.getPhoneNumber().getContactObject() != null) {
                avatarImage.setOnClickListener(this);
                name.setText(((ContactObject) recentCall.getPhoneNumber().getContactObject()).getName());
                number.setText(recentCall.getActualNumber());
            } else {
                name.setText(recentCall.getActualNumber());
                number.setText(R.string.rds_unknown_number);
            }

            // The Vimo button shows if the dialed number is registered in the database or, failing
            // that, if any call in the history counts as free.
            boolean vimoActive = DatabaseHandler.dbHandler().isRegistered(recentCall.getDialedNumber());

            ArrayList<RecentCalls> list;
            // History is copied, so adding to it leaves recentCall's own list unchanged; the call
            // itself goes first when list.contains, which uses equals, does not find it. An empty
            // history gives a one-row list holding just this call.
            if (recentCall.getHistoryList().size() > 0) {
                list = new ArrayList<>(recentCall.getHistoryList());
                if (!list.contains(recentCall)) list.add(0, recentCall);
            } else {
                list = new ArrayList<>();
                list.add(recentCall);
            }
            ListView listView = contentView.findViewById(R.id.historyListView);
            RecentDetailAdapter adapter = new RecentDetailAdapter(getContext(), list);
            listView.setAdapter(adapter);

            if (!vimoActive)
                for (RecentCalls recentCalls : list) {
                    if (VimoAppHelper.isFreeCall(recentCalls)) {
                        vimoActive = true;
                        break;
                    }
                }
            if (vimoActive) {
                btnVimoCall.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's space in the layout, unlike GONE.
                btnVimoCall.setVisibility(View.INVISIBLE);
            }
            updateAvatarPhoto();
        } else {
            // With no call to show, the loader appears and goBack runs only after the view tree
            // observer fires.
            if (contentView != null) {
                LoaderManager.showLoader();
                VimoAppHelper.viewTreeObserver(contentView, new TreeObserverListener() {
                    @Override
                    public void onTreeObserved() {
                        if (getActivity() != null) {
                            ((VimoBaseActivity) getActivity()).goBack();
                        } else
                            Logger.error("Recent detail call screen :: activity reference is not available");
                    }
                });
            } else Logger.error("Recent :: content view is not yet created");
        }
    }

    /**
     * Must be called before onResume; RecentCallsAdapter calls it right after creating the screen.
     */
    public void setRecentCall(RecentCalls call) {
        this.recentCall = call;
    }
}
