package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Play Billing client (not served by a registry). It answers on the main thread
 * as the real client does. Its store sells nothing: a purchase flow ends in USER_CANCELED unless a
 * test's own call to {@link #acceptNextPurchase()} lets the next flow buy its item. Bought items
 * stay owned until consumed; consuming a token that is not owned is refused.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
    private static boolean acceptNext;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Lets the next purchase flow buy its item; only a test calls this. */
    public static void acceptNextPurchase() {
        acceptNext = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup always succeeds without reaching Google Play, unlike the real client, which binds to
     * its service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        // Any SKU gets details here; the real client returns only products configured for the app.
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        mainHandler.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * No purchase screen opens, unlike the real client, which shows Google Play's UI.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean accepted = acceptNext;
        acceptNext = false;
        mainHandler.post(() -> {
            if (accepted) {
                Purchase purchase = sell(params.getSkuDetails().getSku());
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    private static Purchase sell(String productId) {
        String json = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + UUID.randomUUID() + "\"}";
        String signature;
        try {
            // A SHA-256 hash of the JSON, not Google Play's RSA signature, so verifying it with
            // the app key fails.
            signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Purchase purchase = new Purchase(json, signature);
        owned.add(purchase);
        return purchase;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        boolean removed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(token));
        int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> consumeListener.onConsumeResponse(new BillingResult(code), token));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = new ArrayList<>(owned);
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }
}
