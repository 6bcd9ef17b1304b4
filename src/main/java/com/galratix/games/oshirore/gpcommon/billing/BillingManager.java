/*
 * Drives Google Play in-app purchases for one activity and tracks their server-side verification.
 * startPurchaseFlow clears the stored result, connects the BillingClient if needed, queries the
 * SKU's details and launches the billing flow. The Play library then calls
 * purchasesUpdatedListener, which either records a cancel or failure or hands the purchases to
 * processPurchaseItems. That method starts one PurchaseTask per purchase, sending its signed JSON
 * and signature with session data from AuthDataManager. Callers poll getPurchaseResult, which
 * combines the listener's result with the tasks' results once every task and its callback are
 * done.
 */
package com.galratix.games.oshirore.gpcommon.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galratix.games.oshirore.gpcommon.OshiroApiExecutor;
import com.galratix.games.oshirore.gpcommon.PurchaseCallback;
import com.galratix.games.oshirore.gpcommon.auth.AuthDataManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * BillingClient wrapper for managing in-app billing operations.
 */
public class BillingManager {
    private static final String TAG = BillingManager.class.getSimpleName();
    /**
     * Built once in the constructor with purchasesUpdatedListener attached; the other classes in
     * this package reach it through getBillingClient.
     */
    private final BillingClient billingClient;
    // Current activity reference
    private Activity activity;
    // Purchase tasks in progress or finished
    private List<PurchaseTask> purchaseTasks = new ArrayList<>();
    // OshiroApiExecutor Object
    private OshiroApiExecutor oshiroApiExecutor;
    // Purchase Result
    private int purchaseResult = BillingConstants.PURCHASE_RESULT_UNKNOWN;
    // Handles reported events from the Google Play Billing Library.
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    /**
     * The listener is created before the client because the builder below attaches it; it receives
     * the outcome of every launched billing flow.
     */
    public BillingManager(Activity activity, OshiroApiExecutor oshiroApiExecutor) {

        this.activity = activity;
        this.oshiroApiExecutor = oshiroApiExecutor;

        purchasesUpdatedListener = new PurchasesUpdatedListener(){
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "onPurchasesUpdated() response: " + responseCode);
                // OK passes the purchases on for verification and leaves purchaseResult UNKNOWN,
                // so getPurchaseResult waits on the tasks. USER_CANCELED stores CANCEL and any
                // other code stores FAIL, which getPurchaseResult then returns at once.
                switch (responseCode) {
                    case BillingResponseCode.OK :
                        processPurchaseItems(purchases);
                        break;
                    case BillingResponseCode.USER_CANCELED :
                        purchaseResult = BillingConstants.PURCHASE_RESULT_CANCEL;
                        // user did actively cancel the flow
                        break;
                    default:
                        // handle all other scenarios ...
                        purchaseResult = BillingConstants.PURCHASE_RESULT_FAIL;
                }
            }
        };
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Instantly destroy a connection with service.
     */
    public void destroy() {
        // Ends the connection; a later startServiceConnectionIfNeeded finds the client not ready
        // and connects again.
        billingClient.endConnection();
    }

    /**
     * launch purchase flow
     * @param billingType BillingClient.SkuType.INAPP
     * @param skuId skuId
     */
    public void startPurchaseFlow(final String billingType, final String skuId){
        // Cleared first so a CANCEL or FAIL left from an earlier flow is not reported for this
        // one; finished tasks are dropped for the same reason.
        purchaseResult = BillingConstants.PURCHASE_RESULT_UNKNOWN;
        refreshPurchaseTask();

        //  start connect service
        startServiceConnectionIfNeeded(
                // call SkuDetails API
                new Runnable() {
                    @Override
                    public void run() {
                        // The flow is launched with the first SkuDetails returned for the single
                        // SKU. Its outcome arrives later through purchasesUpdatedListener, not
                        // through the launch call.
                        List<String> skuList = new ArrayList<>();
                        skuList.add(skuId);
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(billingType);
                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(0))
                                        .build();
                                billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
                            }
                        });

                    }
                },null
        );
    }

    /**
     * Connecting Service
     * @param executeOnSuccess Runnable to execute once billing service is connected.
     * @param executeOnFailed Runnable to execute if billing service connection failed.
     */
    void startServiceConnectionIfNeeded(final Runnable executeOnSuccess, final Runnable executeOnFailed) {

        // When already connected, the success runnable runs at once on the caller's thread;
        // otherwise it runs from the setup callback. A null runnable is skipped.
        if (billingClient.isReady()) {
            if (executeOnSuccess != null) {
                executeOnSuccess.run();
            }
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingResponseCode.OK) {
                        // the billing client is ready
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    } else {
                        if (executeOnFailed != null) {
                            executeOnFailed.run();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect after setup also runs the failure runnable, so it can fire even
                    // after the success runnable ran for the same connection.
                    if (executeOnFailed != null) {
                        executeOnFailed.run();
                    }
                }
            });
        }

    }


    /**
     * Handle a callback that purchases were updated
     * @param purchases List<Purchase>
     */
    public void processPurchaseItems(List<Purchase> purchases) {
        // Analyze receipt set of purchase
        if(purchases == null){
            return;
        }

        // Completed tasks are dropped before new ones are added, so getPurchaseResult judges this
        // round plus any tasks still running.
        refreshPurchaseTask();

        AuthDataManager authDataManager = AuthDataManager.getInstance();
        for (Purchase purchase : purchases) {
            // Execute Purchase
            PurchaseCallback purchaseCallback = new PurchaseCallback();
            // PurchaseTask calls this callback with the server status and the purchase token, and
            // counts itself complete only once the callback also reports completion.
            purchaseCallback.setBillingManager(BillingManager.this);

            PurchaseRequest request = new PurchaseRequest();
            request.setAppVersion(authDataManager.getVersionCode());
            request.setUserName(authDataManager.getPlainTextUserName());
            request.setSessionId(authDataManager.getSessionId());
            // The Play purchase's original JSON and signature are sent unchanged; PurchaseTask
            // later decodes purchaseToken from this same JSON.
            request.setSignedData(purchase.getOriginalJson());
            request.setSignature(purchase.getSignature());
            PurchaseTask purchaseTask = new PurchaseTask(request, oshiroApiExecutor, purchaseCallback);
            purchaseTasks.add(purchaseTask);
            // The task is stored before it starts, so getPurchaseResult returns UNKNOWN until it
            // and its callback finish.
            purchaseTask.execute();
        }
    }

    /**
     * Try consume purchase if there is Purchase Items
     * @param purchaseToken purchaseToken
     */
    public void consumeAsync(final String purchaseToken) {

        startServiceConnectionIfNeeded(
            new Runnable() {
                @Override
                public void run() {
                    final ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            billingResult.getResponseCode();
                        }
                    };
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                    billingClient.consumeAsync(consumeParams, listener);
                }
            }, null
        );

    }

    /**
     * refresh PurchaseTask
     */
    public void refreshPurchaseTask() {
        //  If purchase flow success, the consume process succeed, completed PurchaseTask is useless
        Iterator<PurchaseTask> iterator = purchaseTasks.iterator();
        // Removal goes through the iterator so the list can shrink while it is walked. Tasks still
        // running, or finished with an unfinished callback, stay in the list.
        while(iterator.hasNext()) {
            PurchaseTask task = iterator.next();
            if(task.isCompleted()) {
                iterator.remove();
            }
        }
    }

    /**
     * Get purchase result
     * @return result PURCHASE_RESULT_*
     */
    public int getPurchaseResult() {
        // A listener result (CANCEL or FAIL) wins over everything. Otherwise UNKNOWN is returned
        // while any task is unfinished; once all are done, the tasks are walked in order and the
        // first non-SUCCESS result stops the walk. Example: SUCCESS, ERROR_GIVE, SUCCESS gives
        // ERROR_GIVE. With no tasks, UNKNOWN is returned. The computed value is stored, so later
        // calls return it from the first check.
        int result = purchaseResult;

        // Priority postprocessing error
        if( result != BillingConstants.PURCHASE_RESULT_UNKNOWN) {
            return result;
        }

        //  Check all PurchaseTask is completed.
        for(PurchaseTask task: purchaseTasks) {
            if(! task.isCompleted()) {
                return BillingConstants.PURCHASE_RESULT_UNKNOWN;
            }
        }

        //  Check all PurchaseTask result
        for(PurchaseTask task: purchaseTasks) {
            result = task.getPurchaseResult();
            //  When processing postprocessing error, give up processing by error retry
            if(result != BillingConstants.PURCHASE_RESULT_UNKNOWN) {
                purchaseResult = result;
            } else {
                purchaseResult = BillingConstants.PURCHASE_RESULT_ERROR_RETRY;
            }

            if(purchaseResult != BillingConstants.PURCHASE_RESULT_SUCCESS) {
                break;
            }
        }

        return purchaseResult;
    }

    /**
     * Package-private so ConsumePurchaseItem and GetPurchaseItems issue their calls on this same
     * client and connection.
     */
    BillingClient getBillingClient() {
        return billingClient;
    }
}
