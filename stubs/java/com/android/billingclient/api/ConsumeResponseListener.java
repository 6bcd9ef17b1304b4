package com.android.billingclient.api;

/** Stand-in for the Play Billing listener of that name (not served by a registry). */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
