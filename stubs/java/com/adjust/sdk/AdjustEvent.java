package com.adjust.sdk;

/** Stand-in for the Adjust SDK's event (not served by a registry): a token and its revenue. */
public class AdjustEvent {
    private final String eventToken;
    private String revenue = "";

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    /**
     * There is no revenue or currency check here, unlike in the SDK.
     */
    public void setRevenue(double revenue, String currency) {
        this.revenue = " " + revenue + " " + currency;
    }

    @Override
    public String toString() {
        return eventToken + revenue;
    }
}
