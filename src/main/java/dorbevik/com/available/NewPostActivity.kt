/*
 * Lets the user write a new job post, edit or copy an existing one, or book users, all on one form
 * whose behaviour depends on the mode passed in the starting intent. onCreate reads that mode and
 * the extras, fills in the views and connects the submit button to the post, save or book handler.
 * Each handler runs allFieldsValid, builds a JobPostDetail or JobDetail from the views and starts
 * an AsyncTask. That task calls AvailableDataModel off the main thread and finishes the activity
 * on success. The chosen dates live in selectedDays, which the calendar dialog edits and
 * showSelectedDates renders. A picture, when present, takes the place of the time and location
 * fields: selectedImageBase64 holds it, and AvailableDataModel.imageViewActivityBitmap shares the
 * bitmap with ImageViewActivity.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.os.Bundle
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

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.JobDetail
import dorbevik.com.available.ServerDataModels.JobPostDetail
import dorbevik.com.available.ServerDataModels.PostedJobDetail
import dorbevik.com.available.Utility.backendDateString
import dorbevik.com.available.Utility.dateFromBackendDateString
import dorbevik.com.available.Utility.decodeImageForDeviceScreenSize
import dorbevik.com.available.Utility.getBase64StringForBitmap
import dorbevik.com.available.Utility.getDatesDisplayString
import dorbevik.com.available.Utility.getPixelForDp
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.showErrorToast
import dorbevik.com.available.calendar.CalendarDay
import dorbevik.com.available.calendar.DatePickerListener
import dorbevik.com.available.calendar.DayPickerView
import dorbevik.com.available.calendar.OnCalendarListener

import org.joda.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Form state is kept both in fields and in view visibility: onSaveButtonPressed checks whether
 * selectedPictureLayout is shown, and the picture handlers swap the addPictureTextView listener
 * between add and remove.
 */
class NewPostActivity : AppCompatActivity() {

    /**
     * The caller sets this through the "newPostActivityMode" serializable extra. newJob and
     * copyJob post a new job, updateJob saves an existing one, and newBooking books users and
     * hides the visibility controls.
     */
    enum class NewPostActivityMode {
        newJob,
        updateJob,
        copyJob,
        newBooking
    }

    /**
     * Request code for SelectGroupsActivity, told apart from PICK_IMAGE in onActivityResult.
     */
    private val REQUEST_CODE_SELECT_GROUPS_ACTIVITY = 396

    /**
     * Set each time the date dialog opens, so the DatePickerListener callbacks can reach the
     * picker. It is null until the first dialog.
     */
    private var calendarView: DayPickerView? = null // for dateSelectPopUp
    /**
     * The one list of chosen dates. Every submit handler converts it with
     * getSelectedDaysToDatesArray. Day-tap handling refills it with tomorrow whenever it becomes
     * empty.
     */
    private var selectedDays = mutableListOf<CalendarDay>()

    /**
     * Read once in onCreate and fixed for the life of the activity. Every later branch on the mode
     * reads this field.
     */
    private lateinit var activityMode: NewPostActivityMode

    /**
     * Request code for the image chooser started by onAddPicturePressed.
     */
    private val PICK_IMAGE = 1

    /**
     * Set from a picked picture or from a downloaded one, and cleared by onRemovePicturePressed.
     * While it is null, the post and book handlers send time and location, and validation requires
     * them.
     */
    private var selectedImageBase64: String? = null

    /**
     * Initialised only in newBooking mode. BookUsersTask passes it unchanged to
     * AvailableDataModel.bookUsers.
     */
    private lateinit var bookingDetailsJson: JSONObject

    /**
     * Initialised only in updateJob and copyJob modes. Reading it in any other mode throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var postedJob: PostedJobDetail

    /**
     * By default the post is visible to the circle with no groups. onActivityResult stores null
     * here when the group picker returns no groups.
     */
    private var visibleToCircle = true
    private var visibleToGroups: List<Long>? = null

