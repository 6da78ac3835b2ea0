/*
 * Turns each incoming push into a notification that opens Live4DActivity, and on a token refresh
 * stores and registers the new token.
 */
package com.live.livemy4d;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final Random random = new Random();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only the data map is read; a message lacking the title or message key gives null for
        // that text.
        String title = remoteMessage.b().get("title");
        String msg = remoteMessage.b().get("message");

        Intent intent = new Intent(this, Live4DActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every message reuse one PendingIntent,
        // updated to this intent; FLAG_IMMUTABLE is required on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = "noti_chn_01";

        // Creating a channel whose id already exists does not change its importance, so this call
        // can repeat on every message.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "notification channel 01", NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mManager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .j(title)
                .i(msg)
                .r(0)
                .t(R.drawable.ic_notify)
                .f(channelId)
                .e(true)
                .h(pendingIntent);
        Notification notify = mBuilder.b();
        // The fixed id 0 makes each new notification replace the one shown before rather than
        // adding another.
        mManager.notify(0, notify);
    }

    @Override
    public void r(String s) {
        super.r(s);

        // A new push token replaces the stored one and is sent to the notification endpoint.
        Live4DActivity.sdkToken = s;

        Live4DActivity.registerPushToken();
    }
}
