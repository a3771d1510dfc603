/*
 * Fetches one chat room's messages on the calling thread, then on the UI thread hides the busy
 * overlay, appends each message through tableDataAdd and refreshes the list. A failed fetch hides
 * the overlay and shows the message in an error dialog, leaving the activity open.
 */
package dorbevik.com.available

import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.ChatRoomDetail
import dorbevik.com.available.Utility.showErrorDialog

class GetChatMessagesRunnable(val chatActivity: ChatActivity, val chatRoom: ChatRoomDetail) : Runnable {
    override fun run() {
        try {
            val messages = AvailableDataModel.getChatMessages(chatRoom.roomId)
            chatActivity.runOnUiThread {
                val busy = chatActivity.findViewById<FrameLayout>(R.id.busyView)
                busy.visibility = View.GONE
                for (message in messages) {

                    chatActivity.tableDataAdd(message)
                }
                chatActivity.findViewById<RecyclerView>(R.id.chatRecyclerView).adapter?.notifyDataSetChanged()
                if (chatActivity.messagesList.isNotEmpty()) {
                    chatActivity.setAllMessagesRead()
                    // Scrolls to the last index, so 12 messages scroll to position 11; the
                    // isNotEmpty check keeps the position from becoming -1.
                    chatActivity.findViewById<RecyclerView>(R.id.chatRecyclerView).scrollToPosition(chatActivity.messagesList.count() - 1)
                }
            }
        } catch (e: Exception) {
            chatActivity.runOnUiThread {
                val busy = chatActivity.findViewById<FrameLayout>(R.id.busyView)
                busy.visibility = View.GONE
                showErrorDialog(chatActivity, e.message ?: "")
            }

        }
    }
}
