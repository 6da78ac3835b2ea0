// Stand-in for the in-app billing helper's result: success or failure plus a message.
package com.app.billing.iab.util;

public class BillingResult {
    private final boolean success;
    private final String message;

    public BillingResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }
}
