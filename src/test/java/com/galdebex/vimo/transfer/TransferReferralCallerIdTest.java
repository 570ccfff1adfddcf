/*
 * Robolectric tests of the referral and caller-ID screens reached from the More menu, run against
 * the stub backend. Each test signs in a fresh number through TransferScreens, opens a row with
 * more(), and waits for the named fragment before reading or clicking its views. Caller-ID tests
 * first seed extra numbers on both the backend user and VimoDataManager's local list, so the
 * screen shows them at once. InputManager's static dialog takes typed numbers and labels. OTPs are
 * read from backend.lastOtp, so a test can enter the right code or a surely wrong one.
 */
package com.galdebex.vimo.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.manager.ui.InputManager;
import com.galdebex.vimo.model.services.CallerIdInfo;
import com.galdebex.vimo.ui.module.callerid.CallerIdScreen;
import com.galdebex.vimo.ui.module.referral.ReferralStatusScreen;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.contacts.PhoneBookProvider;
import stub.server.Backend;

/** Referral and caller-ID jobs, reached from the More menu. */
public class TransferReferralCallerIdTest extends TransferScreens {

    /** More, Invite friends: the code and bonus show; phone contacts get the referral SMS; the info popup opens. */
    @Test
    public void referFriendAndShareCode() {
        // Lets the app read the stub phone book. addContact writes through the provider instance
        // created last, so one must already be registered.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneBookProvider.addContact("Ann Friend", "+447903900099");
        dashboard("447903900031");
        Backend.User me = server.backend.userByNumber("447903900031");
        more(R.string.more_invite_friends);
        waitScreen("ReferralScreen");
        assertEquals(me.referralId, text("ReferralScreen", R.id.referralCode));
        // The bonus loads after the screen shows; "2.00" comes from the stub backend.
        waitFor("bonus", () -> text("ReferralScreen", R.id.lblHeader).contains("2.00"));
        view("ReferralScreen", R.id.btnMessage).performClick();
        view("ReferralScreen", R.id.btnInvitePhoneContact).performClick();
        waitScreen("ReferContactScreen");
        view("ReferContactScreen", R.id.btnInvite).performClick();
        // The screens are fragments, so the SMS intent is recorded on the dashboard activity.
        Intent sms = shadowOf(dashboard).getNextStartedActivity();
        // Non-digits are stripped, so the check does not depend on how the number is formatted
        // after "smsto:".
        assertTrue(sms.getDataString(), sms.getDataString().startsWith("smsto:") && sms.getDataString().replaceAll("\\D", "").contains("447903900099"));
        assertTrue(sms.getStringExtra("sms_body").contains(me.referralId));
        // Goes back from the contact list to the referral screen.
        dashboard.goBack();
        idle();
        view("ReferralScreen", R.id.infoIcon).performClick();
        waitScreen("PopupInviteFriends");
        assertTrue(text("PopupInviteFriends", R.id.inviteMessage).contains("2.00"));
    }

    /** Check status lists a referral that only signed up under Accepted and one that topped up under Topped up. */
    @Test
    public void referralStatusTabs() {
        dashboard("447903900032");
        Backend.User me = server.backend.userByNumber("447903900032");
        // The last argument marks whether the referral has topped up: false only signed up, true
        // topped up.
        server.backend.addReferral(me.userId, "447903900098", false);
        server.backend.addReferral(me.userId, "447903900097", true);
        more(R.string.more_invite_friends);
        waitScreen("ReferralScreen");
        view("ReferralScreen", R.id.btnCheckStatus).performClick();
        waitScreen("ReferralStatusScreen");
        ReferralStatusScreen status = (ReferralStatusScreen) screen("ReferralStatusScreen");
        // acceptedList stays null until the server answers. The idle that follows lets the tab
        // screens fill their adapters.
        waitFor("referrals", () -> status.acceptedList != null);
        idle();
        assertEquals("447903900098", status.acceptedList.get(0).getPhoneNumber());
        assertEquals("447903900097", status.toppedupList.get(0).getPhoneNumber());
        // One row, not two: the topped-up referral does not appear under Accepted.
        assertEquals(1, status.acceptedScreen.acceptedListView.getAdapter().getCount());
        TabLayout tabs = status.getView().findViewById(R.id.tabLayout);
        assertEquals("Accepted", tabs.getTabAt(0).getText().toString());
        assertEquals("Topped up", tabs.getTabAt(1).getText().toString());
    }

