// Stand-in for Play Billing's shrunk BillingClientStateListener: set up finished / disconnected.
package c0;

import com.android.billingclient.api.BillingResult;

public interface a_2 {
    void a(BillingResult result);

    void b();
}
