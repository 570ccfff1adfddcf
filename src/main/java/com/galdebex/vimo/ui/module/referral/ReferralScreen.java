/*
 * Shows the referral screen: the user's balance, their referral code from preferences, a computed
 * "you get" amount, and buttons that share an invite message or open related screens. The view is
 * inflated once and cached in contentView. During that first build it fills the labels, runs
 * updateTitle with whatever bonus is already stored in preferences, and sends a referral-info
 * request over the socket. onSuccess passes the parsed ReferralInfo to ResponseHelper and then
 * recomputes the title from preferences. onResume sends the request again while youGet is still
 * empty or shows the placeholder.
 */
package com.galdebex.vimo.ui.module.referral;

import android.graphics.Paint;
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
import com.galdebex.vimo.manager.ui.ThemeManager;
import com.galdebex.vimo.model.referral.ReferralInfo;
import com.galdebex.vimo.popup.adpopup.PopupInviteFriends;
import com.galdebex.vimo.root.VimoBaseScreen;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.ResponseHelper;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.galdebex.vimo.utils.VimoAppHelper;
import com.galdebex.vimo.utils.listener.BalanceListener;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.ContactObject;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;

import java.util.ArrayList;

/**
 * The screen is its own click handler, socket listener and balance listener, and its view fields
 * are only set once onCreateView has built the view.
 */
public class ReferralScreen extends VimoBaseScreen implements View.OnClickListener, ConnectionListener, BalanceListener {

    /**
     * Stays null until onCreateView finds the label, which is why didBalanceUpdated checks it
     * before writing.
     */
    public TextView lblCurrentBalance = null;
    public TextView lblHeader;
    public TextView youGet;
    /**
     * This panel is hidden when the view is built. btnMessage toggles it, and btnMore hides it
     * again.
     */
    public LinearLayout smsOptions;

