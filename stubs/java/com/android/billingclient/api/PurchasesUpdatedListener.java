package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing listener of that name (not served by a registry). */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
