/*
 * On click, loads the details of the chat room's group on a background thread and opens
 * GroupProfileActivity with them under the "group" extra. The busy overlay is shown before the
 * request and hidden on the UI thread afterwards in both outcomes. A failure toasts the exception
 * message and finishes the chat activity.
 */
package dorbevik.com.available

import android.content.Intent
import android.os.AsyncTask
import android.view.View
import android.widget.FrameLayout

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.Utility.showErrorToast

class OpenGroupProfileListener(private val chatActivity: ChatActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Nothing happens when chatRoom or its groupId is null, so rooms without a group never
        // show the overlay.
        chatActivity.chatRoom?.groupId?.let {
            val groupId = it
            val busy = chatActivity.findViewById<FrameLayout>(R.id.busyView)
            busy.visibility = View.VISIBLE
            AsyncTask.execute {
                try {
                    val group = AvailableDataModel.getGroupDetails(groupId)

                    chatActivity.runOnUiThread {
                        val busy = chatActivity.findViewById<FrameLayout>(R.id.busyView)
                        busy.visibility = View.GONE
                        val intent = Intent(chatActivity.baseContext, GroupProfileActivity::class.java)
                        intent.putExtra("group", group)
                        chatActivity.startActivity(intent)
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
}
