/*
 * Shows one chat room: it finds or receives the room, loads its messages into a list with a date
 * header before each new day, and sends new messages typed by the user. onCreate hides the
 * optional rows, then either uses a room passed in the intent or starts a background lookup by
 * contact, job or group id; once chatRoom is set, initializeActivity shows the parts that suit the
 * room type and loads the messages. Background runnables and tasks get this activity and call back
 * into its public methods. A virtual assistant panel watches the typed text for trigger phrases
 * and offers shortcut buttons to other screens.
 */
package dorbevik.com.available

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.ChatMemberDetail
import dorbevik.com.available.ServerDataModels.ChatMessageDetail
import dorbevik.com.available.ServerDataModels.ChatNotificationListener
import dorbevik.com.available.ServerDataModels.ChatRoomDetail
import dorbevik.com.available.Services.VirtualAssistantService
import dorbevik.com.available.Utility.getPixelForDp
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.showErrorToast

/**
 * Between onResume and onStop, the shared data model holds this activity as its chat view, so
 * new-message notifications reach newChatNotification only while the screen is shown.
 */
class ChatActivity: AppCompatActivity(), ChatNotificationListener {
    companion object {

        // show the chat window
        // only the first of contact, job or group id that is provided is used to find the chat room
        // - onActivity - required link to running activity to show the window
        // - forJobId - optional job id
        // - forContactId - optional contact id
        // - forGroupId - optional group id
        fun showChatWindow(forJobId: Long? = null, forContactId: Long? = null, forGroupId: Long? = null, onActivity: Activity) {
            // All three ids are put in the intent even when null; onCreate reads each with a
            // default of -1.
            val intent = Intent(onActivity, ChatActivity::class.java).apply {
                putExtra("JOB_ID", forJobId)
                putExtra("CONTACT_ID", forContactId)
                putExtra("GROUP_ID", forGroupId)
            }

            onActivity.startActivity(intent)
        }
    }

    /**
     * Filled in from the background members runnable before populateChatMembers runs; reading it
     * before then throws because it is lateinit.
     */
    lateinit var chatMembersList: List<ChatMemberDetail>
    /**
     * Stays null until a room is passed in or a background lookup finds one; every loader below
     * returns early or does nothing while it is null.
     */
    var chatRoom: ChatRoomDetail? = null
    private var contactId: Long? = null
    private var groupId: Long? = null
    private var jobId: Long? = null
    /**
     * Once true, triggerVirtualAssistant returns at once, so the panel does not open again while
     * this activity lives.
     */
    var virtualAssistantDismissed = false
    /**
     * The panel's layout height from the XML, saved in onCreate before the height is set to 0;
     * both panel animations use it as their open height.
     */
    private var virtualAssistantOriginalHeight = 0

    /**
     * When a child activity started with this code returns RESULT_OK and the flag closeActivity,
     * this screen closes too.
     */
    val REQUEST_CODE_CREATE_EDIT_BOOKING_CHAT_ACTIVITY = 101

    enum class CellType
    {
        Header,
        Message
    }

    /**
     * One row of the chat list: a header row holds only a date label, and a message row holds
     * author id, name and text; the adapter picks the layout from cellType.
     */
    inner class TableModel {
        var header: String = ""
            private set

        var authorUserId: Long = -1L
            private set

        var author: String = ""
            private set

        var message: String = ""
            private set

        var cellType = CellType.Header
            private set

        var notificationData: String? = null
            private set

        /**
         * Header rows use author id -1, so they never match the signed-in user's id in the
         * adapter.
         */
        constructor(header: String) { this.header = header; authorUserId = -1; author= ""; message = ""; cellType = CellType.Header }
        constructor(authorUserId: Long, author: String, message: String, notificationData: String? = null) { this.header = ""; this.authorUserId = authorUserId; this.author= author; this.message = message; cellType = CellType.Message; this.notificationData = notificationData }
    }

