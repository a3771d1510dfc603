/*
 * Callback told the id of a chat room that has a new notification.
 */
package dorbevik.com.available.ServerDataModels

interface ChatNotificationListener {
    fun newChatNotification(forRoomId: Long)
}
