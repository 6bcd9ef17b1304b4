/*
 * Starts a consume of a purchase token through ConsumePurchaseItem once a billing manager is set,
 * and reports that consume's completion and result to callers that poll it.
 */
package com.galratix.games.oshirore.gpcommon;

import com.galratix.games.oshirore.gpcommon.billing.BillingConstants;
import com.galratix.games.oshirore.gpcommon.billing.BillingManager;
import com.galratix.games.oshirore.gpcommon.billing.ConsumePurchaseItem;

public class PurchaseCallback {
    private BillingManager billingManager;
    private ConsumePurchaseItem consumePurchaseItem;

    public PurchaseCallback() {
        billingManager = null;
        consumePurchaseItem = null;
    }

    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    /**
     * Each qualifying call replaces the previous ConsumePurchaseItem, so the getters reflect only
     * the latest consume. A null or empty token, or an unset billing manager, does nothing.
     */
    public void run(int responseCode, String purchaseToken) {
        if (billingManager != null && purchaseToken != null && !purchaseToken.isEmpty()) {
            // Only the SUCCESS and ERROR statuses lead to a consume; any other code leaves the state
            // unchanged.
            if (responseCode == BillingConstants.PURCHASE_STATUS_ERROR || responseCode == BillingConstants.PURCHASE_STATUS_SUCCESS) {
                consumePurchaseItem = new ConsumePurchaseItem(billingManager);
                consumePurchaseItem.run(purchaseToken);
            }
        }
    }

    /**
     * When no consume has been started, both this and isCompleted return true, so a poll after a
     * skipped run sees a finished, successful state.
     */
    public boolean getResult() {
        return consumePurchaseItem == null || consumePurchaseItem.getResult();
    }

    public boolean isCompleted() {
        return consumePurchaseItem == null || consumePurchaseItem.isCompleted();
    }
}
