// Stand-in for Play Billing's shrunk PurchasesUpdatedListener; the list holds Purchase objects.
package c0;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface e_2 {
    @SuppressWarnings("rawtypes")
    void a(BillingResult result, List purchases);
}
