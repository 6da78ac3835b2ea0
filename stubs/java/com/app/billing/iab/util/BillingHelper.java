// Stand-in for the in-app billing helper: sets up at once and answers every purchase as unpaid,
// unless a test has set testPaid.
package com.app.billing.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingHelper {
    // Test hook: when true, launchPurchaseFlow answers a paid purchase.
    public static boolean testPaid = false;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    // the app consumes with no listener
    public interface OnConsumeFinishedListener {
    }

    public BillingHelper(Context context, String key) {
    }

    public void startSetup(OnSetupFinishedListener listener) {
        listener.onSetupFinished(new BillingResult(true, "Setup successful"));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnPurchaseFinishedListener listener) {
        if (testPaid) {
            listener.onPurchaseFinished(new BillingResult(true, "Purchase successful"), new Purchase(sku));
        } else {
            listener.onPurchaseFinished(new BillingResult(false, "unpaid"), null);
        }
    }

    // nothing is held to consume
    public void consume(Purchase purchase, OnConsumeFinishedListener listener) {
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