    /**
     * Read directly by TableAdapter, so the adapter must be notified after this list changes.
     */
    var messagesList = mutableListOf<TableModel>()
    /**
     * Keyed by the day string from tableDataAdd; a key being present means that day's header row
     * is already in messagesList.
     */
    private var dateMap: MutableMap<String, Date> = mutableMapOf()
    /**
     * Lowercased text that last went through triggerVirtualAssistant; it is sent with the phrase
     * id as feedback when a panel button is tapped.
     */
    private var virtualAssistantTriggerText = ""
    private var virtualAssistantTriggerPhraseId = -1

    /**
     * Starting at true keeps the large-group warning from showing until initializeActivity has
     * read from the data model whether it was shown before.
     */
    private var groupChatWarningDisplayed = true     // hide until we know if we have to display

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        val chatRecyclerView = findViewById<RecyclerView>(R.id.chatRecyclerView)
        // The adapter reads messagesList, which is empty until the messages runnable fills it.
        chatRecyclerView.adapter = TableAdapter()

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<ImageButton>(R.id.settingsButton).setOnClickListener {
            ChatSettingsDialogFragment.newInstance()
                .show(this.supportFragmentManager, "chat_settings_dialog_fragment")
        }

        // hide the settings button until we know the room type
        findViewById<ImageButton>(R.id.settingsButton).visibility = View.GONE

        // hide members list by default and show later for private rooms
        findViewById<HorizontalScrollView>(R.id.chatMembersScrollview).visibility = View.GONE
        findViewById<View>(R.id.secondHrLine).visibility = View.GONE

        // hide the booking heading row
        findViewById<LinearLayout>(R.id.acceptedLinearLayout).visibility = View.GONE

        // hide the booking button row
        findViewById<LinearLayout>(R.id.bookingLinearLayout).visibility = View.GONE

        // disable group name button
        findViewById<Button>(R.id.groupNameButton).visibility = View.GONE

        // disable group members count text view
        findViewById<TextView>(R.id.groupMembersCountTextView).visibility = View.GONE

        // Lets a long greeting scroll inside its fixed-height text view.
        findViewById<TextView>(R.id.vaGreetingTextView).movementMethod = ScrollingMovementMethod()

        findViewById<ImageButton>(R.id.sendMessageButton).setOnClickListener {

            // quick sanity check
            val newMessage = findViewById<EditText>(R.id.newMessageTV).text.toString()
            // Blank or whitespace-only text is never sent.
            if (newMessage.isBlank())
                return@setOnClickListener

            // if this is a group chat with more than 100 members then display a warning first
            val groupMembersCount = this.chatRoom?.groupMembersCount ?: 0L
            // Only room type 3 with more than 100 members can show the warning, and only once:
            // e.g. 150 members with the flag false opens the dialog and stops here, and the send
            // happens from the dialog's proceed button; with 100 members the message goes straight
            // out.
            if (this.chatRoom?.roomTypeId == 3 && groupMembersCount > 100) {
                if (!this.groupChatWarningDisplayed) {
                    showGroupMessageWarning()
                    return@setOnClickListener
                }
            }

            sendChatMessage(newMessage)
        }

        // The text watcher is attached before any room loads, so typing triggers the assistant
        // even while the room lookup is still running.
        setupVirtualAssistant()

        // A room passed in by the caller takes priority over any id and skips the server lookup.
        @Suppress("DEPRECATION")
        this.chatRoom = intent.getParcelableExtra("CHAT_ROOM")
        // A missing extra becomes -1, which the checks below treat as "not given".
        this.jobId = intent.getLongExtra("JOB_ID", -1L)
        this.contactId = intent.getLongExtra("CONTACT_ID", -1L)
        this.groupId = intent.getLongExtra("GROUP_ID", -1L)

        // Lookup priority is room, then contact id, then job id, then group id; only the first one
        // present is used, and with none present the screen stays empty.
        if (this.chatRoom != null)
            initializeActivity()
        else if (this.contactId != null && this.contactId != -1L)
            getChatRoomForContact(this.contactId!!)
        else if (this.jobId != null && this.jobId != -1L)
            getChatRoomForBooking(this.jobId!!)
        else if (this.groupId != null && this.groupId != -1L)
            getChatRoomForGroup(this.groupId!!)

