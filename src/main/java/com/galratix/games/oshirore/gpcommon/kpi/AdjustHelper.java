/*
 * Static wrapper over the Adjust SDK. sandbox and production each start the SDK with their token
 * and environment, and register lifecycle callbacks that forward every activity resume and pause
 * to it. eventTracking sends a plain event keyed by its token string, and purchaseEventTracking
 * adds revenue in yen. Each of the four public methods catches any exception and only logs it at
 * debug level, so a failure never reaches the caller.
 */
package com.galratix.games.oshirore.gpcommon.kpi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

public class AdjustHelper {
    private static final String TAG = AdjustHelper.class.getSimpleName();

    //Adjust
    private static final String PRODUCTION_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
    private static final String SANDBOX_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";

    public static void sandbox(Context context, Application application) {
        try {
            AdjustConfig adjustConfig = new AdjustConfig(context, SANDBOX_APP_TOKEN, AdjustConfig.ENVIRONMENT_SANDBOX, true);
            Adjust.initSdk(adjustConfig);
            // Registering on the Application covers every activity, so no activity has to forward
            // resume and pause itself. Each call adds a new callback instance, so a second setup
            // call would forward each event twice.
            application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        } catch(Exception e) {
            Log.d(TAG, "Error AdjustHelper sandbox:"+e.getMessage());
        }
    }

    public static void production(Context context, Application application) {
        try {
            AdjustConfig adjustConfig = new AdjustConfig(context, PRODUCTION_APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION, true);
            Adjust.initSdk(adjustConfig);
            application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        }
        catch (Exception e)
        {
            Log.d(TAG, "Error AdjustHelper production:"+e.getMessage());
        }
    }

    public static void eventTracking(String key)
    {
        try {
            AdjustEvent event = new AdjustEvent(key);
            Adjust.trackEvent(event);
        }
        catch (Exception e)
        {
            Log.d(TAG, "Error AdjustHelper eventTracking:"+e.getMessage());
        }
    }

    public static void purchaseEventTracking(String key, int price)
    {
        try {
            AdjustEvent event = new AdjustEvent(key);
            // The int price widens to double, so 500 is sent as 500.0 JPY.
            event.setRevenue(price, "JPY");
            Adjust.trackEvent(event);
        }
        catch (Exception e)
        {
            Log.d(TAG, "Error AdjustHelper purchaseEventTracking:"+e.getMessage());
        }
    }

    /**
     * Only resume and pause are forwarded. The other five callbacks are required by the interface
     * and left empty.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }
}
