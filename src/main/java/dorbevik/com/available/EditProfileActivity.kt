/*
 * Lets a user fill in or edit a profile: name, email, location, years of experience, bio, a resume
 * link, two sets of hashtags and a round photo. The "HandleNewUser" intent extra picks the mode.
 * New users start with a blank form and save through CreateNewUserTask. Existing users get their
 * form filled by UserDetailTask and ProfilePictureTask and save through UpdateUserProfileTask.
 * Hashtag choices and the cropped photo come back through onActivityResult and are kept in fields
 * until save, which validates the whole form first. Every server call runs in an AsyncTask that
 * stores any exception and reports it in onPostExecute on the UI thread.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.util.regex.Pattern

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.HashtagDetail
import dorbevik.com.available.ServerDataModels.UserDetail
import dorbevik.com.available.Utility.getBase64StringForBitmap
import dorbevik.com.available.Utility.getPixelForDp
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.showErrorToast

/**
 * Server calls go through the data model object, always on the AsyncTask background thread. Views
 * are updated only in onPreExecute and onPostExecute.
 */
class EditProfileActivity : AppCompatActivity() {

    /**
     * This code and the next one only tell onActivityResult which hashtag editor returned. Each
     * must differ from the other and from the cropper's request code.
     */
    private val REQUEST_CODE_ENTER_OCCUPATION_HASHTAGS_ACTIVITY = 231
    private val REQUEST_CODE_ENTER_SKILL_SETS_HASHTAGS_ACTIVITY = 232
    /**
     * Used as the resume field's starting text. A field holding only this text is treated as
     * empty, both when validating and when loading a profile whose resume is blank.
     */
    private val RESUME_PREFIX = "http://"

    /**
     * Read from the intent in onCreate. Chooses create or update on save, and whether back
     * navigation is blocked.
     */
    var handleNewUser = false
    /**
     * Null means no tags chosen, and validation then rejects the save. An empty result from the
     * editor is also stored as null, so a stored list always has at least one tag.
     */
    private var enteredOccupationHashtags: List<String>? = null
    private var enteredSkillsetHashtags: List<String>? = null
    /**
     * Suggestion lists for the hashtag editor. They stay empty until
     * OccupationSkillSetsHashtagsTask fills them from its background thread, so a button tapped
     * before that passes an empty list.
     */
    private var occupationHashtagSearchList: List<HashtagDetail> = emptyList()
    private var skillsetsHashtagSearchList: List<HashtagDetail> = emptyList()
    /**
     * Base64 text of the cropped 100 dp thumbnail. It stays null until a crop succeeds, and the
     * save tasks upload a picture only when it is non-null, so an unchanged photo is never
     * re-sent.
     */
    var updateUserImage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        handleNewUser = intent.getBooleanExtra("HandleNewUser", false)

