/*
 * Runs the sign-up routes that end in an account, against the stub backend. They cover one-touch
 * registration by a verification call, its push notification and its SMS fallback. They also cover
 * SMS code registration with its input checks, a wrong code and a code by call, recovery of an
 * existing account from both flows, and the number that switches the dev component. Helpers set
 * the home country, place the one-touch call and run out its 30-second timer, and start SMS
 * registration with a given local number. Success is judged by the next started activity and by
 * the stored userId and token matching the backend's user for the number.
 */
package com.galdebex.vimo.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.brivovik.network.model.RequestParam;
import com.galdebex.vimo.R;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.notifications.NotificationManager;
import com.galdebex.vimo.root.DashboardActivity;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.ui.account.OtpVerificationScreen;
import com.galdebex.vimo.ui.account.RecoverAccountScreen;
import com.galdebex.vimo.ui.account.RegistrationActivity;
import com.galdebex.vimo.ui.oneify.ConfirmNumberActivity;
import com.galdebex.vimo.ui.oneify.OneTouchRegActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stub.server.Backend;

/** One-touch registration, SMS/call code registration, account recovery, the dev-component switch. */
public class SignupRegistrationTest extends SignupTestBase {

    /** The home country as ChooseCountryActivity stores it. */
    static void homeCountry(String iso, String code) {
        // Both the preferences and the VimoDataManager singleton get the values, so code reading
        // either one sees the same home country.
        prefs().addPreference("isoCountryCode", iso);
        prefs().addPreference("countryCode", code);
        VimoDataManager.getManager().setIsoCountryCode(iso);
        VimoDataManager.getManager().setCountryCode(code);
    }

    /** Register on the one-touch screen: the app calls the number the server gave; returns that number. */
    static String oneTouchCall(OneTouchRegActivity reg) {
        // CALL_PHONE is granted so that the Register click can place the call with ACTION_CALL.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(reg, R.id.btnRegister);
        // Register waits for a server answer first, so the call intent is polled for.
        waitFor("verification call", () -> shadowOf(reg).peekNextStartedActivity() != null);
        Intent call = startedBy(reg);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // For a tel: URI the scheme-specific part is the dialled number itself. Callers hand it to
        // the backend as the line that was called.
        return call.getData().getSchemeSpecificPart();
    }

    /** The 30 s timer after the call runs out (its first tick a moment after the start, as on a device). */
    static void timerRunsOut(ActivityController<OneTouchRegActivity> reg) {
        reg.pause().resume(); // the phone app was in front during the call
        // Moving the clock by 1 ms puts the first tick after the start time. The following 30000
        // ms then cover the whole countdown.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        idleFor(30000);
    }

    /**
     * Starts RegistrationActivity in the SMS flow with Austria as home country, types the number
     * and presses Register. Handling the outcome of that click, whether a dialog, a toast or
     * nothing, is left to the caller.
     */
    static RegistrationActivity smsRegistration(String localNumber) {
        prefs().addPreference("otpFlow", true);
        homeCountry("AT", "43");
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        reg.phoneNumber.setText(localNumber);
        click(reg, R.id.btnRegister);
        return reg;
    }

