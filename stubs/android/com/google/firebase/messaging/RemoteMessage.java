// Stand-in for Firebase Cloud Messaging's RemoteMessage, which no registry serves here: a push
// message reduced to what the app reads, its data payload (key/value strings).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        // Copied, so a later change to the caller's map doesn't change the message
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The message's data payload; NotificationHandler turns it into a JSONObject. */
    public Map<String, String> getData() {
        return data;
    }
}
