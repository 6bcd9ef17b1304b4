package com.galratix.games.oshirore.gpcommon.billing;

/**
 * A BillingProvider should provide a {@link BillingManager} instance to clients.
 */
public interface BillingProvider {
    /**
     * Gives callers access to the shared BillingManager without them building their own.
     */
    BillingManager getBillingManager();
}
