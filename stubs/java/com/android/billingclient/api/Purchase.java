// Stand-in for Play Billing's Purchase: the bought product ids and the purchase token.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final List<String> productIds;
    private final String token;

    public Purchase(List<String> productIds, String token) {
        this.productIds = productIds;
        this.token = token;
    }

    // product ids
    public List<String> d() {
        return productIds;
    }

    // purchase token
    public String b() {
        return token;
    }
}
