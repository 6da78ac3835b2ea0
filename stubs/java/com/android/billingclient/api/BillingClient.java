// Stand-in for Play Billing's BillingClient: a local store that connects at once, knows only the
// products a test has added, and never charges; a test reports paid purchases itself.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import c0.a_2;
import c0.b_2;
import c0.c_2;
import c0.d_2;
import c0.e_2;

public class BillingClient {
    private static final List<ProductDetails> products = new ArrayList<>();

    private final e_2 purchasesListener;

    private BillingClient(e_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    // new builder
    public static Builder c(Context context) {
        return new Builder();
    }

    // start connection: set up OK at once
    public void e(a_2 listener) {
        // Answered at once on the caller's thread; Play Billing answers later.
        listener.a(new BillingResult(0, ""));
    }

    // query product details: held products whose ids were asked for
    public void d(QueryProductDetailsParams params, d_2 listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            for (ProductDetails details : products) {
                if (details.d().equals(product.productId)) {
                    found.add(details);
                }
            }
        }
        listener.a(new BillingResult(0, ""), new QueryProductDetailsResult(found));
    }

    // acknowledge purchase
    public void a(b_2 params, c_2 listener) {
        // Always OK, for any token.
        listener.a(new BillingResult(0, ""), params.getPurchaseToken());
    }

    // Test hook: add a product the store holds.
    public static void addProduct(ProductDetails details) {
        products.add(details);
    }

    // Test hook: forget all held products.
    public static void clearProducts() {
        products.clear();
    }

    // Test hook: report a paid purchase to the purchases-updated listener.
    public void deliverPurchase(Purchase purchase) {
        purchasesListener.a(new BillingResult(0, ""), Collections.singletonList(purchase));
    }

    public static class Builder {
        private e_2 listener;

        // purchases-updated listener
        public Builder c(e_2 listener) {
            this.listener = listener;
            return this;
        }

        // pending purchases settings (not used here)
        public Builder b(PendingPurchasesParams params) {
            return this;
        }

        // build
        public BillingClient a() {
            return new BillingClient(listener);
        }
    }
}
