package com.appsflyer;

/** Stand-in for the AppsFlyer SDK's event types (not served by a registry). */
public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}
