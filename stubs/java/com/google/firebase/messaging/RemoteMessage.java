// Stand-in for Firebase Messaging's RemoteMessage: holds the data payload it was made with.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    // data payload
    public Map<String, String> b() {
        return data;
    }
}
