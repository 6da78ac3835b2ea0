// Stand-in for Firebase Messaging's FirebaseMessaging: with no push server there is no token,
// so the token task is complete but never successful.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    // the instance
    public static FirebaseMessaging n() {
        return INSTANCE;
    }

    // token task
    public Task<String> q() {
        return new Task<>(false, null);
    }
}
