/*
 * Lets the user choose contacts to tag to a job and sends that choice to the server. onCreate
 * reads the already-tagged ids and the job id from the intent. GetUserContactsTask then loads the
 * contacts, hides the ones already tagged, fills both contact lists and builds the hashtag index.
 * doSearch rebuilds contactsList from the search box. ContactsAdapter renders contactsList, and
 * each tap adds or removes an id in taggedContactIdsToSend. TagContactsTask sends those ids with
 * jobId and, after the user confirms, returns the merged ids as the activity result, while
 * ProfileImagesTask fetches missing pictures and refreshes the list.
 */
package dorbevik.com.available

import android.app.AlertDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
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
import dorbevik.com.available.Utility.showErrorToast

class TagContactsActivity : AppCompatActivity() {

    /**
     * Ids already tagged, as passed in by the caller. Contacts with these ids are left out of both
     * lists, and after a successful tag this list is extended and sent back.
     */
    private var taggedContactIds: MutableList<Long> = mutableListOf()

    /**
     * The full set of contacts on offer and the source for every search; contactsList is the
     * possibly filtered view that the adapter shows.
     */
    private var originalContactsList: MutableList<AddContactDetail> = mutableListOf()
    private var contactsList: MutableList<AddContactDetail> = mutableListOf()

    /**
     * Ids the user has ticked in this screen. Any non-empty search clears them.
     */
    private var taggedContactIdsToSend: MutableList<Long> = mutableListOf()

