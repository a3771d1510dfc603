/*
 * Fetches a chat room's members on the calling thread, stores them as a List in chatMembersList,
 * then has the UI thread call populateChatMembers. A failure shows an error dialog, and the busy
 * overlay is left untouched in both cases.
 */
package dorbevik.com.available

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.ChatRoomDetail
import dorbevik.com.available.Utility.showErrorDialog

class GetMembersRunnable(val chatActivity: ChatActivity, val chatRoom: ChatRoomDetail) : Runnable {
    override fun run() {
        try {
            chatActivity.chatMembersList = AvailableDataModel.getChatMembers(chatRoom.roomId).toList()
            chatActivity.runOnUiThread {
                chatActivity.populateChatMembers()
            }
        } catch (e: Exception) {
            chatActivity.runOnUiThread {
                showErrorDialog(chatActivity, e.message ?: "")
            }

        }
    }
}
