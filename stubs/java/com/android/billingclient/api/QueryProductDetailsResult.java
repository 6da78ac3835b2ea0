// Stand-in for Play Billing's QueryProductDetailsResult: the product details found.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsResult {
    private final List<ProductDetails> details;

    QueryProductDetailsResult(List<ProductDetails> details) {
        this.details = details;
    }

    // product details list
    public List<ProductDetails> a() {
        return details;
    }
}
