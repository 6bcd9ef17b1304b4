/*
 * Hosts the game on the engine activity and links it to its account, billing, preference and
 * analytics parts. onCreate builds one API client from the api_endpoint string and passes it to
 * both the account and the billing managers. It then loads saved preferences, records the version
 * code, and starts Adjust, AppsFlyer and Repro. The PascalCase methods are thin bridges: start
 * calls such as SignUp, SignIn, StartPurchase and StartGetPurchaseItems begin work, and getters
 * such as GetUserAuthStatus, GetPurchaseResult and IsGetPurchaseItemsCompleted report on it on
 * later polls. Every bridge uses fields set in onCreate, so each one expects onCreate to have run.
 */
package com.galratix.games.oshirore.gpcommon;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.android.billingclient.api.BillingClient;
import com.galratix.games.oshirore.gpcommon.auth.AuthDataManager;
import com.galratix.games.oshirore.gpcommon.auth.AuthManager;
import com.galratix.games.oshirore.gpcommon.billing.BillingManager;
import com.galratix.games.oshirore.gpcommon.billing.GetPurchaseItems;
import com.galratix.games.oshirore.gpcommon.dialog.ReviewDialogFragment;
import com.galratix.games.oshirore.gpcommon.dialog.RuntimePermissionDialogFragment;
import com.galratix.games.oshirore.gpcommon.kpi.AdjustHelper;
import com.galratix.games.oshirore.gpcommon.kpi.AppsFlyerHelper;
import com.galratix.games.oshirore.gpcommon.kpi.ReproHelper;

import jp.co.welletro.ALGoogleActivity;

/**
 * The launcher: starts the engine host, then the game's account, billing, preference and
 * analytics parts. The engine calls the PascalCase methods below.
 */
public class MainActivity extends ALGoogleActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Passed to AppsFlyerHelper.initialize unchanged; the analytics test expects the init log to
     * carry exactly this value.
     */
    private static final String APPS_FLYER_DEV_KEY = "YOUR_APPS_FLYER_DEV_KEY";

    /**
     * One client, built by ApiClientFactory as an implementation of the interface, shared by
     * sign-in and purchase checks so both reach the same endpoint.
     */
    private OshiroApiExecutor oshiroApiExecutor;
    private AuthManager authManager;
    private BillingManager billingManager;
    /**
     * Non-null only while a query started by StartGetPurchaseItems has not yet been handed to
     * processPurchaseItems.
     */
    private GetPurchaseItems getPurchaseItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The engine host must be set up before the game's own parts start.
        super.onCreate(savedInstanceState);

        // The endpoint comes from a string resource; the tests point their server at this same
        // resource value.
        oshiroApiExecutor = new ApiClientFactory()
                .endpoint(getString(com.galratix.games.oshirore.R.string.api_endpoint))
                .build(OshiroApiExecutor.class);
        authManager = new AuthManager();
        // The account manager needs the activity before any SignUp or SignIn; the tests also call
        // initialize before signUp.
        authManager.initialize(this);
        billingManager = new BillingManager(this, oshiroApiExecutor);
        // Loads the stored values into the shared singleton, replacing whatever it held in memory,
        // before the review flag or the download setting are read.
        PreferenceDataManager.getInstance().load(this);
        // GetVersionCode is inherited from the engine activity and reads the package's version
        // code (1 in the tests).
        AuthDataManager.getInstance().setVersionCode(GetVersionCode());

        // A debuggable build starts Adjust in its sandbox environment and any other build in
        // production; the analytics test checks both log lines.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            AdjustHelper.sandbox(this, getApplication());
        } else {
            AdjustHelper.production(this, getApplication());
        }
        // The final true turns sending on; initializing again with false makes later events send
        // nothing.
        AppsFlyerHelper.initialize(getApplication(), APPS_FLYER_DEV_KEY, true);
        ReproHelper.initialize(getApplication(), getString(R.string.repro_token), true);
    }

    @Override
    public void onDestroy() {
        // Billing is released before the engine host tears itself down.
        billingManager.destroy();
        super.onDestroy();
    }

    @Override
    public String getIDString(String id) {
        // Maps an engine-side id to the app's string resource. Any id not listed, for example
        // "app_name", returns the inherited iderr value.
        switch (id) {
            case "achievement": return getString(R.string.achievement);
            case "achievement_2": return getString(R.string.achievement_2);
            case "achievement_3": return getString(R.string.achievement_3);
            case "achievement_4": return getString(R.string.achievement_4);
            case "achievement_5": return getString(R.string.achievement_5);
            case "achievement_6": return getString(R.string.achievement_6);
            case "app_id": return getString(R.string.app_id);
            default: return iderr;
        }
    }

    //////// Account ////////

    public void SignUp() {
        // Runs asynchronously. The engine polls GetUserAuthStatus until it leaves USER_AUTH_NONE;
        // sign-up tries up to three calls before ending in error.
        authManager.signUp(oshiroApiExecutor);
    }

    public void SignIn(int itemNum) {
        // itemNum is passed through unchanged. Sign-in makes a single call, so one failed request
        // ends in USER_AUTH_ERROR.
        authManager.signIn(oshiroApiExecutor, itemNum);
    }

    public boolean IsSignUp() {
        return authManager.isSignUp();
    }

    public int GetUserAuthStatus() {
        return authManager.getUserAuthStatus();
    }

    //////// Purchase ////////

    public void StartPurchase(String skuId) {
        // Every purchase is started as a one-time in-app item, never a subscription.
        billingManager.startPurchaseFlow(BillingClient.SkuType.INAPP, skuId);
    }

    public int GetPurchaseResult() {
        // Stays PURCHASE_RESULT_UNKNOWN until the flow and the server check finish.
        return billingManager.getPurchaseResult();
    }

    /** Starts the query of owned items that were bought but not yet consumed. */
    public void StartGetPurchaseItems() {
        // A new call replaces any earlier query that has not yet been collected.
        getPurchaseItems = new GetPurchaseItems(billingManager);
        getPurchaseItems.run();
    }

    /** Once the query is complete, its purchases go through the same check and consume. */
    public boolean IsGetPurchaseItemsCompleted() {
        // A finished query's items go to processPurchaseItems exactly once, because the field is
        // cleared right after.
        if (getPurchaseItems != null && getPurchaseItems.isCompleted()) {
            billingManager.processPurchaseItems(getPurchaseItems.get());
            getPurchaseItems = null;
        }
        // Also true when no query was ever started; purchases handed over here report through
        // GetPurchaseResult.
        return getPurchaseItems == null;
    }

    //////// Preferences and prompts ////////

    public void ShowReviewDialog(String message) {
        // A review flag of 0 means the prompt has not led to a rating yet; once it is 1, the call
        // does nothing.
        if (PreferenceDataManager.getInstance().getReview() == 0) {
            ReviewDialogFragment.newInstance(message).show(getFragmentManager(), "review");
        }
    }

    public int GetDownloadSetting() {
        return PreferenceDataManager.getInstance().getDownloadSetting();
    }

    public void SetDownloadSetting(int value) {
        PreferenceDataManager.getInstance().setDownloadSetting(value);
        // Stored at once, so the value survives a restart without a separate save.
        PreferenceDataManager.getInstance().store(this);
    }

    public void ShowPermissionDialog(String permissionName) {
        RuntimePermissionDialogFragment.newInstance(permissionName).show(getFragmentManager(), "permission");
    }
}