    public ReferralScreen() {
        this.screenName = "ReferralScreen";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated and wired only on the first call. Later calls return the cached view
        // with its current text, so returning to the screen neither resets the labels nor sends a
        // request from here.
        if (this.contentView == null) {
            this.contentView = inflater.inflate(R.layout.screen_referral, container, false);

            initVimoActionBar();

            lblCurrentBalance = (TextView) this.contentView.findViewById(R.id.lblCurrentBalance);
            // The balance is seeded right after the label is found. This call must come after the
            // assignment, because didBalanceUpdated skips the update while lblCurrentBalance is
            // null.
            didBalanceUpdated(VimoDataManager.getManager().getMyBalance());
            ThemeManager.getManager().setRegularFont(lblCurrentBalance);

            lblHeader = (TextView) this.contentView.findViewById(R.id.lblHeader);
            ThemeManager.getManager().setBoldFont(lblHeader);

            TextView lblTitle = (TextView) this.contentView.findViewById(R.id.lblTitle);
            ThemeManager.getManager().setRegularFont(lblTitle);

            this.youGet = (TextView) this.contentView.findViewById(R.id.youGet);
            ThemeManager.getManager().setBoldFont(this.youGet);

            TextView subTitle = (TextView) this.contentView.findViewById(R.id.subTitle);
            ThemeManager.getManager().setRegularFont(subTitle);

            TextView referralCode = (TextView) this.contentView.findViewById(R.id.referralCode);
            ThemeManager.getManager().setBoldFont(referralCode);

            ImageView infoIcon = (ImageView) this.contentView.findViewById(R.id.infoIcon);
            infoIcon.setOnClickListener(this);

            TextView lblShareVia = (TextView) this.contentView.findViewById(R.id.lblShareVia);
            ThemeManager.getManager().setRegularFont(lblShareVia);

            TextView lblWhatsapp = (TextView) this.contentView.findViewById(R.id.lblWhatsapp);
            ThemeManager.getManager().setRegularFont(lblWhatsapp);

            TextView lblFacebook = (TextView) this.contentView.findViewById(R.id.lblFacebook);
            ThemeManager.getManager().setRegularFont(lblFacebook);

            TextView lblMessage = (TextView) this.contentView.findViewById(R.id.lblMessage);
            ThemeManager.getManager().setRegularFont(lblMessage);

            TextView lblMore = (TextView) this.contentView.findViewById(R.id.lblMore);
            ThemeManager.getManager().setRegularFont(lblMore);

            LinearLayout btnMessage = (LinearLayout) this.contentView.findViewById(R.id.btnMessage);
            btnMessage.setOnClickListener(this);

            LinearLayout btnWhatsapp = (LinearLayout) this.contentView.findViewById(R.id.btnWhatsapp);
            btnWhatsapp.setOnClickListener(this);

            LinearLayout btnFacebook = (LinearLayout) this.contentView.findViewById(R.id.btnFacebook);
            btnFacebook.setOnClickListener(this);

            LinearLayout btnMore = (LinearLayout) this.contentView.findViewById(R.id.btnMore);
            btnMore.setOnClickListener(this);

            this.smsOptions = (LinearLayout) this.contentView.findViewById(R.id.smsOptions);
            this.smsOptions.setVisibility(View.GONE);

            TextView btnInvitePhoneContact = (TextView) this.contentView.findViewById(R.id.btnInvitePhoneContact);
            ThemeManager.getManager().setRegularFont(btnInvitePhoneContact);
            btnInvitePhoneContact.setOnClickListener(this);

            TextView btnInviteNewNumber = (TextView) this.contentView.findViewById(R.id.btnInviteNewNumber);
            ThemeManager.getManager().setRegularFont(btnInviteNewNumber);
            btnInviteNewNumber.setOnClickListener(this);

            TextView btnCheckStatus = (TextView) this.contentView.findViewById(R.id.btnCheckStatus);
            ThemeManager.getManager().setRegularFont(btnCheckStatus);
            btnCheckStatus.setOnClickListener(this);

            TextView btnRedeemCode = (TextView) this.contentView.findViewById(R.id.btnRedeemCode);
            // ORs the underline flag into the existing paint flags so that any flags already set
            // stay set.
            btnRedeemCode.setPaintFlags(btnRedeemCode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            ThemeManager.getManager().setRegularFont(btnRedeemCode);
            btnRedeemCode.setOnClickListener(this);

            referralCode.setText(PreferenceManager.getPreference().getString("referralId"));
            // This placeholder stays until updateTitle has both a bonus and a contact count.
            // onResume reloads while youGet is empty or reads "..." in any case.
            youGet.setText(R.string.dots);

            // Runs with the bonus already stored in preferences, so a previously saved value shows
            // before the server replies.
            updateTitle();

            //Hit webservice to get referrer bonus.
            loadReferralInfo();
        }

        return this.contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks the server again only while youGet has no real value yet, meaning empty text or
        // "..." compared ignoring case.
        if (youGet.getText() == null || youGet.getText().length() == 0 || youGet.getText().toString().equalsIgnoreCase("...")) {
            loadReferralInfo();
        }
    }

    @Override
    public void onClick(View v) {
        // When isActionButtonEvent returns true, the click goes no further.
        if (isActionButtonEvent(v)) {
            return;
        }

        switch (v.getId()) {
            // Toggles the SMS options panel between GONE and VISIBLE.
            case R.id.btnMessage: {
                if (this.smsOptions.getVisibility() == View.VISIBLE) {
                    this.smsOptions.setVisibility(View.GONE);
                } else {
                    this.smsOptions.setVisibility(View.VISIBLE);
                }
            }
            break;
            case R.id.btnWhatsapp:
                // Each share action reads referralMsg from preferences at click time, so it uses
                // the message stored at that moment rather than when the view was built.
                VimoAppHelper.shareViaWhatsApp(getActivity(), "Invite with", PreferenceManager.getPreference().getString("referralMsg"));
                break;
            case R.id.btnFacebook:
                VimoAppHelper.shareViaMessenger(getVimoActivity(), "Invite with", PreferenceManager.getPreference().getString("referralMsg"));
                break;
            case R.id.btnMore: {
                this.smsOptions.setVisibility(View.GONE);
                VimoAppHelper.inviteFriends(PreferenceManager.getPreference().getString("referralMsg"));
            }
            break;

            case R.id.btnInvitePhoneContact: {
                addScreen(new ReferContactScreen());
            }
            break;
            case R.id.btnInviteNewNumber: {
                // Passes null as the first argument, together with the referral message from
                // preferences.
                VimoAppHelper.inviteFriendsViaSMS(null,
                        PreferenceManager.getPreference().getString("referralMsg"));
            }
            break;
            case R.id.btnCheckStatus:
                ReferralStatusScreen referralStatusScreen = new ReferralStatusScreen();
                addScreen(referralStatusScreen);
                break;
            case R.id.btnRedeemCode:
                // The top-up screen opens only when getVimoActivity returns non-null.
                if (getVimoActivity() != null) {
                    VimoDataManager.getManager().showTopupScreen();
                }
                break;
            case R.id.infoIcon:
                addScreen(new PopupInviteFriends());
                break;
        }
    }

    /**
     * Sends the referral-info request with the current plan id. The reply comes back to this
     * screen's onSuccess or onFailure with reqId RequestID.ServiceReferralInfo.
     */
    private void loadReferralInfo() {
        RequestParam param = VimoRequestParam.myParam();
        param.addParam("planId", VimoDataManager.getManager().getPlanId());
        VimoSocketNetwork.send(param, RequestID.ServiceReferralInfo, this);
    }

    /**
     * Fills youGet with the total bonus for the user's native contacts and lblHeader with the
     * per-friend bonus. Both come from the ReferrerBonus preference and are formatted by getCost.
     */
    private void updateTitle() {
        PreferenceManager preference = PreferenceManager.getPreference();

        if (preference.getString("ReferrerBonus") != null &&
                !preference.getString("ReferrerBonus").equalsIgnoreCase("")) {

            ArrayList<ContactObject> nativeContacts = ContactsManager.getManager().getNativeContacts();
            // A value of -1 means the contact list is null, and that keeps the placeholder. An
            // empty list counts as 25 contacts. Example: a bonus of 2.5 with 40 contacts gives
            // getCost(100.0), and with 0 contacts it gives getCost(62.5).
            int nativeContactsSize = -1;

            if (nativeContacts != null) {
                if (nativeContacts.size() == 0) {
                    nativeContactsSize = 25;
                } else {
                    nativeContactsSize = nativeContacts.size();
                }
            }

            // Float.parseFloat throws NumberFormatException for a stored value that is not a
            // number. The null and empty checks above do not cover that case.
            float bonusAmount = Float.parseFloat(preference.getString("ReferrerBonus"));

            Logger.data("Size of native contacts stack :: " + nativeContactsSize);
            Logger.data("Referral Bonus :: " + bonusAmount);

            if (nativeContactsSize == -1) {
                this.youGet.setText(R.string.dots);
            } else {
                this.youGet.setText(String.valueOf(VimoDataManager.getManager().getCost(nativeContactsSize * bonusAmount)));
            }

            // The "****" token in the string resource is replaced by the formatted per-friend
            // bonus.
            this.lblHeader.setText(VimoAppHelper.getString(R.string.ifs_earn_per_active_friend)
                    .replace("****", VimoDataManager.getManager().getCost(bonusAmount)));

        } else {
            // With no stored bonus, both labels fall back to placeholders.
            Logger.error("Referrer bonus is not available");
            this.youGet.setText(R.string.dots);
            this.lblHeader.setText(VimoAppHelper.getString(R.string.ifs_earn_per_active_friend)
                    .replace("****", "..."));
        }
    }

    @Override
    public void onFailure(String message, int responseCode, int reqId) {
        Logger.method(this, "onFailure");
        Logger.error("Request ID : " + reqId + " ==> " + message);

        // A null message is only logged; any other message is also shown as a toast.
        if (message != null) {
            VimoAppHelper.showToast(message);
        }
    }

    @Override
    public void onSuccess(Object response, int reqId) {
        Logger.method(this, "onSuccess");
        // The processed response is cast to ReferralInfo. A null result skips the update and
        // leaves the labels as they are.
        ReferralInfo info = (ReferralInfo) VimoSocketNetwork.network().processServerResponse(response, this, reqId);
        if (info != null) {
            // ResponseHelper runs before updateTitle, so updateTitle reads preferences only after
            // the response has been handled.
            ResponseHelper.processResponse(info, reqId);
            updateTitle();
        } else {
            Logger.error("Unable to fetch referral info.");
        }
    }

    @Override
    public void didBalanceUpdated(String newBalance) {
        // Balance updates that arrive before the label is found are ignored.
        if (this.lblCurrentBalance != null) {
            this.lblCurrentBalance.setText(VimoDataManager.getManager().getCost(newBalance));
        }
    }
}