    /** Register → the verification call → after 30 s the app checks it → confirm the number → dashboard. */
    @Test
    public void oneTouchRegistration() {
        homeCountry("AT", "43");
        ActivityController<OneTouchRegActivity> reg = Robolectric.buildActivity(OneTouchRegActivity.class).setup();
        // The backend records a call from the given number to the number the app dialled, so the
        // check after the timer finds it.
        server.backend.verificationCall(oneTouchCall(reg.get()), "+4369912340101");
        timerRunsOut(reg);
        waitFor("checked", () -> shadowOf(reg.get()).peekNextStartedActivity() != null);
        ConfirmNumberActivity confirm = (ConfirmNumberActivity) next(reg.get());
        assertFalse(confirm.isRecovery);
        // The field shows the caller's number without the 43 country code that homeCountry set.
        assertEquals("69912340101", confirm.phoneNumber.getText().toString());
        click(confirm, R.id.btnRegister);
        waitFor("registered", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        assertEquals("DashboardActivity", name(startedBy(confirm)));
        // The backend must now hold a user for the full number, and the app must store that user's
        // userId and token.
        Backend.User user = server.backend.userByNumber("4369912340101");
        assertEquals(user.userId, prefs().getString("userId"));
        assertEquals(user.token, prefs().getString("token"));
    }

    /** The registration.check push for the running job opens the confirmation; another job's is ignored. */
    @Test
    public void registrationCheckPush() {
        homeCountry("DE", "49");
        OneTouchRegActivity reg = Robolectric.buildActivity(OneTouchRegActivity.class).setup().get();
        // After the call, the app holds the running job id in oneifyJobId, which is read below.
        oneTouchCall(reg);
        // Copied into a HashMap because Map.of is immutable and the jobId is replaced below.
        Map<String, String> push = new HashMap<>(Map.of("action", "registration.check", "jobId", "job0",
                "isoCountryCode", "DE", "number", "4915112340102", "isRegistered", "false"));
        // job0 is not the running job, so this first delivery must start nothing.
        NotificationManager.getManager().processNotificationPayload(push);
        assertNull(startedBy(reg));
        push.put("jobId", prefs().getString("oneifyJobId"));
        NotificationManager.getManager().processNotificationPayload(push);
        Intent confirm = startedBy(reg);
        assertEquals("ConfirmNumberActivity", name(confirm));
        assertFalse(confirm.getBooleanExtra("isRecovery", true));
        // The push's number is stored under the key number. With isRegistered false the
        // confirmation is a registration, not a recovery.
        assertEquals("4915112340102", prefs().getString("number"));
    }

    /** No call came through → after the timer "via SMS" is offered → the SMS registration. */
    @Test
    public void oneTouchWithoutCallOffersSms() {
        homeCountry("AT", "43");
        ActivityController<OneTouchRegActivity> reg = Robolectric.buildActivity(OneTouchRegActivity.class).setup();
        oneTouchCall(reg.get());
        timerRunsOut(reg);
        // The SMS button is polled until it is enabled after the check finds no call.
        waitFor("SMS offered", () -> reg.get().btnVerifyViaSms.isEnabled());
        reg.get().btnVerifyViaSms.performClick();
        assertEquals("RegistrationActivity", name(startedBy(reg.get())));
        // Choosing SMS sets otpFlow and starts RegistrationActivity.
        assertTrue(prefs().getBoolean("otpFlow"));
    }

    /** Number → the confirmation with it → the code sent by SMS → verified; no number yet → get a number. */
    @Test
    public void smsRegistration() {
        // Spaces in the typed number are accepted. The dialog shows it as a full international
        // number with +43.
        RegistrationActivity reg = smsRegistration("699 1234 0201");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.lblWithNumber)).getText().toString().contains("+4369912340201"));
        dialog.findViewById(R.id.btnContinue).performClick();
        waitFor("code screen", () -> top(reg) instanceof OtpVerificationScreen);
        OtpVerificationScreen otp = (OtpVerificationScreen) top(reg);
        // lastOtp is the code the backend last generated, entered as a user would enter it from
        // the SMS.
        otp.otpField.setText(server.backend.lastOtp);
        click(otp.getView(), R.id.btnVerify);
        waitFor("verified", () -> shadowOf(reg).peekNextStartedActivity() != null);
        // A new account has no number yet, so verification leads to GetNumberActivity.
        assertEquals("GetNumberActivity", name(startedBy(reg)));
        Backend.User user = server.backend.userByNumber("4369912340201");
        assertEquals(user.userId, prefs().getString("userId"));
        assertEquals(user.token, prefs().getString("token"));
    }

    /** An empty or non-digit number shows its message and sends nothing. */
    @Test
    public void registrationRejectsEmptyOrNonDigitNumber() {
        // An empty number only toasts the message. ShadowToast.reset clears the toast so the
        // second check needs a fresh one.
        RegistrationActivity reg = smsRegistration("");
        assertEquals(reg.getString(R.string.reg_enter_valid_phone_no), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        reg.phoneNumber.setText("abc");
        click(reg, R.id.btnRegister);
        assertEquals(reg.getString(R.string.reg_enter_valid_phone_no), ShadowToast.getTextOfLatestToast());
        // Neither input may open the confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A wrong code shows the server's message; "Call me" sends a new code, which verifies. */
    @Test
    public void wrongCodeThenCodeByCall() {
        RegistrationActivity reg = smsRegistration("69912340202");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnContinue).performClick();
        waitFor("code screen", () -> top(reg) instanceof OtpVerificationScreen);
        OtpVerificationScreen otp = (OtpVerificationScreen) top(reg);
        // The first code is kept so the wrong entry can differ from it and the code by call can be
        // told apart from it.
        String first = server.backend.lastOtp;
        // Enters 1111 when the real code is 0000 and 0000 otherwise, so the code entered is always
        // wrong.
        otp.otpField.setText(first.equals("0000") ? "1111" : "0000");
        click(otp.getView(), R.id.btnVerify);
        waitFor("refused", () -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast()));
        click(otp.getView(), R.id.btnCallMe);
        // Waits until the backend user's code is set and differs from the first, which shows that
        // Call me produced a new one.
        waitFor("code by call", () -> server.backend.userByNumber("4369912340202").otp != null
                && !server.backend.userByNumber("4369912340202").otp.equals(first));
        // idle lets the app handle the Call me response before the new code is typed.
        idle();
        otp.otpField.setText(server.backend.lastOtp);
        click(otp.getView(), R.id.btnVerify);
        waitFor("verified", () -> shadowOf(reg).peekNextStartedActivity() != null);
        assertEquals("GetNumberActivity", name(startedBy(reg)));
    }

    /** A registered number gets a recovery code; verified, the account is back (it has a number → dashboard). */
    @Test
    public void recoverExistingAccount() {
        // The user exists with one number on the backend before registration, so the flow goes to
        // recovery and ends on the dashboard.
        Backend.User user = server.backend.addUser("4369912340301", "AT");
        // fullExtension is the only field set on the user's number entry.
        user.numbers.add(new HashMap<>(Map.of("fullExtension", "4319912340301")));
        RegistrationActivity reg = smsRegistration("69912340301");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnContinue).performClick();
        waitFor("recovery screen", () -> top(reg) instanceof RecoverAccountScreen);
        RecoverAccountScreen recover = (RecoverAccountScreen) top(reg);
        recover.otpField.setText(server.backend.lastOtp);
        click(recover.getView(), R.id.btnVerify);
        waitFor("recovered", () -> shadowOf(reg).peekNextStartedActivity() != null);
        Intent dashboard = startedBy(reg);
        assertEquals("DashboardActivity", name(dashboard));
        // CLEAR_TASK starts the dashboard in a fresh task and drops the registration screens.
        assertTrue((dashboard.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(user.userId, prefs().getString("userId"));
        assertEquals(user.token, prefs().getString("token"));
    }

    /** Recovery from one-touch: a registered number confirms into recovery; "Call me" shows the server's answer. */
    @Test
    public void oneTouchOfRegisteredNumberRecovers() {
        // Registered on the backend before the launcher runs, so confirming leads into recovery.
        server.backend.addUser("4915112340302", "DE");
        homeCountry("DE", "49");
        prefs().addPreference("number", "4915112340302");
        prefs().addPreference("oneifyIsReg", true);
        // With oneifyIsReg set, the launcher starts ConfirmNumberActivity, and show() opens it
        // from that intent.
        ConfirmNumberActivity confirm = (ConfirmNumberActivity) show(startedBy(
                Robolectric.buildActivity(DashboardActivity.class).create().get()));
        assertTrue(confirm.isRecovery);
        click(confirm, R.id.btnRegister);
        waitFor("recovery screen", () -> top(confirm) instanceof RecoverAccountScreen);
        assertEquals("4915112340302", prefs().getString("number")); // country code and number, no space between
        click(top(confirm).getView(), R.id.btnCallMe);
        // The toast text is the backend's answer to Call me, carrying the number with a leading
        // plus.
        waitFor("answer", () -> "We sent a code to +4915112340302".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The number 000111000111 turns the dev component on (any other 000111000… off); requests then carry it. */
    @Test
    public void devComponentSwitch() {
        // The dev number is handled on the device: the flag is stored and no confirmation dialog
        // opens.
        RegistrationActivity reg = smsRegistration("000111000111");
        assertTrue(prefs().getBoolean("isDevComponent"));
        assertNull(ShadowDialog.getLatestDialog());
        // A fresh parameter set, prepared by request() for ServiceOneifyAvailability, must carry
        // isDevComponent as true.
        RequestParam param = VimoRequestParam.myParam();
        request(param, RequestID.ServiceOneifyAvailability, "authorization");
        assertEquals(Boolean.TRUE, param.getParam("isDevComponent"));
        // Another number with the same 000111000 prefix switches the flag off again.
        reg.phoneNumber.setText("000111000000");
        click(reg, R.id.btnRegister);
        assertFalse(prefs().getBoolean("isDevComponent"));
    }
}
