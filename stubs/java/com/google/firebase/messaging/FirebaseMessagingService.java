// Stand-in for Firebase Messaging's FirebaseMessagingService: a plain Service with empty
// callbacks; there is no push server, so only the host (or a test) hands messages in.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    // new push token
    public void r(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
