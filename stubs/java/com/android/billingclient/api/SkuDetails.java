package com.android.billingclient.api;

/** Stand-in for the Play Billing SKU details (not served by a registry): the SKU. */
public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    String getSku() {
        return sku;
    }
}
