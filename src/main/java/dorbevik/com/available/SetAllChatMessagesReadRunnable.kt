/*
 * Marks every message in one chat room as read through the data model by room id; any exception is
 * swallowed, so callers get no failure signal.
 */
package dorbevik.com.available

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.ChatRoomDetail

class SetAllChatMessagesReadRunnable(private val chatRoom: ChatRoomDetail) : Runnable {


    override fun run() {
        try {

            AvailableDataModel.setAllChatMessagesRead(chatRoom.roomId)


        } catch (e: Exception) {
            // failures are ignored
        }
    }

}
