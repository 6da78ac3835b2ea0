/*
 * Checks the push-message service under Robolectric. A received data message must post a
 * notification that carries the sent title and text, the expected channel and icon, and a tap
 * intent aimed at Live4DActivity. A new token must reach the backend's device record, the saved
 * preferences and the next app start.
 */
package com.live.livemy4d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import host.Host;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {

    /**
     * Builds and creates a fresh service for every call, hands it a RemoteMessage made from the
     * data map, then reads back the notification with id 0. Both messages in one test are
     * therefore expected on id 0, with the later one replacing the earlier.
     */
    static Notification receive(Map<String, String> data) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void messagePostsANoticeThatOpensTheApp() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Live draw");
        data.put("message", "Results are coming in");
        Notification notice = receive(data);
        assertEquals("Live draw", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Results are coming in", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("noti_chn_01", notice.getChannelId());
        assertEquals(2131165242, notice.getSmallIcon().getResId());
        assertEquals("ic_notify", RuntimeEnvironment.getApplication().getResources().getResourceEntryName(2131165242));
        // getSavedIntent gives the intent the PendingIntent was built from, so the component check
        // shows which activity a tap on the notice would open.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(Live4DActivity.class.getName(), open.getComponent().getClassName());

        // An empty data map must still post a notice, just with neither a title nor a text extra
        // set.
        Notification empty = receive(new HashMap<>());
        assertNull(empty.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertNull(empty.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenIsPostedStoredAndKeptForTheNextStart() throws Exception {
        start();
        // Before any token arrives, sdkToken must read "0", the same default that the preference
        // lookup below falls back to.
        assertEquals("0", Live4DActivity.sdkToken);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().r("token-42");
        assertEquals("token-42", backend.device(Host.ANDROID_ID).token);
        assertEquals("token-42", Live4DActivity.prefs.getString("token", "0"));
        assertEquals(1, requests("POST http://api.feed.example/api/my4d/noti?ver=1.0&muid=" + Host.ANDROID_ID));
        // A second start must load the stored token again rather than the "0" default.
        start();
        assertTrue(Host.started());
        assertEquals("token-42", Live4DActivity.sdkToken);
    }
}
