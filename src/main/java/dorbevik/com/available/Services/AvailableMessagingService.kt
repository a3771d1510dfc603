package dorbevik.com.available.Services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the push messages and hands each one to the notification handler.
 */
class AvailableMessagingService : FirebaseMessagingService() {

    /**
     * Called off the main thread for each message. All handling is in NotificationHandler.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        NotificationHandler.handleMessageReceived(remoteMessage)
    }
}
