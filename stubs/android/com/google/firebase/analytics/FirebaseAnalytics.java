// Stand-in for Firebase Analytics' FirebaseAnalytics, which no registry serves here: logged events
// are kept in a list (in log order) and written to logcat; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    /** One logged event: its name and a copy of its parameters (null when none were given). */
    public static class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private final List<LoggedEvent> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle paramsCopy = params != null ? new Bundle(params) : null;
        synchronized (loggedEvents) {
            loggedEvents.add(new LoggedEvent(name, paramsCopy));
        }
        StringBuilder text = new StringBuilder("Logged event ").append(name);
        if (paramsCopy != null) {
            for (String key : paramsCopy.keySet()) {
                text.append(' ').append(key).append('=').append(paramsCopy.get(key));
            }
        }
        Log.i(TAG, text.toString());
    }

    /** The events logged so far (not a member of the real class; for reading back what was logged). */
    public List<LoggedEvent> getLoggedEvents() {
        synchronized (loggedEvents) {
            return Collections.unmodifiableList(new ArrayList<>(loggedEvents));
        }
    }
}
