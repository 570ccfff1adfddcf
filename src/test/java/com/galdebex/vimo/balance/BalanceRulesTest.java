/*
 * Checks the data-layer rules behind the balance screens without going through the UI: which
 * payment options survive a stored balance against a minimum credit, how costs are formatted per
 * currency, that a non-positive balance is stored as zero on load, and that a paysafecard-shaped
 * code sent to voucher redemption is refused. The current_balance preference is the state that
 * types writes and the sync manager's balance load overwrites.
 */
package com.galdebex.vimo.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galdebex.vimo.R;
import com.galdebex.vimo.VimoTestBase;
import com.galdebex.vimo.manager.common.PreferenceManager;
import com.galdebex.vimo.manager.common.RedeemVoucherManager;
import com.galdebex.vimo.manager.common.SyncServiceManager;
import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.model.services.PaymentOption;
import com.galdebex.vimo.root.DashboardActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Rules under the balance jobs: payment options by balance, amounts and currency, balance and voucher replies. */
public class BalanceRulesTest extends VimoTestBase {

    /**
     * Stores the balance string when one is given, parses three options from JSON with unquoted
     * names, and returns the types that getSortedPaymentOptions keeps, in order.
     */
    private static List<String> types(String balance, float minimumCredit) {
        if (balance != null) PreferenceManager.getPreference().addPreference("current_balance", balance);
        ArrayList<PaymentOption> options = new Gson().fromJson("[{type:mainbalance},{type:voucher},{type:creditcard}]",
                new TypeToken<ArrayList<PaymentOption>>() {}.getType());
        List<String> types = new ArrayList<>();
        for (PaymentOption o : VimoDataManager.getSortedPaymentOptions(options, minimumCredit)) types.add(o.getType());
        return types;
    }

    @Test
    public void paymentOptionsHiddenByBalance() {
        // mainbalance and voucher trade places: 4.99 is below a minimum of 5 and hides the main
        // balance, while 5 meets it, shows the main balance and drops voucher.
        assertEquals(List.of("voucher", "creditcard"), types(null, 1f)); // no balance stored counts as 0
        assertEquals(List.of("voucher", "creditcard"), types("4.99", 5f));
        assertEquals(List.of("mainbalance", "creditcard"), types("5", 5f));
    }

    @Test
    public void amountsAndCurrency() {
        VimoDataManager data = VimoDataManager.getManager();
        data.setCurrency("EUR");
        assertEquals("€12.50", data.getCost("12.5"));
        // Two decimals are the norm, but a third decimal is kept, so 0.125 stays €0.125; a null
        // amount shows as €0.00.
        assertEquals("€0.125", data.getCost(0.125f));
        assertEquals("€0.00", data.getCost((String) null));
        // formattedCost always uses three decimals and puts + only on positive values; zero has no
        // sign.
        assertEquals("+1.500", VimoDataManager.formattedCost(1.5f));
        assertEquals("0.000", VimoDataManager.formattedCost(0f));
        assertEquals("-0.250", VimoDataManager.formattedCost(-0.25f));
        assertEquals("2.500", VimoDataManager.formattedCostWithoutPlus(2.5f));
        data.setCurrency("GBP");
        assertEquals("£3.00", data.getCost(3f));
        data.setCurrency("TRY");
        assertEquals("TL3.00", data.getCost(3f));
        // TRY is shown with a TL prefix, while getCostWithCurrency uses the currency it is given
        // rather than the one that was set.
        assertEquals("€3.00", data.getCostWithCurrency(3f, "EUR"));
    }

    @Test
    public void balanceAtOrBelowZeroIsStoredAsZero() {
        // A backend balance of −1.5 is saved as "0.0", and getMyBalance reads the same value.
        signIn("43699251001", "AT").balance = -1.5;
        Robolectric.buildActivity(DashboardActivity.class).create();
        SyncServiceManager.getManager().loadBalance();
        waitFor("balance", () -> "0.0".equals(PreferenceManager.getPreference().getString("current_balance")));
        assertEquals("0.0", VimoDataManager.getManager().getMyBalance());
    }

    @Test
    public void paysafecardCodeIsNoRedeemedVoucher() {
        signIn("43699251002", "AT");
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).create().get();
        String[] message = {null};
        boolean[] redeemed = {true};
        // The code has four groups of four digits, so redemption reports false together with the
        // generic try-later message.
        RedeemVoucherManager.getManager().redeemVoucher(activity, "0000-1111-2222-3333", (msg, status) -> {
            message[0] = msg;
            redeemed[0] = status;
        });
        waitFor("redeem reply", () -> message[0] != null);
        assertFalse(redeemed[0]);
        assertEquals(app().getString(R.string.unable_to_process_your_request_please_try_again_later), message[0]);
    }
}
