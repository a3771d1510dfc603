package dorbevik.com.available

import android.view.View

/**
 * Opens the contact details of the message author; the lookup runs in a task created from the chat
 * activity.
 */
class AuthorClickListener(private val holder: ChatActivity.TableAdapter.ViewHolder, private val tableModel: ChatActivity.TableModel) : View.OnClickListener {
    override fun onClick(v: View?) {
        // GetContactDetailsTask is an inner class of the activity that owns the holder's adapter
        val worker = holder.adapter.chatActivity.GetContactDetailsTask()
        worker.execute(tableModel.authorUserId)
    }
}
