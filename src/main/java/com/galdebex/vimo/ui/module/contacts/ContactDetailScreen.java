/*
 * Shows one contact's details and lets the user call or invite that contact. On the first resume
 * it loads the contact from the screen arguments and reads its phone numbers from the device phone
 * book if needed. It then decides which numbers are registered for free calls, either from flags
 * already on each number or through an asynchronous sync callback. From those two lists it builds
 * rows in contactList. Cell callbacks lead to free calls, regular calls or SMS invites, and a
 * referral request goes out when no referral message is stored.
 */
package com.galdebex.vimo.ui.module.contacts;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.contact.IndividualContactSyncListener;
import com.galdebex.vimo.manager.contact.IndividualContactSyncManager;
import com.galdebex.vimo.manager.ui.PopupManager;
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.referral.ReferralInfo;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.ResponseHelper;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.ui.module.contacts.cell.ContactDetailCell;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.ContactDetailListener;
import com.galdebex.vimo.utils.listener.PopupListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.contacts.model.PhoneNumber;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;

public class ContactDetailScreen extends VimoBaseScreen
        implements ConnectionListener, PopupListener, ContactDetailListener {

    /**
     * The views are assigned in onCreateView, while contactObject is set once in onResume and its
     * non-null value stops later resumes from reloading.
     */
    public ImageView avatarImage = null;
    public TextView name = null;
    public ContactObject contactObject = null;
    public LinearLayout contactList = null;
    public ViewGroup container = null;

    /**
     * availableNumbers holds every number of the contact and vimoNumbers the registered subset;
     * vimoNumbers decides the header row and the onFreeCallClicked branch.
     */
    public ArrayList<PhoneNumber> availableNumbers = new ArrayList<>();
    public ArrayList<PhoneNumber> vimoNumbers = new ArrayList<>();

    public ContactDetailScreen() {
        super();
        screenName = "ContactDetailScreen";
    }

    private void addSeparator() {
        View lineView = new View(getContext());
        ThemeManager.getManager().setSeparatorColor(lineView);
        LinearLayout.LayoutParams v = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5);
        v.setMargins(50, 0, 50, 0);
        lineView.setLayoutParams(v);
        contactList.addView(lineView);
    }

    /**
     * Drops the numbers stored under this phone book id, re-reads them from the device phone book,
     * then replaces availableNumbers with the manager's list for contactId.
     */
    private void readNumbers(Activity activity, long contactId, long phoneBookId) {
        Logger.method(this, "readNumbers ID :: " + contactId + "        phone book :: " + phoneBookId);
        ContactsManager.getManager().removeNumberByPhonebookId(phoneBookId);
        ContactsManager.getManager().readContactNumbersFromPhonebook(activity, contactId, phoneBookId);
        availableNumbers = ContactsManager.getManager().getContactNumbers(contactId);
    }

    /**
     * The default avatar is set first; if the photo URI yields no drawable, the default is set
     * again so the view is never left empty.
     */
    private void updateAvatarPhoto() {
        if (avatarImage != null) {
            avatarImage.setImageResource(R.drawable.avatar_large);
            if (contactObject.getPhotoUri() != null) {
                avatarImage.setImageURI(Uri.parse(contactObject.getPhotoUri()));
                if (avatarImage.getDrawable() == null) avatarImage.setImageResource(R.drawable.avatar_large);
            }
        }
    }

    /**
     * Only appends rows and never clears contactList, so a caller that redraws has to remove the
     * old views first, as the sync callback does.
     */
    private void updateContactInfo() {
        Activity activity = getActivity();
        if (activity == null) {
            Logger.error("c :: Invalid activity");
            return;
        }
        if (contactObject == null) {
            Logger.error("Contact Detail :: updateContactInfo :: Invalid contact object");
            return;
        }
        name.setText(contactObject.getName());
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addSeparator();
        // With no registered numbers the header cell gets the first available number, or is
        // skipped when there is none; otherwise it gets null. Example: no registered numbers and
        // [A, B] give separator, header(A), separator, A, separator, B, separator.
        if (vimoNumbers.size() == 0) {
            if (availableNumbers.size() > 0) {
                contactList.addView(ContactDetailCell.getCell(this, inflater, container, availableNumbers.get(0)));
            }
        } else {
            contactList.addView(ContactDetailCell.getCell(this, inflater, container, null));
        }

        addSeparator();
        for (PhoneNumber phoneNumber : availableNumbers) {
            // Each number gets its own cell from the five-argument getCell, and the cell's content
            // view is what is added.
            ContactDetailCell detailCell = ContactDetailCell.getCell(this, inflater, container, phoneNumber, null);
            contactList.addView(detailCell.getContentView());
            addSeparator();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so updateContactInfo can inflate cells against the same parent.
        this.container = container;

        // contentView is inflated only once and reused when the view is recreated; name shows a
        // please-wait text until updateContactInfo fills it.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.screen_contactdetail, container, false);
            initVimoActionBar();
            avatarImage = (ImageView) contentView.findViewById(R.id.avatarImage);
            name = (TextView) contentView.findViewById(R.id.name);
            ThemeManager.getManager().setRegularFont(name);
            name.setText(R.string.please_wait);
            contactList = contentView.findViewById(R.id.contactList);
        }

        return contentView;
    }

    @Override
    public void onFreeCallClicked() {
        // No registered number only logs, one calls it directly with the free flag set, and
        // several open a popup whose choice comes back through onItemSelected.
        if (vimoNumbers.size() == 0) {
            Logger.message("You can not make free Vimo calls");
        } else if (vimoNumbers.size() == 1) {
            VimoAppHelper.getHelper().makeCall(contactObject.getContactId(), vimoNumbers.get(0).getPhNumber(), true);
        } else {
            PopupManager.showPopup(getActivity(), null, vimoNumbers, this);
        }
    }

    @Override
    public void onInviteClicked() {
        String referralMsg = PreferenceManager.getPreference().getString("referralMsg");
        // The invite gets the whole number list, or null when the list is null.
        if (availableNumbers != null) {
            VimoAppHelper.inviteFriendsViaSMS(availableNumbers, referralMsg);
        } else {
            VimoAppHelper.inviteFriendsViaSMS(null, referralMsg);
        }
    }

    @Override
    public void onItemSelected(Object object, int index) {
        // index is a position in vimoNumbers, the same list given to the popup.
        VimoAppHelper.getHelper().makeCall(contactObject.getContactId(), vimoNumbers.get(index).getPhNumber(), true);
    }

    @Override
    public void onPstnCallClicked(PhoneNumber phoneNumber) {
        // The false flag marks a regular call, unlike the true flag on the free-call paths.
        VimoAppHelper.getHelper().makeCall(contactObject.getContactId(), (phoneNumber).getPhNumber(), false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading runs only while contactObject is null, which means only on the first resume.
        if (contactObject == null) {
            Bundle bundle = getArguments();
            // Both ids default to -1; the app contact id is tried first and the phone book id
            // lookup is used as the fallback.
            long contactId = bundle.getLong("contactId", -1);
            long phoneBookId = bundle.getLong("contactIdInPhoneBook", -1);
            if (contactId > -1) {
                contactObject = ContactsManager.getManager().getContactByContactId(contactId);
            }
            if (contactObject == null) {
                contactObject = ContactsManager.getManager().getContactByContactId(getActivity(), phoneBookId);
            }
            // When isRed is false the numbers are read from the phone book; otherwise the list
            // already stored for contactId is used.
            if (!contactObject.isRed()) {
                Logger.error("Contact Detail :: Numbers are not available. Loading now");
                readNumbers(getActivity(), contactId, phoneBookId);
            } else {
                Logger.message("Contact Detail :: Numbers are already red from phone book");
                availableNumbers = ContactsManager.getManager().getContactNumbers(contactId);
            }

            // A second read is attempted when the first result is null or empty.
            if (availableNumbers == null || availableNumbers.size() == 0) {
                Logger.error("Contact Detail :: Numbers are not available again. Loading now");
                readNumbers(getActivity(), contactId, phoneBookId);
            }

            // An unsynced contact is synced in the background; the rows drawn below show no
            // registered numbers until the callback fills vimoNumbers and redraws.
            if (!contactObject.isSynced()) {
                Logger.message("Contact Detail :: need to load :: " + contactObject.getName());
                Activity activity = getActivity();
                if (activity != null) {
                    Logger.error("Contact Detail :: Activity found for :: " + contactObject.getName());
                    IndividualContactSyncManager.getInstance().startContactSync(contactObject, availableNumbers, new IndividualContactSyncListener() {
                        @Override
                        public void individualContactSyncCompleted(ArrayList<String> registeredNumberList1) {
                            if (registeredNumberList1 != null && registeredNumberList1.size() > 0) {
                                // Keeps the numbers whose string is in the returned list. Example:
                                // available [A, B] and returned [B] give vimoNumbers [B].
                                for (PhoneNumber np : availableNumbers) {
                                    if (registeredNumberList1.contains(np.getPhNumber())) {
                                        vimoNumbers.add(np);
                                    }
                                }
                            }
                            // The rows are cleared and rebuilt on the UI thread, because this
                            // callback touches views.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    contactList.removeAllViews();
                                    updateContactInfo();
                                }
                            });
                        }
                    });
                } else {
                    Logger.error("Contact Detail :: no activity found for :: " + contactObject.getName());
                    // With no activity this return also skips the row drawing, the avatar update
                    // and the referral request.
                    return;
                }
            } else {
                // A synced contact already has registration flags on each number, so no network
                // round trip is needed.
                for (PhoneNumber np : availableNumbers) {
                    if (np.isRegistered()) {
                        vimoNumbers.add(np);
                    }
                }
            }
            updateContactInfo();
        } else {
            Logger.message("Contact Detail :: already loaded :: " + contactObject.getName());
        }
        // Runs on every resume, including ones that skip loading.
        updateAvatarPhoto();

        String referralMessage = PreferenceManager.getPreference().getString("referralMsg");
        // Referral info is requested only when no message is stored; the reply is handled in
        // onSuccess.
        if (referralMessage == null) {
            RequestParam reqParam = VimoRequestParam.myParam();
            reqParam.addParam("planId", VimoDataManager.getManager().getPlanId());
            VimoSocketNetwork.send(reqParam, RequestID.ServiceReferralInfo, this);
        }
    }

    @Override
    public void onSuccess(Object object, int requestId) {
        // Only the referral reply is handled: it is parsed, then passed to ResponseHelper when
        // parsing gives a non-null result. onFailure does nothing.
        if (requestId == RequestID.ServiceReferralInfo.myReqId()) {
            ReferralInfo referralInfo = (ReferralInfo) VimoSocketNetwork.network().processServerResponse(object, this, requestId);
            if (referralInfo != null) {
                ResponseHelper.processResponse(referralInfo, requestId);
            } else {
                Logger.error("Unable to fetch referral info.");
            }
        }
    }

    @Override
    public void onFailure(String error, int errorCode, int requestId) {

    }
}