    private CallerIdScreen callerIds(String myNumber, String... extra) {
        dashboard(myNumber);
        Backend.User me = server.backend.userByNumber(myNumber);
        VimoDataManager.getManager().getCallerIds(); // the registered number, stored as the app first stores it
        for (String number : extra) {
            // Each extra number goes to the backend user and to the local list, so both sides
            // agree before the screen opens. The extras follow the registered number, from
            // position 1 on.
            me.callerIds.add(number);
            CallerIdInfo info = new CallerIdInfo();
            info.setNumber(number);
            info.setLabel("Phone number");
            info.setCallerIdType(VimoDataManager.cTypeCustom);
            VimoDataManager.getManager().addCallerId(info);
        }
        more(R.string.more_callerid);
        waitScreen("CallerIdScreen");
        return (CallerIdScreen) screen("CallerIdScreen");
    }

    private View row(int position, int id) {
        ListView list = (ListView) view("CallerIdScreen", R.id.callerIdListView);
        // Builds a new row view from the adapter rather than reading the one on screen. The tests
        // rely on its buttons acting like those of the shown row.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private void input(String text) {
        ((EditText) InputManager.dialog.findViewById(R.id.inputField)).setText(text);
        // Does not idle; callers wait or idle afterwards.
        InputManager.dialog.findViewById(R.id.btnSave).performClick();
    }

    /** Tapping a caller ID makes it the active one, on the server and in the local list. */
    @Test
    public void chooseActiveCallerId() {
        CallerIdScreen screen = callerIds("447903900043", "447903900143");
        ListView list = (ListView) view("CallerIdScreen", R.id.callerIdListView);
        // Position 1 is the first extra number; the registered number sits at 0.
        list.performItemClick(null, 1, 1);
        Backend.User me = server.backend.userByNumber("447903900043");
        // The manager's current caller ID changes only after the server answers, so the test waits
        // for it.
        waitFor("caller ID updated", () -> "447903900143".equals(VimoDataManager.getManager().getCurrentCallerId().getNumber()));
        assertEquals("447903900143", me.activeCallerId);
        assertTrue(screen.callerIdInfos.get(1).isActive());
        assertFalse(screen.callerIdInfos.get(0).isActive());
    }

    /** Add a caller ID, verify it with the OTP sent to it: it joins the list labelled as a phone number. */
    @Test
    public void addAndVerifyCallerId() {
        CallerIdScreen screen = callerIds("447903900044");
        view("CallerIdScreen", R.id.btnAddCallerId).performClick();
        input("+447903900144");
        waitScreen("VerifyCallerIdScreen");
        type("VerifyCallerIdScreen", R.id.otpField, server.backend.lastOtp);
        view("VerifyCallerIdScreen", R.id.btnVerify).performClick();
        waitFor("back on the list", () -> screen("VerifyCallerIdScreen") == null && screen.callerIdInfos.size() == 2);
        assertEquals("447903900144", screen.callerIdInfos.get(1).getNumber());
        assertEquals("Phone number", screen.callerIdInfos.get(1).getLabel());
        assertTrue(server.backend.userByNumber("447903900044").callerIds.contains("447903900144"));
    }

