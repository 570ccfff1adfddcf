/*
 * Robolectric tests of the dashboard's transfer tab against the stub server. Each test signs in a
 * fresh number, opens the tab, types a destination and drives the screens by view id and fragment
 * name. Balances are set on Backend.User objects and read back after the flow. Tests that expect
 * success call server.setPaid(true) first. The unpaid ones leave it unset and expect "Insufficient
 * balance" even with a balance of 20. Numbers are typed with a leading 00, while status labels are
 * checked only for the digits after it.
 */
package com.galdebex.vimo.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.galdebex.vimo.R;
import com.galdebex.vimo.ui.module.payment.TransactionScreen;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.server.Backend;

/** Sending credit to an app user and a mobile top-up through an operator. */
public class TransferCreditTest extends TransferScreens {

    /**
     * Selects the tab at index 3, the fourth tab. Every test here depends on that position.
     */
    private void transferTab(String myNumber) {
        dashboard(myNumber);
        ((TabLayout) dashboard.findViewById(R.id.tabLayout)).getTabAt(3).select();
        // Lets the tab listener put the transfer screen in place before view() looks it up.
        idle();
    }

    private void next(String screen, String number) {
        type(screen, R.id.mobileNumber, number);
        // Does not idle; callers follow with waitScreen, waitFor or a check on the latest toast.
        view(screen, R.id.btnNext).performClick();
    }

    /** Transfer tab, a number that uses the app, an amount, confirm: the status screen and both balances move. */
    @Test
    public void sendCreditToAppUser() {
        // The friend is registered before the number is typed, and the flow that follows goes to
        // V2VTransferConfirmScreen rather than to operator choice.
        Backend.User friend = server.backend.addUser("447903900002", "GB");
        transferTab("447903900001");
        Backend.User me = server.backend.userByNumber("447903900001");
        me.balance = 20;
        server.setPaid(true);
        next("V2OTransferScreen", "00447903900002");
        waitScreen("V2VTransferConfirmScreen");
        type("V2VTransferConfirmScreen", R.id.amount, "5");
        view("V2VTransferConfirmScreen", R.id.btnNext).performClick();
        // The alert text is used both as the failure message and as the subject of the check.
        assertTrue(alert(), alert().contains("will be deducted"));
        alertOk();
        waitScreen("SendCreditStatusScreen");
        String label = text("SendCreditStatusScreen", R.id.label);
        assertTrue(label, label.contains("447903900002"));
        // 20 minus the 5 sent leaves 15, and the friend goes from 0 to 5. The 0.001 delta absorbs
        // floating-point error.
        assertEquals(15.0, me.balance, 0.001);
        assertEquals(5.0, friend.balance, 0.001);
    }

    /** A number not on the app, two operators: choose one, a product, pay from the main balance. */
    @Test
    public void topUpThroughOperator() {
        transferTab("447903900011");
        Backend.User me = server.backend.userByNumber("447903900011");
        me.balance = 20;
        server.setPaid(true);
        // No app user has this number, and the backend offers more than one operator for it, so
        // the choose-operator screen follows.
        next("V2OTransferScreen", "00436641234567");
        waitScreen("V2OChooseOperatorScreen");
        ((ViewGroup) view("V2OChooseOperatorScreen", R.id.operatorListView)).findViewWithTag("1").performClick();
        view("V2OChooseOperatorScreen", R.id.btnNext).performClick();
        waitScreen("V2OTransferConfirmScreen");
        android.view.ViewGroup prices = (ViewGroup) view("V2OTransferConfirmScreen", R.id.priceListView);
        // Products arrive after the screen shows, so the test waits for all six rows.
        waitFor("products", () -> prices.getChildCount() == 6);
        prices.findViewWithTag("1").performClick();
        view("V2OTransferConfirmScreen", R.id.btnNext).performClick();
        waitScreen("PaymentScreen");
        view("PaymentScreen", R.id.btnBuy).performClick();
        assertTrue(alert(), alert().contains("will be deducted"));
        alertOk();
        waitScreen("SendCreditStatusScreen");
        String label = text("SendCreditStatusScreen", R.id.label);
        assertTrue(label, label.contains("436641234567") && label.contains("10"));
        // The balance drops by 11 (20 to 9) for the product tagged "1", while the label shows the
        // amount 10. Both figures come from the stub backend's product data.
        assertEquals(9.0, me.balance, 0.001);
    }

    /** Number checks before a transfer: too short is refused locally; a number with no operator gets the server's alert. */
    @Test
    public void numberChecksBeforeTransfer() {
        transferTab("447903900021");
        next("V2OTransferScreen", "123");
        // A three-digit number is answered with a toast on the device, with no alert from the
        // server.
        assertEquals("Please enter valid phone number", ShadowToast.getTextOfLatestToast());
        next("V2OTransferScreen", "0033612345678");
        // The refusal for an unknown operator comes back asynchronously as an alert.
        waitFor("no operator", () -> "No operator found for this number".equals(alert()));
        // Neither of the screens that follow a valid number was opened.
        assertNull(screen("V2OTransferConfirmScreen"));
        assertNull(screen("V2OChooseOperatorScreen"));
    }

