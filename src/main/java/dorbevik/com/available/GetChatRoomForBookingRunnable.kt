/*
 * Fetches the chat room for a job id on the calling thread and stores it in chatRoom before
 * posting to the UI thread. That way initializeActivity sees the room once the busy overlay is
 * hidden. Any failure hides the overlay, toasts the message and finishes the activity.
 */
package dorbevik.com.available

import android.view.View
import android.widget.FrameLayout

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.Utility.showErrorToast

class GetChatRoomForBookingRunnable(val chatActivity: ChatActivity, val jobId: Long) : Runnable {
    override fun run() {
        try {
            chatActivity.chatRoom = AvailableDataModel.getChatRoomForBooking(jobId)
            chatActivity.runOnUiThread {
                val busy = chatActivity.findViewById<FrameLayout>(R.id.busyView)
                busy.visibility = View.GONE
                chatActivity.initializeActivity()
            }
        } catch (e: Exception) {
            chatActivity.runOnUiThread {
                val busy = chatActivity.findViewById<FrameLayout>(R.id.busyView)
                busy.visibility = View.GONE
                showErrorToast(chatActivity, e.message ?: "")
                chatActivity.finish()
            }
        }
    }
}
