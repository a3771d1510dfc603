/*
 * Re-enables the send button and toasts the exception's message, or an empty string if it has
 * none. It touches views, so it must run on the UI thread.
 */
package dorbevik.com.available

import android.widget.ImageButton

import dorbevik.com.available.Utility.showErrorToast

class SendMessageErrorRunnable(val task: SendChatMessageRunnable, val ex: java.lang.Exception) : Runnable {
    override fun run() {
        val sendMessageButton = task.chatActivity.findViewById<ImageButton>(R.id.sendMessageButton)
        sendMessageButton.isEnabled = true
        showErrorToast(task.chatActivity, ex.message ?: "")
    }
}
