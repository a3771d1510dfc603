package dorbevik.com.available

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.ChatRoomDetail

/**
 * Runs off the UI thread; the outcome is always reported back on the activity's UI thread, as
 * success or as the caught error.
 */
class SendChatMessageRunnable (private val activity: ChatActivity, private val newMessage: String, private val chatRoom: ChatRoomDetail) : Runnable
{

    override fun run() {
        try {
            AvailableDataModel.sendChatMessage(newMessage, chatRoom.roomId)

            activity.runOnUiThread(SendChatMessageSuccess(this))
        } catch (e: Exception) {

            activity.runOnUiThread(SendChatMessageError(this, e))
        }
    }

}
