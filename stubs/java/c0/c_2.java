// Stand-in for Play Billing's shrunk AcknowledgePurchaseResponseListener.
package c0;

import com.android.billingclient.api.BillingResult;

public interface c_2 {
    void a(BillingResult result, String purchaseToken);
}
