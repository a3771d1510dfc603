/*
 * Shows a messages list with a fixed first row for the virtual assistant chat, then one row per
 * chat room loaded from AvailableDataModel, plus a button that picks a contact and opens a chat
 * with them. onResume registers the fragment as AvailableDataModel.channelListView and starts
 * ChatRoomsTask, which also starts a separate background fetch of the assistant's summary. onStop
 * removes the registration. Results are stored in chatRooms and vaChatRoomDetail, which
 * TableAdapter reads, and each task ends by calling notifyDataSetChanged so every row is bound
 * again. Row pictures load on demand: binding a row with no picture starts a per-user or per-group
 * task, and when it finishes the list is redrawn so the next bind can show the picture.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.Date

import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.ChatNotificationListener
import dorbevik.com.available.ServerDataModels.ChatRoomDetail
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.AutoResetCache
import dorbevik.com.available.Utility.AvailableFragment
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog

class MessagesFragment : AvailableFragment(), ChatNotificationListener {

    /**
     * Matched in onActivityResult to recognise the result coming back from the contact picker.
     */
    private val REQUEST_CODE_SELECT_ACTIVITY = 111

    /**
     * Both are set in onViewCreated, so any read before that throws. jobImage is used for rooms
     * that get neither a user nor a group picture, and avaImage for the assistant row.
     */
    private lateinit var jobImage: Drawable
    private lateinit var avaImage: Drawable

    /**
     * Replaced as a whole each time ChatRoomsTask succeeds. While it is empty, the list shows only
     * the assistant row. Adapter position p maps to index p - 1.
     */
    private var chatRooms: Array<ChatRoomDetail> = arrayOf()
    /**
     * Message text, timestamp and unread count for the assistant row. The placeholder values show
     * until getVirtualAssistantChatRoom returns. It is written on a background thread and read on
     * the UI thread.
     */
    private var vaChatRoomDetail: Triple<String, Date, Long> = Triple("Loading...", Date(), 0)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_messages, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // The !! throws if the resource cannot be loaded.
        jobImage = ResourcesCompat.getDrawable(resources, R.drawable.job_icon, null)!!
        avaImage = ResourcesCompat.getDrawable(resources, R.mipmap.ic_launcher_round, null)!!

        val list = requireView().findViewById<RecyclerView>(R.id.messagesRecyclerView)
        list.adapter = TableAdapter()

        val button = requireView().findViewById<ImageButton>(R.id.newChatBtn)

        button.setOnClickListener {

            val intent = Intent(activity, SelectContactActivity::class.java)
            startActivityForResult(intent, REQUEST_CODE_SELECT_ACTIVITY)
        }
    }

    override fun onResume() {

        super.onResume()

        // The registration lasts from onResume until onStop, so newChatNotification is only called
        // on this fragment during that window.
        AvailableDataModel.channelListView = this

        // Runs on every resume, so coming back from a chat reloads the list, with the busy overlay
        // shown.
        ChatRoomsTask().execute()
    }

    override fun onStop() {

        super.onStop()

        AvailableDataModel.channelListView = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Other request codes, cancelled picks and results with no data are all ignored.
        if (requestCode == REQUEST_CODE_SELECT_ACTIVITY) {

            if (resultCode == Activity.RESULT_OK && data != null) {

                // Select with no row chosen returns no contact, and then no chat opens.
                val contact = data.getParcelableExtra<Parcelable>("contact") as? AddContactDetail ?: return

                parentActivity?.let {
                    // Only the picked contact's user id is passed, and the other two arguments are
                    // null. If the fragment has no activity, nothing opens.
                    ChatActivity.showChatWindow(null, contact.contactUserId, null, it)
                }
            }
        }
    }

    /**
     * Reads the "ChatRoomId" entry from AutoResetCache. If it is a Long that matches a loaded
     * room's roomId, the first match is opened. A missing entry, a non-Long value or no match does
     * nothing. It is called only after chatRooms has been refreshed, so a room that has just
     * arrived can be found.
     */
    private fun handleNewMesssageNotifications()
    {
        val chatRoomId = AutoResetCache.get("ChatRoomId") as? Long

        chatRoomId?.let { id ->

            val newChatRoom = chatRooms.filter { it.roomId == id }

            newChatRoom.firstOrNull()?.let { chatRoom -> showChatActivity(chatRoom) }
        }
    }

    private var parentActivity: Activity? = null

    override fun onAttach(context: Context) {

        super.onAttach(context)

        // The cast throws ClassCastException if the fragment is attached to a context that is not
        // an Activity.
        parentActivity = context as Activity
    }

    inner class TableAdapter : RecyclerView.Adapter<TableAdapter.ViewHolder>() {

        /**
         * One extra row for the assistant. For example, 3 rooms give 4 rows, and positions 1 to 3
         * bind chatRooms[0] to chatRooms[2].
         */
        override fun getItemCount(): Int {

            return chatRooms.size + 1
        }

        override fun onBindViewHolder(holder: TableAdapter.ViewHolder, position: Int) {

            if (position != 0)
            {
                val chatRoom = chatRooms[position - 1]

                holder.setData(chatRoom)
            }
            else
            {
                holder.setVirtualAssistantData()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableAdapter.ViewHolder {

            val view = LayoutInflater.from(parentActivity).inflate(R.layout.layout_messages_row, parent, false)

            return ViewHolder(view)
        }

        inner class ViewHolder(private val rowView: View) : RecyclerView.ViewHolder(rowView) {

            /**
             * Row views are recycled, so every field is first reset to a blank, loading state and
             * then filled in. Without the reset, a room with a null timestamp or zero unread count
             * would keep the previous room's time or badge.
             */
            fun setData(chatRoom: ChatRoomDetail) {

                rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.VISIBLE

                rowView.findViewById<ImageView>(R.id.channelImageView).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.round_image_background, null)!!)

                rowView.findViewById<TextView>(R.id.userInitialsTV).text = ("")
                rowView.findViewById<TextView>(R.id.userFullNameTV).text = ("")
                rowView.findViewById<TextView>(R.id.timestampTV).text = ("")
                rowView.findViewById<TextView>(R.id.unreadCountTV).visibility = View.INVISIBLE

                rowView.setOnClickListener {  showChatActivity(chatRoom) }

                rowView.findViewById<TextView>(R.id.userFullNameTV).text = chatRoom.displayName

                rowView.findViewById<TextView>(R.id.messageTV).text = chatRoom.lastMessageText ?: ""

                // Type 1 with a user id shows a user picture, and type 3 with a group id shows a
                // group picture. Every other room shows jobImage with no loading label.
                if (chatRoom.roomTypeId == 1 && chatRoom.displayNameUserId != null) {

                    val userId = chatRoom.displayNameUserId!!

                    val pictureDetail = AvailableDataModel.getProfilePictureDetail(userId)

                    // AVAILABLE and NOT_AVAILABLE are both final states, and fromPictureDetail
                    // gets the initials view too. A LOADING status matches neither branch, so the
                    // loading label stays and binding again during a fetch starts no second task.
                    if (pictureDetail != null && (pictureDetail.pictureStatus == PictureStatus.AVAILABLE || pictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE)) {

                        rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.INVISIBLE

                        fromPictureDetail(
                            rowView.findViewById(R.id.channelImageView),
                            pictureDetail,
                            rowView.findViewById(R.id.userInitialsTV))
                    }
                    else if (pictureDetail == null || pictureDetail.pictureStatus == PictureStatus.UNLOADED) {

                        // Marking LOADING first stops later binds from starting duplicate tasks.
                        // When pictureDetail is null there is nothing to mark, so each bind of
                        // that row starts another task until the data model returns a detail.
                        pictureDetail?.pictureStatus = PictureStatus.LOADING

                        ProfileImagesTask().execute(userId)
                    }

                } else if (chatRoom.roomTypeId == 3 && chatRoom.groupId != null) {

                    val groupId = chatRoom.groupId!!

                    val pictureDetail = AvailableDataModel.getGroupPictureDetail(groupId)

                    if (pictureDetail != null && (pictureDetail.pictureStatus == PictureStatus.AVAILABLE || pictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE)) {

                        rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.INVISIBLE

                        fromPictureDetail(
                            rowView.findViewById(R.id.channelImageView),
                            pictureDetail,
                            rowView.findViewById(R.id.userInitialsTV))
                    }
                    else if (pictureDetail == null || pictureDetail.pictureStatus == PictureStatus.UNLOADED) {

                        pictureDetail?.pictureStatus = PictureStatus.LOADING

                        GroupImagesTask().execute(groupId)
                    }
                } else {

                    rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.INVISIBLE

                    rowView.findViewById<ImageView>(R.id.channelImageView).setImageDrawable(jobImage)
                }

                // A null timestamp leaves the text blanked by the reset above.
                chatRoom.lastMessageTimestamp?.let {

                    val text = DateFormat.format(getString(R.string.US_date_format), it).toString()

                    rowView.findViewById<TextView>(R.id.timestampTV).text = text
                }

                // A null or zero count keeps the badge hidden.
                chatRoom.unreadMessagesCount?.let {

                    if (it > 0) {

                        rowView.findViewById<TextView>(R.id.unreadCountTV).visibility = View.VISIBLE
                        rowView.findViewById<TextView>(R.id.unreadCountTV).text = chatRoom.unreadMessagesCount.toString()
                    }
                }
            }
            /**
             * Uses the same reset-then-fill order as setData. The row opens
             * VirtualAssistantChatActivity instead of ChatActivity. The timestamp is always shown,
             * and before the first fetch it is the time the fragment was created.
             */
            fun setVirtualAssistantData() {

                rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.VISIBLE

                rowView.findViewById<ImageView>(R.id.channelImageView).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.round_image_background, null)!!)

                rowView.findViewById<TextView>(R.id.userInitialsTV).text = ("")
                rowView.findViewById<TextView>(R.id.userFullNameTV).text = ("")
                rowView.findViewById<TextView>(R.id.timestampTV).text = ("")
                rowView.findViewById<TextView>(R.id.unreadCountTV).visibility = View.INVISIBLE

                rowView.setOnClickListener {
                    val intent = Intent(parentActivity, VirtualAssistantChatActivity::class.java)

                    parentActivity?.let { it.startActivity(intent) }
                }

                rowView.findViewById<ImageView>(R.id.channelImageView).setImageDrawable(avaImage)
                rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.INVISIBLE

                rowView.findViewById<TextView>(R.id.userFullNameTV).text = "Ava Chat"

                rowView.findViewById<TextView>(R.id.messageTV).text = vaChatRoomDetail.first

                val text = DateFormat.format(getString(R.string.US_date_format), vaChatRoomDetail.second).toString()

                rowView.findViewById<TextView>(R.id.timestampTV).text = text

                if (vaChatRoomDetail.third > 0) {

                    rowView.findViewById<TextView>(R.id.unreadCountTV).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.unreadCountTV).text = vaChatRoomDetail.third.toString()
                }
            }
        }
    }

    /**
     * Runs on AsyncTask's shared executor, stores the result in vaChatRoomDetail off the UI
     * thread, and then posts the redraw. On failure, the exception message, or an empty string if
     * it has none, is shown in a dialog on the UI thread.
     */
    private fun getVirtualAssistantChatRoom() {

        AsyncTask.execute {

            try {
                vaChatRoomDetail = AvailableDataModel.getVirtualAssistantChatRoom()

                parentActivity?.run {
                    runOnUiThread {
                        // The list is found through the activity rather than the fragment view, so
                        // a missing view gives no list and no redraw instead of throwing.
                        findViewById<RecyclerView>(R.id.messagesRecyclerView)?.adapter?.notifyDataSetChanged()
                    }
                }
            } catch (ex: Exception) {

                parentActivity?.run { runOnUiThread { showErrorDialog(this, ex.message ?: "") } }
            }

        }
    }

    /**
     * The room goes into the "CHAT_ROOM" extra. This compiles only because ChatRoomDetail is
     * Parcelable or Serializable. If the fragment has no activity, no chat opens.
     */
    fun showChatActivity(forChatRoomDetails: ChatRoomDetail) {
        val intent = Intent(parentActivity, ChatActivity::class.java)

        intent.putExtra("CHAT_ROOM", forChatRoomDetails)

        parentActivity?.let { it.startActivity(intent) }
    }

    /**
     * onPostExecute ignores the returned detail and only redraws the list, so the next bind reads
     * the picture again through getGroupPictureDetail.
     */
    private inner class GroupImagesTask : AsyncTask<Long, Void, PictureDetail>() {
        private var ex: Exception? = null

        override fun doInBackground(vararg groupIds: Long?): PictureDetail? {

            try {
                // Only the first id is used. A null id throws inside the try, and the error is
                // reported in onPostExecute.
                return AvailableDataModel.getGroupPictureDetailFromServer(groupIds[0]!!)
            } catch (e: Exception) {

                this.ex = e
                return null
            }

        }

        override fun onPostExecute(pictureDetail: PictureDetail?) {

            // A destroyed view, or one without the list, ends here without a redraw.
            view?.findViewById<RecyclerView>(R.id.messagesRecyclerView) ?: return

            // On failure a dialog is shown and the list is not redrawn.
            if (this.ex != null) {

                parentActivity?.let { activity ->
                    showErrorDialog(activity, this.ex?.message ?: "")
                }

                return
            }

            requireView().findViewById<RecyclerView>(R.id.messagesRecyclerView).adapter?.notifyDataSetChanged()
        }

    }

    /**
     * Works the same way as GroupImagesTask, but for one user's profile picture, which the next
     * bind reads through getProfilePictureDetail.
     */
    private inner class ProfileImagesTask : AsyncTask<Long, Void, PictureDetail?>() {
        private var ex: Exception? = null

        override fun doInBackground(vararg userIds: Long?): PictureDetail? {

            try {
                // Only the first user id is used, and a null id ends up as the reported error.
                return AvailableDataModel.getProfilePictureDetailFromServer(userIds[0]!!)
            } catch (e: Exception) {

                this.ex = e
                return null
            }

        }

        override fun onPreExecute() {


        }

        override fun onPostExecute(pictureDetail: PictureDetail?) {

            // Same guard as the group task: nothing is redrawn once the view is gone.
            view?.findViewById<RecyclerView>(R.id.messagesRecyclerView) ?: return

            if (this.ex != null) {

                parentActivity?.let { activity ->
                    showErrorDialog(activity, this.ex?.message ?: "")
                }

                return
            }

            requireView().findViewById<RecyclerView>(R.id.messagesRecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    /**
     * showBusy is false for notification refreshes, so the overlay is shown only for refreshes
     * started from onResume.
     */
    private inner class ChatRoomsTask(var showBusy: Boolean = true) : AsyncTask<Void, Void, Array<ChatRoomDetail>>() {

        private var ex: Exception? = null

        override fun onPreExecute() {

            if (showBusy) {
                // onPreExecute runs on the UI thread inside execute(), so when started from
                // onResume the view exists and requireView does not throw.
                requireView().findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
            }

            // The assistant summary is fetched alongside the rooms, so its redraw may come before
            // or after theirs.
            getVirtualAssistantChatRoom()
        }

        override fun doInBackground(vararg params: Void?): Array<ChatRoomDetail>? {

            try {
                return AvailableDataModel.getUserChatRooms()
            } catch (e: Exception) {

                this.ex = e

                return null
            }

        }

        /**
         * onPostExecute works only while the fragment's view still has the list; otherwise nothing
         * is changed.
         */
        override fun onPostExecute(chatRoomsArray: Array<ChatRoomDetail>?) {

            view?.findViewById<RecyclerView>(R.id.messagesRecyclerView) ?: return

            // The overlay is hidden before the error check, so a failed load does not leave it on
            // screen.
            requireView().findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

            // On error, chatRooms keeps its previous contents and the list is not redrawn.
            if (this.ex != null) {

                parentActivity?.let { activity ->
                    showErrorDialog(activity, this.ex?.message ?: "")
                }

                return
            }

            chatRoomsArray?.let {

                chatRooms = it

                val list = requireView().findViewById<RecyclerView>(R.id.messagesRecyclerView)
                list.adapter?.notifyDataSetChanged()

                // This must come after chatRooms is assigned, or a room that has just been created
                // could not be found.
                handleNewMesssageNotifications()
            }

        }

    }

    /**
     * Every room is fetched again whatever forRoomId is, without the busy overlay.
     * AsyncTask.execute must be called on the main thread, so this notification has to be
     * delivered there.
     */
    override fun newChatNotification(forRoomId: Long) {

        ChatRoomsTask(false).execute()
    }

}