    /** In edit mode a caller ID is renamed and another deleted, locally; the active one can't be deleted. */
    @Test
    public void renameOrDeleteCallerId() {
        CallerIdScreen screen = callerIds("447903900045", "447903900145", "447903900245");
        // Puts the list into edit mode, which shows the edit and delete buttons on each row.
        view("CallerIdScreen", R.id.btnCustom).performClick();
        row(1, R.id.btnEdit).performClick();
        input("Office");
        idle();
        assertEquals("Office", screen.callerIdInfos.get(1).getLabel());
        // Deletes the second extra number, at position 2, leaving the registered number and the
        // renamed one.
        row(2, R.id.btnDelete).performClick();
        waitFor("deleted", () -> screen.callerIdInfos.size() == 2);
        // Makes the remaining extra active locally only. updateList then redraws the rows, so the
        // delete at row 1 sees that number as active.
        VimoDataManager.getManager().updateActiveCallerId(screen.callerIdInfos.get(1).getCallerId());
        screen.updateList();
        row(1, R.id.btnDelete).performClick();
        assertEquals("Cannot remove your active caller ID", ShadowToast.getTextOfLatestToast());
        // The refused delete leaves both numbers.
        assertEquals(2, VimoDataManager.getManager().getCallerIds().size());
    }

    /** "What is caller ID" opens the info popup with the registered number. */
    @Test
    public void callerIdInfoPopup() {
        callerIds("447903900046");
        view("CallerIdScreen", R.id.lblWhatisCallerId).performClick();
        waitScreen("PopupCallerIdInfo");
        // The comparison uses digits only, ignoring the popup's formatting.
        assertEquals("447903900046", text("PopupCallerIdInfo", R.id.regPhoneNumber).replaceAll("\\D", ""));
    }

    /** Caller-ID OTP: a wrong code is refused and nothing is added; resend by SMS and by call give a new code that works. */
    @Test
    public void callerIdOtpChecks() {
        CallerIdScreen screen = callerIds("447903900047");
        view("CallerIdScreen", R.id.btnAddCallerId).performClick();
        input("+447903900147");
        waitScreen("VerifyCallerIdScreen");
        String first = server.backend.lastOtp;
        // The wrong code can never equal the real one: it is "1111" when the real code is "0000",
        // and "0000" otherwise.
        type("VerifyCallerIdScreen", R.id.otpField, first.equals("0000") ? "1111" : "0000");
        view("VerifyCallerIdScreen", R.id.btnVerify).performClick();
        waitFor("refused", () -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(screen("VerifyCallerIdScreen"));
        view("VerifyCallerIdScreen", R.id.btnResend).performClick();
        waitFor("resent by SMS", () -> ShadowToast.getTextOfLatestToast().startsWith("We sent a code"));
        // Clears the SMS toast, so the next wait passes only on a toast raised by the call
        // request.
        ShadowToast.reset();
        view("VerifyCallerIdScreen", R.id.btnCallMe).performClick();
        waitFor("sent by call", () -> ShadowToast.getTextOfLatestToast() != null);
        // The first code no longer works after the two resends.
        type("VerifyCallerIdScreen", R.id.otpField, first);
        view("VerifyCallerIdScreen", R.id.btnVerify).performClick();
        waitFor("old code refused", () -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast()));
        type("VerifyCallerIdScreen", R.id.otpField, server.backend.lastOtp);
        view("VerifyCallerIdScreen", R.id.btnVerify).performClick();
        waitFor("added", () -> screen.callerIdInfos.size() == 2);
    }

    /** Adding a caller ID: one already in the list is refused before any OTP is sent; a number the server can't use gets its alert. */
    @Test
    public void addCallerIdRefusesDuplicateAndInvalid() {
        callerIds("447903900048", "447903900148");
        view("CallerIdScreen", R.id.btnAddCallerId).performClick();
        // Records the last OTP before both attempts; the check at the end shows neither attempt
        // sent a new one.
        String otp = server.backend.lastOtp;
        input("+447903900148");
        // The duplicate is refused on the device with a toast, and the input dialog stays open for
        // another try.
        assertEquals("Cannot add this number. Please try a different number", ShadowToast.getTextOfLatestToast());
        assertTrue(InputManager.dialog.isShowing());
        input("12");
        // "12" reaches the server, which answers with an alert.
        waitFor("refused", () -> "Invalid phone number".equals(alert()));
        assertEquals(otp, server.backend.lastOtp);
        assertNull(screen("VerifyCallerIdScreen"));
    }
}
