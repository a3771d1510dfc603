// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no registry serves here:
// a plain Service whose subclass receives push messages; the host delivers each one by calling
// onMessageReceived, as Play services would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each message received, on the main thread. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
