/*
 * Re-enables the send button, resets virtualAssistantDismissed and reloads messages with
 * getChatMessages(false). It touches views, so it must run on the UI thread.
 */
package dorbevik.com.available

import android.widget.ImageButton

class SendMessageDoneRunnable(val task: SendChatMessageRunnable) : Runnable {
    override fun run() {
        val sendMessageButton = task.chatActivity.findViewById<ImageButton>(R.id.sendMessageButton)
        sendMessageButton.isEnabled = true
        task.chatActivity.virtualAssistantDismissed = false
        task.chatActivity.getChatMessages(false)
    }
}
