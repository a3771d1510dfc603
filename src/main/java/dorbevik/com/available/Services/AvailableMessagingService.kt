package dorbevik.com.available.Services

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dorbevik.com.available.Utility.RegistrationIntentService

/**
 * Receives the push messages and hands each one to the notification handler.
 */
class AvailableMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        NotificationHandler.handleMessageReceived(remoteMessage)
    }

    override fun onNewToken(token: String) {
        // A new token has to be registered again with the backend
        startService(Intent(this, RegistrationIntentService::class.java))
    }
}
