/*
 * Lets the user create a booking chat room or edit an existing one, choosing its members from the
 * contacts booked for a set of jobs. initScreen reads the intent extras and starts
 * ChatRoomMembersTask. That task fills contactsList and preselects members into
 * selectedContactsMap. MembersTableAdapter shows contactsList, and tapping a row toggles its entry
 * in the map, while refreshSaveBtn enables saving only when the map is non-empty. Saving runs
 * CreateOrUpdateChatRoomTask, and profile pictures load lazily per row through ProfileImagesTask,
 * which refreshes the list when done.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Date

import kotlinx.android.synthetic.main.activity_create_edit_booking_chat.*
import kotlinx.android.synthetic.main.layout_tag_contact_row.view.*

import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.ChatMemberDetail
import dorbevik.com.available.ServerDataModels.ChatRoomDetail
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog

class CreateEditBookingChatActivity : AppCompatActivity() {

    private var chatRoom: ChatRoomDetail? = null
    private var chatMembers: List<ChatMemberDetail>? = null
    /**
     * Assigned in initScreen before ChatRoomMembersTask starts, because both background tasks read
     * it.
     */
    private lateinit var jobIds: Array<Long>
    private var contactsList: Array<AddContactDetail> = arrayOf()
    /**
     * Selected members keyed by contactUserId, so a contact is held at most once. The adapter,
     * refreshSaveBtn and the save task all share this map.
     */
    var selectedContactsMap: MutableMap<Long, AddContactDetail> = mutableMapOf()
    private var bookingDate: Date = Date()
    /**
     * Used only to number the default room name; it is -1 when the extra is absent.
     */
    private var chatRoomsCount = 0
    private var preselectMemberUserIds: Array<Long>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_edit_booking_chat)
        membersRecyclerView.setHasFixedSize(true)
        membersRecyclerView.layoutManager = LinearLayoutManager(this)
        membersRecyclerView.adapter = MembersTableAdapter()
        initScreen()
    }

    private fun initScreen() {
        chatRoomsCount = intent.getIntExtra("chatRoomsCount", -1)
        // With no bookingDate extra the time becomes -1 ms, which is just before the epoch.
        bookingDate.time = intent.getLongExtra("bookingDate", -1)
        preselectMemberUserIds = intent.getLongArrayExtra("preselectMemberUserIds")?.toTypedArray()
        chatRoom = intent.getParcelableExtra("chatRoom")
        chatMembers = intent.getParcelableArrayListExtra("chatMembers")
        // The presence of a chatRoom extra selects edit mode; otherwise the screen creates a new
        // room for the passed jobIds.
        chatRoom?.let {
            this.titleTextView.text = getString(R.string.edit_chat_title)
            this.chatRoomNameEditText.setText(it.displayName)
            this.jobIds = it.jobIds?.toTypedArray() ?: arrayOf()
        } ?: run {
            this.jobIds = intent.getLongArrayExtra("jobIds").toTypedArray()
            // Default name is the formatted booking date plus the next room number, e.g.
            // chatRoomsCount 2 gives "<date> #3".
            this.chatRoomNameEditText.setText("${DateFormat.format(getString(R.string.US_date_format), bookingDate)} #${chatRoomsCount + 1}")
        }

        backButton.setOnClickListener { finish() }

        this.saveButton.setOnClickListener {
            chatRoomNameEditText.error = null
            if (chatRoomNameEditText.text.isNullOrEmpty()) {
                chatRoomNameEditText.error = "Please enter chat room name."
            } else {
                CreateOrUpdateChatRoomTask().execute()
            }
        }
        // Started last so that jobIds is already set for the background call.
        ChatRoomMembersTask().execute()
    }

    private inner class CreateOrUpdateChatRoomTask: AsyncTask<Void, Void, Unit>() {

        private var ex: java.lang.Exception? = null
        /**
         * Mode is fixed when the task is constructed, from whether a chatRoom extra was supplied.
         */
        private val createNew = chatRoom == null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        /**
         * Errors are stored rather than thrown because this runs off the UI thread; onPostExecute
         * shows them on the UI thread.
         */
        override fun doInBackground(vararg p0: Void) {
            try {
                if (createNew) {
                    AvailableDataModel.createBookingChatRoom(jobIds, chatRoomNameEditText.text.toString(), selectedContactsMap.values.toTypedArray())
                } else {
                    chatRoom?.also {
                        AvailableDataModel.updateBookingChatRoom(it.roomId, chatRoomNameEditText.text.toString(), selectedContactsMap.values.toTypedArray())
                    }
                }
            } catch (e: java.lang.Exception) {
                ex = e
            }
        }

        override fun onPostExecute(result: Unit) {
            busyView.visibility = View.GONE
            // On failure the screen stays open so the user can retry.
            ex?.also {
                showErrorDialog(this@CreateEditBookingChatActivity, it.message ?: "")
                return
            }

            // Only edit mode returns RESULT_OK with a closeActivity flag for the caller; create
            // mode finishes without setting a result.
            if(!createNew) {
                val data = Intent()
                data.putExtra("closeActivity", true)
                setResult(Activity.RESULT_OK, data)
            }

            finish()
        }
    }

    /**
     * Selection state drives the button's enabled flag and its colour; it is called after members
     * load and after every row toggle.
     */
    fun refreshSaveBtn() {
        if (selectedContactsMap.isNotEmpty()) {
            this.saveButton.isEnabled = true
            this.saveButton.setTextColor(resources.getColor(R.color.colorPrimary))
        } else {
            this.saveButton.isEnabled = false
            this.saveButton.setTextColor(resources.getColor(R.color.colorImageBackground))
        }
    }

    private inner class ChatRoomMembersTask: AsyncTask<Void?, Void?, Array<AddContactDetail>?>() {

        private var ex: java.lang.Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg p0: Void?): Array<AddContactDetail>? {
            return try {
                 AvailableDataModel.getBookedUsersForChat(jobIds)
            } catch (e: java.lang.Exception) {
                ex = e
                null
            }
        }

        override fun onPostExecute(bookedContacts: Array<AddContactDetail>?) {
            busyView.visibility = View.GONE
            ex?.also {
                showErrorDialog(this@CreateEditBookingChatActivity, it.message ?: "")
                return
            }

            bookedContacts?.also { contactList ->
                contactsList = contactList

                // Existing chat members take priority. preselectMemberUserIds is used only when
                // chatMembers is null, since an empty list still yields a non-null result from
                // forEach. Ids with no matching booked contact are skipped.
                chatMembers?.forEach { chatMember ->
                    contactList.filter { contact ->
                        contact.contactUserId == chatMember.memberUserId
                    }.firstOrNull()?.also {
                        selectedContactsMap[it.contactUserId] = it
                    }
                } ?: run {
                    preselectMemberUserIds?.forEach { userId ->
                        contactList.filter { contact ->
                            contact.contactUserId == userId
                        }.firstOrNull()?.also {
                            selectedContactsMap[it.contactUserId] = it
                        }
                    }
                }
                // Runs only on success, after selections are applied, so the button state and
                // check marks reflect the preselection.
                refreshSaveBtn()
                membersRecyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Rows mirror contactsList, which stays empty until ChatRoomMembersTask succeeds.
     */
    inner class MembersTableAdapter: RecyclerView.Adapter<MembersTableAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return contactsList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.setData(contactsList[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(baseContext).inflate(R.layout.layout_tag_contact_row, parent, false))
        }

        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val rowView = itemView

            fun setData(contactDetail: AddContactDetail) {
                // Rows are recycled, so each bind resets the loading label, initials and location
                // before filling in new data.
                rowView.loadingTV.visibility = View.VISIBLE
                rowView.userInitialsTV.setText("")
                rowView.userLocationTV.visibility = View.GONE
                rowView.userFullNameTV.text = "${contactDetail.firstName} ${contactDetail.lastName}"
                // Each row's click listener toggles membership. The whole list is then rebound so
                // the check marks and the save button update together.
                if (selectedContactsMap.containsKey(contactDetail.contactUserId)) {
                    rowView.checkMarkImageView.visibility = View.VISIBLE
                    rowView.setOnClickListener {
                        selectedContactsMap.remove(contactDetail.contactUserId)
                        refreshSaveBtn()
                        notifyDataSetChanged()
                    }
                } else {
                    rowView.checkMarkImageView.visibility = View.GONE
                    rowView.setOnClickListener {
                        selectedContactsMap[contactDetail.contactUserId] = contactDetail
                        refreshSaveBtn()
                        notifyDataSetChanged()
                    }
                }
                // AVAILABLE or NOT_AVAILABLE details are drawn at once. A null or UNLOADED detail
                // triggers a fetch. A LOADING detail leaves the loading label visible until a
                // later rebind.
                var pictureDetail = AvailableDataModel.getProfilePictureDetail(contactDetail.contactUserId)
                if (pictureDetail != null && (pictureDetail.pictureStatus == PictureStatus.AVAILABLE || pictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE)) {
                    rowView.loadingTV.visibility = View.INVISIBLE
                    rowView.userProfileImageView.fromPictureDetail(pictureDetail, rowView.userInitialsTV)
                } else if (pictureDetail == null || pictureDetail.pictureStatus == PictureStatus.UNLOADED) {
                    // Marking an existing detail LOADING stops later rebinds from starting a
                    // second fetch for the same user.
                    pictureDetail?.pictureStatus = PictureStatus.LOADING
                    ProfileImagesTask().execute(contactDetail.contactUserId)
                }
            }
        }
    }

    /**
     * Fetches one user's picture detail. The returned value is not used directly: onPostExecute
     * rebinds all rows, which then read the detail again through getProfilePictureDetail.
     */
    private inner class ProfileImagesTask: AsyncTask<Long, Void, PictureDetail?>() {
        private var ex: java.lang.Exception? = null

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg p0: Long?): PictureDetail? {
            try {
                // Only the first user id passed to execute is fetched.
                return AvailableDataModel.getProfilePictureDetailFromServer(p0[0]!!)
            } catch (ex: java.lang.Exception) {
                this.ex = ex
            }
            return null
        }

        override fun onPostExecute(result: PictureDetail?) {
            // Synthetic view lookup can yield null once the activity's views are gone, so the task
            // returns early instead of touching the list.
            membersRecyclerView ?: return
            ex?.also {
                showErrorDialog(this@CreateEditBookingChatActivity, it.message ?: "")
                return
            }
            membersRecyclerView.adapter?.notifyDataSetChanged()
        }
    }
}
