/*
 * Consumes one purchase token through the BillingManager's client and exposes the outcome for
 * polling. run marks the work as doing, connects if needed and calls consumeAsync; the Play
 * callback records whether the response was OK and marks the work complete. A connection failure
 * or a null manager also ends in the completed state without setting result. Callers should check
 * isCompleted before trusting getResult.
 */
package com.galratix.games.oshirore.gpcommon.billing;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;

/**
 * ConsumeItems Wrapper for async Processing
 */
public class ConsumePurchaseItem {
    private static final String TAG = ConsumePurchaseItem.class.getSimpleName();

    private static final int FLOW_NONE = 0;
    private static final int FLOW_DOING = 1;
    private static final int FLOW_COMPLETED = 2;

    private BillingManager billingManager;
    /**
     * Moves from NONE to DOING to COMPLETED. It is written from library callbacks and read by
     * whoever polls isCompleted.
     */
    private int flow = FLOW_NONE;
    /**
     * Read when the deferred runnable runs, so the consume uses the token from the latest run
     * call.
     */
    private String runPurchaseToken = null;
    /**
     * Stays false unless a consume response is OK, so false alone does not separate failure from
     * not yet done.
     */
    private boolean result = false;

    public ConsumePurchaseItem(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    public void run(final String purchaseToken) {

        // With no manager there is no client to call, so the work completes at once and result
        // keeps its current value.
        if(this.billingManager == null){
            flow = FLOW_COMPLETED;
            return ;
        }

        //  Processing start
        flow = FLOW_DOING;
        runPurchaseToken = purchaseToken;

        // async postprocessing.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                final ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        int responseCode = billingResult.getResponseCode();
                        if(responseCode == BillingResponseCode.OK){
                            result = true;
                        }else{
                            result = false;
                        }
                        //  Completed processing
                        flow = FLOW_COMPLETED;
                    }
                };
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(runPurchaseToken).build();
                billingManager.getBillingClient().consumeAsync(consumeParams, listener);
            }
        };

        // If service connection fails, treat it as consume completes
        Runnable serviceConnectionFailedRunnable = new Runnable() {
            // The failure path leaves result as it was (false on a first run), so a failed
            // connection reads as an unsuccessful consume.
            @Override
            public void run() {

                //  Complete processing
                flow = FLOW_COMPLETED;
            }
        };

        //  start postprocessing
        billingManager.startServiceConnectionIfNeeded(runnable, serviceConnectionFailedRunnable);

    }

    public boolean getResult() {
        return result;
    }

    public boolean isCompleted() {
        return (flow == FLOW_COMPLETED);
    }

}
