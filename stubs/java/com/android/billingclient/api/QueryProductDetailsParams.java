// Stand-in for Play Billing's QueryProductDetailsParams: the list of products to look up.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) {
        this.products = products;
    }

    // new builder
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> products;

        // product list
        public Builder b(List<Product> products) {
            this.products = products;
            return this;
        }

        // build
        public QueryProductDetailsParams a() {
            return new QueryProductDetailsParams(products);
        }
    }

    public static class Product {
        final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        // new builder
        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            private String productId;

            // product id
            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            // product type (not used here)
            public Builder c(String type) {
                return this;
            }

            // build
            public Product a() {
                // Builds with no checks, so a missing id or type still gives a product, unlike
                // Play Billing, whose build throws when either is missing.
                return new Product(productId);
            }
        }
    }
}
