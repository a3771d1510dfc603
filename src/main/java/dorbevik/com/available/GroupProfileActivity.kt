/*
 * Shows one group's profile, received as a parcelable extra, and lets the user chat, view members,
 * open the website, change per-group toggles, edit, join or leave. onCreate reads the extras, then
 * loadGroupProfile fills the views and shows or hides them from the GroupDetail. loadGroupPicture
 * takes the image from the local model or starts a background fetch, and setupListeners then wires
 * the controls. Server calls run in AsyncTask inner classes: each stores any exception in
 * doInBackground and reports it on the UI thread in onPostExecute, showing a busy overlay
 * meanwhile. A child screen can also close this one by returning RESULT_OK with a closeActivity
 * extra.
 */
package dorbevik.com.available

import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ContentLoadingProgressBar

import com.greenfrvr.hashtagview.HashtagView

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.GroupDetail
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.showErrorDialog

class GroupProfileActivity : AppCompatActivity() {
    /**
     * Set once in onCreate from the "group" extra and read by every other method, so nothing that
     * uses it may run before onCreate assigns it.
     */
    private lateinit var groupDetail: GroupDetail
    /**
     * When true, a group of type 2 gets a disabled Members button in loadGroupProfile.
     */
    private var calledFromJoinGroups = false
    /**
     * A one-shot flag: onResume uses it to open the pending members screen once, then clears it so
     * later resumes do not open it again.
     */
    private var showPendingMembersOnOpen = false
    /**
     * Request codes checked in onActivityResult, where all three are handled the same way.
     */
    private val REQUEST_CODE_CREATE_GROUP_ACTIVITY = 139
    private val REQUEST_CODE_GROUP_MEMBERS_ACTIVITY = 239
    private val REQUEST_CODE_GROUP_PENDING_MEMBERS_ACTIVITY = 339

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_profile)

        val groupHashtagsView = findViewById<HashtagView>(R.id.hashtagsView)
        groupHashtagsView.setTypeface(ResourcesCompat.getFont(this, R.font.lato_bold))

        //
        // Get data passed into this activity
        //
        groupDetail = intent.getParcelableExtra("group")
        // An absent extra reads as false, so both flags default to off.
        calledFromJoinGroups = intent.getBooleanExtra("calledFromJoinGroups", false)
        showPendingMembersOnOpen = intent.getBooleanExtra("showPendingMembersOnOpen", false)

        val accessCodeLabel = findViewById<TextView>(R.id.groupAccessCodeLabel)   //Access code label
        // The access code views start hidden; loadGroupProfile shows them only for an admin when
        // the group carries an access code.
        accessCodeLabel.setVisibility(View.GONE)
        val accessCodeTV = findViewById<TextView>(R.id.groupAccessCodeTV)   //Access code text view
        accessCodeTV.setVisibility(View.GONE)

        //
        // Load the group details into the UI, and setup onClick listeners
        //
        loadGroupProfile()
        loadGroupPicture()      //Async call: Load group profile image from server or database
        // Listeners are attached after loadGroupProfile has set the toggles' isChecked, so that
        // initial setting does not start HideAvailabilityTask or MuteChatNotificationsTask.
        setupListeners()
    }

    private fun loadGroupProfile() {
        // Add info into views
        findViewById<TextView>(R.id.groupNameTV).text = groupDetail.name
        findViewById<TextView>(R.id.groupDescription).text = groupDetail.description
        findViewById<HashtagView>(R.id.hashtagsView).setData(groupDetail.hashtags.toMutableList())
        findViewById<Button>(R.id.membersBtn).text = "Members (${groupDetail.membersCount})"
        // Disabled only when the group type is 2 and the screen came from the join flow; e.g. type
        // 2 from join gives disabled, while type 2 opened any other way stays enabled.
        findViewById<Button>(R.id.membersBtn).isEnabled = (!(groupDetail.groupTypeId == 2 && calledFromJoinGroups))
        // A null URL is treated as empty, so the website button shows only for a non-empty URL.
        findViewById<Button>(R.id.websiteBtn).visibility = if ((groupDetail.websiteUrl ?: "").length > 0) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.groupTypeTV).text = groupDetail.groupType
        findViewById<ImageView>(R.id.pendingImageView).visibility = if (groupDetail.isJoinRequested) View.VISIBLE else View.GONE
        // Visible only for group type 2 at this point; the early-return path and the non-admin
        // branch below both set it back to INVISIBLE.
        findViewById<ImageButton>(R.id.pendingMembersButton).visibility = if (groupDetail.groupTypeId == 2) View.VISIBLE else View.INVISIBLE

        //Show the red dot on the "Pending Members" button if there are pending join requests
        findViewById<ImageView>(R.id.redDotIV).visibility = if (groupDetail.hasPendingJoinRequests) View.VISIBLE else View.GONE

        // If either flag is null, this path leaves Join as the only action, hiding it too when a
        // join request is already pending. It returns before the toggles are checked or the admin
        // branch runs.
        if (groupDetail.hideAvailability == null || groupDetail.muteChatNotifications == null) {
            //Toggle statuses are unknown: disable the toggles and chat, and hide the member-only buttons
            findViewById<ToggleButton>(R.id.hideAvailabilityToggle).isEnabled = false
            findViewById<ToggleButton>(R.id.muteChatToggle).isEnabled = false
            findViewById<ImageButton>(R.id.chatBtn).isEnabled = false
            findViewById<Button>(R.id.editButton).visibility = View.GONE
            findViewById<Button>(R.id.leaveButton).visibility = View.GONE
            findViewById<Button>(R.id.joinButton).visibility = if (groupDetail.isJoinRequested) View.GONE else View.VISIBLE
            findViewById<ImageButton>(R.id.pendingMembersButton).visibility = View.INVISIBLE
            return
        }

        //Current status of group related toggle buttons
        val isHideAvailability = groupDetail.hideAvailability!!
        val muteChatNotifications = groupDetail.muteChatNotifications!!
        findViewById<ToggleButton>(R.id.hideAvailabilityToggle).isChecked = isHideAvailability
        findViewById<ToggleButton>(R.id.muteChatToggle).isChecked = muteChatNotifications

        findViewById<Button>(R.id.joinButton).visibility = View.GONE
        // isAdmin is nullable; null counts as not admin and takes the else branch.
        if (groupDetail.isAdmin == true) {
            findViewById<Button>(R.id.leaveButton).visibility = View.GONE
            // An admin with no access code keeps the label and value hidden, as set in onCreate.
            if (groupDetail.accessCode != null) {
                findViewById<TextView>(R.id.groupAccessCodeTV).text = groupDetail.accessCode
                findViewById<TextView>(R.id.groupAccessCodeLabel).visibility = View.VISIBLE
                findViewById<TextView>(R.id.groupAccessCodeTV).visibility = View.VISIBLE
            }
        }
        else {
            findViewById<Button>(R.id.editButton).visibility = View.GONE
            // INVISIBLE rather than GONE keeps the space these views take in the layout.
            findViewById<ImageButton>(R.id.pendingMembersButton).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.redDotIV).visibility = View.INVISIBLE
        }
    }

    private fun loadGroupPicture() {
        //Load the group profile image data from local database or display the group initials
        val groupPicDetail = AvailableDataModel.getGroupPictureDetail(groupDetail.groupId)
        // Only a stored AVAILABLE or NOT_AVAILABLE status is final, so the spinner is hidden and
        // the picture is shown at once; no record or any other status leads to a server fetch.
        if (groupPicDetail != null && (groupPicDetail.pictureStatus == PictureStatus.AVAILABLE || groupPicDetail.pictureStatus == PictureStatus.NOT_AVAILABLE)) {
            findViewById<ContentLoadingProgressBar>(R.id.loadingPB).hide()
            dealWithPictureDetail(groupPicDetail)
        }
        else {
            //Not available in local database, get it from server
            GroupProfileImageTask().execute(groupDetail.groupId)
        }
    }

    //Decide what to display to user based on information in the PictureDetail object from database or server
    private fun dealWithPictureDetail(picDetail: PictureDetail) {
        // Any status other than these two leaves both the image and the initials untouched.
        if (picDetail.pictureStatus == PictureStatus.AVAILABLE) {
            //Use the 64 based encoded image data
            val profileImageBytes = Base64.decode(picDetail.base64ImageData, Base64.DEFAULT)
            // BitmapFactory returns null for bytes it cannot decode, which leaves the image view
            // empty.
            val profileImageBmp = BitmapFactory.decodeByteArray(profileImageBytes, 0, profileImageBytes.size)
            findViewById<ImageView>(R.id.groupImageView).setImageBitmap(profileImageBmp)
        }
        else if (picDetail.pictureStatus == PictureStatus.NOT_AVAILABLE) {
            //Display the alternate text which would be group initials etc
            findViewById<TextView>(R.id.groupInitials).text = picDetail.alternateText
        }
    }


    //
    // Setup onClick listeners for all the buttons and toggle buttons
    //
    private fun setupListeners() {
        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<ImageButton>(R.id.chatBtn).setOnClickListener {
            // Only the group id is passed; the first two arguments are null.
            ChatActivity.showChatWindow(null, null, groupDetail.groupId, this)
        }

        findViewById<Button>(R.id.membersBtn).setOnClickListener {
            val intent = Intent(this, GroupMembersActivity::class.java)
            intent.putExtra("group", groupDetail)
            // Started for a result so the members screen can close this one through
            // onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_GROUP_MEMBERS_ACTIVITY)
        }

        findViewById<Button>(R.id.websiteBtn).setOnClickListener {
            val intent = Intent(this, WebBrowserActivity::class.java)
            intent.putExtra("title", groupDetail.name)
            intent.putExtra("url", groupDetail.websiteUrl)
            startActivity(intent)
        }

        // Each change by the user is sent to the server at once. A failure shows an error dialog,
        // but the toggle keeps its new checked state.
        findViewById<ToggleButton>(R.id.hideAvailabilityToggle).setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            HideAvailabilityTask(isChecked).execute(groupDetail.groupId)
        }

        findViewById<ToggleButton>(R.id.muteChatToggle).setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            MuteChatNotificationsTask(isChecked).execute(groupDetail.groupId)
        }

        findViewById<ImageButton>(R.id.pendingMembersButton).setOnClickListener {
            val intent = Intent(this, GroupPendingMembersActivity::class.java)
            intent.putExtra("group", groupDetail)
            // The result comes back to onActivityResult, where a closeActivity extra can finish
            // this screen.
            startActivityForResult(intent, REQUEST_CODE_GROUP_MEMBERS_ACTIVITY)
        }

        findViewById<Button>(R.id.editButton).setOnClickListener {
            val intent = Intent(this, CreateGroupActivity::class.java)
            intent.putExtra("group", groupDetail)
            startActivityForResult(intent, REQUEST_CODE_CREATE_GROUP_ACTIVITY)
        }

        findViewById<Button>(R.id.joinButton).setOnClickListener {
            handleJoinGroupClick(groupDetail)
        }

        findViewById<Button>(R.id.leaveButton).setOnClickListener {
            // Leaving needs no access code, so the task gets only the group and false.
            JoinLeaveGroupsTask(groupDetail, false).execute()
        }
    }

    private fun handleJoinGroupClick(groupDetail: GroupDetail) {
        // Only a type 2 group that has an access code asks the user for one; every other join goes
        // straight to the server.
        if (groupDetail.groupTypeId == 2 && groupDetail.hasAccessCode) {
            //Yes, there is an access code for this private group, get it from the user
            val alertDialog = androidx.appcompat.app.AlertDialog.Builder(this).create()
            // Inflated with a null parent; the dialog's own container is supplied by setView
            // below.
            val dialogView =  layoutInflater.inflate(R.layout.layout_view_access_code, null)
            // Join starts disabled, and afterTextChanged enables it only when the trimmed text is
            // non-empty; e.g. "  " keeps it disabled, while " ab " enables it.
            dialogView.findViewById<Button>(R.id.joinButton).isEnabled = false
            dialogView.findViewById<EditText>(R.id.accessCodeEditText).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    val accessCode = dialogView.findViewById<EditText>(R.id.accessCodeEditText).text.toString()
                    dialogView.findViewById<Button>(R.id.joinButton).isEnabled = (accessCode.trim().isNotEmpty())
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            })

            dialogView.findViewById<ImageView>(R.id.close).setOnClickListener {
                alertDialog.dismiss()
            }

            dialogView.findViewById<Button>(R.id.joinButton).setOnClickListener {
                val accessCode = dialogView.findViewById<EditText>(R.id.accessCodeEditText).text.toString()
                // The text is sent untrimmed as the access code, and the dialog closes before the
                // task finishes.
                JoinLeaveGroupsTask(groupDetail, true, accessCode).execute()
                alertDialog.dismiss()
            }
            alertDialog.setView(dialogView)
            // Not cancelable, so the close icon and Join are the only ways to leave the dialog.
            alertDialog.setCancelable(false)
            alertDialog.show()
            // Focus is requested after show so the code field is ready for typing.
            dialogView.findViewById<EditText>(R.id.accessCodeEditText).requestFocus()
        }
        else {
            //Not a private group or there is no access code, join the group
            JoinLeaveGroupsTask(groupDetail, true).execute()
        }
    }


    override fun onResume() {
        super.onResume()
        // Checked in onResume, after onCreate has wired the button's listener. The flag is cleared
        // first so that later resumes do not repeat the click.
        if (showPendingMembersOnOpen) {
            showPendingMembersOnOpen = false
            findViewById<ImageButton>(R.id.pendingMembersButton).performClick()
        }
    }


    //
    // Capture activity results from the activities we launch
    //
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // All three codes are handled alike: a RESULT_OK result with closeActivity true finishes
        // this screen as well. Missing data or a missing extra counts as false.
        if (requestCode == REQUEST_CODE_CREATE_GROUP_ACTIVITY || requestCode == REQUEST_CODE_GROUP_MEMBERS_ACTIVITY || requestCode == REQUEST_CODE_GROUP_PENDING_MEMBERS_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                val closeParent = data?.getBooleanExtra("closeActivity", false)?: false
                if (closeParent) finish()
            }
        }
    }


    //
    // AsyncTask classes
    //
    private inner class GroupProfileImageTask : AsyncTask<Long, Void, PictureDetail?>() {
        /**
         * Written on the worker thread in doInBackground and read on the UI thread in
         * onPostExecute, which AsyncTask runs afterwards.
         */
        private var ex : Exception? = null

        override fun onPreExecute() {
            findViewById<ContentLoadingProgressBar>(R.id.loadingPB).show()
        }

        override fun doInBackground(vararg params: Long?): PictureDetail? {
            try {
                // params[0] is the group id that loadGroupPicture passed to execute.
                return AvailableDataModel.getGroupPictureDetailFromServer(params[0]!!)
            }
            catch (ex1 : Exception) {
                ex = ex1
            }

            return null
        }

        override fun onPostExecute(picDetail: PictureDetail?) {
            findViewById<ContentLoadingProgressBar>(R.id.loadingPB).hide()
            if (ex != null) {
                // A null message is shown as empty text, and the picture area stays as it was.
                showErrorDialog(this@GroupProfileActivity, ex?.message?:"")
                return
            }

            // A null result with no exception changes nothing on screen.
            if (picDetail != null) {
                this@GroupProfileActivity.dealWithPictureDetail(picDetail)
            }
        }
    }


    /**
     * The new toggle value is captured when the task is built, so each toggle change runs its own
     * task with its own value.
     */
    private inner class HideAvailabilityTask(var hideAvailability: Boolean) : AsyncTask<Long, Void, Unit?>() {
        private var ex : Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Long?): Unit? {
            try {
                return AvailableDataModel.setGroupHideAvailability(params[0]!!, hideAvailability)
            }
            catch (ex1 : Exception) {
                ex = ex1
            }

            return null
        }

        /**
         * Only errors are reported; on success nothing else changes, because the toggle already
         * shows the new state.
         */
        override fun onPostExecute(result: Unit?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
            if (ex != null) {
                showErrorDialog(this@GroupProfileActivity, ex?.message?:"")
            }
        }
    }


    private inner class MuteChatNotificationsTask(var muteChatNotifications: Boolean) : AsyncTask<Long, Void, Unit?>() {
        private var ex : Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Long?): Unit? {
            try {
                return AvailableDataModel.setGroupMuteChatNotifications(params[0]!!, muteChatNotifications)
            }
            catch (ex1 : Exception) {
                ex = ex1
            }

            return null
        }

        override fun onPostExecute(result: Unit?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
            if (ex != null) {
                showErrorDialog(this@GroupProfileActivity, ex?.message?:"")
            }
        }
    }

    /**
     * Shared by join and leave: didJoin picks both the server action and the message. accessCode
     * stays null unless it was typed into the join dialog.
     */
    inner class JoinLeaveGroupsTask(var groupDetail: GroupDetail, var didJoin: Boolean, var accessCode: String? = null) : AsyncTask<Void, Void, Unit?>() {
        private var ex : Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Unit? {
            try {
                // The group id comes from the constructor's groupDetail; execute is called with no
                // parameters.
                return AvailableDataModel.joinLeaveGroup(groupDetail.groupId, didJoin, accessCode)
            } catch (ex1: Exception) {
                ex = ex1
            }

            return null
        }

        override fun onPostExecute(empty: Unit?) {
            // A destroyed activity (left or rotated) shows no dialog, as its window is gone.
            if (isDestroyed) {
                //The activity has been destroyed but the task was still executing
                return
            }

            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            // On error the screen stays open; the dialog below is built only after a success.
            if (ex != null) {
                showErrorDialog(this@GroupProfileActivity, ex?.message?: "")
                return
            }

            val alertDialog = androidx.appcompat.app.AlertDialog.Builder(this@GroupProfileActivity).create()
            alertDialog.setCancelable(false)
            if (didJoin) {
                var msg = getString(R.string.group_join_success)
                // A join to a type 2 group without an access code gets the pending message; the
                // same type with a code gets the success message.
                if (groupDetail.groupTypeId == 2 && !groupDetail.hasAccessCode) msg = getString(R.string.group_join_pending)
                alertDialog.setMessage(msg)
            }
            else {
                //
                // Leave group success message
                //
                alertDialog.setMessage(getString(R.string.group_leave_success))
            }

            //
            // Use the Join Request title when leaving a private group
            //
            if (!didJoin && groupDetail.groupTypeId == 2) {
                // A leave from a type 2 group also gets the group_join_request title; every other
                // case shows no title.
                alertDialog.setTitle(getString(R.string.group_join_request))
            }

            // OK dismisses the dialog and finishes this screen, so any successful join or leave
            // returns the user to the previous screen.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok)) { dlg, _ ->
                dlg.dismiss()
                finish()
            }
            alertDialog.show()
        }
    }
}
