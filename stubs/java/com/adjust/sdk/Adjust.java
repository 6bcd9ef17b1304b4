package com.adjust.sdk;

import android.util.Log;

/**
 * Stand-in for the Adjust SDK (not served by a registry): it sends nothing and logs what it is
 * given under the tag "Adjust".
 */
public class Adjust {
    private static final String TAG = "Adjust";

    public static void initSdk(AdjustConfig config) {
        Log.i(TAG, "initSdk " + config);
    }

    public static void onCreate(AdjustConfig config) {
        Log.i(TAG, "onCreate " + config);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent " + event);
    }

    /**
     * No session starts here, unlike in the SDK.
     */
    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }
}
