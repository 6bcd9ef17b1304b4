package com.appsflyer;

/** Stand-in for the AppsFlyer SDK's event parameter names (not served by a registry). */
public class AFInAppEventParameterName {
    public static final String REVENUE = "af_revenue";
    public static final String CONTENT_ID = "af_content_id";
    public static final String CURRENCY = "af_currency";
}
