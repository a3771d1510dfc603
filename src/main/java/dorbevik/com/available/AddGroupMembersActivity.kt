/*
 * Lets the user pick phone contacts to add to the group passed in the launching intent under
 * "group". After wiring the list and buttons, it checks the READ_CONTACTS permission. Once access
 * is granted, GetMembersToAddTask reads the phone book in the background, asks AvailableDataModel
 * which contacts may be added, and fills contactsList for MembersTableAdapter. Tapping rows
 * toggles ids in selectedContactsSet, which also enables or disables the add button. Rows whose
 * picture is missing or unloaded start ProfileImagesTask, and AddNewMembersTask sends the
 * selection and closes with RESULT_OK on success.
 */
package dorbevik.com.available

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.GroupDetail
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.showErrorToast

class AddGroupMembersActivity : AppCompatActivity() {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private var PERMISSIONS_REQUEST_READ_CONTACTS: Int = 20

    private lateinit var groupDetail: GroupDetail
    /**
     * Backing list for MembersTableAdapter; it is replaced only in
     * GetMembersToAddTask.onPostExecute, on the main thread.
     */
    private var contactsList = mutableListOf<AddContactDetail>()
    /**
     * Holds the contactUserId values chosen so far, so selecting the same contact twice keeps one
     * entry; row binding and AddNewMembersTask both read it.
     */
    var selectedContactsSet = mutableSetOf<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_group_members)

        // If the extra is missing or has another type, this cast throws and the activity fails to
        // start.
        groupDetail =
            intent.getParcelableExtra<Parcelable>("group") as GroupDetail

        findViewById<RecyclerView>(R.id.membersRecyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.membersRecyclerView).layoutManager =
            LinearLayoutManager(this)
        // The adapter starts empty and shows rows only after GetMembersToAddTask fills
        // contactsList.
        findViewById<RecyclerView>(R.id.membersRecyclerView).adapter = MembersTableAdapter()

        findViewById<ImageButton>(R.id.backButton)
            .setOnClickListener {

                this.finish()
            }

        findViewById<Button>(R.id.addButton)
            .setOnClickListener {

                // Sends whatever selectedContactsSet holds at the moment of the tap.
                AddNewMembersTask().execute()
            }

        // Contacts are loaded only through requestAccess, so nothing is read before permission is
        // confirmed.
        requestAccess()
    }

    private fun requestAccess() {

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The user's answer arrives asynchronously in onRequestPermissionsResult, which
            // continues the flow.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_CONTACTS),
                PERMISSIONS_REQUEST_READ_CONTACTS
            )
        } else if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_DENIED
        ) {
            showGoToSettingsDialog()
        } else {
            setupPhoneContactsList()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {

        when (requestCode) {

            PERMISSIONS_REQUEST_READ_CONTACTS -> {

                // An empty result array means the request was interrupted, and that case is
                // handled like a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupPhoneContactsList()
                } else {

                    showGoToSettingsDialog()
                }
            }
        }
    }

    /**
     * Offered after a refusal so the user can grant the permission by hand; cancelling leaves the
     * list empty.
     */
    private fun showGoToSettingsDialog() {

        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setMessage(getString(R.string.go_to_settings_screen))
        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getString(R.string.ok)
        ) { dialog, _ ->

            dialog.dismiss()
            // Opens the general system settings screen, not a page for this app.
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
        alertDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(R.string.cancel)
        ) { dialog, _ ->

            dialog.dismiss()
        }
        alertDialog.show()
    }

    private fun setupPhoneContactsList() {

        GetMembersToAddTask().execute()
    }

    inner class MembersTableAdapter : RecyclerView.Adapter<MembersTableAdapter.ViewHolder>() {

        override fun getItemCount(): Int = contactsList.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            holder.setData(contactsList[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            // Passing false leaves attaching the row to RecyclerView, while parent still supplies
            // the layout params.
            val view = LayoutInflater.from(this@AddGroupMembersActivity.baseContext)
                .inflate(R.layout.layout_tag_contact_row, parent, false)
            return ViewHolder(view)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val rowView: View = itemView

            /**
             * Rows are recycled, so every bind resets the loading label, initials, location and
             * checkmark, and replaces the click listener.
             */
            fun setData(contactDetail: AddContactDetail) {

                rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.VISIBLE

                rowView.findViewById<TextView>(R.id.userInitialsTV).text = ""

                rowView.findViewById<TextView>(R.id.userLocationTV).visibility = View.GONE

                rowView.findViewById<TextView>(R.id.userFullNameTV).text =
                    contactDetail.firstName + " " + contactDetail.lastName

                // A selected row shows the checkmark, and tapping it deselects; removing the last
                // id disables the add button.
                if (selectedContactsSet.contains(contactDetail.contactUserId)) {

                    rowView.findViewById<ImageView>(R.id.checkMarkImageView).visibility = View.VISIBLE

                    rowView.setOnClickListener {

                        selectedContactsSet.remove(contactDetail.contactUserId)

                        if (selectedContactsSet.isEmpty()) {

                            findViewById<Button>(R.id.addButton).isEnabled = false

                            findViewById<Button>(R.id.addButton).setTextColor(
                                resources.getColor(
                                    R.color.colorImageBackground
                                )
                            )
                        }
                        // Rebinding every row swaps this row's checkmark and listener to the
                        // opposite state.
                        this@MembersTableAdapter.notifyDataSetChanged()
                    }
                } else {

                    rowView.findViewById<ImageView>(R.id.checkMarkImageView).visibility = View.GONE

                    // An unselected row hides the checkmark; tapping it adds the id and enables
                    // the add button, which an empty selection left disabled.
                    rowView.setOnClickListener {

                        selectedContactsSet.add(contactDetail.contactUserId)
                        findViewById<Button>(R.id.addButton).isEnabled = true

                        findViewById<Button>(R.id.addButton).setTextColor(
                            resources.getColor(
                                R.color.colorPrimary
                            )
                        )

                        this@MembersTableAdapter.notifyDataSetChanged()
                    }
                }

                // Uses the cached picture state; the server is contacted only in the branch below.
                val profilePictureDetail =
                    AvailableDataModel.getProfilePictureDetail(contactDetail.contactUserId)

                // AVAILABLE and NOT_AVAILABLE are final states, so fromPictureDetail draws either
                // the image or the initials.
                if (profilePictureDetail != null &&
                    (
                            profilePictureDetail.pictureStatus == PictureStatus.AVAILABLE ||
                                    profilePictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE
                            )
                ) {

                    rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.INVISIBLE

                    val imageView = rowView.findViewById<ImageView>(R.id.userProfileImageView)
                    val initialsTextView = rowView.findViewById<TextView>(R.id.userInitialsTV)
                    fromPictureDetail(imageView, profilePictureDetail, initialsTextView)
                } else if (profilePictureDetail == null || profilePictureDetail.pictureStatus == PictureStatus.UNLOADED) {

                    // Marking the cached entry LOADING keeps later rebinds from starting another
                    // fetch for this contact.
                    profilePictureDetail?.pictureStatus = PictureStatus.LOADING

                    ProfileImagesTask().execute(contactDetail.contactUserId)
                }
            }
        }
    }

    private inner class GetMembersToAddTask :
        AsyncTask<Void, Void, List<AddContactDetail>?>() {

        /**
         * Set on the background thread and read in onPostExecute to choose between an error and a
         * result.
         */
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): List<AddContactDetail>? {

            return try {

                // The phone book is read off the main thread, then filtered against the group by
                // its id.
                val userContacts = PhoneBookReader(contentResolver).retrieveAllUserContacts()
                AvailableDataModel.getMembersToAdd(
                    groupDetail.groupId,
                    userContacts
                )
                    .toMutableList()
            } catch (ex: Exception) {

                this.ex = ex

                null
            }
        }

        override fun onPostExecute(rawList: List<AddContactDetail>?) {

            // Returns early when the busy view cannot be found, so the steps below are skipped.
            this@AddGroupMembersActivity
                .findViewById<FrameLayout>(R.id.busyView) ?: return

            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            ex?.let {

                // On failure the current list is left unchanged.
                showErrorDialog(this@AddGroupMembersActivity, it.message ?: "")

                return
            }

            contactsList.clear()
            // rawList is null only when an exception was caught, and that case returned above.
            contactsList.addAll(rawList!!)

            findViewById<RecyclerView>(R.id.membersRecyclerView).adapter
                ?.notifyDataSetChanged()
        }
    }

    private inner class ProfileImagesTask :
        AsyncTask<Long, Void, PictureDetail?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {

        }

        /**
         * params[0] is the contact id passed from setData.
         */
        override fun doInBackground(vararg params: Long?): PictureDetail? {

            return try {

                // The returned detail is not used directly; onPostExecute only triggers a rebind,
                // which reads the picture from AvailableDataModel again.
                AvailableDataModel.getProfilePictureDetailFromServer(params[0]!!)
            } catch (ex: Exception) {

                this.ex = ex

                null
            }
        }

        override fun onPostExecute(pictureDetail: PictureDetail?) {

            findViewById<RecyclerView>(R.id.membersRecyclerView)
                ?: return

            ex?.let {

                // Each failed fetch opens its own error dialog.
                showErrorDialog(this@AddGroupMembersActivity, it.message ?: "")

                return
            }

            // Rebinding every row lets the contact whose fetch just finished leave the loading
            // state.
            findViewById<RecyclerView>(R.id.membersRecyclerView).adapter
                ?.notifyDataSetChanged()
        }
    }

    private inner class AddNewMembersTask : AsyncTask<Void, Void, Unit?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {

            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Unit? {

            return try {

                // The selected ids are copied into an array before the call, together with the
                // group id.
                AvailableDataModel.addNewMembers(
                    selectedContactsSet.toTypedArray(),
                    groupDetail.groupId
                )
            } catch (ex: Exception) {

                this.ex = ex

                null
            }
        }

        override fun onPostExecute(contacts: Unit?) {

            // The busy view is hidden on both success and failure.
            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            ex?.let {

                // Failure is shown as a toast and the activity stays open, so the same selection
                // can be sent again.
                showErrorToast(this@AddGroupMembersActivity, it.message ?: "")

                return
            }

            val intent = Intent()
            // The result carries no data; the caller learns only that members were added.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
