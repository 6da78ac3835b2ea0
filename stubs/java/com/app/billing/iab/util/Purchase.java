// Stand-in for the in-app billing helper's purchase: the sku it was bought for.
package com.app.billing.iab.util;

public class Purchase {
    final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }
}
