/*
 * Covers plan labels, the purchase screen's unpaid and paid paths, purchases delivered by the
 * store, a purchase left from an earlier run, the answer that confirms payment, and the liveOn
 * pause against the renew date. Plan index 0 maps to 12mu, 1 to 3mu and 2 to 1mu, as the labels,
 * the decoded request and the delivered purchase show. Payments are checked through the decoded
 * prc parameter and the buyReq column of user_rdcd2.
 */
package com.live.livemy4d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.app.billing.iab.util.BillingHelper;

import host.Host;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PurchaseTest extends AppTest {

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so each call consumes
     * one started activity.
     */
    Intent nextStarted() {
        return shadowOf(Host.activity.getApplication()).getNextStartedActivity();
    }

    /** The purchase request of the payment sent last: its filler character dropped, decoded. */
    String paymentRequest() {
        // reduce((a, b) -> b) keeps the last matching request. get() throws when no payment
        // request was sent.
        String sent = backend.requests.stream().filter(request -> request.contains("/payment?")).reduce((a, b) -> b).get();
        String prc = sent.substring(sent.indexOf("prc=") + 4, sent.indexOf("&muid"));
        // The character at index 5 is removed before URL-safe Base64 decoding, so "abcdeXfgh"
        // decodes as "abcdefgh".
        return new String(Base64.decode(prc.substring(0, 5) + prc.substring(6), Base64.URL_SAFE));
    }

    @Test
    public void plansShowTheStoreLabelsOrThePlanWordsAndStartThePurchase() throws Exception {
        start();
        // With no store products the labels are the plan words. The tap at (160, 120) picks plan 1
        // and starts PurchaseActivity.
        assertEquals("[12 Months, 3 Months, 1 Month]", Arrays.toString(LiveBoard.productLabels));
        SettingsTest.openOption(2);
        Host.tap(Host.px(160), Host.px(120));
        assertEquals(1, Live4DActivity.planIndex);
        assertEquals(PurchaseActivity.class.getName(), nextStarted().getComponent().getClassName());

        BillingClient.addProduct(new ProductDetails("12mu", "Year Plan (Live 4D)", "RM 60.00", "Live results for a year"));
        start();
        // The store title loses its "(Live 4D)" part but keeps the space before it, and then ", "
        // and the price follow. Plans without a product keep their words.
        assertEquals("Year Plan , RM 60.00", LiveBoard.productLabels[0]);
        assertEquals("3 Months", LiveBoard.productLabels[1]);
    }

    @Test
    public void unpaidPurchaseEndsInTheFailedPath() throws Exception {
        start();
        // Without testPaid the screen finishes, shows the failure alert, sends no payment, and
        // buyReq stays an empty string.
        Live4DActivity.planIndex = 2;
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        assertTrue(purchase.isFinishing());
        assertNotNull(alert("The purchase was not completed."));
        assertEquals(0, requests("/payment?"));
        assertEquals("", query("SELECT buyReq FROM user_rdcd2"));
    }

    @Test
    public void paidPurchaseIsSentForPaymentAndTheRefusalRelaunches() throws Exception {
        Live4DView view = start();
        Live4DActivity.planIndex = 2;
        BillingHelper.testPaid = true;
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        assertTrue(purchase.isFinishing());
        assertTrue(view.activityClosing);
        assertTrue(Host.runUntil(() -> requests("/payment?") == 1, 5000));
        // The decoded request starts with the device id, today's date, the 1mu plan and spareText,
        // joined by "||".
        assertTrue(paymentRequest(), paymentRequest().startsWith(Host.ANDROID_ID + "||20261212||1mu||" + view.spareText));
        assertFalse(query("SELECT buyReq FROM user_rdcd2").isEmpty());
        // The refused payment must relaunch an activity of the app's own package, and
        // paymentPending must end false.
        assertTrue(Host.runUntil(() -> Host.activity.getPackageName().equals(nextStartedPackage()), 5000));
        assertFalse(Live4DActivity.paymentPending);
    }

    String nextStartedPackage() {
        Intent intent = nextStarted();
        // This returns null when nothing started or the intent has no component, so runUntil keeps
        // polling. Each poll consumes one intent.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getPackageName();
    }

    @Test
    public void storePurchaseIsSentForPaymentAndAcknowledged() throws Exception {
        start();
        // A store purchase of 3mu sets planIndex 1 and sends a payment naming 3mu.
        LiveBoard.billingClient.deliverPurchase(new Purchase(Arrays.asList("3mu"), "token-3"));
        assertEquals(1, Live4DActivity.planIndex);
        assertTrue(Host.runUntil(() -> requests("/payment?") == 1, 5000));
        assertTrue(paymentRequest().contains("||3mu||"));
    }

    @Test
    public void purchaseLeftByAnEarlierRunIsSentAgainAndItsRefusalMailed() throws Exception {
        start();
        BillingHelper.testPaid = true;
        Live4DActivity.planIndex = 0;
        Robolectric.buildActivity(PurchaseActivity.class).setup();
        assertTrue(Host.runUntil(() -> requests("/payment?") == 1, 5000));
        // The first run's payment leaves buyReq stored. The next start must resend exactly that
        // prc value (the count of 2 includes the first send), mail it with the device id and the
        // full URL, clear checkingPurchase, and keep buyReq.
        String stored = query("SELECT buyReq FROM user_rdcd2");

        start();
        assertTrue(Host.runUntil(() -> requests("/payment?prc=" + stored) == 2, 5000));
        Intent[] chooser = new Intent[1];
        assertTrue(Host.runUntil(() -> (chooser[0] = nextStarted()) != null, 5000));
        String mail = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(mail, mail.contains("Purchase identifier: " + stored + "\n") && mail.contains("Device ID2: " + Host.ANDROID_ID)
                && mail.contains("Url: http://api.feed.example/api/my4d/payment?prc=" + stored + "&muid="));
        assertFalse(Live4DActivity.checkingPurchase);
        assertEquals(stored, query("SELECT buyReq FROM user_rdcd2"));
    }

    @Test
    public void confirmingAnswerClearsThePurchaseAndTakesTheRenewDate() throws Exception {
        start();
        Host.activity.requestPayment();
        // A status of "1" sets paymentPending and takes info.prd as renewDate. query() returns
        // null here, so buyReq is NULL or the row is gone.
        new UrlFetchTask(99).handleResponse("{\"result\":{\"payment\":{\"status\":\"1\"}},\"info\":{\"prd\":\"20271212\"}}");
        assertTrue(Live4DActivity.paymentPending);
        assertNull(query("SELECT buyReq FROM user_rdcd2"));
        assertEquals("20271212", Live4DActivity.renewDate);
    }

    @Test
    public void liveOffPausesTheResultsUntilARenewDateNotPassed() throws Exception {
        backend.set("liveOn", "0");
        Live4DView view = start();
        assertTrue(view.pausedDrawing);
        Host.tap(Live4DActivity.screenWidth - Host.px(20), Host.px(15));
        assertNull(alert("Send results via:"));

        // With liveOn at 0, a renew date before today (20261201 < 20261212) keeps the results
        // paused and a later one (20270101) lifts it. With liveOn at 1 an empty renew date does
        // not pause.
        backend.device(Host.ANDROID_ID).renewDate = "20261201";
        start();
        assertTrue(start().pausedDrawing);
        backend.device(Host.ANDROID_ID).renewDate = "20270101";
        start();
        assertFalse(start().pausedDrawing);
        backend.set("liveOn", "1");
        backend.device(Host.ANDROID_ID).renewDate = "";
        assertFalse(start().pausedDrawing);
    }
}
