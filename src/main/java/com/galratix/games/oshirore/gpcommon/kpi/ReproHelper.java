/*
 * Wraps Repro SDK calls in static methods gated by a shared isEnable flag. initialize sets up
 * Repro and then pushes the current Firebase token; a failure in either step disables the helper.
 * dataLinkWithAppsFlyer receives AppsFlyer install attribution and copies three known keys into
 * Repro user profile strings. track turns a JSON object string into event properties.
 */
package com.galratix.games.oshirore.gpcommon.kpi;

import android.app.Application;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.repro.android.Repro;

import java.util.HashMap;
import java.util.Map;

/**
 * ReproSDK のラッパーヘルパークラス
 */
public class ReproHelper {
    private static final String TAG = ReproHelper.class.getSimpleName();
    private static boolean isEnable;

    public static void initialize(Application application, String apiKey, boolean enable) {
        isEnable = enable;
        if (!isEnable) {
            return;
        }
        try {
            Repro.setup(application, apiKey);
            // This runs after isEnable is set true, so its guard passes; if it throws, the catch
            // below disables the helper.
            refreshToken();
        } catch (Exception e) {
            isEnable = false;
            Log.d(TAG, "Error ReproHelper initialize:"+e.getMessage());
        }
    }

    /**
     * プロファイル設定
     * @param key AppsFlyerの属性名
     * @param value 属性値
     */
    public static void dataLinkWithAppsFlyer(String key, String value) {
        if(!isEnable) return;
        // Only three keys are copied, each prefixed "AppsFlyer: "; any other key is ignored, and a
        // null key throws NullPointerException from the string switch.
        switch (key) {
            case "clickid":
                Repro.setStringUserProfile("AppsFlyer: clickid", value);
                break;
            case "media_source":
                Repro.setStringUserProfile("AppsFlyer: media_source", value);
                break;
            case "campaign":
                Repro.setStringUserProfile("AppsFlyer: campaign", value);
                break;
        }
    }

    /**
     * ユーザーIDセット
     * @param userId ユーザーID
     */
    public static void setUserID(String userId){
        if(!isEnable) return;
        Repro.setUserID(userId);
    }

    /**
     * Token を更新する
     */
    public static void refreshToken(){
        if(!isEnable) return;
        String token = FirebaseInstanceId.getInstance().getToken();
        Repro.setPushRegistrationID(token); // トークンの更新
    }

    /**
     * イベントトラッキング
     * @param eventName イベント名
     * @param jsonParams JSON
     */
    public static void track(String eventName, String jsonParams){
        if(!isEnable) return;
        try {
            // An empty string sends the event without properties; a null string throws here and is
            // only logged.
            if(jsonParams.isEmpty()) {
                Repro.track(eventName);
            }
            else {
                // Malformed JSON, or JSON that is not an object, throws, so the event is logged
                // and not sent.
                JsonObject jsonObject = new Gson().fromJson(jsonParams, JsonObject.class);
                Map<String, Object> params = new HashMap<>();
                for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                    // Values are kept as Gson JsonElement objects, not unwrapped; '{"stage":3}'
                    // maps "stage" to a JsonPrimitive holding 3.
                    params.put(entry.getKey(), entry.getValue());
                }
                Repro.track(eventName, params);
            }
        }
        catch (Exception e) {
            Log.d(TAG, "Error ReproHelper track:"+e.getMessage());
        }
    }
}
