/*
 * Drops the context and the log-suppress flag, which the SDK's config keeps.
 */
package com.adjust.sdk;

import android.content.Context;

/** Stand-in for the Adjust SDK's configuration (not served by a registry). */
public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String appToken;
    private final String environment;

    public AdjustConfig(Context context, String appToken, String environment, boolean allowSuppressLogLevel) {
        this.appToken = appToken;
        this.environment = environment;
    }

    @Override
    public String toString() {
        return appToken + " " + environment;
    }
}
