/*
 * Lets the user pick one contact from a list loaded in the background, and hands it back to the
 * calling screen under the "contact" extra with RESULT_OK. GetUserContactsTask fills
 * adapterContactsList and tells the adapter to redraw. Each row bind looks up the contact's cached
 * picture detail in AvailableDataModel and, when it is not yet loaded, starts a ProfileImagesTask.
 * When that task finishes, the whole list redraws, so rows bind again and read the updated detail.
 * The selectedContact field is shared by the row click handlers, the check marks and the enabled
 * state of the select button.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.activity_select_contact.*
import kotlinx.android.synthetic.main.layout_tag_contact_row.view.*

import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.showErrorToast

class SelectContactActivity : AppCompatActivity() {

    /**
     * Stays empty until the contacts task succeeds, so the list shows zero rows before then or
     * after a failure.
     */
    private var adapterContactsList: Array<AddContactDetail> = arrayOf()
    /**
     * Null means nothing is selected; rows compare against it by contactUserId, not by object
     * identity.
     */
    var selectedContact : AddContactDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_contact)

        selectButton.setOnClickListener {
            val intent = Intent()
            intent.putExtra("contact", selectedContact)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        backButton.setOnClickListener { finish() }

        contactsRecyclerView.setHasFixedSize(true)
        contactsRecyclerView.layoutManager = LinearLayoutManager(this)
        contactsRecyclerView.adapter = ContactsAdapter()

        // Starts only after the adapter is attached, so the redraw in onPostExecute reaches a live
        // adapter.
        GetUserContactsTask().execute()
    }

    internal fun refreshSelectBtn() {

        selectButton.isEnabled = (selectedContact != null)
    }

    inner class ContactsAdapter() : RecyclerView.Adapter<ContactsAdapter.ViewHolder>() {

        override fun getItemCount(): Int {
            return adapterContactsList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            holder.setData(adapterContactsList[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(this@SelectContactActivity).inflate(R.layout.layout_tag_contact_row, parent, false)
            return ViewHolder(v)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val rowView = itemView

            fun setData(contactDetail: AddContactDetail) {
                // Resets the loading label and initials before filling the row, so a reused row
                // view starts from a clean state.
                itemView.loadingTV.visibility = View.VISIBLE
                itemView.userInitialsTV.text = ""

                // Tapping the selected contact again clears the selection
                itemView.setOnClickListener { v ->
                    selectedContact = if (contactDetail.contactUserId == selectedContact?.contactUserId) null else contactDetail
                    refreshSelectBtn()
                    // Redraws every row, not just the tapped one, so the previously selected row
                    // also loses its check mark.
                    notifyDataSetChanged()
                }
                itemView.checkMarkImageView.visibility =
                            if (contactDetail.contactUserId == selectedContact?.contactUserId) View.VISIBLE else View.INVISIBLE

                itemView.userFullNameTV.text = contactDetail.firstName + " " + contactDetail.lastName

                itemView.userLocationTV.text = contactDetail.location

                // Three cases follow. AVAILABLE or NOT_AVAILABLE shows the picture or the
                // initials. Null or UNLOADED starts a fetch. Any other status, such as LOADING,
                // leaves the loading label visible and starts nothing.
                val profilePicInfo = AvailableDataModel.getProfilePictureDetail(contactDetail.contactUserId)

                if (profilePicInfo != null && (
                                profilePicInfo.pictureStatus == PictureStatus.AVAILABLE ||
                                profilePicInfo.pictureStatus == PictureStatus.NOT_AVAILABLE))
                {
                    (rowView.loadingTV).visibility = View.INVISIBLE
                    (rowView.userProfileImageView).fromPictureDetail(profilePicInfo, rowView.userInitialsTV)
                } else if (profilePicInfo == null || profilePicInfo.pictureStatus == PictureStatus.UNLOADED) {
                    if (profilePicInfo != null) {
                        // Marking the cached entry LOADING before the fetch means later rebinds of
                        // this row fall into the do-nothing branch instead of starting a second
                        // fetch.
                        profilePicInfo.pictureStatus = PictureStatus.LOADING
                    }
                    ProfileImagesTask().execute(contactDetail.contactUserId)
                }
            }
        }
    }

    private inner class GetUserContactsTask : AsyncTask<Void, Void, Array<AddContactDetail>?>()
    {
        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Array<AddContactDetail>? {
            try {
                return AvailableDataModel.getUserContacts()
            } catch (ex: Exception) {
                // The caught exception is kept so onPostExecute, on the UI thread, can report it.
                this.ex = ex
            }
            return null
        }

        override fun onPostExecute(contacts: Array<AddContactDetail>?) {
            busyView.visibility = View.INVISIBLE

            // On failure the current list is left as it was, which is empty on first load.
            if (ex != null) {
                showErrorToast(this@SelectContactActivity, ex!!.message ?: "")
                return
            }

            // Relies on the background call returning a non-null array whenever no exception was
            // caught.
            adapterContactsList = contacts!!
            contactsRecyclerView.adapter?.notifyDataSetChanged()
        }
    }

    private inner class ProfileImagesTask : AsyncTask<Long, Void, PictureDetail?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Long?): PictureDetail? {
            try {
                // The single parameter is the contact's user id passed in from the row bind.
                return AvailableDataModel.getProfilePictureDetailFromServer(params[0]!!)
            } catch (ex: Exception) {
                this.ex = ex
            }

            return null
        }

        override fun onPostExecute(pictureDetail: PictureDetail?) {

            if (ex != null) {
                showErrorDialog(this@SelectContactActivity, ex!!.message ?: "")
                return
            }

            // The returned detail is not used here; rebinding reads the picture state again
            // through getProfilePictureDetail.
            contactsRecyclerView.adapter?.notifyDataSetChanged()
        }
    }
}
