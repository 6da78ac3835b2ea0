// Stand-in for Play Billing's PendingPurchasesParams: built and passed along, not used.
package com.android.billingclient.api;

public class PendingPurchasesParams {

    private PendingPurchasesParams() {
    }

    // new builder
    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        // enable pending one-time products
        public Builder b() {
            return this;
        }

        // build
        public PendingPurchasesParams a() {
            return new PendingPurchasesParams();
        }
    }
}