    /** Transfer amount: empty is ignored, out of the server's range is refused locally, and unpaid the server answers insufficient balance. */
    @Test
    public void sendCreditAmountRangeAndUnpaid() {
        Backend.User friend = server.backend.addUser("447903900023", "GB");
        transferTab("447903900022");
        Backend.User me = server.backend.userByNumber("447903900022");
        me.balance = 20;
        next("V2OTransferScreen", "00447903900023");
        waitScreen("V2VTransferConfirmScreen");
        view("V2VTransferConfirmScreen", R.id.btnNext).performClick();
        // With the amount field empty, the click raises no alert at all.
        assertNull(alert());
        type("V2VTransferConfirmScreen", R.id.amount, "51");
        view("V2VTransferConfirmScreen", R.id.btnNext).performClick();
        // 51 is refused while 50 passes further down, so the upper bound lies at 50.
        assertTrue(alert(), alert().startsWith("Enter an amount between"));
        alertOk();
        type("V2VTransferConfirmScreen", R.id.amount, "."); // a lone decimal point, which the number field takes
        view("V2VTransferConfirmScreen", R.id.btnNext).performClick();
        // A lone "." does not count as an amount in range and gets the same alert.
        assertTrue(alert(), alert().startsWith("Enter an amount between"));
        type("V2VTransferConfirmScreen", R.id.amount, "50");
        view("V2VTransferConfirmScreen", R.id.btnNext).performClick();
        // alertOk clicks OK on whichever dialog AlertViewManager holds last. The server's refusal
        // then arrives as a new alert.
        alertOk();
        waitFor("refused", () -> "Insufficient balance".equals(alert()));
        assertNull(screen("SendCreditStatusScreen"));
        // Neither balance moved after the refusal.
        assertEquals(20.0, me.balance, 0.001);
        assertEquals(0.0, friend.balance, 0.001);
    }

    /** Top-up with one operator: its products show at once; paying from the main balance unpaid is refused. */
    @Test
    public void topUpOneOperatorUnpaid() {
        transferTab("447903900024");
        Backend.User me = server.backend.userByNumber("447903900024");
        me.balance = 20;
        next("V2OTransferScreen", "00447700900124");
        waitScreen("V2OTransferConfirmScreen");
        // With one operator the choice screen is skipped, and the confirm screen shows that
        // operator's country.
        assertTrue(text("V2OTransferConfirmScreen", R.id.countryName).endsWith("EE"));
        ((ViewGroup) view("V2OTransferConfirmScreen", R.id.priceListView)).findViewWithTag("0").performClick();
        view("V2OTransferConfirmScreen", R.id.btnNext).performClick();
        waitScreen("PaymentScreen");
        view("PaymentScreen", R.id.btnBuy).performClick();
        alertOk();
        waitFor("refused", () -> "Insufficient balance".equals(alert()));
        assertNull(screen("SendCreditStatusScreen"));
        assertEquals(20.0, me.balance, 0.001);
    }

    /** Top-up by card: the gateway page, once paid, hands the transfer back to the payment screen, which shows the status. */
    @Test
    public void topUpByCardThroughGateway() {
        transferTab("447903900025");
        server.setPaid(true);
        next("V2OTransferScreen", "00447700900125");
        waitScreen("V2OTransferConfirmScreen");
        ((ViewGroup) view("V2OTransferConfirmScreen", R.id.priceListView)).findViewWithTag("0").performClick();
        view("V2OTransferConfirmScreen", R.id.btnNext).performClick();
        waitScreen("PaymentScreen");
        ((ViewGroup) view("PaymentScreen", R.id.paymentListView)).findViewWithTag("1").performClick();
        view("PaymentScreen", R.id.btnBuy).performClick();
        assertTrue(alert(), alert().endsWith("creditcard"));
        alertOk();
        waitScreen("TransactionScreen");
        TransactionScreen page = (TransactionScreen) screen("TransactionScreen");
        WebView web = page.getView().findViewById(R.id.webView);
        // Robolectric's WebView loads no pages. The test therefore calls the page client's
        // onPageFinished itself, with the backend's landing URL for this transaction, as a real
        // page would after payment.
        shadowOf(web).getWebViewClient().onPageFinished(web, server.backend.gatewayLanding(page.info.getTransactionId()));
        waitScreen("SendCreditStatusScreen");
        assertTrue(text("SendCreditStatusScreen", R.id.label).contains("447700900125"));
    }
}
