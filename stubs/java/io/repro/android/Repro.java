package io.repro.android;

import android.app.Application;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Repro SDK (not served by a registry): it sends nothing and logs what it is
 * given under the tag "Repro".
 */
public class Repro {
    private static final String TAG = "Repro";

    public static void setup(Application application, String token) {
        Log.i(TAG, "setup " + token);
    }

    public static void setStringUserProfile(String key, String value) {
        Log.i(TAG, "setStringUserProfile " + key + " " + value);
    }

    public static void setUserID(String userId) {
        Log.i(TAG, "setUserID " + userId);
    }

    public static void setPushRegistrationID(String token) {
        Log.i(TAG, "setPushRegistrationID " + token);
    }

    public static void track(String eventName) {
        Log.i(TAG, "track " + eventName);
    }

    public static void track(String eventName, Map<String, Object> properties) {
        Log.i(TAG, "track " + eventName + " " + properties);
    }
}
