package dorbevik.com.available

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.provider.ContactsContract
import android.provider.Settings
import android.telephony.PhoneNumberUtils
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
import dorbevik.com.available.ServerDataModels.PhoneContactDetail
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.showErrorToast

class AddGroupMembersActivity : AppCompatActivity() {

    private var PERMISSIONS_REQUEST_READ_CONTACTS: Int = 20

    private lateinit var groupDetail: GroupDetail
    private var contactsList = mutableListOf<AddContactDetail>()
    var selectedContactsSet = mutableSetOf<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_group_members)

        groupDetail =
            intent.getParcelableExtra<Parcelable>("group") as GroupDetail

        findViewById<RecyclerView>(R.id.membersRecyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.membersRecyclerView).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.membersRecyclerView).adapter = MembersTableAdapter()

        findViewById<ImageButton>(R.id.backButton)
            .setOnClickListener {

                this.finish()
            }

        findViewById<Button>(R.id.addButton)
            .setOnClickListener {

                AddNewMembersTask().execute()
            }

        requestAccess()
    }

    private fun requestAccess() {

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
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

                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupPhoneContactsList()
                } else {

                    showGoToSettingsDialog()
                }
            }
        }
    }

    private fun showGoToSettingsDialog() {

        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setMessage(getString(R.string.go_to_settings_screen))
        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getString(R.string.ok)
        ) { dialog, _ ->

            dialog.dismiss()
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

            val view = LayoutInflater.from(this@AddGroupMembersActivity.baseContext)
                .inflate(R.layout.layout_tag_contact_row, parent, false)
            return ViewHolder(view)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val rowView: View = itemView

            fun setData(contactDetail: AddContactDetail) {

                rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.VISIBLE

                rowView.findViewById<TextView>(R.id.userInitialsTV).text = ""

                rowView.findViewById<TextView>(R.id.userLocationTV).visibility = View.GONE

                rowView.findViewById<TextView>(R.id.userFullNameTV).text =
                    contactDetail.firstName + " " + contactDetail.lastName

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
                        this@MembersTableAdapter.notifyDataSetChanged()
                    }
                } else {

                    rowView.findViewById<ImageView>(R.id.checkMarkImageView).visibility = View.GONE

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

                val profilePictureDetail =
                    AvailableDataModel.getProfilePictureDetail(contactDetail.contactUserId)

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

                    profilePictureDetail?.pictureStatus = PictureStatus.LOADING

                    ProfileImagesTask().execute(contactDetail.contactUserId)
                }
            }
        }
    }

    private inner class GetMembersToAddTask :
        AsyncTask<Void, Void, List<AddContactDetail>?>() {

        private var ex: Exception? = null

        private val namesMap = mutableMapOf<String, Pair<String, String>>()
        private val phoneNumbersMap = mutableMapOf<String, String>()
        private val emailAddressesMap = mutableMapOf<String, String>()

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): List<AddContactDetail>? {

            return try {

                val userContacts = retrieveAllUserContacts()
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

        private fun retrieveAllUserContacts(): Array<PhoneContactDetail> {

            getAllFullNames()

            getAllPhoneNumbers()

            getAllEmailAddresses()

            val phoneContactDetailsList = mutableListOf<PhoneContactDetail>()

            val projection = arrayOf(ContactsContract.Contacts._ID)

            val cursor: Cursor? = this@AddGroupMembersActivity.contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                projection,
                ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0",
                null,
                null
            )

            cursor?.let {

                val contactIdIndex = it.getColumnIndex(ContactsContract.Contacts._ID)

                val textFinder = "[a-zA-Z]".toRegex()

                while (it.moveToNext()) {

                    val contactId = it.getString(contactIdIndex)

                    val nameRecord = namesMap[contactId] ?: continue

                    val firstName = nameRecord.first
                    val lastName = nameRecord.second
                    val phoneNumber = phoneNumbersMap[contactId] ?: ""
                    val emailAddress = emailAddressesMap[contactId]

                    //
                    // Reject contacts without a phone number or without letters in the name
                    //
                    if (phoneNumber.isEmpty()
                        ||
                        textFinder.find(firstName + lastName) == null
                        ||
                        (firstName.isBlank() && lastName.isBlank())
                    ) {
                        continue
                    }

                    //
                    // Collect the User Contact details
                    //
                    phoneContactDetailsList.add(
                        PhoneContactDetail(
                            firstName,
                            lastName,
                            phoneNumber,
                            emailAddress
                        )
                    )
                }

                //
                // Close the cursor
                //
                it.close()
            }

            return phoneContactDetailsList.toTypedArray()
        }

        private fun getAllFullNames() {

            val contactIdKey = ContactsContract.Data.CONTACT_ID
            val givenNameKey = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
            val middleNameKey = ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME
            val familyNameKey = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME
            val mimetype = ContactsContract.Data.MIMETYPE
            val projection =
                arrayOf(contactIdKey, givenNameKey, middleNameKey, familyNameKey)
            val namePart1Record = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            val selection = "$mimetype = ?"
            val selectionArgs = arrayOf(namePart1Record)
            val sortOrder = givenNameKey

            val cursor = this@AddGroupMembersActivity.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )

            cursor?.let {

                val contactIdIndex = it.getColumnIndex(contactIdKey)
                val givenNameKeyIndex = it.getColumnIndex(givenNameKey)
                val middleNameKeyIndex = it.getColumnIndex(middleNameKey)
                val familyNameKeyIndex = it.getColumnIndex(familyNameKey)

                while (it.moveToNext()) {

                    val contactId = it.getString(contactIdIndex)

                    val givenName = it.getString(givenNameKeyIndex) ?: ""

                    //
                    // Determine family name that should be used
                    //
                    var nameSuffix = ""

                    val nameMiddle = it.getString(middleNameKeyIndex)
                    val familyName = it.getString(familyNameKeyIndex)
                    if (familyName != null) {

                        nameSuffix = familyName
                    }
                    if (!nameMiddle.isNullOrEmpty()) {

                        nameSuffix = "$nameMiddle $nameSuffix"
                    }

                    namesMap[contactId] = Pair(givenName, nameSuffix)
                }
                it.close()
            }
        }

        private fun getAllPhoneNumbers() {

            val contact_Id = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
            val number = ContactsContract.CommonDataKinds.Phone.NUMBER
            val projection = arrayOf(contact_Id, number)
            val cursor = this@AddGroupMembersActivity.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                null
            )

            cursor?.let {

                val contactIdIndex = it.getColumnIndex(contact_Id)
                val numberIndex = it.getColumnIndex(number)

                while (it.moveToNext()) {

                    val currentId = it.getString(contactIdIndex)
                    val phoneNo = it.getString(numberIndex)

                    if (!this.phoneNumbersMap.containsKey(currentId)) {

                        this.phoneNumbersMap.put(
                            currentId,
                            PhoneNumberUtils.normalizeNumber(phoneNo)
                        )
                    }
                }
                it.close()
            }
        }

        private fun getAllEmailAddresses() {

            val contact_Id = ContactsContract.CommonDataKinds.Email.CONTACT_ID
            val address = ContactsContract.CommonDataKinds.Email.DATA
            val projection = arrayOf(contact_Id, address)
            val cursor = this@AddGroupMembersActivity.contentResolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projection,
                null,
                null,
                null
            )

            cursor?.let {

                val contactIdIndex = it.getColumnIndex(contact_Id)
                val addressIndex = it.getColumnIndex(address)

                while (it.moveToNext()) {

                    val currentId = it.getString(contactIdIndex)
                    val emailAddress = it.getString(addressIndex)

                    this.emailAddressesMap[currentId] = emailAddress
                }
                it.close()
            }
        }

        override fun onPostExecute(rawList: List<AddContactDetail>?) {

            val view = this@AddGroupMembersActivity
                .findViewById<FrameLayout>(R.id.busyView) ?: return

            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            ex?.let {

                showErrorDialog(this@AddGroupMembersActivity, it.message ?: "")

                return
            }

            contactsList.clear()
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

        override fun doInBackground(vararg params: Long?): PictureDetail? {

            return try {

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

                showErrorDialog(this@AddGroupMembersActivity, it.message ?: "")

                return
            }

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

            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            ex?.let {

                showErrorToast(this@AddGroupMembersActivity, it.message ?: "")

                return
            }

            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
