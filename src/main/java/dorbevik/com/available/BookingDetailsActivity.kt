/*
 * Shows one booking received through the intent and lets the user accept or reject it, save
 * private notes, rate the job owner, open the chat, view the owner's profile and open the job
 * picture. Each server call runs in an AsyncTask inner class. Before the call it shows a busy or
 * loading view. The background step saves any exception, and onPostExecute then shows an error
 * dialog or applies the result. The tasks share two pieces of state: bookingDetail, and
 * isBookingDeleted, which starts from an intent flag and is refreshed from the server in every
 * onResume. onCreate must assign bookingDetail before any listener, task or refresh reads it.
 */
package dorbevik.com.available

import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.ContentLoadingProgressBar

import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.BookingDetail
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.showErrorToast
import dorbevik.com.available.Utility.decodeImageForDeviceScreenSize

class BookingDetailsActivity : AppCompatActivity() {

    /**
     * Assigned only in onCreate from the "bookingDetails" extra; the cast throws if the extra is
     * missing or of another type, and any read before onCreate throws because the field is
     * lateinit.
     */
    lateinit var bookingDetail: BookingDetail
    /**
     * Blocks saving notes, accepting, rejecting and messaging; refreshBookingStatus sets it to
     * true only when the server state is -1 and clears it for any other state.
     */
    var isBookingDeleted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_details)

        // fetch variables passed in intent
        isBookingDeleted = intent.getBooleanExtra("IsBookingDeleted", false)
        // Must run before setupListeners and showBookingDetails, which both read bookingDetail.
        bookingDetail = intent.getParcelableExtra<Parcelable>("bookingDetails") as BookingDetail
        val jobNameTextView = findViewById<TextView>(R.id.jobNameTextView)
        jobNameTextView.text = bookingDetail.name

        setupListeners()

        // Status id 1 shows the accept/reject bar and the pending label, and any other id hides
        // both; refreshBookingStatus applies the same rule again using the server's value.
        findViewById<LinearLayout>(R.id.bookingLinearLayout).visibility =
                if(bookingDetail.bookingStatusId == 1) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.pendingConfirmation).visibility =
                if(bookingDetail.bookingStatusId == 1) View.VISIBLE else View.GONE

        showBookingDetails()
    }

    private fun setupListeners() {

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.bookedByTextView).setOnClickListener {
            // Each tap starts a new profile fetch for the job owner; the result opens
            // ContactProfileActivity.
            GetContactDetailsTask().execute()
        }

        findViewById<TextView>(R.id.saveNotesButton).setOnClickListener {
            if (isBookingDeleted) {
                showErrorToast(this, "This booking is deleted.")
            } else {
                onSaveNotesClicked()
            }
        }

        findViewById<Button>(R.id.acceptBookingButton).setOnClickListener {
            if (isBookingDeleted) {
                showErrorToast(this, "This booking is deleted.")
            } else {
                // Accept sends status 2 and reject sends 3; on success SetBookingStatusTask closes
                // this screen.
                setBookingStatus(2)
            }
        }

        findViewById<Button>(R.id.rejectBookingButton).setOnClickListener {
            if (isBookingDeleted) {
                showErrorToast(this, "This booking is deleted.")
            } else {
                setBookingStatus(3)
            }
        }

        findViewById<ImageButton>(R.id.messageBtn).setOnClickListener {
            if (isBookingDeleted) {
                showErrorToast(this, "This booking is deleted.")
            } else {
                ChatActivity.showChatWindow(bookingDetail.jobId, onActivity = this)
            }
        }

        findViewById<ImageView>(R.id.jobPicture).setOnClickListener {
            // Checks the shared bitmap field that DownloadBookingDetailPicture fills; no image
            // travels in the intent, so a tap before the download finishes does nothing.
            if (AvailableDataModel.imageViewActivityBitmap != null) {
                val intent = Intent(baseContext,ImageViewActivity::class.java)
                startActivity(intent)
            }
        }
    }

    private fun showBookingDetails() {

        findViewById<TextView>(R.id.bookedByTextView).text = bookingDetail.jobOwnerName
        findViewById<TextView>(R.id.occupationTextView).text = bookingDetail.occupation
        findViewById<TextView>(R.id.rateTextView).text = bookingDetail.rate
        findViewById<TextView>(R.id.dateTextView).text = bookingDetail.datesDisplayString
        findViewById<TextView>(R.id.descriptionTextView).text = bookingDetail.description

        // Bookings with a picture hide the time and where rows with their separators and load the
        // picture in the background; bookings without one hide the picture area and show time and
        // location.
        if (bookingDetail.isPicturePresent) {
            findViewById<LinearLayout>(R.id.timeLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.whereLayout).visibility = View.GONE
            findViewById<View>(R.id.separator2).visibility = View.GONE
            findViewById<View>(R.id.separator3).visibility = View.GONE

            DownloadBookingDetailPicture().execute()

        } else {
            findViewById<LinearLayout>(R.id.pictureLayout).visibility = View.GONE
            findViewById<TextView>(R.id.timeTextView).text = bookingDetail.time
            findViewById<TextView>(R.id.whereTextView).text = bookingDetail.location
        }

        // Null notes leave the edit text as the layout defines it.
        if (bookingDetail.privateNotes != null) {
            findViewById<EditText>(R.id.privateNotesEditText).setText(bookingDetail.privateNotes)
        }

        // The rating row is made visible only when a rating exists; otherwise its visibility stays
        // as the layout sets it.
        if (bookingDetail.jobOwnerRating != null) {
            val jobRating = bookingDetail.jobOwnerRating

            // get the layout that contains the rating buttons
            val ratingLO = findViewById<LinearLayout>(R.id.jobRatingLinearLayout)
            ratingLO.visibility = View.VISIBLE

            // The property is mutable and is assigned in SetRatingsTask, so it is not smart-cast
            // after the null check and needs !!.
            this.handleJobRating(jobRating!!)
        }

        // add listener for job ratings buttons
        findViewById<ImageButton>(R.id.jobRatingUpBtn).setOnClickListener {
            findViewById<ImageButton>(R.id.jobRatingUpBtn).setBackgroundResource(R.drawable.border_white_button_shape)
            findViewById<ImageButton>(R.id.jobRatingDownBtn).setBackgroundResource(0)
            ratingBtnClick(1)
        }

        findViewById<ImageButton>(R.id.jobRatingDownBtn).setOnClickListener {
            findViewById<ImageButton>(R.id.jobRatingUpBtn).setBackgroundResource(0)
            findViewById<ImageButton>(R.id.jobRatingDownBtn).setBackgroundResource(R.drawable.border_white_button_shape)
            ratingBtnClick(-1)
        }
    }

    /**
     * 1 highlights the up button and -1 the down button; background resource 0 clears the other
     * one, and any other value leaves both unchanged.
     */
    private fun handleJobRating(jobRating: Int) {
        if(jobRating == 1) {
            findViewById<ImageButton>(R.id.jobRatingUpBtn).setBackgroundResource(R.drawable.border_white_button_shape)
            findViewById<ImageButton>(R.id.jobRatingDownBtn).setBackgroundResource(0)
        } else if(jobRating == -1) {
            findViewById<ImageButton>(R.id.jobRatingUpBtn).setBackgroundResource(0)
            findViewById<ImageButton>(R.id.jobRatingDownBtn).setBackgroundResource(R.drawable.border_white_button_shape)
        }
    }

    /**
     * Sends only a real change. Example: with a stored rating of 1, pressing up again sends
     * nothing and pressing down sends -1; with no stored rating, either press sends.
     */
    private fun ratingBtnClick(newRating: Int) {
        if (bookingDetail.jobOwnerRating == null || newRating != bookingDetail.jobOwnerRating){
            SetRatingsTask(newRating, bookingDetail).execute()
        }
    }

    /**
     * An empty box shows a dialog and sends nothing; text of only spaces counts as non-empty and
     * is saved.
     */
    private fun onSaveNotesClicked() {
        val privateNotes = findViewById<EditText>(R.id.privateNotesEditText)
        if (privateNotes.text.toString().isNotEmpty()){
            SavePrivateNotesTask().execute()
        } else {
            val errorDialog = AlertDialog.Builder(this).create()
            errorDialog.setTitle(getString(R.string.private_notes_error_dialog_title))
            errorDialog.setMessage(getString(R.string.private_notes_error_dialog_message))
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.ok), { dialog: DialogInterface, i: Int ->
                dialog.dismiss()
            })
            errorDialog.show()
        }
    }

    /**
     * The task reads the pair as params[0]: first the status, second the job id.
     */
    private fun setBookingStatus(bookingStatusId: Int) {
        val setBookingStatusTask = SetBookingStatusTask()
        setBookingStatusTask.execute(Pair(bookingStatusId, bookingDetail.jobId))
    }

    /**
     * Runs after onCreate and again each time the user returns, so the buttons and the deleted
     * flag follow the latest server state.
     */
    override fun onResume() {
        super.onResume()

        refreshBookingStatus()
    }

    /**
     * Fetches the status on AsyncTask's background executor and switches to the UI thread for all
     * view changes. Example: a state of -1 sets isBookingDeleted and hides the bar, 1 shows the
     * bar, and null counts as neither.
     */
    private fun refreshBookingStatus() {

        findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE

        AsyncTask.execute {
            try {
                val bookingStatus = AvailableDataModel.getBookingStatus(bookingDetail.jobId)
                runOnUiThread {

                    findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

                    val bookingState = bookingStatus.first
                    isBookingDeleted = bookingState != null && bookingState == -1
                    findViewById<LinearLayout>(R.id.bookingLinearLayout).visibility =
                            if(bookingState != null && bookingState == 1) View.VISIBLE else View.GONE
                    findViewById<TextView>(R.id.pendingConfirmation).visibility =
                            if(bookingState != null && bookingState == 1) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
                    // A null exception message is shown as an empty string.
                    showErrorDialog(this, e.message?: "")
                }
            }
        }
    }

    /**
     * Sends the notes text with bookingId. On success the screen closes; on failure it stays open
     * with a dialog so the text is kept.
     */
    private inner class SavePrivateNotesTask : AsyncTask<Pair<Int, Long>, Void, Unit>() {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute only
         * after doInBackground returns.
         */
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Pair<Int, Long>) {
            try {
                val privateNotes = findViewById<EditText>(R.id.privateNotesEditText)
                AvailableDataModel.saveBookingNotes(privateNotes.text.toString(),bookingDetail.bookingId)
            } catch(ex2: Exception) {
                ex = ex2
            }
        }

        override fun onPostExecute(nothing: Unit) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

            ex?.let {
                showErrorDialog(this@BookingDetailsActivity, it.message ?: "")
            } ?: run {
                finish()
            }
        }
    }

    /**
     * Sends a status change for the job; on success it finishes the activity, and on failure the
     * user stays on the screen and sees the error.
     */
    private inner class SetBookingStatusTask : AsyncTask<Pair<Int, Long>, Void, Unit>() {

        private var ex: Exception? = null
        private var bookingStatusId: Int = -1

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Pair<Int, Long>) {
            bookingStatusId = params[0].first
            try {
                AvailableDataModel.setBookingStatus(params[0].first, params[0].second)
            } catch(ex2: Exception) {
                ex = ex2
            }
        }

        override fun onPostExecute(nothing: Unit) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            ex?.let {
                showErrorDialog(this@BookingDetailsActivity, it.message ?: "")
            } ?: run {
                finish()
            }
        }
    }

    /**
     * Fetches the picture for bookingId as Base64 text. onPostExecute decodes it to bytes, scales
     * it with decodeImageForDeviceScreenSize, shows it and stores it in the shared field that the
     * picture tap checks. loadingPB is used instead of busyView, so the rest of the screen stays
     * visible during the download.
     */
    private inner class DownloadBookingDetailPicture : AsyncTask<Void, Void, String>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<ContentLoadingProgressBar>(R.id.loadingPB).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): String? {
            try {
                // The first argument is null, so the lookup goes by booking id.
                return AvailableDataModel.getJobPictureData(null,bookingDetail.bookingId)
            } catch(ex2: Exception) {
                ex = ex2
            }
            return null
        }

        override fun onPostExecute(pictureBase64: String?) {
            findViewById<ContentLoadingProgressBar>(R.id.loadingPB).visibility = View.INVISIBLE

            ex?.let {
                showErrorDialog(this@BookingDetailsActivity, it.message ?: "")
            } ?: run {

                val data = Base64.decode(pictureBase64, Base64.DEFAULT)
                val bitmap = decodeImageForDeviceScreenSize(data,this@BookingDetailsActivity)
                findViewById<ImageView>(R.id.jobPicture).setImageBitmap(bitmap)

                // Kept in the shared model so the jobPicture listener can open ImageViewActivity.
                AvailableDataModel.imageViewActivityBitmap = bitmap
            }
        }
    }

    /**
     * Pairs the fetched profile with jobOwnerId in an AddContactDetail and passes it as the
     * "contact" extra to ContactProfileActivity.
     */
    private inner class GetContactDetailsTask : AsyncTask<Void, Void, AddContactDetail>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): AddContactDetail? {
            try {
                // Both the fetch and the owner id use the same jobOwnerId, so the profile and the
                // id passed on refer to the same person.
                return AddContactDetail(AvailableDataModel.getProfile(bookingDetail.jobOwnerId),bookingDetail.jobOwnerId)
            } catch(ex2: Exception) {
                ex = ex2
            }
            return null
        }

        override fun onPostExecute(contact: AddContactDetail?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            ex?.let {
                showErrorDialog(this@BookingDetailsActivity, it.message ?: "")
            } ?: run {
                val intent = Intent(this@BookingDetailsActivity.baseContext,ContactProfileActivity::class.java)
                intent.putExtra("contact", contact)
                startActivity(intent)
            }
        }
    }

    /**
     * ratingBtnClick passes the activity's own bookingDetail. The assignment in onPostExecute
     * therefore updates the object that later clicks are compared against.
     */
    private inner class SetRatingsTask(var newRating: Int, var bookingDetail: BookingDetail)
        : AsyncTask<Void, Void, Unit>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?) {
            try {
                // The rating is stored against the job and the current user id from the shared
                // model.
                AvailableDataModel.setJobRating(newRating, bookingDetail.jobId, AvailableDataModel.userId)
            } catch(ex2: Exception) {
                ex = ex2
            }
        }

        override fun onPostExecute(nothing: Unit?) {

            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

            ex?.let {
                showErrorDialog(this@BookingDetailsActivity, it.message ?: "")
            } ?: run {
                //success
                bookingDetail.jobOwnerRating = newRating

                // update the images
                this@BookingDetailsActivity.handleJobRating(newRating)
            }
        }
    }
}
