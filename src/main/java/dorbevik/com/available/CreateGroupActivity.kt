/*
 * Runs the screen for creating a new group, or for editing the group passed in the "group" intent
 * extra, and gathers name, description, hashtags, group type, website, access code and a cropped
 * picture. onCreate starts loading the known hashtags in the background and sets up the access
 * code area; when editing, it also fills the fields and loads the picture from the cache or the
 * server. Hashtags and group type are picked in child screens, and their results come back through
 * onActivityResult into enteredHashtags and selectedGroupTypeId. Saving checks the fields, copies
 * them into a GroupDetail and hands it, with any new base64 thumbnail, to a background task that
 * creates or updates the group. Each background task shows busyView while it runs and shows an
 * error dialog when it fails.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_create_group.*

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.GroupDetail
import dorbevik.com.available.ServerDataModels.HashtagDetail
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.getBase64StringForBitmap
import dorbevik.com.available.Utility.getPixelForDp
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.showErrorToast

class CreateGroupActivity : AppCompatActivity() {
    /**
     * These two request codes tell the child screens apart in onActivityResult. Crop results
     * arrive under CropImage's own request code instead.
     */
    private val REQUEST_CODE_ENTER_HASHTAGS_ACTIVITY = 497
    private val REQUEST_CODE_GROUP_TYPE_ACTIVITY = 498
    /**
     * -1 means no type has been chosen, and validation rejects any value below 1. The button shows
     * 1 as PUBLIC and any other value as PRIVATE, and 2 is the type that shows the access code
     * area.
     */
    private var selectedGroupTypeId = -1
    /**
     * This prefix is prefilled into the website field for a new group. Validation blanks the field
     * when it holds only this prefix, ignoring case.
     */
    private val WEBSITE_PREFIX = "http://"
    /**
     * Holds the base64 thumbnail from the latest successful crop. While it is null, saving leaves
     * the group's picture unchanged.
     */
    var updatedGroupImage: String? = null
    /**
     * Null puts the screen in create mode. In edit mode this object is changed in place by save
     * before it is sent.
     */
    var groupDetail: GroupDetail? = null
    /**
     * Null or empty means no tags. It is set from the edited group or from the result of
     * EnterHashtagsActivity, and save requires at least one tag.
     */
    var enteredHashtags: MutableList<String>? = null
    /**
     * Filled by GroupHashtagsTask. It stays empty if that task fails or has not finished when the
     * tags screen is opened.
     */
    var hashtagSearchList: List<HashtagDetail> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_group)

        // A missing extra gives null, which selects create mode for the rest of the screen.
        groupDetail = intent.getParcelableExtra<GroupDetail>("group")

        setListeners()

        // Runs concurrently with the field setup below, and its result is applied later on the UI
        // thread.
        GroupHashtagsTask().execute()
        initAccessCode()

        if (groupDetail == null) {
            // The keyboard is forced visible only when the name field actually took focus.
            if (groupNameEditText.requestFocus())
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

            groupWebsiteEditText.setText(WEBSITE_PREFIX)
            // INVISIBLE hides the button but keeps its space in the layout, since a new group has
            // nothing to delete.
            deleteGroupButton.visibility = View.INVISIBLE
        } else {
            loadGroupPicture()

            titleTextView.text = "Edit Group"

            groupDetail?.let {
                groupNameEditText.setText(it.name)
                groupDescriptionEditText.setText(it.description)
                // Shows the tags joined by spaces, so ["run", "bike"] reads "run bike".
                enterTagsButton.text = it.hashtags.joinToString(" ")
                groupWebsiteEditText.setText(it.websiteUrl)

                enteredHashtags = it.hashtags.toMutableList()
                // The stored type decides the button label and is sent back on save unless the
                // user picks another type.
                selectedGroupTypeId = it.groupTypeId

                setGroupTypeBtnText()
            }
        }
    }

    private fun initAccessCode() {
        // Access codes only apply to private groups (type 2)
        val showAccessCode = (groupDetail != null && groupDetail?.groupTypeId?.equals(2) == true)
        accessCodeLinearLayout.visibility = if (showAccessCode) View.VISIBLE else View.GONE
        accessCodeSeparatorLine.visibility = if (showAccessCode) View.VISIBLE else View.GONE
        // The delete button and the code text start hidden, and the block below reveals them only
        // for an existing code.
        accessCodeDeleteButton.visibility = View.GONE
        accessCodeTextView.visibility = View.GONE

        // Only a non-empty stored code is shown, and it swaps the generate button for the delete
        // button. With a null or empty code, the generate button's visibility is left as it was.
        if (groupDetail != null && (groupDetail?.groupTypeId?.equals(2) == true)) {
            groupDetail?.accessCode?.let {
                if (it.isNotEmpty()) {
                    accessCodeTextView.visibility = View.VISIBLE
                    accessCodeTextView.text = groupDetail?.accessCode
                    accessCodeGenerateButton.visibility = View.GONE
                    accessCodeDeleteButton.visibility = View.VISIBLE                }
            }
        }
    }

    private fun setListeners() {
        // Closing here sets no result, so the caller sees the default canceled result.
        backButton.setOnClickListener {
            finish()
        }

        saveButton.setOnClickListener {
            onSaveButtonPressed()
        }

        groupImageView.setOnClickListener {
            onUpdateGroupImagePressed()
        }

        changePhotoButton.setOnClickListener {
            onUpdateGroupImagePressed()
        }

        enterTagsButton.setOnClickListener {
            val enterHashtagsIntent = Intent(this, EnterHashtagsActivity::class.java)
            // The child screen receives a limit of 10 tags.
            enterHashtagsIntent.putExtra("maximumTags", 10)
            // putParcelableArrayListExtra needs an ArrayList, so the list is copied into one.
            enterHashtagsIntent.putParcelableArrayListExtra("hashtagSearchList", ArrayList(hashtagSearchList))
            // Current tags are passed so the child screen starts from them; with no tags, no extra
            // is sent.
            enteredHashtags?.let {
                enterHashtagsIntent.putExtra("hashtags", it.toTypedArray())
            }
            startActivityForResult(enterHashtagsIntent, REQUEST_CODE_ENTER_HASHTAGS_ACTIVITY)

        }

        enterGroupTypeButton.setOnClickListener {
            val enterGroupTypeIntent = Intent(this, SelectGroupTypeActivity::class.java)
            // Only a chosen type (above 0) is passed, so the child screen can preselect it.
            if (selectedGroupTypeId > 0) {
                enterGroupTypeIntent.putExtra("selectedGroupTypeId", selectedGroupTypeId)
            }
            startActivityForResult(enterGroupTypeIntent, REQUEST_CODE_GROUP_TYPE_ACTIVITY)
        }

        accessCodeGenerateButton.setOnClickListener { generateAccessCodePressed() }
        accessCodeDeleteButton.setOnClickListener { deleteAccessCodePressed() }

        deleteGroupButton.setOnClickListener {
            // Does nothing in create mode, where the button is also hidden.
            groupDetail?.let { gd ->
                val groupDetail = gd
                val alert = AlertDialog.Builder(this).create()
                alert.setMessage(getString(R.string.group_delete_confirm))
                alert.setTitle(getString(R.string.group_delete_title))
                alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.delete_group_btn_text), DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    val deleteGroupTask = DeleteGroupTask()
                    deleteGroupTask.execute(groupDetail.groupId);

                })
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                // Not cancelable, so the dialog closes only through its two buttons.
                alert.setCancelable(false)
                alert.show()
            }
        }
    }

    private fun loadGroupPicture() {
        // The !! relies on this being called only in edit mode, from the else branch of onCreate.
        val existingPictureDetail = AvailableDataModel.getGroupPictureDetail(groupDetail!!.groupId)

        // Use the cached picture if its status is already known, otherwise fetch it from the server
        if (existingPictureDetail != null && (
                            existingPictureDetail.pictureStatus == PictureStatus.AVAILABLE ||
                                    existingPictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE))
            // A NOT_AVAILABLE status goes through dealWithPictureDetail too, but it changes
            // nothing, so the image view keeps whatever it already shows.
            dealWithPictureDetail(existingPictureDetail)
        else
            GroupProfileImageTask().execute(groupDetail!!.groupId)
    }

    /**
     * Only an AVAILABLE status is decoded, from base64 to bytes to a bitmap. Any other status
     * leaves the view untouched.
     */
    private fun dealWithPictureDetail(picDetail: PictureDetail) {
        if (picDetail.pictureStatus == PictureStatus.AVAILABLE) {
            val imageData = Base64.decode(picDetail.base64ImageData, Base64.DEFAULT)
            val decodedImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
            groupImageView.setImageBitmap(decodedImage)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                val thumbImage: Bitmap
                val resultUri = result.uri
                // Loads the full cropped image from the Uri the crop screen returned.
                val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, resultUri)
                // The thumbnail is a square whose side is 100dp converted to pixels by
                // getPixelForDp.
                val thumbHeight = getPixelForDp(100, resources)
                // extractThumbnail scales and center-crops the bitmap to that exact square.
                thumbImage = ThumbnailUtils.extractThumbnail(bitmap, thumbHeight, thumbHeight)
                groupImageView.setImageBitmap(thumbImage)
                // The picture is only stored here; it is uploaded when save runs.
                updatedGroupImage = getBase64StringForBitmap(thumbImage)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                val message = error.getLocalizedMessage()
                showErrorToast(this, message)
            }
        } else if (requestCode == REQUEST_CODE_ENTER_HASHTAGS_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                data?.let {
                    val hashtags = it.getStringArrayExtra("hashtags")
                    // An empty array returned by the child screen clears the tags and restores the
                    // placeholder text.
                    if (!hashtags.isEmpty()) {
                        enteredHashtags = hashtags.toMutableList()
                        enterTagsButton.text = hashtags.joinToString(" ")
                    } else {
                        enteredHashtags = null
                        enterTagsButton.text = getString(R.string.edit_group_enter_tags)
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_GROUP_TYPE_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                data?.let {
                    // Falls back to 1 if the extra is missing.
                    selectedGroupTypeId = it.getIntExtra("selectedGroupTypeId", 1)
                    setGroupTypeBtnText()

                    // Any type change resets the access code area to its generate state, even when
                    // the group already had a code. A code shown before the change is cleared, so
                    // save does not send it.
                    val showAccessCode = selectedGroupTypeId == 2
                    accessCodeLinearLayout.visibility = if (showAccessCode) View.VISIBLE else View.GONE
                    accessCodeSeparatorLine.visibility = if (showAccessCode) View.VISIBLE else View.GONE
                    accessCodeGenerateButton.visibility = View.VISIBLE
                    accessCodeTextView.text = ""
                    accessCodeTextView.visibility = View.GONE
                    accessCodeDeleteButton.visibility = View.GONE

                    // For a new group, focus moves on to the website field after the type is
                    // picked.
                    if (groupDetail == null) {
                        groupWebsiteEditText.requestFocus()
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                    }
                }
            }
        }
    }

    private fun setGroupTypeBtnText() {
        enterGroupTypeButton.text = if (selectedGroupTypeId == 1) "PUBLIC" else "PRIVATE"
    }

    /**
     * busyView is shown here and hidden again inside each runOnUiThread block below.
     */
    private fun generateAccessCodePressed() {
        busyView.visibility = View.VISIBLE

        // AsyncTask.execute runs the block off the UI thread, so every view change is posted back
        // through runOnUiThread.
        AsyncTask.execute {
            try {
                val accessCode = AvailableDataModel.getGroupAccessCode()

                if (accessCode != null) {
                    runOnUiThread {
                        busyView.visibility = View.GONE
                        accessCodeTextView.text = accessCode
                        accessCodeTextView.visibility = View.VISIBLE
                        accessCodeGenerateButton.visibility = View.GONE
                        accessCodeDeleteButton.visibility = View.VISIBLE
                    }
                }
            } catch (ex: Exception) {
                runOnUiThread {
                    busyView.visibility = View.GONE
                    showErrorDialog(this, ex.message ?: "")
                }
            }
        }
    }

    /**
     * Only the screen changes here. The cleared text means save sends an empty access code.
     */
    private fun deleteAccessCodePressed() {
        accessCodeTextView.setText("")
        accessCodeTextView.visibility = View.GONE
        accessCodeGenerateButton.visibility = View.VISIBLE
        accessCodeDeleteButton.visibility = View.GONE
    }

    private fun onUpdateGroupImagePressed() {
        // Opens the cropper locked to a 1:1 rectangle, and its result returns through
        // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON)
                .setFixAspectRatio(true)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setAspectRatio(1, 1)
                .start(this)
    }

    private fun onSaveButtonPressed() {
        // True when creating, false when editing.
        val newOrExistingGroup = groupDetail == null

        if (allGroupDetailsFieldsValid()) {
            // A new group is built afresh on each attempt and not kept, so a save retried after a
            // failed create creates the group again.
            val detail = if (newOrExistingGroup) GroupDetail() else groupDetail

            detail?.let {
                it.name = groupNameEditText.text.toString()
                it.description = groupDescriptionEditText.text.toString()
                // The !! holds because validation has already rejected null or empty tags.
                it.hashtags = enteredHashtags!!.toTypedArray()
                it.groupTypeId = selectedGroupTypeId
                // Sends whatever the access code view holds, which is empty when no code was
                // generated or it was deleted.
                it.accessCode = accessCodeTextView.text.toString()

                val website = groupWebsiteEditText.text.toString()
                // A blank website is sent as null rather than as an empty string.
                it.websiteUrl = if (website.isBlank()) null else website

                // The task takes the value of updatedGroupImage at this moment.
                CreateOrUpdateGroupProfileTask(newOrExistingGroup, it, updatedGroupImage).execute()
            }

        }
    }

    /**
     * Checks the fields in order and stops at the first failure, marking that field with an error.
     * It returns true only if every check passes. Errors on the two buttons are cleared first so
     * markers from an earlier attempt go away.
     */
    private fun allGroupDetailsFieldsValid(): Boolean {
        enterTagsButton.error = null
        enterGroupTypeButton.error = null

        if (TextUtils.isEmpty(groupNameEditText.text)) {
            groupNameEditText.error = "Please enter group name."

            return false
        }

        if (TextUtils.isEmpty(groupDescriptionEditText.getText())) {
            groupDescriptionEditText.setError("Please enter group description.")

            return false
        }

        if (enteredHashtags == null || enteredHashtags?.isEmpty() == true) {
            enterTagsButton.error = "Please enter group hashtags."
            showErrorDialog(this, "Please enter group hashtags.")
            return false;
        }

        if (selectedGroupTypeId < 1) {
            enterGroupTypeButton.error = "Please enter a group type."
            showErrorDialog(this, "Please enter a group type.");
            return false;
        }

        // A bare prefix counts as no website
        if (groupWebsiteEditText.text.toString().equals(WEBSITE_PREFIX, true))
            groupWebsiteEditText.setText("")

        if (!TextUtils.isEmpty(groupWebsiteEditText.text.toString())) {
            // Because find() looks for a match anywhere in the text, extra characters before or
            // after the matching part do not fail the check.
            val urlRegex = "(http:\\/\\/|https:\\/\\/)?(www.)?([a-zA-Z0-9]+).[a-zA-Z0-9]*.[a-z]{3}.?([a-z]+)?"
            val pattern = Pattern.compile(urlRegex)
            val matcher = pattern.matcher(groupWebsiteEditText.text.toString())

            if (!matcher.find()) {
                groupWebsiteEditText.error = "Please enter a valid group website URL starting with http:// or https://" ;

                return false
            }
        }

        return true
    }

    /**
     * Deletes the group whose id is passed as the first argument. Any exception is kept for the UI
     * thread to show.
     */
    inner class DeleteGroupTask : AsyncTask<Long, Void?, Unit>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg groupId: Long?) {

            try {
                // The delete button passes exactly one id, so only index 0 is read.
                AvailableDataModel.groupDelete(groupId[0]!!)
            } catch (ev: Exception) {
                ex = ev;
            }
        }

        override fun onPostExecute(unit: Unit) {
            // All UI work is skipped when busyView is null.
            if (busyView != null) {
                busyView.visibility = View.INVISIBLE

                if (ex != null) {
                    showErrorDialog(this@CreateGroupActivity, ex!!.message ?: "")
                } else {
                    val returnIntent = Intent()
                    returnIntent.putExtra("closeActivity", true)
                    // Tells the caller, through closeActivity set to true, that this group is
                    // gone.
                    setResult(Activity.RESULT_OK, returnIntent)
                    finish()
                }
            }
        }
    }

    /**
     * Fetches the group picture from the server, without showing busyView, and applies it only if
     * no exception occurred.
     */
    private inner class GroupProfileImageTask : AsyncTask<Long, Void, PictureDetail?>() {
        private var ex: Exception? = null

        /**
         * Returns null when the fetch throws, and the stored exception then drives onPostExecute.
         */
        override fun doInBackground(vararg params: Long?): PictureDetail? {
            var pictureDetail: PictureDetail? = null

            try {
                pictureDetail = AvailableDataModel.getGroupPictureDetailFromServer(params[0]!!)
            } catch (ev: Exception) {
                ex = ev
            }

            return pictureDetail;
        }

        override fun onPostExecute(pictureDetail: PictureDetail?) {
            if (ex != null) {
                showErrorDialog(this@CreateGroupActivity, ex!!.message ?: "")
            } else {
                pictureDetail?.let {
                    dealWithPictureDetail(it)
                }
            }
        }
    }

    /**
     * Loads the hashtag list used for search in the tags screen, keeping any exception for
     * onPostExecute.
     */
    private inner class GroupHashtagsTask : AsyncTask<Void, Void?, Array<HashtagDetail>?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?)  : Array<HashtagDetail>? {

            try {
                return AvailableDataModel.getGroupHashtags();
            } catch (ev: Exception) {
                ex = ev;
            }

            // Reached only after an exception, since a successful call returns from inside the
            // try.
            return null
        }

        override fun onPostExecute(hashtagsList: Array<HashtagDetail>?) {
            if (busyView == null)
                return

            busyView?.let {
                busyView.visibility = View.INVISIBLE
            }

            if (ex != null) {
                showErrorDialog(this@CreateGroupActivity, ex!!.message ?: "")
            } else {
                // ex is null only when getGroupHashtags returned without throwing, which is what
                // the !! depends on.
                hashtagSearchList = hashtagsList!!.toList()
            }
        }
    }

    /**
     * createNew chooses between creating and updating. The picture is saved after the group data,
     * so when creating it is stored under the id that createNewPublicGroup returns.
     */
    private inner class CreateOrUpdateGroupProfileTask(private val createNew: Boolean, private val groupDetail: GroupDetail, private val updatedGroupImageString: String?)
        : AsyncTask<Void, Void, Unit>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?) {
            try {
                if (createNew) {
                    val newGroupId = AvailableDataModel.createNewPublicGroup(groupDetail)

                    // If this picture upload throws, the group has already been created, yet the
                    // error dialog is shown and the screen stays open.
                    updatedGroupImageString?.let { base64String ->
                        AvailableDataModel.saveGroupPictureDetail(newGroupId, base64String)
                    }
                } else {
                    AvailableDataModel.updateGroupDetails(groupDetail);

                    updatedGroupImageString?.let { base64String ->
                        AvailableDataModel.saveGroupPictureDetail(groupDetail.groupId, base64String)
                    }
                }
            } catch (ev: Exception) {
                ex = ev
            }
        }

        override fun onPostExecute(unit: Unit) {
            busyView.visibility = View.GONE

            if (ex != null) {
                showErrorDialog(this@CreateGroupActivity, ex!!.message ?: "")
            } else {
                // Only an edit returns a result with closeActivity. A create finishes with the
                // default canceled result.
                if(!createNew){
                    val returnIntent = Intent()
                    returnIntent.putExtra("closeActivity", true)
                    setResult(Activity.RESULT_OK, returnIntent)
                }

                finish()
            }
        }
    }
}
