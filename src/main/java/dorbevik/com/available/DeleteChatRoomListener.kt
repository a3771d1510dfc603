/*
 * Dismisses the dialog, shows the busy overlay and deletes the activity's chat room on a
 * background thread. Whether the deletion succeeds or throws, the UI thread then hides the overlay
 * and finishes the activity, and a failure also shows the exception message as a toast.
 */
package dorbevik.com.available

import android.content.DialogInterface
import android.os.AsyncTask
import android.view.View
import android.widget.FrameLayout

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.Utility.showErrorToast

class DeleteChatRoomListener(val chatActivity: ChatActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
        val busy = chatActivity.findViewById<FrameLayout>(R.id.busyView)
        busy.visibility = View.VISIBLE
        AsyncTask.execute {
            try {
                // If chatRoom or its roomId is null, nothing is deleted, but the success path
                // still runs and finishes the activity.
                chatActivity.chatRoom?.roomId?.let { AvailableDataModel.deleteChatRoom(it) }
                chatActivity.runOnUiThread {
                    val busy = chatActivity.findViewById<FrameLayout>(R.id.busyView)
                    busy.visibility = View.GONE
                    chatActivity.finish()
                }

            } catch (ex: Exception) {
                chatActivity.runOnUiThread {
                    val busy = chatActivity.findViewById<FrameLayout>(R.id.busyView)
                    busy.visibility = View.GONE
                    showErrorToast(chatActivity, ex.message ?: "")
                    chatActivity.finish()
                }

            }
        }
    }
}