        // A new user has no profile to load, so the fields are set up locally and no load tasks
        // run. The "+" is added for display only, and save strips it again.
        if (handleNewUser) {
            val backButton: ImageButton = findViewById(R.id.backButton)
            backButton.visibility = View.INVISIBLE
            val phoneNumberTextView: TextView = findViewById(R.id.phoneNumberTextView)
            phoneNumberTextView.text = "+" + intent.getStringExtra("PhoneNo")

            val resumePortfolioEditText: EditText = findViewById(R.id.resumePortfolioEditText)
            resumePortfolioEditText.setText(RESUME_PREFIX)

            val firstNameEditText: EditText = findViewById(R.id.firstNameEditText)
            firstNameEditText.requestFocus()

        } else {
            // Both tasks start here, and the hashtag list task starts after initListeners. All
            // onPreExecute calls run at once on the UI thread, so the busy overlay is shown before
            // any loading begins.
            UserDetailTask().execute()
            ProfilePictureTask().execute()
        }
        initListeners()
        OccupationSkillSetsHashtagsTask().execute()
    }

    override fun onBackPressed() {
        // Back is ignored for new users, who must save to leave. The on-screen back button is
        // hidden in that mode as well.
        if (!handleNewUser) {
            super.onBackPressed()
        }
    }

    private fun initListeners() {
        val saveButton: Button = findViewById(R.id.saveButton)
        saveButton.setOnClickListener {
            onSaveButtonPressed()
        }

        val backButton: ImageButton = findViewById(R.id.backButton)
        backButton.setOnClickListener {
            finish()
        }

        // The image and the change-photo button both open the same cropper.
        val userImageView = findViewById<ImageView>(R.id.userImageView)
        userImageView.setOnClickListener {
            onUpdateUserImagePressed()
        }

        val changePhotoButton: Button = findViewById(R.id.changePhotoButton)
        changePhotoButton.setOnClickListener {
            onUpdateUserImagePressed()
        }

        val occupationTagsButton: Button = findViewById(R.id.occupationTagsButton)
        occupationTagsButton.setOnClickListener {
            // The editor gets a cap of 10 tags, the suggestion list copied into an ArrayList at
            // tap time, and the current tags when there are any, so it opens with them already
            // filled in.
            val enterHashtagsActivityIntent = Intent(this, EnterHashtagsActivity::class.java)
            enterHashtagsActivityIntent.putExtra("maximumTags", 10)
            enterHashtagsActivityIntent.putParcelableArrayListExtra("hashtagSearchList", ArrayList(occupationHashtagSearchList))
            enteredOccupationHashtags?.let {
                enterHashtagsActivityIntent.putExtra("hashtags", it.toTypedArray())
            }
            startActivityForResult(enterHashtagsActivityIntent, REQUEST_CODE_ENTER_OCCUPATION_HASHTAGS_ACTIVITY)
        }

        val skillSetsTagsButton: Button = findViewById(R.id.skillSetsTagsButton)
        skillSetsTagsButton.setOnClickListener {
            val enterHashtagsActivityIntent = Intent(this, EnterHashtagsActivity::class.java)
            enterHashtagsActivityIntent.putExtra("maximumTags", 10)
            enterHashtagsActivityIntent.putParcelableArrayListExtra("hashtagSearchList", ArrayList(skillsetsHashtagSearchList))
            enteredSkillsetHashtags?.let {
                enterHashtagsActivityIntent.putExtra("hashtags", it.toTypedArray())
            }
            startActivityForResult(enterHashtagsActivityIntent, REQUEST_CODE_ENTER_SKILL_SETS_HASHTAGS_ACTIVITY)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Every branch checks resultCode, so a cancelled child activity leaves the current state
        // as it was.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(intent)
            if (resultCode == Activity.RESULT_OK) {
                // The picked image is loaded in full, then extractThumbnail scales and
                // center-crops it to a square of 100 dp in pixels. The same thumbnail is shown as
                // a circle and encoded for upload, so what is sent matches what is shown.
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, result.uri)
                val pixels = getPixelForDp(100, resources)
                val thumbImage = ThumbnailUtils.extractThumbnail(bitmap, pixels,pixels)

                val drawable = RoundedBitmapDrawableFactory.create(resources, thumbImage)
                drawable.isCircular = true
                val userImageView = findViewById<ImageView>(R.id.userImageView)
                userImageView.setImageDrawable(drawable)

                updateUserImage = getBase64StringForBitmap(thumbImage)

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                val errorMessage = error.localizedMessage
                showErrorToast(this, errorMessage)
            }

        } else if (requestCode == REQUEST_CODE_ENTER_OCCUPATION_HASHTAGS_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                intent?.let {
                    val hashtags = it.getStringArrayExtra("hashtags")
                    // A non-empty result is copied into a mutable list, and the button label shows
                    // the tags joined by spaces, e.g. ["kotlin","android"] becomes "kotlin
                    // android". An empty result clears the field and brings back the placeholder
                    // label.
                    if (hashtags.isNotEmpty()) {
                        this.enteredOccupationHashtags = hashtags.toMutableList()
                        val occupationTagsButton = findViewById<Button>(R.id.occupationTagsButton)
                        occupationTagsButton.text = hashtags.joinToString(" ")
                    } else {
                        this.enteredOccupationHashtags = null
                        val occupationTagsButton = findViewById<Button>(R.id.occupationTagsButton)
                        occupationTagsButton.text = getString(R.string.edit_group_enter_tags)
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_ENTER_SKILL_SETS_HASHTAGS_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                intent?.let {
                    val hashtags = it.getStringArrayExtra("hashtags")
                    if (hashtags.isNotEmpty()) {
                        this.enteredSkillsetHashtags = hashtags.toMutableList()
                        val skillSetsTagsButton = findViewById<Button>(R.id.skillSetsTagsButton)
                        skillSetsTagsButton.text = hashtags.joinToString(" ")
                    } else {
                        this.enteredSkillsetHashtags = null
                        val skillSetsTagsButton = findViewById<Button>(R.id.skillSetsTagsButton)
                        skillSetsTagsButton.text = getString(R.string.edit_group_enter_tags)
                    }

                    // For a new user, finishing the skill set tags moves on to the location field
                    // and forces the keyboard open, which guides them through the form.
                    if (handleNewUser) {
                        val locationEditText = findViewById<EditText>(R.id.locationEditText)
                        locationEditText.requestFocus()
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                    }
                }
            }
        }
    }

    /**
     * A fixed 1:1 ratio with an oval crop shape gives a circle. The result comes back to
     * onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private fun onUpdateUserImagePressed() {
        CropImage.activity()
            .setGuidelines(CropImageView.Guidelines.ON)
            .setFixAspectRatio(true)
            .setCropShape(CropImageView.CropShape.OVAL)
            .setAspectRatio(1,1)
            .start(this)
    }

    private fun onSaveButtonPressed() {
        // Nothing is built or sent unless every check passes, and the checks stop at the first
        // failure.
        if (allUserDetailsFieldsValid()) {
            val userDetail = UserDetail()

            val firstName: EditText = findViewById(R.id.firstNameEditText)
            userDetail.firstName = firstName.text.toString()
            val lastName: EditText = findViewById(R.id.lastNameEditText)
            userDetail.lastName = lastName.text.toString()
            val email: EditText = findViewById(R.id.emailEditText)
            userDetail.email = email.text.toString()
            val location: EditText = findViewById(R.id.locationEditText)
            userDetail.location = location.text.toString()
            // Occupation is always sent as an empty string. Occupation is expressed only through
            // the hashtags.
            userDetail.occupation = ""
            val yearsOfExp: EditText = findViewById(R.id.yearsOfExpEditText)
            userDetail.yearsOfExperience = yearsOfExp.text.toString()
            val bio: EditText = findViewById(R.id.bioEditText)
            userDetail.bio = bio.text.toString()
            val resume: EditText = findViewById(R.id.resumePortfolioEditText)
            userDetail.resume = resume.text.toString()
            userDetail.occupationHashtags = enteredOccupationHashtags
            userDetail.skillsetsHashtags = enteredSkillsetHashtags

            if (handleNewUser) {
                // Only the digits are kept from the displayed number, e.g. "+12 345" becomes
                // "12345". This removes the "+" added in onCreate.
                val phoneNo = findViewById<TextView>(R.id.phoneNumberTextView).text.toString().filter { it.isDigit() }
                userDetail.phoneNo = phoneNo
                CreateNewUserTask(userDetail, updateUserImage).execute()
            } else {
                UpdateUserProfileTask(userDetail, updateUserImage).execute()
            }
        }
    }

    /**
     * The checks run in order and stop at the first failing field, so only one error shows at a
     * time. This method can also change the resume field, clearing it when it holds only the
     * prefix.
     */
    private fun allUserDetailsFieldsValid(): Boolean {
        val firstName = findViewById<EditText>(R.id.firstNameEditText)
        val lastName = findViewById<EditText>(R.id.lastNameEditText)
        val email = findViewById<EditText>(R.id.emailEditText)
        val yearsOfExp = findViewById<EditText>(R.id.yearsOfExpEditText)
        val resume = findViewById<EditText>(R.id.resumePortfolioEditText)

        if (TextUtils.isEmpty(firstName.text)) {
            firstName.error = "Please enter first name."
            return false
        }
        if (TextUtils.isEmpty(lastName.text)) {
            lastName.error = "Please enter last name."
            return false
        }
        // An email only needs to be non-empty and contain "@", so "a@b" passes.
        if (TextUtils.isEmpty(email.text) || !(email.text.contains("@"))) {
            email.error = "Please enter a valid email address."
            return false
        }
        // Hashtags have no text field, so the error is set on the button and also shown in a
        // dialog.
        if (enteredOccupationHashtags.isNullOrEmpty()) {
            val occupationTagButton = findViewById<Button>(R.id.occupationTagsButton)
            occupationTagButton.error = "Please enter occupation hashtags."
            showErrorDialog(this, "Please enter occupation hashtags.")
            return false
        }
        if (enteredSkillsetHashtags.isNullOrEmpty()) {
            val skillSetTagButton = findViewById<Button>(R.id.skillSetsTagsButton)
            skillSetTagButton.error = "Please enter skill sets hashtags."
            showErrorDialog(this, "Please enter skill sets hashtags.")
            return false
        }
        // Years of experience may be left empty. Otherwise it must parse as an Int: "5" passes,
        // while "5.5" and "five" fail.
        if (!TextUtils.isEmpty(yearsOfExp.text.toString()) && yearsOfExp.text.toString().toIntOrNull() == null) {
            yearsOfExp.error = "Please enter valid numeric value for years of experience."
            return false
        }
        // A resume field holding only the prefix counts as empty
        if (resume.text.toString().equals(RESUME_PREFIX, true)) {
            // Clearing the field here changes what onSaveButtonPressed reads next, so the
            // prefix-only value is saved as an empty resume.
            resume.setText("")
        }
        if (!TextUtils.isEmpty(resume.text.toString())) {
            val pattern = Pattern.compile("(http:\\/\\/|https:\\/\\/)?(www.)?([a-zA-Z0-9]+).[a-zA-Z0-9]*.[a-z]{3}.?([a-z]+)?")
            if (!pattern.matcher(resume.text.toString()).find()) {
                resume.error = "Please enter a valid URL starting with http:// or https://"
                return false
            }
        }
        return true
    }

    private inner class UserDetailTask : AsyncTask<Void, Void, UserDetail?>() {

        /**
         * Written on the background thread and read in onPostExecute. AsyncTask makes the write
         * visible there. When it is set, the view is left unfilled.
         */
        private var ex: Exception? = null

        override fun onPreExecute() {
            val busyView: FrameLayout = findViewById(R.id.busyView)
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): UserDetail? {
            var userDetails: UserDetail? = null
            try {
                userDetails = AvailableDataModel.getUserDetails()
            } catch (e: Exception) {
                ex = e
            }
            return userDetails
        }

        /**
         * The overlay is hidden first, so it goes away whether or not loading failed.
         */
        override fun onPostExecute(userDetail: UserDetail?) {
            val busyView: FrameLayout = findViewById(R.id.busyView)
            busyView.visibility = View.GONE

            ex?.let {
                val message = it.message ?: ""
                showErrorDialog(this@EditProfileActivity, message)
            } ?: run {
                userDetail?.let {
                    val firstName: EditText = findViewById(R.id.firstNameEditText)
                    firstName.setText(it.firstName)
                    val lastName: EditText = findViewById(R.id.lastNameEditText)
                    lastName.setText(it.lastName)
                    val phoneNo: TextView = findViewById(R.id.phoneNumberTextView)
                    phoneNo.text = it.phoneNo
                    val email: EditText = findViewById(R.id.emailEditText)
                    email.setText(it.email)
                    val location: EditText = findViewById(R.id.locationEditText)
                    location.setText(it.location)
                    val yearsOfExp: EditText = findViewById(R.id.yearsOfExpEditText)
                    yearsOfExp.setText(it.yearsOfExperience)
                    val bio: EditText = findViewById(R.id.bioEditText)
                    bio.setText(it.bio)

                    // Hashtag buttons are relabelled only for non-empty lists, and otherwise keep
                    // their layout placeholder. The fields below still copy the lists so
                    // validation sees what was loaded.
                    it.occupationHashtags?.let { hashtags ->
                        if (hashtags.isNotEmpty()) {
                            val occupationTagsButton = findViewById<Button>(R.id.occupationTagsButton)
                            occupationTagsButton.text = hashtags.joinToString(" ")
                        }
                    }
                    it.skillsetsHashtags?.let { hashtags ->
                        if (hashtags.isNotEmpty()) {
                            val skillSetsTagsButton = findViewById<Button>(R.id.skillSetsTagsButton)
                            skillSetsTagsButton.text = hashtags.joinToString(" ")
                        }
                    }

                    enteredOccupationHashtags = it.occupationHashtags?.toMutableList()
                    enteredSkillsetHashtags = it.skillsetsHashtags?.toMutableList()

                }

                // This block runs whenever there was no exception, even if userDetail is null. A
                // null detail or a blank resume gives the prefix, so the field always starts with
                // text.
                var resumeText: String? = null
                if (userDetail?.resume.isNullOrBlank()) {
                    resumeText = RESUME_PREFIX
                } else {
                    userDetail?.let {
                        resumeText = it.resume
                    }
                }
                val resume: EditText = findViewById(R.id.resumePortfolioEditText)
                resume.setText(resumeText)
            }
        }
    }

    /**
     * Loads the current photo as a pair of nullable strings. When the first is set it is
     * Base64-decoded and shown as a circle. When only the second is set, a plain 100x100 circle in
     * the image background color is shown. When both are null, the image is left as it is.
     */
    private inner class ProfilePictureTask : AsyncTask<Void, Void, Pair<String?, String?>?>() {

        private var ex: Exception? = null

        /**
         * Does nothing, so no busy overlay is shown while the picture loads.
         */
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Void?): Pair<String?, String?>? {
            var profilePictureData: Pair<String?, String?>? = null
            try {
                profilePictureData = AvailableDataModel.getProfilePictureData()
            } catch (e: Exception) {
                ex = e
            }
            return profilePictureData
        }

        override fun onPostExecute(pictureData: Pair<String?, String?>?) {
            ex?.let {
                val message = it.message ?: ""
                showErrorDialog(this@EditProfileActivity, message)
            } ?: run {
                if (pictureData?.first != null) {
                    val decodedString: ByteArray = Base64.decode(pictureData.first, Base64.DEFAULT)
                    val decodedBitmap: Bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                    val drawable = RoundedBitmapDrawableFactory.create(resources, decodedBitmap)
                    drawable.isCircular = true
                    val userImageView = findViewById<ImageView>(R.id.userImageView)
                    userImageView.setImageDrawable(drawable)
                } else if (pictureData?.second != null) {
                    val bitmap: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    canvas.drawColor(ResourcesCompat.getColor(resources, R.color.colorImageBackground, null))
                    val drawable = RoundedBitmapDrawableFactory.create(resources, bitmap)
                    drawable.isCircular = true
                    val userImageView = findViewById<ImageView>(R.id.userImageView)
                    userImageView.setImageDrawable(drawable)
                }

            }
        }
    }

    /**
     * Sends the profile details first and then the picture, if one was cropped. If the detail
     * update throws, the picture is not sent.
     */
    private inner class UpdateUserProfileTask(val userDetail: UserDetail, val updateUserImage: String?) : AsyncTask<Void, Void, Unit>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            val busyView: FrameLayout = findViewById(R.id.busyView)
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?) {
            try {
                AvailableDataModel.updateUserDetails(userDetail)
                updateUserImage?.let {
                    AvailableDataModel.saveProfilePicture(it)
                }
            } catch (e: Exception) {
                ex = e
            }
        }

        override fun onPostExecute(result: Unit) {
            val busyView: FrameLayout = findViewById(R.id.busyView)
            busyView.visibility = View.GONE

            ex?.let {
                val message = it.message ?: ""
                showErrorDialog(this@EditProfileActivity, message)
            } ?: run {
                // The activity closes only on success. On failure it stays open with the user's
                // edits, so they can try again.
                finish()
            }
        }

    }

    /**
     * Creates the account and then uploads the picture if one was cropped. The hashtags are read
     * from the activity fields when this runs in the background, not from userDetail. Both hold
     * the same lists set at save time.
     */
    private inner class CreateNewUserTask(val userDetail: UserDetail, val updateUserImage: String?) : AsyncTask<Void, Void, Unit>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            val busyView: FrameLayout = findViewById(R.id.busyView)
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?) {
            try {
                AvailableDataModel.createNewUser(
                    userDetail.firstName,
                    userDetail.lastName,
                    userDetail.phoneNo,
                    userDetail.email,
                    userDetail.location,
                    userDetail.yearsOfExperience,
                    userDetail.bio,
                    userDetail.resume,
                    enteredOccupationHashtags,
                    enteredSkillsetHashtags)
                updateUserImage?.let {
                    AvailableDataModel.saveProfilePicture(it)
                }
            } catch (e: Exception) {
                ex = e
            }
        }

        override fun onPostExecute(result: Unit) {
            val busyView: FrameLayout = findViewById(R.id.busyView)
            busyView.visibility = View.GONE

            ex?.let {
                val message = it.message ?: ""
                showErrorDialog(this@EditProfileActivity, message)
            } ?: run {
                // The activity is closed only after the account exists, since back is blocked for
                // new users.
                finish()
            }
        }

    }

    /**
     * Fills both suggestion lists, which the hashtag buttons copy into the editor's intent. If the
     * first call throws, the second is skipped and both lists keep their earlier values.
     */
    private inner class OccupationSkillSetsHashtagsTask() : AsyncTask<Void, Void, Unit>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            val busyView: FrameLayout = findViewById(R.id.busyView)
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?) {
            try {
                occupationHashtagSearchList = AvailableDataModel.getUserOccupationHashtags().toList()
                skillsetsHashtagSearchList = AvailableDataModel.getUserSkillsetsHashtags().toList()
            } catch (e: Exception) {
                ex = e
            }
        }

        override fun onPostExecute(result: Unit?) {
            // If the overlay view cannot be found, this returns early and no error dialog is
            // shown.
            val busyView = findViewById<FrameLayout>(R.id.busyView) ?: return
            busyView.visibility = View.INVISIBLE

            ex?.let {
                val message = it.message ?: ""
                showErrorDialog(this@EditProfileActivity, message)
            }
        }

    }
}