        // set the virtual assistant to be hidden
        virtualAssistantOriginalHeight = findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height
        // A height below 1 is what showVirtualAssistant reads as "panel closed".
        findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height = 0
    }

    override fun onResume() {
        super.onResume()

        // we're now the active view providing the chat caller with a handle back to view
        AvailableDataModel.apply {
            // Registers this activity so the data model can deliver chat notifications to it.
            chatView = this@ChatActivity
        }
    }

    override fun onStop() {
        super.onStop()

        // no longer holding onto the chat view - prevents the chat caller attempting to call a view that isn't attached to the screen
        AvailableDataModel.apply {
            // Cleared in onStop rather than onPause, so a screen that is partly covered still gets
            // refreshes.
            chatView = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, a result other than OK, or a missing flag leaves this screen
        // open.
        if (requestCode == REQUEST_CODE_CREATE_EDIT_BOOKING_CHAT_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getBooleanExtra("closeActivity", false)) {
                    this.finish()
                }
            }
        }
    }

    /**
     * Shows the busy overlay and looks the room up off the main thread; the runnable is given this
     * activity to call back with the result.
     */
    private fun getChatRoomForContact(contactId: Long) {
        findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        AsyncTask.execute(GetChatRoomForContactRunnable(this, contactId))
    }

    private fun getChatRoomForBooking(jobId: Long) {
        findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        AsyncTask.execute(GetChatRoomForBookingRunnable(this, jobId))
    }

    private fun getChatRoomForGroup(groupId: Long) {
        findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        AsyncTask.execute(GetChatRoomForGroupRunnable(this, groupId))
    }

    /**
     * Called once chatRoom is known, either from onCreate or from a lookup runnable; it sets up
     * the header for the room type, then always loads the messages.
     */
    fun initializeActivity() {
        // Room type 2 shows the members strip, and the settings button only when the signed-in
        // user owns the room; type 3 is handled as a group below; other types show only the title
        // and messages.
        if (this.chatRoom?.roomTypeId == 2) {

            getMembers()

            // show chat members list, divider and chat settings button
            findViewById<HorizontalScrollView>(R.id.chatMembersScrollview).visibility = View.VISIBLE
            findViewById<View>(R.id.secondHrLine).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.settingsButton).visibility = if (this.chatRoom?.ownerUserId == AvailableDataModel.userId)
                View.VISIBLE
            else
                View.GONE

        }
        else if (this.chatRoom?.roomTypeId == 3) {

            // show the group name
            findViewById<Button>(R.id.groupNameButton).text = this.chatRoom?.displayName
            // For groups the group name button takes the title's place, and tapping it opens the
            // group profile.
            findViewById<Button>(R.id.groupNameButton).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleTextView).visibility = View.GONE

            // With a null count, neither the count label nor the warning-flag lookup happens, so
            // the flag stays true and the warning never shows.
            val groupMembersCount = this.chatRoom?.groupMembersCount
            if (groupMembersCount != null) {
                // show the group members count
                if (groupMembersCount > 1) {
                    // A single-member group shows no count; e.g. 12 gives "12 members".
                    findViewById<TextView>(R.id.groupMembersCountTextView).text = "$groupMembersCount members"
                    findViewById<TextView>(R.id.groupMembersCountTextView).visibility = View.VISIBLE
                }

                // has the group message warning been displayed in the past
                AsyncTask.execute {
                    // If the read fails, the flag keeps its current value, so the large-group
                    // warning is not shown.
                    try {
                        this.groupChatWarningDisplayed = AvailableDataModel.getGroupMessageWarningShown()
                    }
                    catch (e: Exception) {
                    }
                }
            }

            findViewById<Button>(R.id.groupNameButton).setOnClickListener(OpenGroupProfileListener(this))
        }

        // Runs for every room type, after the header has been set up.
        getChatMessages()
    }

    /**
     * With showBusy false the list reloads without the overlay; newChatNotification uses this for
     * background refreshes.
     */
    fun getChatMessages(showBusy: Boolean = true) {
        if (this.chatRoom == null)
            return

        findViewById<TextView>(R.id.titleTextView).text = this.chatRoom!!.displayName

        if (showBusy)
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        // Both collections are cleared before the fetch, so the reload rebuilds every row and date
        // header from scratch.
        this.messagesList.clear()
        this.dateMap.clear()

        AsyncTask.execute(GetChatMessagesRunnable(this, this.chatRoom!!))
    }

    /**
     * Does nothing when no room is loaded yet.
     */
    fun setAllMessagesRead() {
        // update server to record that all messages have been read
        if (this.chatRoom != null)
            AsyncTask.execute(SetAllChatMessagesReadRunnable(this.chatRoom!!))
    }

    /**
     * Used only for room type 2; the runnable fills chatMembersList and is given this activity to
     * call back.
     */
    private fun getMembers() {
        if (this.chatRoom == null)
            return

        AsyncTask.execute(GetMembersRunnable(this, this.chatRoom!!))
    }

    /**
     * Rebuilds the horizontal strip from chatMembersList: each member name is followed by a
     * separator image, except the last.
     */
    fun populateChatMembers() {
        // remove all previous/existing views from the linear layout
        findViewById<LinearLayout>(R.id.chatMembersLinearLayout).removeAllViews()

        // add the new members list to the linear layout
        for ((i, detail) in this.chatMembersList.withIndex()) {

            // add a "name" text view for this member
            val textView = TextView(this)
            // The apply block is empty, so the text view keeps plain wrap-content sizing with no
            // margins.
            val textLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            }
            textView.apply {
                text = detail.memberFullname
                maxLines = 1
                layoutParams = textLayoutParams
                TextViewCompat.setTextAppearance(this, R.style.ChatChannelMembersTextViewStyle)
            }
            findViewById<LinearLayout>(R.id.chatMembersLinearLayout).addView(textView)

            // add a vertical separator if more members are in the list
            if ((i+1) < this.chatMembersList.size) {

                // n members give n-1 separators, each with 10dp space on both sides.
                val imageView = ImageView(this)
                val pixelForDp = getPixelForDp(10, this.resources)

                val imageLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = pixelForDp
                    marginEnd = pixelForDp
                }
                imageView.apply {
                    layoutParams = imageLayoutParams
                    setImageDrawable(ResourcesCompat.getDrawable(this@ChatActivity.resources, R.drawable.vert_separator, null)!!)
                }
                findViewById<LinearLayout>(R.id.chatMembersLinearLayout).addView(imageView)
            }
        }

        // scroll the chat members scrollview to the end of the list
        Handler().postDelayed({
            // The 500 ms delay gives the new views time to be laid out, so the layout's width is
            // known when the strip scrolls to its end and shows the last members.
            findViewById<HorizontalScrollView>(R.id.chatMembersScrollview).smoothScrollTo(findViewById<LinearLayout>(R.id.chatMembersLinearLayout).width, 0)
            }, 500)
    }

    /**
     * Sets the flag before the dialog shows, so later sends skip the warning whether the user
     * proceeds or cancels.
     */
    private fun showGroupMessageWarning() {
        this.groupChatWarningDisplayed = true
        AsyncTask.execute(ShowGroupMessageWarningRunnable)

        // Uses the created AlertDialog's own setters, so the dialog is built without going back
        // through the builder.
        val builder: AlertDialog = AlertDialog.Builder(this).create()
        builder.setMessage(getString(R.string.send_group_chat_confirm, this.chatRoom?.groupMembersCount))
        builder.setTitle(getString(R.string.group_chat_send_title))

        // The text is read again when proceed is tapped, so whatever is in the field at that
        // moment is sent.
        builder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.proceed_text)) {
                dialog, _ ->
            dialog.dismiss()
            val newMessage = findViewById<EditText>(R.id.newMessageTV).text.toString()
            sendChatMessage(newMessage)
        }

        // Cancel only closes the dialog, and the typed text stays in the field.
        builder.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), DismissGroupMessageWarningListener)
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Only asks for confirmation here; DeleteChatRoomListener gets this activity and acts when the
     * delete button is tapped.
     */
    fun deleteChatRoom() {

        // ask the user for confirmation
        val builder: AlertDialog = AlertDialog.Builder(this).create()
        builder.setMessage(getString(R.string.delete_chat_room_confirm))
        builder.setTitle(getString(R.string.chat_room_delete_title))

        builder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete_chat_btn_text), DeleteChatRoomListener(this))
        builder.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), DeleteChatRoomCancelListener)
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Without a room nothing happens, and the field and button are left as they are.
     */
    private fun sendChatMessage(newMessage: String) {
        if (this.chatRoom != null) {
            // Disables the button and clears the field before the background send, so a second tap
            // cannot send the same text twice; this method does not enable the button again.
            findViewById<ImageButton>(R.id.sendMessageButton).isEnabled = false
            findViewById<EditText>(R.id.newMessageTV).setText("")
            AsyncTask.execute(SendChatMessageRunnable(this, newMessage, this.chatRoom!!))
        }
    }

    /**
     * Adds one message to messagesList, with a date header before it when its day has not appeared
     * yet since the last clear.
     */
    fun tableDataAdd(message: ChatMessageDetail) {
        // Messages with no text add no row and no header.
        if (message.messageText == null)
            return

        // Day-level key; time of day is ignored, so all messages from one calendar day share one
        // header.
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val key = sdf.format(message.messageTimestamp)
        val todayKey = sdf.format(Date())
        // E.g. messages on 3 March at 09:00 and 10:00 and then 4 March give: header, message,
        // message, header, message.
        if (!this.dateMap.containsKey(key)) {
            this.dateMap.put(key, message.messageTimestamp)

            // Today's header shows the literal "TODAY"; any other day uses the device locale's
            // medium date format.
            val date = if (key == todayKey)
                "TODAY"
            else
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(message.messageTimestamp)
            this.messagesList.add(TableModel(date))
        }

        // notificationData is left null here, so every message row built by this method has none.
        this.messagesList.add(TableModel(message.authorUserId, message.authorFullname, message.messageText!!))
    }

    /**
     * Draws messagesList with one row layout that holds a header, a "mine" bubble and a "theirs"
     * block, and shows only one of them per row.
     */
    inner class TableAdapter: RecyclerView.Adapter<TableAdapter.ViewHolder>() {
        val chatActivity = this@ChatActivity

        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private var rowView: View
            val adapter = this@TableAdapter

            init {
                this.rowView = itemView
            }

            fun setData(tableModel: TableModel) {
                // Rows are recycled, so all three parts are hidden first; otherwise a reused row
                // could show a part left over from its last item.
                rowView.findViewById<TextView>(R.id.groupHeader).visibility = View.GONE
                rowView.findViewById<LinearLayout>(R.id.theirLinearLayout).visibility = View.GONE
                rowView.findViewById<TextView>(R.id.myMessage).visibility = View.GONE

                // Message rows whose author id equals the signed-in user's id go in the "mine"
                // bubble; every other message shows the author name as a tappable button.
                if (tableModel.cellType == CellType.Header) {
                    rowView.findViewById<TextView>(R.id.groupHeader).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.groupHeader).text = tableModel.header
                }
                else if (tableModel.authorUserId == AvailableDataModel.userId) {
                    rowView.findViewById<TextView>(R.id.myMessage).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.myMessage).text = tableModel.message
                }
                else {
                    rowView.findViewById<LinearLayout>(R.id.theirLinearLayout).visibility = View.VISIBLE
                    rowView.findViewById<Button>(R.id.theirNameButton).text = tableModel.author
                    rowView.findViewById<TextView>(R.id.theirMessage).text = tableModel.message

                    // A new listener is set on every bind, so a recycled row's button always
                    // refers to its current message.
                    rowView.findViewById<Button>(R.id.theirNameButton).setOnClickListener(AuthorClickListener(this, tableModel))
                }
            }
        }

        override fun getItemCount(): Int {
            return messagesList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.setData(messagesList[position])
        }

        /**
         * Every row inflates the same layout; viewType is not used.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(baseContext).inflate(R.layout.layout_chat_message_row, parent, false))
        }
    }

    /**
     * Replaces the greeting, shows only the Button children of the buttons row that are in
     * andButtons, and opens the panel if it is closed.
     */
    fun showVirtualAssistant(withGreeting: String, andButtons: Array<View>) {
        // update the greeting text
        findViewById<TextView>(R.id.vaGreetingTextView).text = withGreeting

        // show the suggested buttons and hide the others
        for (index in 0 until findViewById<LinearLayout>(R.id.vaButtonsLinearLayout).childCount) {
            // Children that are not Buttons keep their visibility as it is.
            val child = findViewById<LinearLayout>(R.id.vaButtonsLinearLayout).getChildAt(index)
            if (child is Button)
                // Matching is by view reference, so the callers pass the views found by id in this
                // same layout.
                child.visibility = if (child in andButtons) View.VISIBLE else View.GONE
        }

        // If the panel is already open, only the text and buttons change and no animation runs.
        if (findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height < 1) {
            // open the virtual assistant panel
            val valueAnimator = ValueAnimator.ofInt(0, virtualAssistantOriginalHeight).apply {
                // Grows the height from 0 to the saved height over 500 ms, setting the layout
                // param and asking for a new layout on each frame.
                duration = 500
                addUpdateListener { animator ->
                    val animatedValue = animator.animatedValue as Int
                    findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height = animatedValue
                    findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).requestLayout()
                }
            }
            valueAnimator.start()
        }
    }

    fun hideVirtualAssistant() {
        // Set before the animation, so typing during the close cannot reopen the panel.
        virtualAssistantDismissed = true
        // hide the virtual assistant panel
        val valueAnimator = ValueAnimator.ofInt(virtualAssistantOriginalHeight, 0).apply {
            // Always runs from the full saved height down to 0 over 250 ms, whatever the current
            // height.
            duration = 250
            addUpdateListener { animator ->
                val animatedValue = animator.animatedValue as Int
                findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height = animatedValue
                findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).requestLayout()
            }
        }
        valueAnimator.start()
    }

    /**
     * Connects typing to trigger checks and wires the panel buttons; called once from onCreate
     * before the room is known.
     */
    fun setupVirtualAssistant() {
        // afterTextChanged runs on each edit, including the setText("") in sendChatMessage.
        findViewById<EditText>(R.id.newMessageTV).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                triggerVirtualAssistant()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        } )

        // Dismiss sends negative feedback for the last trigger text and phrase id; each action
        // button below sends positive feedback and then opens its screen.
        findViewById<ImageButton>(R.id.dismissBtn).setOnClickListener {
            hideVirtualAssistant()
            VirtualAssistantService.sendFeedback(virtualAssistantTriggerText, virtualAssistantTriggerPhraseId, false)
        }

        findViewById<Button>(R.id.addFriendsBtn).setOnClickListener {
            hideVirtualAssistant()
            VirtualAssistantService.sendFeedback(virtualAssistantTriggerText, virtualAssistantTriggerPhraseId, true)
            startActivity(Intent(baseContext, AddContactActivity::class.java))
        }

        findViewById<Button>(R.id.joinGroupsBtn).setOnClickListener {
            hideVirtualAssistant()
            VirtualAssistantService.sendFeedback(virtualAssistantTriggerText, virtualAssistantTriggerPhraseId, true)
            startActivity(Intent(baseContext, JoinGroupsActivity::class.java))
        }

        findViewById<Button>(R.id.updateScheduleBtn).setOnClickListener {
            hideVirtualAssistant()
            VirtualAssistantService.sendFeedback(virtualAssistantTriggerText, virtualAssistantTriggerPhraseId, true)
            startActivity(Intent(baseContext, UpdateScheduleActivity::class.java))
        }

        findViewById<Button>(R.id.viewJobsBtn).setOnClickListener {
            hideVirtualAssistant()
            VirtualAssistantService.sendFeedback(virtualAssistantTriggerText, virtualAssistantTriggerPhraseId, true)
            startActivity(Intent(baseContext, AlertsActivity::class.java))
        }

        // The group id is passed only when the room has one; the schedule screen gets no group
        // extra otherwise.
        findViewById<Button>(R.id.viewScheduleBtn).setOnClickListener {
            hideVirtualAssistant()
            VirtualAssistantService.sendFeedback(virtualAssistantTriggerText, virtualAssistantTriggerPhraseId, true)
            val intent = Intent(baseContext, ViewScheduleActivity::class.java)
            if (this.chatRoom != null && this.chatRoom!!.groupId != null)
                intent.putExtra("virtualAssistantGroupId", this.chatRoom!!.groupId!!)
            startActivity(intent)
        }

        // Opens the post screen in new-job mode; the group id and name are sent only when both are
        // present.
        findViewById<Button>(R.id.postJobBtn).setOnClickListener {
            hideVirtualAssistant()
            VirtualAssistantService.sendFeedback(virtualAssistantTriggerText, virtualAssistantTriggerPhraseId, true)
            val intent = Intent(baseContext, NewPostActivity::class.java)
            intent.putExtra("newPostActivityMode", NewPostActivity.NewPostActivityMode.newJob)
            if (this.chatRoom != null && this.chatRoom!!.groupId != null && this.chatRoom!!.displayName != null) {
                intent.putExtra("virtualAssistantGroupId", this.chatRoom!!.groupId!!)
                intent.putExtra("virtualAssistantGroupName", this.chatRoom!!.displayName)
            }
            startActivity(intent)
        }
    }

    /**
     * Checks the current text against three phrase lists in turn and opens the panel with the
     * matching greeting and buttons.
     */
    fun triggerVirtualAssistant() {
        // Also stops when the service is switched off, in which case the trigger text is not
        // updated.
        if (!VirtualAssistantService.isEnabled || virtualAssistantDismissed)
            return

        // Only the text is lowercased, not the stored phrases, so a phrase with capitals can never
        // match.
        val chatText = findViewById<EditText>(R.id.newMessageTV).text.toString()
        virtualAssistantTriggerText = chatText.lowercase(Locale.getDefault())

        // phrase conditions: "SW" = starts with, "CN" = contains

        // new user trigger phrases
        for (triggerText in VirtualAssistantService.newUserTriggerPharses) {
            // SW matches the start of the text, CN matches anywhere; a phrase with any other
            // condition never matches.
            if ((triggerText.phraseCondition == "SW" && virtualAssistantTriggerText.startsWith(triggerText.phrase))
                ||
                (triggerText.phraseCondition == "CN" && virtualAssistantTriggerText.contains(triggerText.phrase))) {
                // Matches do not stop the search: every match calls showVirtualAssistant, so the
                // last one wins; e.g. text matching both a new-user and a hire phrase ends on the
                // hire greeting and the hire phrase id.
                virtualAssistantTriggerPhraseId = triggerText.phraseId
                showVirtualAssistant(
                    VirtualAssistantService.newUserGreeting,
                    arrayOf<View>(findViewById<Button>(R.id.addFriendsBtn), findViewById<Button>(R.id.joinGroupsBtn)))
            }
        }

        // looking for work trigger phrases
        for (triggerText in VirtualAssistantService.lookingForWorkTriggerPharses) {
            // Work-seeker matches offer the update-schedule and view-jobs buttons.
            if ((triggerText.phraseCondition == "SW" && virtualAssistantTriggerText.startsWith(triggerText.phrase))
                ||
                (triggerText.phraseCondition == "CN" && virtualAssistantTriggerText.contains(triggerText.phrase))) {
                virtualAssistantTriggerPhraseId = triggerText.phraseId
                showVirtualAssistant(
                    VirtualAssistantService.lookingForWorkGreeting,
                    arrayOf<View>(findViewById<Button>(R.id.updateScheduleBtn), findViewById<Button>(R.id.viewJobsBtn)))
            }
        }

        // looking to hire trigger phrases
        for (triggerText in VirtualAssistantService.lookingToHireTriggerPharses) {
            // Hiring matches offer the view-schedule and post-job buttons, and are checked last.
            if ((triggerText.phraseCondition == "SW" && virtualAssistantTriggerText.startsWith(triggerText.phrase))
                ||
                (triggerText.phraseCondition == "CN" && virtualAssistantTriggerText.contains(triggerText.phrase))) {
                virtualAssistantTriggerPhraseId = triggerText.phraseId
                showVirtualAssistant(
                    VirtualAssistantService.lookingToHireGreeting,
                    arrayOf<View>(findViewById<Button>(R.id.viewScheduleBtn), findViewById<Button>(R.id.postJobBtn)))
            }
        }

    }

    /**
     * Notifications for other rooms, or arriving before a room is loaded, are ignored.
     */
    override fun newChatNotification(forRoomId: Long) {
        if (this.chatRoom != null && this.chatRoom!!.roomId == forRoomId)
            getChatMessages(false)  // refresh the data without showing the busy view
    }

    /**
     * Fetches a booking's status by job id off the main thread and shows the matching booking row.
     */
    private inner class BookingStatusTask: AsyncTask<Long, Void, Pair<Int, String>?>() {
        private var ex: Exception? = null

        override fun doInBackground(vararg longs: Long?): Pair<Int, String>? {
            return try {
                // A null status becomes -1 and a null text becomes empty, so onPostExecute can
                // read the pair directly.
                AvailableDataModel.getBookingStatus(longs[0]!!).let { Pair(it.first ?: -1, it.second ?: "") }
            } catch (e: Exception) {
                this.ex = e
                null
            }
        }

        /**
         * Runs on the main thread; an exception caught in doInBackground is shown as a toast, and
         * no row changes.
         */
        override fun onPostExecute(statusData: Pair<Int, String>?) {

            if (this.ex != null) {
                showErrorToast(this@ChatActivity, this.ex!!.message ?: "")
                return
            }

            val status = statusData!!.first
            // Status 1 shows the booking buttons row and any status above 1 shows the accepted
            // row; 0, -1 or negative values show neither.
            when {
                status == 1 -> findViewById<LinearLayout>(R.id.bookingLinearLayout).visibility = View.VISIBLE

                status > 1 -> findViewById<LinearLayout>(R.id.acceptedLinearLayout).visibility = View.VISIBLE
            }
        }

    }

    /**
     * Loads a profile by user id in the background and then opens the contact profile screen with
     * it.
     */
    inner class GetContactDetailsTask: AsyncTask<Long, Void, AddContactDetail?>() {

        private var ex: Exception? = null

        /**
         * Shown on the main thread before the fetch, and hidden again in onPostExecute whether the
         * fetch worked or not.
         */
        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg longs: Long?): AddContactDetail? {
            return try {
                // The id is passed both to the profile fetch and into the detail object.
                AddContactDetail(AvailableDataModel.getProfile(longs[0]!!), longs[0]!!)
            } catch (e: Exception) {
                this.ex = e
                null
            }
        }

        override fun onPostExecute(contact: AddContactDetail?) {

            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            // A failure shows an error dialog and does not open the profile screen.
            if (this.ex != null) {
                showErrorDialog(this@ChatActivity, this.ex!!.message ?: "")
                return
            }

            // send the user on the contact profile activity with the details for this contact
            startActivity(Intent(baseContext, ContactProfileActivity::class.java).apply {
                putExtra("contact", contact)
            })
        }

    }
}
