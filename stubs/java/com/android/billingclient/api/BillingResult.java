// Stand-in for Play Billing's BillingResult: a response code (0 OK, 1 cancelled, 7 owned) and a
// debug message.
package com.android.billingclient.api;

public class BillingResult {
    private final int code;
    private final String message;

    public BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    // response code
    public int c() {
        return code;
    }

    // debug message
    public String a() {
        return message;
    }
}
