package com.live.livemy4d;

/**
 * The in-app billing key: the string that onCreate joins from LiveBoard's pieces.
 */
public class BillingConfig {
    /**
     * Read once, when BillingConfig is first used, so combinedString must already be joined by
     * then; a later join is not seen here.
     */
    public static final String billingKey = LiveBoard.combinedString;
}
