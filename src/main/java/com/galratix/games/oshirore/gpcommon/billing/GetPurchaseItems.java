/*
 * Fetches the user's owned in-app purchases through the BillingManager's client and exposes them
 * for polling. run marks the work as doing, connects if needed and calls queryPurchasesAsync for
 * INAPP products; the callback keeps the list only on an OK response and then marks the work
 * complete. A connection failure or a null manager also completes the work. In those cases get()
 * returns null on a first run, so callers must check isCompleted and handle null.
 */
package com.galratix.games.oshirore.gpcommon.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

/**
 * Purchased items query Wrapper for async Processing
 */
public class GetPurchaseItems {

    private static final String TAG = GetPurchaseItems.class.getSimpleName();

    private static final int FLOW_NONE = 0;
    private static final int FLOW_DOING = 1;
    private static final int FLOW_COMPLETED = 2;

    private BillingManager billingManager;
    /**
     * Null until an OK response arrives; it then holds the list object the library handed to the
     * callback.
     */
    private List<Purchase> purchases = null;
    private int flow = FLOW_NONE;

    public GetPurchaseItems(BillingManager billingManager) {

        this.billingManager = billingManager;
    }

    public void run() {

        // With no manager there is no client to query, so the work completes at once and get()
        // keeps its current value.
        if (this.billingManager == null) {
            flow = FLOW_COMPLETED;
            return;
        }

        //  Processing start
        flow = FLOW_DOING;

        // async query.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                billingManager.getBillingClient().queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(), new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                                // A non-OK response keeps any earlier list and still completes, so
                                // completion alone does not mean the data is fresh.
                                if( billingResult.getResponseCode() == BillingResponseCode.OK) {
                                    purchases = list;
                                }
                                flow = FLOW_COMPLETED;
                            }
                });

            }
        };

        // If service connection fails, treat it as get purchase completes
        Runnable serviceConnectionFailedRunnable = new Runnable() {
            // A failed connection completes the work without touching purchases.
            @Override
            public void run() {

                //  Complete processing
                flow = FLOW_COMPLETED;
            }
        };

        //  start service connection
        billingManager.startServiceConnectionIfNeeded(runnable, serviceConnectionFailedRunnable);

    }

    public List<Purchase> get() {
        return purchases;
    }

    /**
     * Empties the held list in place instead of dropping it, so get() afterwards returns an empty
     * list, not null.
     */
    public void clear() {
        if (purchases != null) {
            purchases.clear();
        }
    }

    public boolean isCompleted() {
        return (flow == FLOW_COMPLETED);
    }

}