    /**
     * The value -1 marks no assistant group. Visibility is narrowed only when a positive id and a
     * name are both present.
     */
    private var virtualAssistantGroupId: Long = -1L
    private var virtualAssistantGroupName: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_new_post)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }

        // The extra is cast to a non-null enum, so starting the activity without it makes the cast
        // fail.
        activityMode = intent.getSerializableExtra("newPostActivityMode") as NewPostActivityMode

        // default values
        findViewById<EditText>(R.id.timeEditText).setText("TBD")
        findViewById<EditText>(R.id.whereEditText).setText("TBD")

        // This runs before the mode switch, so updateJob and copyJob then overwrite these
        // visibility fields with the posted job's own values.
        virtualAssistantGroupId = intent.getLongExtra("virtualAssistantGroupId", -1L)
        virtualAssistantGroupName = intent.getStringExtra("virtualAssistantGroupName")
        if(virtualAssistantGroupId > 0 && virtualAssistantGroupName != null) {
            visibleToCircle = false
            visibleToGroups = listOf(virtualAssistantGroupId)
            findViewById<Button>(R.id.visibilityBtn).text = virtualAssistantGroupName
        }

        when(activityMode){
            NewPostActivityMode.newJob -> {
                findViewById<TextView>(R.id.titleTextView).text = getString(R.string.new_job)
                findViewById<Button>(R.id.postButton).setOnClickListener { onPostButtonPressed() }

                // set default dates
                val tomorrow = Calendar.getInstance()
                tomorrow.add(Calendar.DATE, 1)
                // CalendarDay is built from epoch millis here: Calendar.time is a Date, and
                // Date.time is its millis.
                selectedDays = mutableListOf(CalendarDay(tomorrow.time.time))
                showSelectedDates()

                // add picture
                findViewById<TextView>(R.id.addPictureTextView).setOnClickListener { onAddPicturePressed() }
            }
            NewPostActivityMode.updateJob -> {
                // The parcelable is cast to a non-null type, so this mode requires the
                // "jobDetails" extra.
                postedJob = intent.getParcelableExtra("jobDetails") as PostedJobDetail
                findViewById<TextView>(R.id.titleTextView).text = getString(R.string.update_job)
                findViewById<Button>(R.id.postButton).text = getString(R.string.save)
                visibleToCircle = postedJob.visibleToCircle
                visibleToGroups = postedJob.visibleToGroups
                findViewById<Button>(R.id.visibilityBtn).text = postedJob.visibleToGroupNames
                findViewById<Button>(R.id.postButton).setOnClickListener { onSaveButtonPressed() }

                fillViewsWithPostedJobDetails()
            }
            NewPostActivityMode.copyJob -> {
                findViewById<TextView>(R.id.titleTextView).text = getString(R.string.new_job)
                findViewById<Button>(R.id.postButton).setOnClickListener { onPostButtonPressed() }

                postedJob = intent.getParcelableExtra("jobDetails") as PostedJobDetail
                // The copy starts open and gets a single date, tomorrow. This happens before
                // fillViewsWithPostedJobDetails, which builds selectedDays and the dates text from
                // postedJob, so the source job's dates are not reused.
                postedJob.isClosed = false

                // set default dates
                val tomorrow = Calendar.getInstance()
                tomorrow.add(Calendar.DATE, 1)
                // backendDateString turns tomorrow into the server's string form, and the
                // resulting JSONArray holds one element.
                postedJob.dates = JSONArray(arrayOf(backendDateString(tomorrow.time)))

                visibleToCircle = postedJob.visibleToCircle
                visibleToGroups = postedJob.visibleToGroups
                findViewById<Button>(R.id.visibilityBtn).text = postedJob.visibleToGroupNames

                fillViewsWithPostedJobDetails()
            }
            NewPostActivityMode.newBooking -> {
                // read activity start vals
                val bookingDetailsJsonString = intent.getStringExtra("bookingDetailsJson")
                val bookForDatesStrings = intent.getStringArrayExtra("bookForDates")

                // Both extras must be present. JSONObject throws on a malformed string, and the
                // loop below iterates the array directly.
                bookingDetailsJson = JSONObject(bookingDetailsJsonString)

                selectedDays.clear()
                // Each backend date string is parsed to a Date and then turned into a CalendarDay
                // through its millis.
                for(dateString in bookForDatesStrings){
                    selectedDays.add(CalendarDay(dateFromBackendDateString(dateString).time))
                }
                showSelectedDates()

                findViewById<TextView>(R.id.titleTextView).text = getString(R.string.book_users)
                findViewById<Button>(R.id.postButton).text = getString(R.string.book)
                // Bookings have no visibility setting, so the whole group selector row is hidden.
                findViewById<LinearLayout>(R.id.visibilityLayout).visibility = View.GONE
                findViewById<Button>(R.id.postButton).setOnClickListener { onBookButtonPressed() }
                findViewById<TextView>(R.id.addPictureTextView).setOnClickListener { onAddPicturePressed() }
            }
        }

        // The listeners from here on apply in every mode.
        findViewById<TextView>(R.id.selectedDatesTextView).setOnClickListener { onDateTextViewPressed() }

        // Opens the full-size viewer only once a bitmap is shared through AvailableDataModel,
        // either from the picker or from DownloadJobPicture.
        findViewById<ImageView>(R.id.selectedPictureImageView).setOnClickListener {
            if(AvailableDataModel.imageViewActivityBitmap != null){
                val intent = Intent(baseContext, ImageViewActivity::class.java)
                startActivity(intent)
            }
        }

        findViewById<Button>(R.id.visibilityBtn).setOnClickListener {
            val intent = Intent(this, SelectGroupsActivity::class.java)

            // add previous selections
            intent.putExtra("yourCircleSelected", visibleToCircle)
            // The circle flag is always sent, but group ids only when a list exists.
            if(visibleToGroups != null){
                intent.putExtra("selectedGroupIds", visibleToGroups!!.toLongArray())
            }

            startActivityForResult(intent, REQUEST_CODE_SELECT_GROUPS_ACTIVITY)
        }
    }

    // a picked picture is shown as thumbnail and kept as base64 string and bitmap (in data model);
    // a group selection updates the post visibility
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            // data.data is asserted non-null. The use block closes the stream once the full-size
            // bitmap is decoded.
            val selectedImageUri = data.data!!
            val fullBitmap = contentResolver.openInputStream(selectedImageUri).use { BitmapFactory.decodeStream(it) }

            findViewById<FrameLayout>(R.id.selectedPictureLayout).visibility = View.VISIBLE
            // The thumbnail is a 100 dp square converted to pixels, for example 300 px if
            // getPixelForDp scales by 3. extractThumbnail centre-crops the full bitmap to that
            // size.
            val thumbnailBitmapSize = getPixelForDp(100, resources)
            val thumbnailBitmap = ThumbnailUtils.extractThumbnail(fullBitmap, thumbnailBitmapSize, thumbnailBitmapSize)
            findViewById<ImageView>(R.id.selectedPictureImageView).setImageBitmap(thumbnailBitmap)


            // A picture replaces time and location, so their rows are hidden. Validation and the
            // post and book handlers skip those fields because selectedImageBase64 is set below.
            findViewById<LinearLayout>(R.id.whereLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.timeLayout).visibility = View.GONE
            findViewById<TextView>(R.id.orTextView).visibility = View.INVISIBLE
            findViewById<View>(R.id.separator5).visibility = View.INVISIBLE
            findViewById<View>(R.id.separator6).visibility = View.INVISIBLE

            findViewById<TextView>(R.id.addPictureTextView).text = getString(R.string.remove_picture)
            // The add-picture text becomes a remove toggle, and onRemovePicturePressed switches it
            // back.
            findViewById<TextView>(R.id.addPictureTextView).setOnClickListener { onRemovePicturePressed() }

            // The full bitmap is encoded for upload and shared with the viewer, not the thumbnail.
            selectedImageBase64 = getBase64StringForBitmap(fullBitmap)

            AvailableDataModel.imageViewActivityBitmap = fullBitmap
        }
        else if(requestCode == REQUEST_CODE_SELECT_GROUPS_ACTIVITY && resultCode == Activity.RESULT_OK && data != null){
            // If the extra is missing, visibility to the circle defaults to true.
            visibleToCircle = data.getBooleanExtra("yourCircleSelected", true)

            // The array is used without a null check, so the result must include it. An empty
            // array clears the groups and resets the button label to the circle text.
            val selectedGroupIds = data.getLongArrayExtra("selectedGroupIds")
            if(selectedGroupIds.isNotEmpty()){
                visibleToGroups = selectedGroupIds.toList()
                findViewById<Button>(R.id.visibilityBtn).text = data.getStringExtra("selectedGroupNames")
            }
            else {
                visibleToGroups = null
                findViewById<Button>(R.id.visibilityBtn).text = getString(R.string.your_circle)
            }
        }
    }

    /**
     * Copies postedJob into the form for updateJob and copyJob. With a picture, the time and
     * location rows are hidden and the picture area is shown straight away. The image itself
     * arrives later from DownloadJobPicture, and selectedImageBase64 stays null until then.
     */
    private fun fillViewsWithPostedJobDetails(){
        findViewById<Button>(R.id.visibilityBtn).text = postedJob.visibleToGroupNames
        findViewById<EditText>(R.id.jobNameEditText).setText(postedJob.name)
        findViewById<EditText>(R.id.occupationEditText).setText(postedJob.occupation)
        findViewById<EditText>(R.id.descriptionEditText).setText(postedJob.description)
        findViewById<EditText>(R.id.rateEditText).setText(postedJob.rate)

        if(postedJob.isPicturePresent){
            findViewById<LinearLayout>(R.id.whereLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.timeLayout).visibility = View.GONE
            findViewById<TextView>(R.id.orTextView).visibility = View.INVISIBLE
            findViewById<View>(R.id.separator5).visibility = View.GONE
            findViewById<View>(R.id.separator6).visibility = View.GONE
            findViewById<FrameLayout>(R.id.selectedPictureLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.addPictureTextView).text = getString(R.string.remove_picture)
            findViewById<TextView>(R.id.addPictureTextView).setOnClickListener { onRemovePicturePressed() }


            // DownloadJobPicture reads postedJob.jobId, so postedJob must already be set, as both
            // calling modes ensure.
            DownloadJobPicture().execute()
        }
        else {
            findViewById<FrameLayout>(R.id.selectedPictureLayout).visibility = View.GONE
            // Without a picture, the saved time and location replace the TBD defaults set in
            // onCreate.
            findViewById<EditText>(R.id.timeEditText).setText(postedJob.time)
            findViewById<EditText>(R.id.whereEditText).setText(postedJob.location)
            findViewById<TextView>(R.id.addPictureTextView).setOnClickListener { onAddPicturePressed() }
        }

        // The dates text comes from postedJob's own display string. selectedDays is rebuilt from
        // its dates, so the picker and the submit handlers work on the same days.
        findViewById<TextView>(R.id.selectedDatesTextView).text = postedJob.datesDisplayString
        selectedDays = postedJob.datesArray.map{ CalendarDay(it.time) }.toMutableList()
    }

    /**
     * Builds a new non-cancelable dialog around a DayPickerView on each press. Day taps edit
     * selectedDays live, so Done only closes the dialog and refreshes the dates text.
     */
    private fun onDateTextViewPressed(){
        val dialog = AlertDialog.Builder(this).create()
        val dialogView: View = layoutInflater.inflate(R.layout.layout_view_select_date, null)

        // Stored in the field so that onCalendarReady can push selectedDays once the picker has
        // laid out.
        calendarView = dialogView.findViewById(R.id.calendarView)

        dialogView.findViewById<DayPickerView>(R.id.calendarView).setMonthVisible(false)
        dialogView.findViewById<DayPickerView>(R.id.calendarView).setCalendarClickable(true)

        val monthDateFormat = SimpleDateFormat("MMMM yyyy")

        var monthToShow = Date()
        // In updateJob the calendar opens at the job's first date, so datesArray must not be empty
        // here. Every other mode opens at the current month.
        if(activityMode == NewPostActivityMode.updateJob){
            monthToShow = postedJob.datesArray[0] // show calendar at first date
        }

        dialogView.findViewById<TextView>(R.id.monthLabelTextView).text = monthDateFormat.format(monthToShow)
        dialogView.findViewById<DayPickerView>(R.id.calendarView).setMonthListener(object :
            OnCalendarListener {
            override fun onMonthScrolled(year: Int, monthPosition: Int) {
                val cal = Calendar.getInstance()
                // The label follows the scrolled month and is formatted from that month's first
                // day.
                cal.set(year, monthPosition, 1, 0, 0)
                val sdf = SimpleDateFormat("MMMM yyyy")
                dialogView.findViewById<TextView>(R.id.monthLabelTextView).text = sdf.format(cal.time)
            }
        })

        dialogView.findViewById<DayPickerView>(R.id.calendarView).setController(object : DatePickerListener {
            override fun onCalendarReady() {
                // The selection is applied only after the picker reports ready, so it shows up the
                // first time the dialog is drawn.
                calendarView?.setSelectedDays(selectedDays)
            }

            override fun onDayOfMonthSelected(year: Int, month: Int, day: Int) {
                val currentlySelectedCalendarDay = CalendarDay(year, month, day)
                if(activityMode == NewPostActivityMode.newJob || activityMode == NewPostActivityMode.copyJob) { // dates can only be changed in newJob/copyJob mode
                    // Past days are rejected with a dialog and leave the list unchanged. Tapping
                    // an already selected day removes it. contains and remove rely on
                    // CalendarDay's equality.
                    if (currentlySelectedCalendarDay.date.before(Date())) {
                        showErrorDialog(this@NewPostActivity, "Cannot select past dates.")
                    } else if (selectedDays.contains(currentlySelectedCalendarDay)) {
                        selectedDays.remove(currentlySelectedCalendarDay)
                    } else {
                        selectedDays.add(currentlySelectedCalendarDay)
                    }

                    // Removing the last day would leave no date, so tomorrow is reselected. For
                    // example, deselecting the only chosen day snaps the selection back to
                    // tomorrow.
                    if (selectedDays.isEmpty()) {
                        // set default tomorrow date
                        val tomorrow = Calendar.getInstance()
                        tomorrow.add(Calendar.DATE, 1)
                        selectedDays = mutableListOf(CalendarDay(tomorrow.time.time))
                    }
                    calendarView?.setSelectedDays(selectedDays)

                    showSelectedDates()
                }
            }
        })

        dialogView.findViewById<Button>(R.id.doneButton).setOnClickListener {
            dialog.dismiss()
            showSelectedDates()
        }

        dialogView.findViewById<Button>(R.id.selectMonthButton).setOnClickListener {
            // As with day taps, dates can only be changed in newJob/copyJob mode.
            if (activityMode != NewPostActivityMode.newJob && activityMode != NewPostActivityMode.copyJob) return@setOnClickListener
            // Adds every day from today to the end of the visible month. For example, if today is
            // the 20th of a 30-day month, days 20 to 30 are added. Duplicates are then removed
            // through a HashSet, which relies on CalendarDay's equals and hashCode and does not
            // keep list order.
            var currentDay = dialogView.findViewById<DayPickerView>(R.id.calendarView).currentMonthFirstDay
            val lastDay = dialogView.findViewById<DayPickerView>(R.id.calendarView).currentMonthLastDay
            while(currentDay <= lastDay){
                if(currentDay >= LocalDate.now()) {
                    selectedDays.add(CalendarDay(currentDay.toDate().time))
                }
                currentDay = currentDay.plusDays(1)
            }
            selectedDays = HashSet(selectedDays).toMutableList()
            dialogView.findViewById<DayPickerView>(R.id.calendarView).setSelectedDays(selectedDays)
            showSelectedDates()
        }

        // Scrolls the picker to the starting month, matching the label set above.
        dialogView.findViewById<DayPickerView>(R.id.calendarView).gotoDate(LocalDate(monthToShow))

        dialog.setView(dialogView)
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Maps selectedDays to Dates in list order. An empty list gives an empty array.
     */
    private fun getSelectedDaysToDatesArray() : Array<Date> {
        val dateArr = Array(selectedDays.size) { pos ->
            selectedDays[pos].date
        }

        return dateArr
    }

    private fun showSelectedDates(){
        // getDatesDisplayString renders the array, so the text always reflects the current
        // selectedDays.
        findViewById<TextView>(R.id.selectedDatesTextView).text = getDatesDisplayString(getSelectedDaysToDatesArray())
    }

    /**
     * Used by newJob and copyJob. After validation it builds a JobPostDetail that carries either
     * the picture's base64 or time and location, never both. The visibility button's text is sent
     * as the group names together with the ids.
     */
    private fun onPostButtonPressed(){
        if(allFieldsValid()) {
            val jobDetail = JobPostDetail()

            jobDetail.name = findViewById<EditText>(R.id.jobNameEditText).text.toString()
            jobDetail.occupation = findViewById<EditText>(R.id.occupationEditText).text.toString()
            jobDetail.rate = findViewById<EditText>(R.id.rateEditText).text.toString()
            if (selectedImageBase64 == null) {
                jobDetail.time = findViewById<EditText>(R.id.timeEditText).text.toString()
                jobDetail.location = findViewById<EditText>(R.id.whereEditText).text.toString()
            }
            else {
                jobDetail.base64PictureData = selectedImageBase64
            }
            jobDetail.description = findViewById<EditText>(R.id.descriptionEditText).text.toString()

            jobDetail.setDates(getSelectedDaysToDatesArray())

            jobDetail.visibleToCircle = visibleToCircle
            jobDetail.visibleToGroups = visibleToGroups
            jobDetail.visibleToGroupNames = findViewById<Button>(R.id.visibilityBtn).text.toString()

            PostNewJobTask().execute(jobDetail)
        }
    }

    /**
     * Used by updateJob. It decides on picture versus time and location by the picture area's
     * visibility, not by selectedImageBase64.
     */
    private fun onSaveButtonPressed(){
        if(allFieldsValid()) {
            val jobDetail = JobPostDetail()

            jobDetail.name = findViewById<EditText>(R.id.jobNameEditText).text.toString()
            jobDetail.occupation = findViewById<EditText>(R.id.occupationEditText).text.toString()
            jobDetail.rate = findViewById<EditText>(R.id.rateEditText).text.toString()
            // The shown picture area marks a picture: one still downloading is not sent, nor are
            // time and location, so the job keeps its picture.
            if (findViewById<FrameLayout>(R.id.selectedPictureLayout).visibility != View.VISIBLE) {
                jobDetail.time = findViewById<EditText>(R.id.timeEditText).text.toString()
                jobDetail.location = findViewById<EditText>(R.id.whereEditText).text.toString()
            }
            else {
                jobDetail.base64PictureData = selectedImageBase64
            }
            jobDetail.description = findViewById<EditText>(R.id.descriptionEditText).text.toString()

            jobDetail.setDates(getSelectedDaysToDatesArray())

            // isClosed and jobId come from postedJob, so the update targets the same job and keeps
            // its open or closed state.
            jobDetail.isClosed = postedJob.isClosed
            jobDetail.jobId = postedJob.jobId
            jobDetail.visibleToCircle = visibleToCircle
            jobDetail.visibleToGroups = visibleToGroups
            jobDetail.visibleToGroupNames = findViewById<Button>(R.id.visibilityBtn).text.toString()

            UpdateJobTask().execute(jobDetail)
        }
    }

    /**
     * Used by newBooking. It builds a plain JobDetail with no visibility fields, and BookUsersTask
     * adds the booking JSON.
     */
    private fun onBookButtonPressed() {
        if(allFieldsValid()) {
            val jobDetail = JobDetail()

            jobDetail.name = findViewById<EditText>(R.id.jobNameEditText).text.toString()
            jobDetail.occupation = findViewById<EditText>(R.id.occupationEditText).text.toString()
            jobDetail.rate = findViewById<EditText>(R.id.rateEditText).text.toString()
            if (selectedImageBase64 == null) {
                jobDetail.time = findViewById<EditText>(R.id.timeEditText).text.toString()
                jobDetail.location = findViewById<EditText>(R.id.whereEditText).text.toString()
            }
            else {
                jobDetail.base64PictureData = selectedImageBase64
            }
            jobDetail.description = findViewById<EditText>(R.id.descriptionEditText).text.toString()

            jobDetail.setDates(getSelectedDaysToDatesArray())

            BookUsersTask().execute(jobDetail)
        }
    }

    /**
     * Checks the fields in form order and stops at the first empty one, setting its error and
     * focus. Time and location are required only without a picture. Text containing only spaces
     * passes, because only emptiness is tested.
     */
    private fun allFieldsValid(): Boolean {
        // validate job name
        if(findViewById<EditText>(R.id.jobNameEditText).text.toString().isEmpty()){
            findViewById<EditText>(R.id.jobNameEditText).error = "Please enter a job name."
            findViewById<EditText>(R.id.jobNameEditText).requestFocus()
            return false
        }

        // validate job occupation
        if(findViewById<EditText>(R.id.occupationEditText).text.toString().isEmpty()){
            findViewById<EditText>(R.id.occupationEditText).error = "Please enter a job occupation."
            findViewById<EditText>(R.id.occupationEditText).requestFocus()
            return false
        }

        // validate job rate
        if(findViewById<EditText>(R.id.rateEditText).text.toString().isEmpty()){
            findViewById<EditText>(R.id.rateEditText).error = "Please enter a job rate."
            findViewById<EditText>(R.id.rateEditText).requestFocus()
            return false
        }

        // validate job time
        if(selectedImageBase64 == null) {
            if (findViewById<EditText>(R.id.timeEditText).text.toString().isEmpty()) {
                findViewById<EditText>(R.id.timeEditText).error = "Please enter job time."
                findViewById<EditText>(R.id.timeEditText).requestFocus()
                return false
            }

            // validate job location
            if (findViewById<EditText>(R.id.whereEditText).text.toString().isEmpty()) {
                findViewById<EditText>(R.id.whereEditText).error = "Please enter job location."
                findViewById<EditText>(R.id.whereEditText).requestFocus()
                return false
            }
        }

        return true
    }

    /**
     * Puts back the time and location form and clears the base64, so validation and the handlers
     * use those fields again. In updateJob, hiding the picture area also makes onSaveButtonPressed
     * send time and location.
     */
    private fun onRemovePicturePressed(){
        selectedImageBase64 = null
        findViewById<FrameLayout>(R.id.selectedPictureLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.whereLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.timeLayout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.orTextView).visibility = View.VISIBLE
        findViewById<View>(R.id.separator5).visibility = View.VISIBLE
        findViewById<View>(R.id.separator6).visibility = View.VISIBLE
        findViewById<TextView>(R.id.addPictureTextView).setOnClickListener { onAddPicturePressed() }
        findViewById<TextView>(R.id.addPictureTextView).text = getString(R.string.add_picture)
    }

    /**
     * ACTION_GET_CONTENT with an image type lets any content provider return an image URI. The URI
     * comes back in onActivityResult under PICK_IMAGE.
     */
    private fun onAddPicturePressed() {
        val photoPickerIntent = Intent()
        photoPickerIntent.type = "image/*"
        photoPickerIntent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), PICK_IMAGE)
    }

    /**
     * The three submit tasks share one pattern. onPreExecute shows busyView over the form.
     * doInBackground calls the data model and stores any exception rather than throwing it.
     * onPostExecute, on the main thread, hides busyView and then either shows the error or
     * finishes the activity.
     */
    private inner class PostNewJobTask : AsyncTask<JobPostDetail, Void, Unit>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        /**
         * Returns null on failure, but onPostExecute decides by ex, not by the result.
         */
        override fun doInBackground(vararg params: JobPostDetail): Unit? {
            try {
                AvailableDataModel.saveJobDetails(params[0])
            } catch (ex: Exception) {
                this.ex = ex
                return null
            }
            return Unit
        }

        override fun onPostExecute(result: Unit?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
            if (ex != null) {
                // An exception with no message shows an empty error text.
                showErrorDialog(this@NewPostActivity, ex!!.message ?: "")
                return
            }
            finish()
        }
    }

    /**
     * Same flow as PostNewJobTask, except it calls updateJobDetails for the existing job.
     */
    private inner class UpdateJobTask : AsyncTask<JobPostDetail, Void, Unit>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: JobPostDetail): Unit? {
            try {
                AvailableDataModel.updateJobDetails(params[0])
            } catch (ex: Exception) {
                this.ex = ex
                return null
            }
            return Unit
        }

        override fun onPostExecute(unused: Unit?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
            if (ex != null) {
                showErrorDialog(this@NewPostActivity, ex!!.message ?: "")
                return
            }
            finish()
        }
    }


    /**
     * Fetches postedJob's stored picture as base64 while loadingPB is shown. On success it fills
     * the preview and selectedImageBase64, so a later save sends the picture again. On failure
     * only a toast is shown.
     */
    private inner class DownloadJobPicture : AsyncTask<Void, Void, String>() {
        private var ex: java.lang.Exception? = null

        override fun onPreExecute() {
            findViewById<ContentLoadingProgressBar>(R.id.loadingPB).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): String? {
            try {
                val pictureBase64 = AvailableDataModel.getJobPictureData(postedJob.jobId, null)
                return pictureBase64
            } catch (ex: java.lang.Exception) {
                this.ex = ex
            }
            return null
        }

        override fun onPostExecute(pictureBase64: String?) {
            findViewById<ContentLoadingProgressBar>(R.id.loadingPB).visibility = View.INVISIBLE

            if (ex != null) {
                showErrorToast(this@NewPostActivity, ex!!.message ?: "")
            } else {
                // The decoded bytes are scaled by decodeImageForDeviceScreenSize, and the same
                // bitmap serves as both preview and viewer image.
                val pictureData = Base64.decode(pictureBase64, Base64.DEFAULT)
                val bitmap = decodeImageForDeviceScreenSize(pictureData, this@NewPostActivity)
                findViewById<ImageView>(R.id.selectedPictureImageView).setImageBitmap(bitmap)
                selectedImageBase64 = pictureBase64
                AvailableDataModel.imageViewActivityBitmap = bitmap
            }
        }
    }

    /**
     * Sends bookingDetailsJson from the intent together with the form's JobDetail, and finishes
     * the activity on success.
     */
    private inner class BookUsersTask : AsyncTask<JobDetail, Void, Unit>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: JobDetail): Unit? {
            try {
                AvailableDataModel.bookUsers(bookingDetailsJson, params[0])
            } catch (ex: Exception) {
                this.ex = ex
                return null
            }
            return Unit
        }

        override fun onPostExecute(unused: Unit?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
            if (ex != null) {
                showErrorDialog(this@NewPostActivity, ex!!.message ?: "")
                return
            }
            finish()
        }
    }
}
