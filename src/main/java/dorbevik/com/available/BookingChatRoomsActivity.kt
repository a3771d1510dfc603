/*
 * Shows the chat rooms for a set of jobs and lets the user open one or start creating a new one.
 * onCreate reads the jobIds, bookingDate and preselectMemberUserIds extras and installs
 * TableAdapter, which draws rows from the shared chatRooms array. Every onResume runs
 * ChatRoomsTask, which loads rooms for jobIds off the main thread, replaces chatRooms and
 * refreshes the list. The create button passes the same extras on, plus the current room count.
 */
package dorbevik.com.available

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Date

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.ChatRoomDetail
import dorbevik.com.available.Utility.showErrorDialog

class BookingChatRoomsActivity : AppCompatActivity() {

    /**
     * Backing array for TableAdapter; it is empty until the first load finishes, so the list
     * starts with no rows, and ChatRoomsTask replaces it as a whole.
     */
    private var chatRooms: Array<ChatRoomDetail> = arrayOf()
    /**
     * Set in onCreate before any row is bound; every row shows this same icon.
     */
    private lateinit var jobImage: Drawable
    private var jobIds: Array<Long> = arrayOf()
    private var bookingDate: Date = Date()

    /**
     * Stays null when the intent carries no preselectMemberUserIds, and the create button then
     * leaves that extra out.
     */
    private var preselectMemberUserIds: Array<Long>? = null

    inner class TableAdapter : RecyclerView.Adapter<TableAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val rowView: View = itemView

            /**
             * Every field is reset first because ViewHolders are recycled; the timestamp and
             * unread badge below are only set conditionally, so without the reset a reused row
             * would keep the previous room's values.
             */
            fun setData(chatRoom: ChatRoomDetail) {
                rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.INVISIBLE
                rowView.findViewById<ImageView>(R.id.channelImageView).setImageDrawable(jobImage)
                rowView.findViewById<TextView>(R.id.userInitialsTV).text = ""
                rowView.findViewById<TextView>(R.id.userFullNameTV).text = ""
                rowView.findViewById<TextView>(R.id.timestampTV).text = ""

                rowView.findViewById<TextView>(R.id.unreadCountTV).visibility = View.INVISIBLE

                rowView.setOnClickListener {
                    val intent = Intent(this@BookingChatRoomsActivity, ChatActivity::class.java)
                    intent.putExtra("CHAT_ROOM", chatRoom)
                    startActivity(intent)
                }

                rowView.findViewById<TextView>(R.id.userFullNameTV).text = chatRoom.displayName

                rowView.findViewById<TextView>(R.id.messageTV).text = chatRoom.lastMessageText ?: ""

                // With no timestamp the field keeps the blank set above.
                if (chatRoom.lastMessageTimestamp != null) {
                    val timestamp = DateFormat.format(getString(R.string.US_date_format), chatRoom.lastMessageTimestamp)
                    rowView.findViewById<TextView>(R.id.timestampTV).text = timestamp.toString()
                }

                // A null count counts as zero: 3 shows the badge with "3", while 0 or null leaves
                // it hidden.
                if ((chatRoom.unreadMessagesCount ?: 0) > 0) {
                    rowView.findViewById<TextView>(R.id.unreadCountTV).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.unreadCountTV).text = chatRoom.unreadMessagesCount.toString()
                }
            }
        }
        override fun getItemCount(): Int {
            return chatRooms.count()
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.setData(chatRooms[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(this@BookingChatRoomsActivity.baseContext)
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            val rowView = inflater.inflate(R.layout.layout_messages_row, parent, false)
            return ViewHolder(rowView)
        }
    }

    /**
     * Loads the rooms off the main thread; ex carries a failure from doInBackground to
     * onPostExecute, which runs on the main thread and can show a dialog.
     */
    private inner class ChatRoomsTask : AsyncTask<Void, Void, Array<ChatRoomDetail>>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        /**
         * Returns null on failure, and onPostExecute tells this apart from success by checking ex.
         */
        override fun doInBackground(vararg params: Void?): Array<ChatRoomDetail>? {
            try {
                return AvailableDataModel.getUserChatRoomsForBooking(jobIds)
            } catch (e: Exception) {
                ex = e
                return null
            }
        }

        override fun onPostExecute(chatRoomsArray: Array<ChatRoomDetail>?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

            // On error the message is shown (empty if it has none) and the rooms already listed
            // stay as they were.
            if (ex != null) {
                showErrorDialog(this@BookingChatRoomsActivity, ex?.message ?: "")
                return
            }

            if (chatRoomsArray == null)
                return

            // The whole array is swapped and notifyDataSetChanged rebinds every visible row.
            chatRooms = chatRoomsArray

            findViewById<RecyclerView>(R.id.chatRoomsRecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_chat_rooms)

        jobImage = ResourcesCompat.getDrawable(resources, R.drawable.job_icon, null)!!

        findViewById<RecyclerView>(R.id.chatRoomsRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.chatRoomsRecyclerView).adapter = TableAdapter()

        // Callers must supply jobIds; the !! throws if it is missing.
        jobIds = intent.getLongArrayExtra("jobIds")!!.toTypedArray()
        // With no bookingDate extra, the time becomes -1 ms, one millisecond before the epoch.
        bookingDate.time = intent.getLongExtra("bookingDate", -1)

        val ids = intent.getLongArrayExtra("preselectMemberUserIds")
        preselectMemberUserIds = ids?.toTypedArray()

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.createButton).setOnClickListener {
            val intent = Intent(this, CreateEditBookingChatActivity::class.java)
            // The create screen gets the number of rooms loaded so far along with the booking
            // context.
            intent.putExtra("chatRoomsCount", chatRooms.count())
            intent.putExtra("bookingDate", bookingDate.time)
            intent.putExtra("jobIds", jobIds.toLongArray())

            if (preselectMemberUserIds != null)
                intent.putExtra("preselectMemberUserIds", preselectMemberUserIds!!.toLongArray())

            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()

        // onResume also follows onCreate, so this does the first load, and it reloads after
        // returning from a chat or from the create screen.
        ChatRoomsTask().execute()
    }
}
