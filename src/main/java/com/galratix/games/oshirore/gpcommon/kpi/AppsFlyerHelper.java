/*
 * Wraps AppsFlyer SDK calls in static methods gated by one shared isEnable flag. initialize must
 * run first: it stores the flag, registers a conversion listener that forwards each install
 * attribution pair to ReproHelper.dataLinkWithAppsFlyer, then starts tracking, and turns the flag
 * off if either step throws. Until the flag is true, setUserID and both event methods return
 * without touching the SDK. The event methods catch and log their exceptions.
 */
package com.galratix.games.oshirore.gpcommon.kpi;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * AppsFlyerSDK のラッパーヘルパークラス
 */
public class AppsFlyerHelper {
    private final static String TAG = AppsFlyerHelper.class.getSimpleName();
    /**
     * Static and false by default, so every guarded call made before initialize does nothing.
     */
    private static boolean isEnable;

    /**
     * AppsFlyerを初期化
     *
     * @param application Application
     * @param apiKey API Key
     * @param enable 有効かどうか
     */
    public static void initialize(Application application, String apiKey, boolean enable) {
        isEnable = enable;
        if (!isEnable) {
            return;
        }
        try {
            // The listener's callbacks run later, when the SDK delivers attribution results, not
            // during this call.
            AppsFlyerLib.getInstance().init(apiKey, new AppsFlyerConversionListener() {
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                    // Every key is passed on; ReproHelper keeps only clickid, media_source and
                    // campaign, and ignores them all when Repro is disabled.
                    for (String attrName : conversionData.keySet()) {
                        String value = conversionData.get(attrName);
                        Log.d(TAG, "attribute: " + attrName + " = " + value);
                        ReproHelper.dataLinkWithAppsFlyer(attrName, value);
                    }
                }

                @Override
                public void onInstallConversionFailure(String errorMessage) {
                    Log.d(TAG, "error getting conversion data: " + errorMessage);
                }

                // App-open attribution data is received but not used.
                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    Log.d(TAG, "error onAttributionFailure : " + errorMessage);
                }
            }, application.getApplicationContext());
            // Tracking starts only after init has registered the key and listener.
            AppsFlyerLib.getInstance().startTracking(application);
        }
        catch (Exception e) {
            // Clearing the flag makes later setUserID and event calls skip the SDK after a failed
            // setup.
            isEnable = false;
            Log.d(TAG, "Error AppsFlyerHelper sandbox:"+e.getMessage());
        }
    }

    /**
     * ユーザーIDセット(AppsFlyerでは、カスタマーID)
     * @param userId ユーザーID
     */
    public static void setUserID(String userId){
        if(!isEnable) return;
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }

    /**
     * トラッキングイベント送信
     * @param eventName イベント名
     */
    public static void eventTracking(Context context, String eventName) {
        if(!isEnable) return;
        try {
            // Empty map, so the event carries only its name.
            Map<String, Object> eventValue = new HashMap<>();
            AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValue);
        }
        catch (Exception e) {
            Log.d(TAG, "Error AppsFlyerHelper eventTracking:"+e.getMessage());
        }
    }

    /**
     * 購入トラッキングイベント送信
     * @param contentId 商品
     * @param price 金額
     */
    public static void purchaseEventTracking(Context context, String contentId, int price) {
        if(!isEnable) return;
        try {
            Map<String, Object> eventValue = new HashMap<>();
            // The price is sent as revenue in yen. For example, contentId "gem_pack" and price 480
            // send REVENUE 480, CONTENT_ID "gem_pack" and CURRENCY "JPY" as a PURCHASE event.
            eventValue.put(AFInAppEventParameterName.REVENUE, price);
            eventValue.put(AFInAppEventParameterName.CONTENT_ID, contentId);
            eventValue.put(AFInAppEventParameterName.CURRENCY, "JPY");
            AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE, eventValue);
        }
        catch (Exception e) {
            Log.d(TAG, "Error AppsFlyerHelper purchaseEventTracking:"+e.getMessage());
        }
    }
}
