/*
 * Shows one or more bookings, passed in the "bookedUsers" intent extra, and lets the user change
 * their time and place, or swap them for a picture, or delete them. For a single booking it also
 * allows rating the worker, opening a chat and adding the job to bookings. onCreate reads the list
 * and initScreen sets up the views and click handlers. The picture state lives in two places that
 * must move together: selectedPicture and the visibility of selectedPictureLayout.
 * onActivityResult, DownloadPicture and onRemovePicturePressed switch that state, and
 * onUpdatePressed and UpdateBooking read it to decide what to send. Server calls run in AsyncTask
 * inner classes that store any exception in ex and report it on the main thread; update and delete
 * finish the activity on success.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.BookedUserDetail
import dorbevik.com.available.Utility.decodeImageForDeviceScreenSize
import dorbevik.com.available.Utility.getBase64StringForBitmap
import dorbevik.com.available.Utility.getPixelForDp
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.showErrorToast

class ViewUpdateBookingActivity : AppCompatActivity() {
    /**
     * Assigned once in onCreate. Update and delete use every entry's bookingId, while
     * single-booking actions use entry 0.
     */
    private lateinit var bookedUsers : List<BookedUserDetail>
    /**
     * Base64 text of the picture sent with the next update; null means no picture is sent. Only
     * onActivityResult and DownloadPicture set it, and only onRemovePicturePressed clears it.
     */
    private var selectedPicture: String? = null
    /**
     * The getter recomputes from bookedUsers on every read: 3 bookings give true, 1 gives false.
     * The initial value and any assignment have no effect on what is read.
     */
    private var updateMultipleUsers : Boolean = false
        get() {
            return bookedUsers.size > 1
        }
    /**
     * Request code that ties the chooser started in onAddPicturePressed to the check in
     * onActivityResult.
     */
    private val PICK_IMAGE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_update_booking)

        // Must run before initScreen, which reads bookedUsers along with everything it calls.
        bookedUsers = intent.getParcelableArrayListExtra<BookedUserDetail>("bookedUsers")
        initScreen()


    }

    /**
     * Acts only on PICK_IMAGE with RESULT_OK and a non-null uri; a cancelled pick leaves the
     * screen and selectedPicture unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val uri = data.data
                if (uri != null) {
                    // use closes the content stream once the full-size bitmap has been decoded.
                    val picture = this.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                    val selectedPictureLayout = this.findViewById<FrameLayout>(R.id.selectedPictureLayout)
                    selectedPictureLayout.visibility = View.VISIBLE
                    // The preview is a square thumbnail of the 100dp pixel size. ThumbnailUtils
                    // scales and centre-crops to it, so only the preview is small.
                    val minSize = getPixelForDp(100, resources)
                    val thumbNail = ThumbnailUtils.extractThumbnail(picture, minSize, minSize)
                    this.findViewById<ImageView>(R.id.selectedPictureImageView).setImageBitmap(thumbNail)
                    // A chosen picture replaces the time and place fields, and onUpdatePressed
                    // skips their checks while the picture is shown.
                    this.findViewById<LinearLayout>(R.id.whereLayout).visibility = View.GONE
                    this.findViewById<LinearLayout>(R.id.timeLayout).visibility = View.GONE
                    this.findViewById<TextView>(R.id.orTextView).visibility = View.INVISIBLE
                    this.findViewById<View>(R.id.separator2).visibility = View.INVISIBLE
                    this.findViewById<View>(R.id.separator3).visibility = View.INVISIBLE
                    // Swapping both the text and the listener turns this one TextView into a
                    // toggle between adding and removing a picture.
                    this.findViewById<TextView>(R.id.addPictureTextView).text = this.getString(R.string.remove_picture)
                    this.findViewById<TextView>(R.id.addPictureTextView).setOnClickListener { onRemovePicturePressed() }

                    // The full bitmap, not the thumbnail, is encoded for upload and kept for the
                    // full-screen viewer.
                    selectedPicture = getBase64StringForBitmap(picture)
                    AvailableDataModel.imageViewActivityBitmap = picture
                }
            }
        }
    }

    /**
     * Reverses the picture mode: hiding the picture and clearing selectedPicture makes the next
     * update send the typed time and place again and makes their checks apply.
     */
    fun onRemovePicturePressed() {
        // imageViewActivityBitmap keeps the old bitmap, but its view is hidden, so it cannot be
        // opened from here.
        selectedPicture = null
        findViewById<FrameLayout>(R.id.selectedPictureLayout).visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.whereLayout).visibility = View.VISIBLE
        this.findViewById<LinearLayout>(R.id.timeLayout).visibility = View.VISIBLE
        this.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
        this.findViewById<View>(R.id.separator2).visibility = View.VISIBLE
        this.findViewById<TextView>(R.id.orTextView).visibility = View.VISIBLE
        this.findViewById<TextView>(R.id.addPictureTextView).setOnClickListener { onAddPicturePressed() }
        this.findViewById<TextView>(R.id.addPictureTextView).text = this.getString(R.string.add_picture)
    }

    /**
     * Opens the system chooser for any image type; the pick comes back through onActivityResult
     * under PICK_IMAGE.
     */
    private fun onAddPicturePressed() {
        val intent = Intent()
        intent.setType("image/*")
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE)
    }

    private fun initScreen() {
        // With several bookings only the shared fields and the picture stay visible; the rating
        // and chat below are for a single booking only.
        if (updateMultipleUsers) {
            this.findViewById<TextView>(R.id.jobNameTextView).visibility = View.GONE
            this.findViewById<LinearLayout>(R.id.occupationLayout).visibility = View.GONE
            this.findViewById<View>(R.id.occupationBelowBorderView).visibility = View.GONE

            this.findViewById<LinearLayout>(R.id.rateLayout).visibility = View.GONE
            this.findViewById<View>(R.id.rateBelowBorderView).visibility = View.GONE

            this.findViewById<LinearLayout>(R.id.descriptionLayout).visibility = View.GONE
            this.findViewById<View>(R.id.descriptionBelowBorderView).visibility = View.GONE

            this.findViewById<ImageButton>(R.id.addToBookingButton).visibility = View.GONE
            this.findViewById<ImageButton>(R.id.chatButton).visibility = View.GONE
            this.findViewById<TextView>(R.id.addPictureTextView).setOnClickListener { onAddPicturePressed() }
        }else {
            // This branch needs at least one booking, since it reads bookedUsers[0] directly.
            val user = bookedUsers[0]
            this.findViewById<TextView>(R.id.jobNameTextView).text = user.name
            this.findViewById<TextView>(R.id.occupationTextView).text = user.occupation
            this.findViewById<TextView>(R.id.rateTextView).text = user.rate
            this.findViewById<TextView>(R.id.descriptionTextView).text = user.description

            // The screen enters picture mode at once, but selectedPicture stays null until
            // DownloadPicture succeeds.
            if (user.isPicturePresent) {
                this.findViewById<LinearLayout>(R.id.whereLayout).visibility = View.GONE
                this.findViewById<LinearLayout>(R.id.timeLayout).visibility = View.GONE
                this.findViewById<View>(R.id.separator3).visibility = View.GONE
                this.findViewById<View>(R.id.separator2).visibility = View.GONE

                // The download is keyed by this booking's bookingId, and its result fills
                // selectedPictureImageView when it arrives.
                DownloadPicture(user.bookingId).execute()
                findViewById<FrameLayout>(R.id.selectedPictureLayout).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.orTextView).visibility = View.INVISIBLE
                // The picture can be removed before it has loaded, or when its download fails.
                this.findViewById<TextView>(R.id.addPictureTextView).text = this.getString(R.string.remove_picture)
                this.findViewById<TextView>(R.id.addPictureTextView).setOnClickListener { onRemovePicturePressed() }
            }else {
                this.findViewById<TextView>(R.id.addPictureTextView).setOnClickListener { onAddPicturePressed() }

                // Prefills the stored time and place, so pressing update without edits sends them
                // back unchanged.
                if (bookedUsers.size == 1) {
                    this.findViewById<EditText>(R.id.timeEditText).setText(user.time)
                    this.findViewById<EditText>(R.id.whereEditText).setText(user.location)
                }
            }

            // Only a booking with a stored rating makes the rating row visible and highlighted
            // here, yet both rating buttons get listeners in every case.
            val workerRating = user.workerRating
            if (workerRating != null) {
                val ratingLayout = this.findViewById<LinearLayout>(R.id.jobRatingLinearLayout)
                ratingLayout.visibility = View.VISIBLE
                this.handleJobRating(workerRating)
            }

            this.findViewById<ImageButton>(R.id.jobRatingUpBtn).setOnClickListener {
                // The highlight changes before the request; on failure the buttons go back to
                // workerRating, which stays unchanged.
                this.findViewById<ImageButton>(R.id.jobRatingUpBtn).setBackgroundResource(R.drawable.border_white_button_shape)
                this.findViewById<ImageButton>(R.id.jobRatingDownBtn).setBackgroundResource(0)
                // 1 means up and -1 means down, the same values handleJobRating and SetRatingsTask
                // use.
                this.ratingBtnClick(1)
            }
            this.findViewById<ImageButton>(R.id.jobRatingDownBtn).setOnClickListener {
                this.findViewById<ImageButton>(R.id.jobRatingUpBtn).setBackgroundResource(0)
                this.findViewById<ImageButton>(R.id.jobRatingDownBtn).setBackgroundResource(R.drawable.border_white_button_shape)
                this.ratingBtnClick(-1)
            }
            // bookedUsers[0] is the same entry as user, so the job id and name come from one
            // booking.
            this.findViewById<ImageButton>(R.id.addToBookingButton).setOnClickListener(View.OnClickListener {
                val intent = Intent(baseContext, AddToBookingsActivity::class.java)
                intent.putExtra("jobId", bookedUsers[0].jobId)
                intent.putExtra("jobName", user.name)
                startActivity(intent)
            })

            this.findViewById<ImageButton>(R.id.chatButton).setOnClickListener {
                ChatActivity.showChatWindow(user.jobId, onActivity = this)
            }
        }

        // Runs for both single and multiple bookings, listing each booking's user name and dates.
        handleUserNamesAndDates()

        this.findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        this.findViewById<Button>(R.id.updateButton).setOnClickListener { onUpdatePressed() }
        this.findViewById<ImageButton>(R.id.deleteButton).setOnClickListener { showDeleteConfirmationDialog() }
        // The viewer is started with no extras. Taps are ignored while imageViewActivityBitmap is
        // null, for example while the download is still running.
        this.findViewById<ImageView>(R.id.selectedPictureImageView).setOnClickListener(View.OnClickListener {
            if (AvailableDataModel.imageViewActivityBitmap != null) {
                val intent = Intent(baseContext, ImageViewActivity::class.java)
                startActivity(intent)
            }
        })
    }

    /**
     * Maps a rating onto the two button highlights: 1 highlights up, -1 highlights down. Any other
     * value, such as 0, leaves both backgrounds as they were.
     */
    private fun handleJobRating(jobRating : Int) {
        if (jobRating == 1) {
            this.findViewById<ImageButton>(R.id.jobRatingUpBtn).setBackgroundResource(R.drawable.border_white_button_shape)
            this.findViewById<ImageButton>(R.id.jobRatingDownBtn).setBackgroundResource(0)
        }else if (jobRating == -1) {
            this.findViewById<ImageButton>(R.id.jobRatingUpBtn).setBackgroundResource(0)
            this.findViewById<ImageButton>(R.id.jobRatingDownBtn).setBackgroundResource(R.drawable.border_white_button_shape)
        }
    }

    /**
     * Sends a request only when no rating is stored or the new one differs. With a stored 1,
     * pressing up again sends nothing and leaves the highlight the listener already set.
     */
    private fun ratingBtnClick(newRating : Int) {
        val user = bookedUsers[0]

        if (user.workerRating == null || newRating != user.workerRating) {
            SetRatingsTask(newRating, user).execute()
        }
    }

    /**
     * The message is chosen by count: the plural text for two or more bookings, the singular for
     * one.
     */
    private fun showDeleteConfirmationDialog() {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(this.getString(R.string.confirm_delete_booking))
        if (bookedUsers.size > 1) {
            alertDialog.setMessage(this.getString(R.string.delete_selected_bookings))
        }else {
            alertDialog.setMessage(this.getString(R.string.delete_selected_booking))
        }

        // OK deletes every booking in bookedUsers at once.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), DialogInterface.OnClickListener { di, which ->
            DeleteBooking().execute()
        })
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), DialogInterface.OnClickListener { di, _ -> di.dismiss() })
        alertDialog.show()
    }

    /**
     * Presence is judged by the layout's visibility, not by selectedPicture, so a picture still
     * downloading counts as present.
     */
    private fun onUpdatePressed() {
        // Time and place are required only when no picture is shown; a picture alone is enough to
        // update.
        val noPicture = findViewById<FrameLayout>(R.id.selectedPictureLayout).visibility != View.VISIBLE
        // Time is checked before place, so only the first missing field is reported. Text is not
        // trimmed, so a value of only spaces passes.
        if (noPicture && this.findViewById<EditText>(R.id.timeEditText).text.toString().isEmpty()) {
            showUpdateErrorDialog(this.getString(R.string.please_enter_job_time))
            return
        }

        if (noPicture && this.findViewById<EditText>(R.id.whereEditText).text.toString().isEmpty()) {
            showUpdateErrorDialog(this.getString(R.string.please_enter_job_location))
            return
        }

        // A new task is started on every press that passes the checks.
        UpdateBooking().execute()
    }

    /**
     * A single OK button only dismisses the dialog, so the user stays on the form to correct it.
     */
    private fun showUpdateErrorDialog(message : String) {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(this.getString(R.string.update_error))
        alertDialog.setMessage(message)

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), DialogInterface.OnClickListener { di, which ->
            di.dismiss()
        })
        alertDialog.show()
    }

    private fun handleUserNamesAndDates() {
        // The list is configured in code with a vertical LinearLayoutManager and nested scrolling
        // disabled. Its adapter reads bookedUsers directly.
        this.findViewById<RecyclerView>(R.id.userNamesAndDatesRecyclerView).setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.isAutoMeasureEnabled = true
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        this.findViewById<RecyclerView>(R.id.userNamesAndDatesRecyclerView).layoutManager = linearLayoutManager
        this.findViewById<RecyclerView>(R.id.userNamesAndDatesRecyclerView).isNestedScrollingEnabled = false
        this.findViewById<RecyclerView>(R.id.userNamesAndDatesRecyclerView).adapter = TableAdapter()
    }

    /**
     * Sends one update for all bookings, then finishes on success, or shows a toast and keeps the
     * screen open on failure.
     */
    private inner class UpdateBooking : AsyncTask<Void, Void, Unit>() {
        private var ex: Exception? = null
        private var time : String? = null
        private var where: String? = null

        override fun onPreExecute() {
            this@ViewUpdateBookingActivity.findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE

            // Read on the main thread before doInBackground; with a picture shown both values are
            // null, so only the picture is sent, or nothing while it has not loaded and the booking
            // keeps it.
            val noPicture = findViewById<FrameLayout>(R.id.selectedPictureLayout).visibility != View.VISIBLE
            time = if (noPicture) {
                this@ViewUpdateBookingActivity.findViewById<EditText>(R.id.timeEditText).text.toString()
            } else {
                null
            }

            where = if (noPicture) {
                this@ViewUpdateBookingActivity.findViewById<EditText>(R.id.whereEditText).text.toString()
            } else {
                null
            }
        }

        /**
         * Any exception is kept in ex and null is returned. onPostExecute decides by ex, not by
         * the result.
         */
        override fun doInBackground(vararg params: Void): Unit? {
            return try {
                // Ids follow bookedUsers order; bookings 5, 8 and 9 become one call with the array
                // [5, 8, 9].
                val ids = ArrayList<Long>()

                for (user in bookedUsers) {
                    ids.add(user.bookingId)
                }

                // time and where come from onPreExecute, but selectedPicture is read here on the
                // worker thread as it stands at that moment.
                AvailableDataModel.updateBooking(ids.toTypedArray(), time, where, selectedPicture)
            }catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        override fun onPostExecute(result: Unit?) {
            // The busy view hides before the outcome is handled, on both success and failure.
            this@ViewUpdateBookingActivity.findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            if (ex != null) {
                // A null exception message gives an empty toast text.
                showErrorToast(this@ViewUpdateBookingActivity, ex!!.message ?: "")
                return
            }

            this@ViewUpdateBookingActivity.finish()
        }
    }

    /**
     * One row per booking, in bookedUsers order, showing that booking's user name and dates.
     */
    inner class TableAdapter : RecyclerView.Adapter<TableAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return bookedUsers.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.setData(bookedUsers[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // attachToRoot is false because the RecyclerView attaches rows itself; passing parent
            // still gives the row its layout params.
            val view = LayoutInflater.from(this@ViewUpdateBookingActivity.baseContext).inflate(R.layout.layout_user_names_and_dates_row, parent, false)
            return ViewHolder(view)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val rowView = itemView

            fun setData(bookedUser: BookedUserDetail) {
                rowView.findViewById<TextView>(R.id.userNameTextView).text = bookedUser.userFullname
                rowView.findViewById<TextView>(R.id.userDatesTextView).text = bookedUser.datesDisplayString
            }
        }
    }

    /**
     * Fetches the booking's picture as Base64 text, looked up by booking id with a null first
     * argument. On success it puts the screen in picture mode and fills selectedPicture.
     */
    inner class DownloadPicture(var bookingId: Long) : AsyncTask<Void, Void, String>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            this@ViewUpdateBookingActivity.findViewById<ContentLoadingProgressBar>(R.id.loadingPB).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void): String? {
            return try {
                // A failure here leaves ex set and result null; the screen stays in picture mode
                // with no image.
                AvailableDataModel.getJobPictureData(null, forBookingId = bookingId)
            }catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        override fun onPostExecute(result: String?) {
            // The spinner hides on both success and failure.
            this@ViewUpdateBookingActivity.findViewById<ContentLoadingProgressBar>(R.id.loadingPB).visibility = View.INVISIBLE

            if (ex != null) {
                showErrorToast(this@ViewUpdateBookingActivity, ex!!.message ?: "")
                return
            }

            // The text is decoded as standard Base64 into bytes. decodeImageForDeviceScreenSize
            // then turns those bytes into the bitmap shown.
            val decodedString = Base64.decode(result, Base64.DEFAULT)
            val picture = decodeImageForDeviceScreenSize(decodedString, this@ViewUpdateBookingActivity)
            this@ViewUpdateBookingActivity.findViewById<ImageView>(R.id.selectedPictureImageView).setImageBitmap(picture)
            this@ViewUpdateBookingActivity.findViewById<FrameLayout>(R.id.selectedPictureLayout).visibility = View.VISIBLE
            // These visibility steps repeat the picture mode that onActivityResult sets, so both
            // paths leave the same screen.
            this@ViewUpdateBookingActivity.findViewById<LinearLayout>(R.id.whereLayout).visibility = View.GONE
            this@ViewUpdateBookingActivity.findViewById<LinearLayout>(R.id.timeLayout).visibility = View.GONE
            this@ViewUpdateBookingActivity.findViewById<View>(R.id.separator3).visibility = View.GONE
            this@ViewUpdateBookingActivity.findViewById<View>(R.id.separator2).visibility = View.GONE
            this@ViewUpdateBookingActivity.findViewById<TextView>(R.id.orTextView).visibility = View.INVISIBLE
            this@ViewUpdateBookingActivity.findViewById<TextView>(R.id.addPictureTextView).text = this@ViewUpdateBookingActivity.getString(R.string.remove_picture)
            this@ViewUpdateBookingActivity.findViewById<TextView>(R.id.addPictureTextView).setOnClickListener { onRemovePicturePressed() }

            // The decoded bitmap is re-encoded rather than the downloaded text reused, so a later
            // update resends the picture as that bitmap.
            selectedPicture = getBase64StringForBitmap(picture)
            AvailableDataModel.imageViewActivityBitmap = picture
        }
    }

    /**
     * Deletes every booking in one call, then finishes on success, or shows a toast and keeps the
     * screen open on failure.
     */
    private inner class DeleteBooking : AsyncTask<Void, Void, Unit>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            this@ViewUpdateBookingActivity.findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void): Unit? {
            return try {
                val ids = ArrayList<Long>()

                // Ids are collected in bookedUsers order, as UpdateBooking does.
                for (user in bookedUsers) {
                    ids.add(user.bookingId)
                }

                AvailableDataModel.deleteBooking(forBookingIds = ids.toTypedArray())
            }catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        override fun onPostExecute(result: Unit?) {
            this@ViewUpdateBookingActivity.findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            if (ex != null) {
                showErrorToast(this@ViewUpdateBookingActivity, ex!!.message ?: "")
                return
            }

            this@ViewUpdateBookingActivity.finish()
        }
    }

    /**
     * Sends a rating for bookedUser's job and user. The stored workerRating changes only after the
     * server call succeeds.
     */
    private inner class SetRatingsTask(var newRating : Int, var bookedUser : BookedUserDetail) : AsyncTask<Void, Void, Unit>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            this@ViewUpdateBookingActivity.findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        /**
         * Returns Unit even on failure, so onPostExecute always gets a non-null result and checks
         * ex instead.
         */
        override fun doInBackground(vararg params: Void) {
            try {
                AvailableDataModel.setJobRating(newRating, bookedUser.jobId, bookedUser.bookedUserId)
            }catch (ex: Exception) {
                this.ex = ex
            }
        }

        override fun onPostExecute(result: Unit) {
            // Here the busy view goes GONE, whereas the other tasks make it INVISIBLE.
            this@ViewUpdateBookingActivity.findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

            if (ex != null) {
                // The buttons go back to the stored rating.
                this@ViewUpdateBookingActivity.findViewById<ImageButton>(R.id.jobRatingUpBtn).setBackgroundResource(0)
                this@ViewUpdateBookingActivity.findViewById<ImageButton>(R.id.jobRatingDownBtn).setBackgroundResource(0)
                // With no stored rating, both buttons stay unhighlighted after the reset above.
                bookedUser.workerRating?.let { this@ViewUpdateBookingActivity.handleJobRating(it) }
                showErrorDialog(this@ViewUpdateBookingActivity, ex!!.message ?: "")
                return
            }

            // bookedUser is the same object as bookedUsers[0], so the next ratingBtnClick compares
            // against this new value. For example, after a successful up, pressing up again sends
            // nothing.
            bookedUser.workerRating = newRating
            this@ViewUpdateBookingActivity.handleJobRating(newRating)
        }
    }
}
