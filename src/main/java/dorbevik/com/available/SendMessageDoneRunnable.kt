package dorbevik.com.available

import android.widget.ImageButton

/**
 * Runs after a successful send: it enables the button again, resets the assistant flag and reloads
 * messages.
 */
class SendMessageDoneRunnable(val listener: SendChatMessageRunnable) : Runnable {
    override fun run() {
        val sendMessageButton = listener.chatActivity.findViewById<ImageButton>(R.id.sendMessageButton)
        sendMessageButton.isEnabled = true
        listener.chatActivity.virtualAssistantDismissed = false
        listener.chatActivity.getChatMessages(false)
    }
}
