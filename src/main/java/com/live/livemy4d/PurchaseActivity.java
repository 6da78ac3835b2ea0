package com.live.livemy4d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.app.billing.iab.util.BillingHelper;
import com.app.billing.iab.util.BillingResult;
import com.app.billing.iab.util.Purchase;

public class PurchaseActivity extends Activity implements BillingHelper.OnSetupFinishedListener, BillingHelper.OnPurchaseFinishedListener {
    private BillingHelper billingHelper;

    /**
     * Safe to call twice, because the helper is cleared after dispose.
     */
    private void disposeHelper() {
        if (this.billingHelper != null) {
            this.billingHelper.dispose();
        }
        this.billingHelper = null;
    }

    public void onSetupFailed() {
    }

    @Override
    public void onSetupFinished(BillingResult setupResult) {
        if (!setupResult.isSuccess()) {
            Log.d("PurchaseActivity", "Problem setting up In-app Billing: " + setupResult);
            onSetupFailed();
            return;
        }
        Log.d("PurchaseActivity", "In-app Billing set up" + setupResult);
        purchaseSelectedSku();
    }

    @Override
    public void onPurchaseFinished(BillingResult purchaseResult, Purchase purchaseInfo) {
        if (purchaseResult.isFailure()) {
            Live4DActivity.mainView.activity.onPurchaseFailed();
        } else {
            handlePurchase(purchaseResult, purchaseInfo);
        }
        // Runs after both failure and success, so the activity closes once the purchase flow
        // reports back either way.
        finish();
    }

    protected void startPurchase(String sku) {
        // 2001 is the request code handed back in onActivityResult
        this.billingHelper.launchPurchaseFlow(this, sku, 2001, this);
    }

    /**
     * Maps Live4DActivity.planIndex to a product id: 0 gives "12mu", 1 gives "3mu", 2
     * gives "1mu". Any other index returns without starting a purchase, so the activity stays open
     * with nothing launched.
     */
    public void purchaseSelectedSku() {
        String sku;
        int selectedPlan = Live4DActivity.planIndex;
        if (selectedPlan == 0) {
            sku = "12mu";
        } else if (selectedPlan == 1) {
            sku = "3mu";
        } else if (selectedPlan == 2) {
            sku = "1mu";
        } else {
            return;
        }
        startPurchase(sku);
    }

    protected void handlePurchase(BillingResult purchaseResult, Purchase purchaseInfo) {
        Log.d("PurchaseActivity", "Item purchased: " + purchaseResult);
        // Consumes the purchase right away with no completion listener, and reports success to the
        // main activity without waiting for the consume to finish.
        this.billingHelper.consume(purchaseInfo, null);
        Live4DActivity.mainView.activity.onPurchaseSucceeded();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the helper, which must still exist here; onDestroy sets it to
        // null.
        this.billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.billingHelper = new BillingHelper(this, BillingConfig.billingKey);
        // Setup reports back through onSetupFinished, which starts the purchase.
        this.billingHelper.startSetup(this);
    }

    @Override
    protected void onDestroy() {
        disposeHelper();
        super.onDestroy();
    }
}
