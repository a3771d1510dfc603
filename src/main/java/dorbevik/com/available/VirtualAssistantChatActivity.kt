/*
 * Shows the user's conversation with the virtual assistant as a scrolling list, and opens the user
 * manual in WebBrowserActivity. onCreate attaches the adapter and then calls getChatMessages,
 * which fetches messages off the main thread and rebuilds messagesList on the UI thread with a
 * date header row before each new day. TableAdapter reads messagesList directly, so every change
 * to that list is followed by notifyDataSetChanged. Assistant rows with notification data become
 * tappable and hand their JSON fields to NotificationHandler.
 */
package dorbevik.com.available

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.Services.NotificationHandler
import dorbevik.com.available.Utility.showErrorDialog

class VirtualAssistantChatActivity : AppCompatActivity() {

    /**
     * Flat list of rows the adapter renders: header rows and message rows interleaved in fetch
     * order; only touched on the UI thread.
     */
    private var messagesList :MutableList<ChatActivity.TableModel> = mutableListOf()
    /**
     * Keyed by "dd/MM/yyyy" day string; only its keys are checked, to emit one header per day.
     */
    private var dateMap:MutableMap<String, Date?> = mutableMapOf()
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_virtual_assistant_chat)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // The adapter is attached before any data exists, so it starts with zero rows until
        // getChatMessages notifies it.
        findViewById<RecyclerView>(R.id.vaChatRecyclerView).adapter= TableAdapter()

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.userManualButton).setOnClickListener {
            val intent = Intent(this, WebBrowserActivity::class.java)
            // WebBrowserActivity reads these "title" and "url" extras; a missing "url" would make
            // it throw.
            intent.putExtra("title",
                resources.getString(R.string.user_manual).uppercase(Locale.getDefault())
            )
            intent.putExtra("url",resources.getString(R.string.user_manual_url))
            startActivity(intent)

            // Records which user opened the manual.
            val bundle = Bundle()
            bundle.putLong("UserId", AvailableDataModel.userId)
            firebaseAnalytics.logEvent("viewed_user_manual", bundle)
        }

        getChatMessages()
    }

    private fun getChatMessages(){

        // Both lists are cleared before the fetch so a reload does not duplicate rows or skip
        // headers for days already seen.
        findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        messagesList.clear()
        dateMap.clear()

        // The network call runs on a background thread; every view change below goes through
        // runOnUiThread.
        AsyncTask.execute {
            try {
                val temp = AvailableDataModel.getVirtualAssistantChatMessages()
                runOnUiThread {
                    findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

                    temp.forEach {
                        val sf = SimpleDateFormat("dd/MM/yyyy")
                        val newDate = sf.format(it.messageTimestamp)
                        // Messages from days A, A, B produce rows: header A, message, message,
                        // header B, message. This relies on the fetched messages being grouped by
                        // day.
                        if (!dateMap.containsKey(newDate)) {
                            dateMap[newDate] = it.messageTimestamp
                            val msgDate = sf.format(Date())
                            var header = DateFormat.getDateInstance(DateFormat.MEDIUM).format(
                                it.messageTimestamp)
                            // A message whose day string matches the current date gets "TODAY"
                            // instead of the locale's medium date format.
                            if (newDate == msgDate) header = "TODAY"
                            messagesList.add(
                                ChatActivity().TableModel(header))
                        }

                        // A message with userContent is treated as the user's own. Otherwise it is
                        // the assistant's, stored with author id -1 and its notification data.
                        if (it.userContent != null){
                            messagesList.add(ChatActivity().TableModel( AvailableDataModel.userId,
                                AvailableDataModel.userFullname, it.userContent ?: ""))
                        } else {
                            messagesList.add(ChatActivity().TableModel( -1, "Ava",
                                it.systemContent ?: "", it.notificationData))
                        }
                    }

                    findViewById<RecyclerView>(R.id.vaChatRecyclerView).adapter?.notifyDataSetChanged()

                    //scroll to bottom
                    if (messagesList.isNotEmpty())
                        findViewById<RecyclerView>(R.id.vaChatRecyclerView).scrollToPosition(messagesList.size-1)
                }

            } catch (e: Exception) {
                // The busy view is hidden on failure too, and the exception message, or an empty
                // string, is shown in an error dialog.
                runOnUiThread {
                    findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
                    showErrorDialog(this, e.message ?: "")
                }
            }
        }
    }

    inner class TableAdapter : RecyclerView.Adapter<TableAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return messagesList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.setData(messagesList[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(baseContext).inflate(
                R.layout.layout_chat_message_row,
                parent,
                false
            )
            return ViewHolder(view)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val rowView : View = itemView

            /**
             * Row views are recycled, so every visibility, click listener and text colour is reset
             * first. Otherwise a reused row could keep an earlier header, side or tap action.
             */
            fun setData(tableModel: ChatActivity.TableModel) {
                rowView.findViewById<TextView>(R.id.groupHeader).visibility = View.GONE
                rowView.findViewById<LinearLayout>(R.id.theirLinearLayout).visibility = View.GONE
                rowView.findViewById<TextView>(R.id.myMessage).visibility = View.GONE
                rowView.findViewById<TextView>(R.id.theirMessage)
                    .setOnClickListener {  }

                rowView.findViewById<TextView>(R.id.theirMessage).setTextColor(ContextCompat.getColor(itemView.context, R.color.colorLightText))

                if (tableModel.cellType == ChatActivity.CellType.Header) {
                    rowView.findViewById<TextView>(R.id.groupHeader).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.groupHeader).text = tableModel.header
                } else {
                    // Rows whose author id equals the current user id show as "my" messages.
                    // Assistant rows use -1, so they appear on the other side.
                    if (tableModel.authorUserId == AvailableDataModel.userId){
                        rowView.findViewById<TextView>(R.id.myMessage).visibility = View.VISIBLE
                        rowView.findViewById<TextView>(R.id.myMessage).text = tableModel.message
                    } else {
                        rowView.findViewById<LinearLayout>(R.id.theirLinearLayout).visibility = View.VISIBLE
                        rowView.findViewById<Button>(R.id.theirNameButton).text = tableModel.author
                        rowView.findViewById<TextView>(R.id.theirMessage).text = tableModel.message

                        if (tableModel.notificationData != null){
                            rowView.findViewById<TextView>(R.id.theirMessage).setTextColor(ContextCompat.getColor(itemView.context, R.color.colorHashtagsText))
                            // The JSON is parsed when the row is bound, and a malformed string
                            // throws here. The "type" and "data" keys are only read on tap.
                            val jsonObject = JSONObject(tableModel.notificationData!!)

                            rowView.findViewById<TextView>(R.id.theirMessage)
                                .setOnClickListener {
                                // The handler receives the stored type and data with an empty
                                // message string.
                                val theData = mapOf<String, String>("type" to jsonObject.getString("type"), "message" to "", "data" to jsonObject.getString("data"))
                                NotificationHandler.processNotification(theData, false)
                            }
                        }
                    }
                }
            }
        }
    }
}
