// Stand-in for Play Billing's shrunk ProductDetailsResponseListener.
package c0;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsResult;

public interface d_2 {
    void a(BillingResult result, QueryProductDetailsResult details);
}
