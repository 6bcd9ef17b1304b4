/*
 * Holds the one value PurchaseTask reads back from a Play purchase's original JSON: the
 * purchaseToken key, bound through the JSONHint on the getter and setter, which becomes the token
 * passed to the purchase callback.
 */
package com.galratix.games.oshirore.gpcommon.billing;

import java.io.Serializable;

import net.arnx.jsonic.JSONHint;

public class PurchaseReceipt implements Serializable {
    private static final long serialVersionUID = -654406890552850571L;

    // inapp_purchase_data -> purchaseToken
    private String purchaseToken;

    /**
     * getPurchaseToken
     * @return purchaseToken
     */
    @JSONHint(name = "purchaseToken")
    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * setPurchaseToken
     * @param purchaseToken purchaseToken
     */
    @JSONHint(name = "purchaseToken")
    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
