// Stand-in for Play Billing's ProductDetails: id, title, formatted price and description.
package com.android.billingclient.api;

public class ProductDetails {
    private final String id;
    private final String title;
    private final Offer offer;
    private final String description;

    public ProductDetails(String id, String title, String price, String description) {
        this.id = id;
        this.title = title;
        this.offer = new Offer(price);
        this.description = description;
    }

    // product id
    public String d() {
        return id;
    }

    // title
    public String g() {
        return title;
    }

    // one-time offer details
    public Offer b() {
        return offer;
    }

    // description
    public String a() {
        return description;
    }

    public static class Offer {
        private final String price;

        Offer(String price) {
            this.price = price;
        }

        // formatted price
        public String a() {
            return price;
        }
    }
}
