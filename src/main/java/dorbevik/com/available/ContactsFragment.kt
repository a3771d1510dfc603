/*
 * Shows the user's contacts in a searchable list, loading them from the server in the background
 * and filtering them locally as the search text changes. On resume, ContactsListTask fetches the
 * contacts into originalContactsList, and updateContactsAdapter copies the entries that match the
 * search box into adapterContactsList, which TableAdapter reads. Each row asks ProfileImagesTask
 * for a missing profile picture, and that task redraws the whole list when it finishes. onResume
 * also reads a pending friend notification from AutoResetCache and opens that contact's profile.
 * Views are found through requireView, so these methods only work while the fragment has a view.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.AutoResetCache
import dorbevik.com.available.Utility.AvailableFragment
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog

class ContactsFragment : AvailableFragment() {
    /**
     * Set in onAttach and null before it; used to inflate rows, build the layout manager and post
     * background results back to the UI thread.
     */
    var parentActivity: Activity? = null
    /**
     * Full result of the last successful fetch, never filtered; it stays empty until the first
     * fetch completes and keeps its old contents when a fetch fails.
     */
    private var originalContactsList: Array<AddContactDetail> = arrayOf()
    /**
     * The list the adapter shows. The adapter reads this property on every call, so it sees both
     * the in-place refill and the replacement with a new list in updateContactsAdapter.
     */
    private var adapterContactsList = ArrayList<AddContactDetail>()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_contacts, container, false)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast assumes the host context is an Activity; any other context throws
        // ClassCastException here.
        parentActivity = context as Activity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // List View
        requireView().findViewById<RecyclerView>(R.id.contactsRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.contactsRecyclerView).layoutManager = LinearLayoutManager(parentActivity)
        // The adapter starts with an empty list; rows appear after ContactsListTask calls
        // updateContactsAdapter.
        requireView().findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter = TableAdapter()

        // Every edit refilters from originalContactsList, so clearing the box brings back the
        // whole list without a new fetch.
        requireView().findViewById<EditText>(R.id.searchText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateContactsAdapter()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // When AddContactActivity returns, onResume runs again and refreshes the list.
        requireView().findViewById<ImageButton>(R.id.addContactButton).setOnClickListener {
            val intent = Intent(activity, AddContactActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        if (originalContactsList.isNotEmpty() && !requireView().findViewById<EditText>(R.id.searchText).text.isBlank()) {
            // Re-setting the same text fires afterTextChanged, so the filter is reapplied against
            // the current originalContactsList instead of reloading from the server; the contacts
            // list is fetched when the search box is blank or nothing is loaded yet (a search
            // restored with a recreated screen), and the fetch applies the search.
            requireView().findViewById<EditText>(R.id.searchText).setText(requireView().findViewById<EditText>(R.id.searchText).text)
        } else {
            ContactsListTask().execute()
        }
        // Uses the cached pending-request count, which may be stale until ContactsListTask
        // refreshes it and sets the dot again.
        requireView().findViewById<ImageView>(R.id.redDotIV).visibility = if (AvailableDataModel.pendingAddFriendRequests > 0) View.VISIBLE else View.INVISIBLE
        // Both cache entries must be present with the expected types (Long and String); a missing
        // entry or wrong type gives null through as?, and no profile is opened.
        val friendRequestContactUserId = AutoResetCache["FriendRequestContactUserId"] as? Long
        if (friendRequestContactUserId != null) {
            val notificationType = AutoResetCache["NotificationType"] as? String
            if (notificationType != null)
                handleNewFriendNotification(friendRequestContactUserId, notificationType)
        }
    }

    /**
     * Shows the busy overlay, fetches the profile on a background thread, then on the UI thread
     * hides the overlay and opens ContactProfileActivity, adding ShowAcceptButton only for
     * "new_friend". Any exception shows an error dialog instead. If parentActivity is null by
     * then, neither branch runs.
     */
    private fun handleNewFriendNotification(contactUserId: Long, notificationType: String) {
        requireView().findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        AsyncTask.execute {
            try {
                val profile = AvailableDataModel.getProfile(contactUserId)
                val contactProfile = AddContactDetail(profile, contactUserId)
                parentActivity?.run {
                    runOnUiThread {
                        findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
                        val contactProfileIntent = Intent(this, ContactProfileActivity::class.java)
                        contactProfileIntent.putExtra("contact", contactProfile)
                        if (notificationType == "new_friend") {
                            contactProfileIntent.putExtra("ShowAcceptButton", true)
                        }
                        startActivity(contactProfileIntent)
                    }
                }
            } catch (ex: Exception) {
                parentActivity?.run {
                    runOnUiThread {
                        findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
                        showErrorDialog(this, ex.message ?: "")
                    }
                }
            }
        }
    }

    /**
     * Matching is case-insensitive because both the term and the compared fields are lowercased.
     * Example: term "ann" keeps "Ann Lee" by name and also keeps "Bob Stone" if his email is
     * "joanna@x", because the email contains "ann".
     */
    private fun updateContactsAdapter() {
        val searchTerm = requireView().findViewById<EditText>(R.id.searchText).editableText.toString().toLowerCase()
        // An empty term shows every contact.
        if (TextUtils.isEmpty(searchTerm)) {
            adapterContactsList.clear()
            adapterContactsList.addAll(originalContactsList)
        } else {
            adapterContactsList = ArrayList()
            for (item in originalContactsList) {
                if (matchesSearchTerm(searchTerm, item)) {
                    adapterContactsList.add(item)
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter?.notifyDataSetChanged()
    }

    /**
     * Returns on the first field that matches, checking the name, then the email, then the phone
     * number.
     */
    private fun matchesSearchTerm(searchTerm: String, contact: AddContactDetail): Boolean {
        // First and last name are joined with a space, so a search for "ann lee" matches across
        // both names.
        val firstLastName = "${contact.firstName} ${contact.lastName}".toLowerCase()
        if (firstLastName.contains(searchTerm)) {
            return true
        }
        if (contact.email != null && contact.email?.toLowerCase()?.contains(searchTerm) == true) {
            return true
        }
        // The phone number is compared as stored, without lowercasing or formatting: "+15551234"
        // matches "555" but not "555-1234".
        if (contact.phoneNo.contains(searchTerm)) {
            return true
        }
        return false
    }

    // List view adapter
    inner class TableAdapter : RecyclerView.Adapter<TableAdapter.ViewHolder>() {

        override fun getItemCount(): Int {
            return adapterContactsList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.setData(adapterContactsList[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Rows are inflated with parentActivity as the context, not the parent's context.
            val view = LayoutInflater.from(parentActivity).inflate(R.layout.layout_user_contacts_row, parent, false)
            return ViewHolder(view)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val rowView: View = itemView

            /**
             * Holders are reused for other contacts, so every field, the loading label and all
             * click listeners are set again on each bind.
             */
            fun setData(contactDetail: AddContactDetail) {
                // Intially put the loading text and after loading image finished then hide it.
                rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.VISIBLE
                rowView.findViewById<TextView>(R.id.userInitialsTV).text = ""

                // Row click listener.
                rowView.setOnClickListener {
                    val contactProfileIntent = Intent(activity, ContactProfileActivity::class.java)
                    contactProfileIntent.putExtra("contact", contactDetail)
                    startActivity(contactProfileIntent)
                }

                rowView.findViewById<TextView>(R.id.userFullNameTV).text = "${contactDetail.firstName} ${contactDetail.lastName}"
                rowView.findViewById<TextView>(R.id.userLocationTV).text = "${contactDetail.occupation}, ${contactDetail.location}"
                // The picture status decides whether this row draws a picture now or starts a
                // load.
                val pictureDetail = AvailableDataModel.getProfilePictureDetail(contactDetail.contactUserId)
                // Load the data from the disk cache or profile icon from cache.
                if (pictureDetail != null && (pictureDetail.pictureStatus == PictureStatus.AVAILABLE || pictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE)) {
                    rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.INVISIBLE
                    fromPictureDetail(rowView.findViewById(R.id.userProfileImageView), pictureDetail, rowView.findViewById(R.id.userInitialsTV))
                } else  // Load only if its not already loading.
                    if (pictureDetail == null || pictureDetail.pictureStatus == PictureStatus.UNLOADED) {
                        pictureDetail?.pictureStatus = PictureStatus.LOADING
                        // When the task finishes it notifies the whole adapter, so this method
                        // runs again and reads the picture detail afresh.
                        ProfileImagesTask().execute(contactDetail.contactUserId)
                    }
                rowView.findViewById<ImageButton>(R.id.phoneButton).setOnClickListener(View.OnClickListener { onPhoneButtonPressed(contactDetail) })
                // The chat window opens only while the fragment is attached, since parentActivity
                // must be non-null.
                rowView.findViewById<ImageButton>(R.id.chatButton).setOnClickListener(View.OnClickListener { parentActivity?.let { it1 -> ChatActivity.showChatWindow(null, contactDetail.contactUserId, null, it1) } })
            }

            /**
             * Shows a confirmation with the formatted number. Call opens the dialer with the raw
             * number through ACTION_DIAL, which does not place the call itself. If the fragment
             * has no activity, no dialog is shown.
             */
            fun onPhoneButtonPressed(contactDetail: AddContactDetail) {
                val areYouSureAlert = activity?.let { AlertDialog.Builder(it).create() }
                // The number is formatted for the default locale's country code.
                areYouSureAlert?.setMessage(PhoneNumberUtils.formatNumber(contactDetail.phoneNo, Locale.getDefault().country))
                areYouSureAlert?.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.call), { dialog, _ ->
                    dialog.dismiss()
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:${contactDetail.phoneNo}")
                    startActivity(intent)
                })
                areYouSureAlert?.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                        { dialog, _ ->
                            // Dismiss the Dialog
                            dialog.dismiss()
                        })
                areYouSureAlert?.show()
            }
        }
    }

    /**
     * Takes one contact user id, fetches that user's picture detail from the server, and keeps any
     * failure in ex so onPostExecute can report it on the UI thread.
     */
    private inner class ProfileImagesTask : AsyncTask<Long?, Void?, PictureDetail?>() {
        private var ex: Exception? = null
        override fun onPreExecute() {}

        override fun doInBackground(vararg params: Long?): PictureDetail? {
            var userPictureDetail: PictureDetail?
            try {
                // The !! throws inside the try, so a null id is reported through ex like a server
                // error.
                userPictureDetail = AvailableDataModel.getProfilePictureDetailFromServer(params[0]!!)
            } catch (serviceException: Exception) {
                userPictureDetail = null
                ex = serviceException
            }
            return userPictureDetail
        }

        override fun onPostExecute(userPictureDetail: PictureDetail?) {
            // The fragment's view may already be gone when the task finishes.
            if (view?.findViewById<RecyclerView>(R.id.contactsRecyclerView) == null) {
                return
            }
            if (ex != null) {
                parentActivity?.let { showErrorDialog(it, ex?.message ?: "") }
                return
            }
            // The whole list is redrawn, not just the row that asked for this picture.
            requireView().findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Shows the busy overlay, loads pending contacts and then contacts in the background, and on
     * the UI thread stores the result, updates the red dot, reapplies the search and toggles the
     * empty-state view.
     */
    private inner class ContactsListTask : AsyncTask<Void?, Void?, Array<AddContactDetail>?>() {
        private var ex: Exception? = null
        override fun onPreExecute() {
            // onPreExecute runs on the thread that called execute, which is the UI thread in
            // onResume.
            requireView().findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Array<AddContactDetail>? {
            var contacts: Array<AddContactDetail>?
            contacts = try {
                // Also refreshes AvailableDataModel.pendingAddFriendRequests for the red dot
                AvailableDataModel.getPendingContacts()
                // The value of the try block, and so the task's result, is this call's return
                // value.
                AvailableDataModel.getUserContacts()
            } catch (serviceException: Exception) {
                ex = serviceException
                null
            }
            return contacts
        }

        override fun onPostExecute(contacts: Array<AddContactDetail>?) {
            // The fragment's view may already be gone when the task finishes.
            if (view?.findViewById<FrameLayout>(R.id.busyView) == null) {
                return
            }
            // The overlay is hidden before the error check, so it is cleared on both the success
            // and failure paths.
            requireView().findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE
            if (ex != null) {
                // On failure originalContactsList is left as it was, so the previous list stays on
                // screen.
                parentActivity?.let { showErrorDialog(it, ex!!.message ?: "") }
                return
            }
            // Hide empty data textview if we have any data.
            originalContactsList = contacts!!
            // Set again here because the fetch just refreshed the pending-request count.
            requireView().findViewById<ImageView>(R.id.redDotIV).visibility = if (AvailableDataModel.pendingAddFriendRequests > 0) View.VISIBLE else View.INVISIBLE
            // Applies the current search text to the new list.
            updateContactsAdapter()
            // The empty-state view depends on the full list, so a search that matches nothing
            // still leaves it hidden.
            requireView().findViewById<LinearLayout>(R.id.emptyDataLinearLayout).visibility = if (originalContactsList.size == 0) View.VISIBLE else View.INVISIBLE
        }
    }
}