    /**
     * Falls back to 0 when the caller passes no job id.
     */
    private var jobId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_contacts)
        // Without an array in the intent the list stays empty, so no contact is hidden.
        if (intent.getLongArrayExtra("taggedContactIds") != null) {
            val taggedContactIdsArray = intent.getLongArrayExtra("taggedContactIds")
            taggedContactIds = taggedContactIdsArray!!.toMutableList()
        }
        jobId = intent.getLongExtra("jobId", 0L)
        findViewById<Button>(R.id.tagButton).setOnClickListener {
            TagContactsTask().execute()
        }
        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }
        // Runs doSearch after every edit, so the list tracks the box as the user types.
        findViewById<EditText>(R.id.searchText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                doSearch()
            }
        })
        findViewById<RecyclerView>(R.id.contactsRecyclerView).setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.contactsRecyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter = ContactsAdapter()
        // The adapter is attached first, so the notifyDataSetChanged in the task's onPostExecute
        // reaches it.
        GetUserContactsTask().execute()
    }

    /**
     * Maps a lowercased hashtag to the contacts carrying it. A search word that starts with "#" is
     * looked up exactly as typed, so it matches only when the stored hashtag text has the same
     * prefix.
     */
    private var hashtagSearchMap: MutableMap<String, HashSet<AddContactDetail>> = mutableMapOf()

    /**
     * An empty box restores the full list and keeps the current selection. A non-empty search is
     * the union of hashtag hits and name hits, with duplicates removed and the result sorted by
     * full name.
     */
    fun doSearch() {
        val searchText = findViewById<EditText>(R.id.searchText)
        val searchString = searchText.editableText.toString().toLowerCase().trim()
        if (TextUtils.isEmpty(searchString)) {
            contactsList = originalContactsList.toMutableList()
            findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter?.notifyDataSetChanged()
            return
        }
        // Ids picked before the search are dropped, and the tag button is greyed out until a row
        // is tapped again.
        taggedContactIdsToSend.clear()
        findViewById<Button>(R.id.tagButton).isEnabled = false
        findViewById<Button>(R.id.tagButton).setTextColor(resources.getColor(R.color.colorImageBackground))
        var nonHashTagSearchResults: MutableList<AddContactDetail> = mutableListOf()
        contactsList = mutableListOf()
        // Words are split on single spaces and the empty pieces are dropped. For example, "ann
        // #welder" becomes ["ann", "#welder"], and each word adds matches rather than narrowing
        // them.
        val searchStringParts = searchString.split(" ").filter { it.isNotEmpty() }
        for (searchPart in searchStringParts) {
            if (searchPart.startsWith("#")) {
                val hashtagSearchResults = hashtagSearchMap[searchPart]
                if (hashtagSearchResults != null) {
                    contactsList.addAll(hashtagSearchResults.toList())
                }
            }
            else {
                // Substring match on the lowercased "first last" name; "ann" matches a contact
                // named Joanna Smith.
                nonHashTagSearchResults.addAll(originalContactsList.filter {
                    "${it.firstName} ${it.lastName}".toLowerCase().contains(searchPart)
                })
            }
        }
        contactsList.addAll(nonHashTagSearchResults)
        // remove duplicate contacts
        val set = HashSet<AddContactDetail>()
        set.addAll(contactsList)
        contactsList = set.toMutableList()
        if (contactsList.size > 1) {
            // Sorts on the raw "first last" string, so the comparison is case-sensitive.
            contactsList.sortBy { "${it.firstName} ${it.lastName}" }
        }
        findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter?.notifyDataSetChanged()
    }

    /**
     * Reads contactsList directly on every call, so any reassignment of that list must be followed
     * by notifyDataSetChanged.
     */
    inner class ContactsAdapter :  RecyclerView.Adapter<ContactsAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return contactsList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.setData(contactsList[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val rootView = LayoutInflater.from(this@TagContactsActivity).inflate(R.layout.layout_tag_contact_row, parent, false)
            return ViewHolder(rootView)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private var rowView: View = itemView

            fun setData(contactDetail: AddContactDetail) {
                // Holders are recycled, so the loading label and initials are reset on each bind
                // before the state for this contact is applied.
                rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.VISIBLE
                rowView.findViewById<TextView>(R.id.userInitialsTV).text = ""
                // The click listener depends on the current selection: tapping a ticked row
                // unticks it and tapping an unticked row ticks it. Each toggle rebinds every row
                // so the check marks stay in step.
                if (taggedContactIdsToSend.contains(contactDetail.contactUserId)) {
                    rowView.findViewById<ImageView>(R.id.checkMarkImageView).visibility = View.VISIBLE
                    rowView.setOnClickListener {
                        taggedContactIdsToSend.remove(contactDetail.contactUserId)
                        // Removing the last selection disables the button, so an empty tag request
                        // cannot be started from here.
                        if (taggedContactIdsToSend.isEmpty()) {
                            findViewById<Button>(R.id.tagButton).isEnabled = false
                            findViewById<Button>(R.id.tagButton).setTextColor(resources.getColor(R.color.colorImageBackground))
                        }
                        this@ContactsAdapter.notifyDataSetChanged()
                    }
                }
                else {
                    rowView.findViewById<ImageView>(R.id.checkMarkImageView).visibility = View.GONE
                    rowView.setOnClickListener {
                        taggedContactIdsToSend.add(contactDetail.contactUserId)
                        findViewById<Button>(R.id.tagButton).isEnabled = true
                        findViewById<Button>(R.id.tagButton).setTextColor(resources.getColor(R.color.colorPrimary))
                        this@ContactsAdapter.notifyDataSetChanged()
                    }
                }
                rowView.findViewById<TextView>(R.id.userFullNameTV).text = contactDetail.firstName + " " + contactDetail.lastName
                rowView.findViewById<TextView>(R.id.userLocationTV).text = contactDetail.location
                // Picture state: a missing or UNLOADED detail starts a fetch, a LOADING one keeps
                // the loading label, and AVAILABLE or NOT_AVAILABLE draws the image or initials.
                val contactUserPictureDetail = AvailableDataModel.getProfilePictureDetail(contactDetail.contactUserId)
                val pictureStatus: PictureStatus
                if (contactUserPictureDetail == null || contactUserPictureDetail.pictureStatus == PictureStatus.UNLOADED) {
                    pictureStatus = PictureStatus.LOADING
                    if (contactUserPictureDetail != null) {
                        // Marking an existing detail LOADING before the fetch stops later binds
                        // from starting a second fetch for it.
                        contactUserPictureDetail.pictureStatus = pictureStatus
                    }
                    ProfileImagesTask().execute(contactDetail.contactUserId)
                }
                else {
                    pictureStatus = contactUserPictureDetail.pictureStatus
                }
                // Only the two final states hide the loading label; a row still loading keeps
                // showing it.
                if (pictureStatus == PictureStatus.AVAILABLE ||
                        pictureStatus == PictureStatus.NOT_AVAILABLE) {
                    rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.INVISIBLE
                    val imageView = rowView.findViewById<ImageView>(R.id.userProfileImageView)
                    fromPictureDetail(imageView, contactUserPictureDetail, rowView.findViewById<TextView>(R.id.userInitialsTV))
                }
            }

        }

    }

    /**
     * Shows the busy overlay, fetches the contacts off the main thread, and keeps any exception in
     * ex so onPostExecute can report it as a toast on the UI thread.
     */
    private inner class GetUserContactsTask : AsyncTask<Void, Void, Array<AddContactDetail>?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg args: Void?): Array<AddContactDetail>? {
            try {
                return AvailableDataModel.getUserContacts()
            }
            catch (ex: Exception) {
                this.ex = ex
            }
            return null
        }

        override fun onPostExecute(contacts: Array<AddContactDetail>?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE
            if (ex != null) {
                showErrorToast(this@TagContactsActivity, ex!!.message ?: "")
                return
            }
            // Both lists are cleared before refilling, so a repeated load does not add duplicates.
            originalContactsList.clear()
            contactsList.clear()
            if (contacts != null) {
                for (contact in contacts) {
                    if (!taggedContactIds.contains(contact.contactUserId)) {
                        contactsList.add(contact)
                        originalContactsList.add(contact)
                    }
                }
                findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter?.notifyDataSetChanged()
                // The hashtag index is built from the contacts offered, so tagged ones stay out.
                // Keys are lowercased to match the lowercased search words.
                for (contact in originalContactsList) {
                    val occupationHashtags = contact.occupationHashtags
                    if (occupationHashtags != null) {
                        for (hashtag in occupationHashtags) {
                            var hashtagContacts = hashtagSearchMap[hashtag.toLowerCase()]
                            if (hashtagContacts == null) hashtagContacts = HashSet<AddContactDetail>()
                            hashtagContacts.add(contact)
                            hashtagSearchMap[hashtag.toLowerCase()] = hashtagContacts
                        }
                    }
                    val skillsetsHashtags = contact.skillsetsHashtags
                    if (skillsetsHashtags != null) {
                        for (hashtag in skillsetsHashtags) {
                            var hashtagContacts = hashtagSearchMap[hashtag.toLowerCase()]
                            if (hashtagContacts == null) hashtagContacts = HashSet<AddContactDetail>()
                            hashtagContacts.add(contact)
                            hashtagSearchMap[hashtag.toLowerCase()] = hashtagContacts
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends jobId with the currently selected ids. Any failure is stored in ex and shown as a
     * toast.
     */
    inner class TagContactsTask : AsyncTask<Void, Void, Unit?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        /**
         * Returns Unit, so the value passed to onPostExecute carries no data; success is judged
         * only by ex being null.
         */
        override fun doInBackground(vararg args: Void?) {
            try {
                AvailableDataModel.tag(jobId, taggedContactIdsToSend)
            }
            catch (ex: Exception) {
                this.ex = ex
            }
        }

        override fun onPostExecute(contacts: Unit?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE
            if (ex != null) {
                showErrorToast(this@TagContactsActivity, ex!!.message ?: "")
                return
            }
            // The result is set only when the user presses OK. The new ids are merged into
            // taggedContactIds and returned under the same "taggedContactIds" key that onCreate
            // reads, so the caller can pass the merged array back in.
            AlertDialog.Builder(this@TagContactsActivity).setMessage("The selected contacts were tagged to this job").setTitle("Job Tagged").setPositiveButton(getString(R.string.ok), { dialogInt, button ->
                taggedContactIds.addAll(taggedContactIdsToSend)
                val returnIntent = Intent()
                returnIntent.putExtra("taggedContactIds", taggedContactIds.toLongArray())
                setResult(RESULT_OK, returnIntent)
                finish()
            }).show()
        }
    }

    /**
     * Fetches the picture detail for one contact id. The returned detail is not used here: on
     * success the whole list is refreshed, so each row re-reads
     * AvailableDataModel.getProfilePictureDetail.
     */
    private inner class ProfileImagesTask : AsyncTask<Long, Void, PictureDetail?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg args: Long?): PictureDetail? {
            try {
                // Expects exactly one non-null id, which is what setData passes.
                return AvailableDataModel.getProfilePictureDetailFromServer(args[0]!!)
            } catch (ex: Exception) {
                this.ex = ex
            }
            return null
        }

        override fun onPostExecute(pictureDetail: PictureDetail?) {
            if (ex != null) {
                // Picture errors are shown as a dialog, while the other two tasks use a toast.
                showErrorDialog(this@TagContactsActivity, ex!!.message ?: "")
                return
            }
            findViewById<RecyclerView>(R.id.contactsRecyclerView).adapter?.notifyDataSetChanged()
        }
    }
}
