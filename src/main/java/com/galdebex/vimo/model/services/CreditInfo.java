/*
 * Pairs a list of credit options with a list of payment options as a plain holder with no
 * parceling. Both lists stay null until they are set.
 */
package com.galdebex.vimo.model.services;

import java.util.ArrayList;

public class CreditInfo {
    public ArrayList<CreditOption> list;
    public ArrayList<PaymentOption> paymentOptions;

    public ArrayList<CreditOption> getList() {
        return list;
    }

    public ArrayList<PaymentOption> getPaymentOptions() {
        return paymentOptions;
    }

    public void setList(ArrayList<CreditOption> list) {
        this.list = list;
    }

    public void setPaymentOptions(ArrayList<PaymentOption> paymentOptions) {
        this.paymentOptions = paymentOptions;
    }
}
