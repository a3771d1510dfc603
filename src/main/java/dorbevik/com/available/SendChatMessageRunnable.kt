/*
 * Sends one message to the room's id through the data model, then returns control on the chat
 * activity's UI thread: a done runnable on success, or an error runnable carrying the exception.
 */
package dorbevik.com.available

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.ChatRoomDetail

class SendChatMessageRunnable (val chatActivity: ChatActivity, private val newMessage: String, private val chatRoom: ChatRoomDetail) : Runnable
{

    override fun run() {
        try {
            AvailableDataModel.sendChatMessage(newMessage, chatRoom.roomId)

            chatActivity.runOnUiThread(SendMessageDoneRunnable(this))
        } catch (e: Exception) {

            chatActivity.runOnUiThread(SendMessageErrorRunnable(this, e))
        }
    }

}
