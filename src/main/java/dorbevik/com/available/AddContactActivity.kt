package dorbevik.com.available

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog

/**
 * Finds people to add as contacts. Friend requests sent to the user come first, each with Accept
 * and Decline. Below them are the people the server suggests, or, while the search box has text,
 * the app users matching it. Each of those has an Add button that sends a friend request.
 */
class AddContactActivity : AppCompatActivity() {

    /**
     * Friend requests waiting for this user's answer. These rows show Accept and Decline instead
     * of Add.
     */
    private var pendingContactsList: MutableList<AddContactDetail> = mutableListOf()

    /**
     * The suggested people, or the search results while a search is showing. The adapter lists
     * them after the pending requests.
     */
    private var otherContactsList: MutableList<AddContactDetail> = mutableListOf()

    /**
     * True while otherContactsList holds search results, which only changes the section title.
     */
    private var isShowingSearchResults = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_contact)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        val recyclerView = findViewById<RecyclerView>(R.id.contactsRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = AddContactsAdapter()

        findViewById<EditText>(R.id.searchText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Every change starts a new OtherContactsTask. Answers for text no longer in the
                // box are dropped in its onPostExecute.
                loadOtherContacts()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Both lists are reloaded on every return, so a request accepted or sent on
        // ContactProfileActivity shows here too.
        PendingContactsTask().execute()
        loadOtherContacts()
    }

    /**
     * A blank search box brings back the suggestions; any text asks the server for matching app
     * users instead.
     */
    private fun loadOtherContacts() {
        // The text is trimmed, so a box holding only spaces counts as blank and brings back the
        // suggestions. OtherContactsTask compares its answer against the same trimmed text.
        OtherContactsTask(findViewById<EditText>(R.id.searchText).text.toString().trim()).execute()
    }

    private fun openContactProfile(contactDetail: AddContactDetail) {
        val intent = Intent(this, ContactProfileActivity::class.java)
        intent.putExtra("contact", contactDetail)
        startActivity(intent)
    }

    inner class AddContactsAdapter : RecyclerView.Adapter<AddContactsAdapter.ViewHolder>() {

        // Pending requests come first, then the suggestions or search results.
        override fun getItemCount(): Int {
            return pendingContactsList.size + otherContactsList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Positions map onto the two lists in order. With 2 pending and 3 others, positions 0
            // and 1 are pending rows, and positions 2 to 4 are otherContactsList[0] to [2].
            // Position 0 and position 2 show a section title.
            if (position < pendingContactsList.size) {
                holder.setData(pendingContactsList[position], position == 0)
            } else {
                holder.setData(otherContactsList[position - pendingContactsList.size], position == pendingContactsList.size)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(this@AddContactActivity).inflate(R.layout.layout_add_contact_row, parent, false)
            return ViewHolder(view)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val rowView: View = itemView

            /**
             * isFirstOfSection shows the section title above the row: friend requests for a
             * pending row, suggestions or search results for the others.
             */
            fun setData(contactDetail: AddContactDetail, isFirstOfSection: Boolean) {
                val sectionTitleTV = rowView.findViewById<TextView>(R.id.sectionTitleTV)
                sectionTitleTV.visibility = if (isFirstOfSection) View.VISIBLE else View.GONE
                // The title text is set even when it is hidden, so a recycled row that becomes
                // first of a section already has the right text.
                sectionTitleTV.text = if (contactDetail.isAcceptReject) "FRIEND REQUESTS"
                        else if (isShowingSearchResults) "SEARCH RESULTS" else "PEOPLE YOU MAY KNOW"

                // Rows are recycled, so the loading text and initials are reset before this
                // contact's data is applied.
                rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.VISIBLE
                rowView.findViewById<TextView>(R.id.userInitialsTV).text = ""
                rowView.findViewById<TextView>(R.id.userFullNameTV).text = "${contactDetail.firstName} ${contactDetail.lastName}"
                rowView.findViewById<TextView>(R.id.userLocationTV).text = contactDetail.location

                val mutualFriendsTV = rowView.findViewById<TextView>(R.id.mutualFriendsTV)
                // No mutual friends hides the line. Exactly 1 reads "1 mutual friend", and any
                // other count uses the plural, e.g. "3 mutual friends".
                mutualFriendsTV.visibility = if (contactDetail.mutualFriends > 0) View.VISIBLE else View.GONE
                mutualFriendsTV.text = if (contactDetail.mutualFriends == 1L) "1 mutual friend" else "${contactDetail.mutualFriends} mutual friends"

                rowView.setOnClickListener { openContactProfile(contactDetail) }
                rowView.findViewById<TextView>(R.id.userFullNameTV).setOnClickListener { openContactProfile(contactDetail) }

                val addButton = rowView.findViewById<Button>(R.id.addButton)
                val acceptButton = rowView.findViewById<Button>(R.id.acceptButton)
                val declineButton = rowView.findViewById<Button>(R.id.declineButton)
                if (contactDetail.isAcceptReject) {
                    addButton.visibility = View.GONE
                    acceptButton.visibility = View.VISIBLE
                    declineButton.visibility = View.VISIBLE
                    // Listeners are set on every bind, so a recycled row always acts on the
                    // contact it now shows, not on the one bound before.
                    acceptButton.setOnClickListener {
                        ProcessPendingRequestTask(contactDetail, true).execute()
                    }
                    declineButton.setOnClickListener {
                        ProcessPendingRequestTask(contactDetail, false).execute()
                    }
                } else {
                    addButton.visibility = View.VISIBLE
                    acceptButton.visibility = View.GONE
                    declineButton.visibility = View.GONE
                    // A request already sent keeps the button visible but disabled, so it cannot
                    // be sent twice.
                    if (contactDetail.isAddRequested) {
                        addButton.isEnabled = false
                        addButton.text = "Request sent"
                    } else {
                        addButton.isEnabled = true
                        addButton.text = "Add"
                    }
                    // The listener is set even after a request was sent. The button is disabled
                    // then, so it fires no click.
                    addButton.setOnClickListener {
                        AddContactTask(contactDetail).execute()
                    }
                }

                // A missing or UNLOADED picture is marked LOADING before the fetch, so later binds
                // of the same contact do not start another ProfileImagesTask.
                val pictureDetail = AvailableDataModel.getProfilePictureDetail(contactDetail.contactUserId)
                // AVAILABLE and NOT_AVAILABLE are final, so the loading text is hidden and the
                // picture detail is applied. A LOADING picture is left alone, and the loading text
                // stays until ProfileImagesTask rebinds the list.
                if (pictureDetail.pictureStatus == PictureStatus.AVAILABLE || pictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE) {
                    rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.INVISIBLE
                    fromPictureDetail(rowView.findViewById<ImageView>(R.id.userProfileImageView), pictureDetail, rowView.findViewById<TextView>(R.id.userInitialsTV))
                } else if (pictureDetail.pictureStatus == PictureStatus.UNLOADED) {
                    pictureDetail.pictureStatus = PictureStatus.LOADING
                    // With execute(), AsyncTasks run one at a time. Picture fetches for many rows
                    // therefore queue behind each other and behind the list loads.
                    ProfileImagesTask().execute(contactDetail.contactUserId)
                }
            }
        }
    }

// Async Tasks
    // Friend requests sent to this user
    private inner class PendingContactsTask : AsyncTask<Void?, Void?, Array<AddContactDetail>?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Array<AddContactDetail>? {
            return try {
                // Also refreshes AvailableDataModel.pendingAddFriendRequests, which
                // ContactsFragment shows as the red dot on its add button.
                AvailableDataModel.getPendingContacts()
            } catch (e: Exception) {
                ex = e
                null
            }
        }

        override fun onPostExecute(contacts: Array<AddContactDetail>?) {
            // The busy view is hidden before the error check, so it also goes away when the load
            // fails.
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
            if (ex != null) {
                // On failure pendingContactsList is left as it was, so the rows already shown
                // stay.
                showErrorDialog(this@AddContactActivity, ex?.localizedMessage ?: "")
                return
            }
            // The server does not mark these, so the flag is set here. It is what makes the row
            // show Accept and Decline.
            contacts?.forEach { it.isAcceptReject = true }
            // A null answer becomes an empty list, which drops the friend requests section and its
            // title.
            pendingContactsList = contacts?.toMutableList() ?: mutableListOf()
            // The whole list is rebound, because a change in the number of pending rows shifts
            // every position of the other section.
            findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    // People the server suggests adding for a blank search, else the app users matching it.
    // No busy view for a search: one runs per keystroke, and the overlay would flicker while typing.
    private inner class OtherContactsTask(var searchString: String) : AsyncTask<Void?, Void?, Array<AddContactDetail>?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            if (searchString.isEmpty()) findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Array<AddContactDetail>? {
            return try {
                if (searchString.isEmpty()) AvailableDataModel.getContactsUserCanAdd()
                else AvailableDataModel.getAppUsersMatching(searchString)
            } catch (e: Exception) {
                ex = e
                null
            }
        }

        override fun onPostExecute(contacts: Array<AddContactDetail>?) {
            // This runs before the stale check. Otherwise a blank-search load whose answer arrives
            // after the user started typing would leave the overlay up.
            if (searchString.isEmpty()) findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
            // Every keystroke starts a search. Only the answer for the text now in the box is
            // shown, so an older answer never replaces a newer one.
            if (findViewById<EditText>(R.id.searchText).text.toString().trim() != searchString) {
                return
            }
            // Errors are shown only for the text now in the box. A failed search for older text is
            // dropped silently by the check above.
            if (ex != null) {
                showErrorDialog(this@AddContactActivity, ex?.localizedMessage ?: "")
                return
            }
            // Set together with the list, so the section title always matches what the list holds.
            isShowingSearchResults = searchString.isNotEmpty()
            otherContactsList = contacts?.toMutableList() ?: mutableListOf()
            findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    // Send a friend request
    private inner class AddContactTask(var contact: AddContactDetail) : AsyncTask<Void?, Void?, Unit?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?) {
            try {
                // The request goes out as a one-element array.
                AvailableDataModel.saveAddContactRequest(arrayOf(contact))
            } catch (e: Exception) {
                ex = e
            }
        }

        override fun onPostExecute(result: Unit?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
            if (ex != null) {
                showErrorDialog(this@AddContactActivity, ex?.localizedMessage ?: "")
                return
            }
            // The row rebinds as "Request sent".
            contact.isAddRequested = true
            findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    // Accept or decline a friend request
    private inner class ProcessPendingRequestTask(var contact: AddContactDetail, var didAccept: Boolean) : AsyncTask<Void?, Void?, Unit?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?) {
            try {
                AvailableDataModel.processPendingContactRequest(contact, didAccept)
            } catch (e: Exception) {
                ex = e
            }
        }

        override fun onPostExecute(result: Unit?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
            if (ex != null) {
                showErrorDialog(this@AddContactActivity, ex?.localizedMessage ?: "")
                return
            }
            // Reloading the requests drops the answered one and updates the pending count.
            PendingContactsTask().execute()
        }
    }

    /**
     * Fetches one contact's picture from the server, then rebinds the list so the row reads its
     * new status from AvailableDataModel.
     */
    private inner class ProfileImagesTask : AsyncTask<Long?, Void?, PictureDetail?>() {
        private var ex: Exception? = null

        override fun doInBackground(vararg params: Long?): PictureDetail? {
            return try {
                // The only caller passes exactly one contactUserId.
                AvailableDataModel.getProfilePictureDetailFromServer(params[0]!!)
            } catch (e: Exception) {
                ex = e
                null
            }
        }

        override fun onPostExecute(pictureDetail: PictureDetail?) {
            if (ex != null) {
                showErrorDialog(this@AddContactActivity, ex?.localizedMessage ?: "")
                return
            }
            // The whole list is rebound, because the row for this contact may be at any position,
            // or recycled, by now.
            findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter?.notifyDataSetChanged()
        }
    }
}
