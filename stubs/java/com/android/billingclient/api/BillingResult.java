package com.android.billingclient.api;

/** Stand-in for the Play Billing result (not served by a registry): a response code. */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
