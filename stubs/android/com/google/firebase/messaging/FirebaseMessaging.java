// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which no registry serves here: it
// gives this device's token, a random id made once per install and kept in SharedPreferences.
// Needs FirebaseApp.initializeApp(Context) to have been called.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFERENCES_NAME = "com.google.firebase.messaging";
    private static final String TOKEN_KEY = "token";

    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /** The device token; made and stored on first use, the same one on every later call. */
    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            SharedPreferences preferences =
                    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String token = preferences.getString(TOKEN_KEY, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                // commit, not apply: the token must be stored before anyone registers it
                preferences.edit().putString(TOKEN_KEY, token).commit();
            }
            // The task is already complete, unlike Firebase's, whose token task finishes later.
            return Tasks.forResult(token);
        }
    }
}
