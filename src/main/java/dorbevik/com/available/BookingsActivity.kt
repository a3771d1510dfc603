/*
 * Shows the users booked on one calendar day, grouped under occupation headers, and lets the user
 * select rows, rate workers and open a colleague's profile. Picking a day, or resuming the screen,
 * runs BookedUsersTask, which flattens the server list into the bookedUsers array of header and
 * user rows read by the adapter. Scrolling to a month runs BookingDatesTask, which marks that
 * month's booked days on the calendar. Other background tasks load profile pictures, contact
 * details and rating changes, then rebind the list. The selection in selectedBookedUsers and
 * selectedJobId drives the state of the more button.
 */
package dorbevik.com.available

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_bookings.*
import kotlinx.android.synthetic.main.layout_booked_colleague_row.view.*

import org.joda.time.LocalDate

import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.BookedUserDetail
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.calendar.CalendarDay
import dorbevik.com.available.calendar.DatePickerListener
import dorbevik.com.available.calendar.DayPickerView
import dorbevik.com.available.calendar.OnCalendarListener

class BookingsActivity : AppCompatActivity() {

    /**
     * Picks which half of the shared row layout a TableModel fills: an occupation heading or a
     * booked user.
     */
    enum class CellType {
        header,
        bookedUser
    }

    /**
     * One flattened list entry; the second constructor is the only one that sets a
     * BookedUserDetail, so a bookedUser cell always carries a user. The header text is upper-cased
     * in both constructors.
     */
    inner class TableModel {
        var groupHeader: String? = null
            private set
        var bookedUserDetail: BookedUserDetail? = null
            private set
        var cellType: CellType = CellType.header
            private set

        constructor(occupation: String) {
            this.groupHeader = occupation.toUpperCase()
            this.bookedUserDetail = null
            this.cellType = CellType.header
        }

        constructor(occupation: String, bookedUserDetail: BookedUserDetail) {
            this.groupHeader = occupation.toUpperCase()
            this.bookedUserDetail = bookedUserDetail
            this.cellType = CellType.bookedUser
        }
    }

    /**
     * Backing array for the adapter, replaced as a whole when BookedUsersTask succeeds; it starts
     * empty, so the list shows nothing before the first load.
     */
    private var bookedUsers: Array<TableModel> = arrayOf()
    private var gotoDate: Date? = null

    /**
     * Set just before the contact profile opens, so the resume that follows keeps the current list
     * and selection instead of reloading them.
     */
    internal var skipRefresh = false
    /**
     * Holds TableModel instances, which do not override equals, so membership is by reference and
     * a reload that builds new rows leaves nothing selected.
     */
    var selectedBookedUsers: MutableList<TableModel> = mutableListOf()
    internal var selectedJobId: Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_bookings)

        bookingsRecyclerView.setHasFixedSize(true)
        bookingsRecyclerView.adapter = BookedUsersTableAdapter()

        // The extra carries epoch milliseconds, and 0 is read as "no date given", so the calendar
        // then opens on today.
        val dateMillisGoto = intent.getLongExtra("bookingDate", 0)
        if (dateMillisGoto != 0L) {
            gotoDate = Date()
            gotoDate?.time = dateMillisGoto
        }

        setupCalendar()
        setupListeners()
    }

    override fun onResume() {
        super.onResume()
        if (skipRefresh) {
            skipRefresh = false
            return
        }
        // Reloading clears the selection in BookedUsersTask.onPreExecute, which is why skipRefresh
        // bypasses it after the profile screen.
        if (calendarView.selectedDays.isNotEmpty()) {
            BookedUsersTask().execute(calendarView.selectedDays[0].date)
        }
    }

    /**
     * Loads the booked dates of the month containing forMonth and highlights them on the calendar;
     * one task runs per month shown.
     */
    private inner class BookingDatesTask(var forMonth: Date) : AsyncTask<Void, Void, Array<Date>?>() {

        private var ex: Exception? = null

        override fun doInBackground(vararg p0: Void?): Array<Date>? {
            try {
                return AvailableDataModel.getBookingDates(forMonth)
            } catch (e: Exception) {
                this.ex = e
                return null
            }

        }

        override fun onPreExecute() = Unit
        override fun onPostExecute(availableDates: Array<Date>?) {

            if (ex != null) {
                showErrorDialog(this@BookingsActivity, ex!!.message ?: "")
                return
            }

            // Each returned Date becomes a CalendarDay built from its millisecond value.
            var availableCalendarDays: MutableList<CalendarDay> = mutableListOf()

            for (dt: Date in availableDates!!) {
                availableCalendarDays.add(CalendarDay(dt.time))
            }

            (findViewById<DayPickerView>(R.id.calendarView))?.setBookedDays(availableCalendarDays)
        }
    }

    private fun setupCalendar() {
        // Gives labels such as "March 2024" for the month heading.
        val format = SimpleDateFormat("MMMM yyyy")
        var setDate = gotoDate ?: Date()

        monthLabelTextView.text = format.format(setDate)
        BookingDatesTask(setDate).execute()
        calendarView.setMonthVisible(false)

        calendarView.setCalendarClickable(true)

        // Each scroll relabels the month from the first day of the given year and month and
        // fetches that month's booked dates.
        calendarView.setMonthListener(object : OnCalendarListener {
            override fun onMonthScrolled(year: Int, month: Int) {
                val selectedDate = Calendar.getInstance()
                selectedDate.set(year, month, 1, 0, 0)

                val format = SimpleDateFormat("MMMM yyyy")
                monthLabelTextView.text = format.format(selectedDate.time)

                BookingDatesTask(selectedDate.time).execute()
            }
        })

        calendarView.setController(object : DatePickerListener {
            // Selecting a day replaces the selection with that single day and loads its bookings;
            // onResume later reloads from this first selected day.
            override fun onDayOfMonthSelected(year: Int, month: Int, day: Int) {
                val calDay: CalendarDay = CalendarDay(year, month, day)
                calendarView.setSelectedDays(arrayListOf<CalendarDay>(calDay))

                BookedUsersTask().execute(calDay.date)
            }

            override fun onCalendarReady() = Unit
        })

        // Moves the calendar to the requested booking date, or to today when none was passed.
        if (gotoDate != null) {
            calendarView.gotoDate(LocalDate(gotoDate))
        } else {
            calendarView.gotoDate(LocalDate.now())
        }
    }

    /**
     * Fetches the users booked on the given date and turns them into header and user rows,
     * clearing any selection before the request starts.
     */
    private inner class BookedUsersTask : AsyncTask<Date, Void, Array<TableModel>?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()

            // Selection is cleared first so the old checkmarks vanish and refreshMoreBtnState
            // disables the more button while loading.
            selectedBookedUsers.clear()
            selectedJobId = -1

            bookingsRecyclerView.adapter?.notifyDataSetChanged()
            refreshMoreBtnState()
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg p0: Date): Array<TableModel>? {

            try {
                val bookedUsers: Array<BookedUserDetail> = AvailableDataModel.getBookedUsers(p0[0])
                val tableList: MutableList<TableModel> = mutableListOf()

                // A header row is inserted whenever the occupation changes
                var lastOccupation = ""
                // Headers depend on input order: occupations Nurse, Nurse, Porter give NURSE,
                // user, user, PORTER, user, five rows in all, while an occupation that reappears
                // after another one gets a second header.
                for (user: BookedUserDetail in bookedUsers) {
                    if (user.occupation != lastOccupation) {
                        tableList.add(TableModel(user.occupation))
                        lastOccupation = user.occupation
                    }
                    tableList.add(TableModel(user.occupation, user))
                }

                return tableList.toTypedArray()

            } catch (e: Exception) {
                this.ex = e
                return null
            }
        }

        override fun onPostExecute(result: Array<TableModel>?) {
            super.onPostExecute(result)

            // Stops when the synthetic lookup finds no busy view, before any other view is
            // touched.
            if (busyView == null) {
                return
            }

            busyView.visibility = View.INVISIBLE

            if (ex != null) {
                showErrorDialog(this@BookingsActivity, ex!!.message ?: "")
                return
            }

            bookedUsers = result!!
            bookingsRecyclerView.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Uses one row layout for every position; setData shows either its header part or its
     * colleague part.
     */
    inner class BookedUsersTableAdapter : RecyclerView.Adapter<BookedUsersTableAdapter.TableModelViewHolder>() {
        override fun getItemCount(): Int {
            return bookedUsers.size
        }

        override fun onBindViewHolder(holder: TableModelViewHolder, position: Int) {
            holder.setData(bookedUsers[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableModelViewHolder {
            val rowView = LayoutInflater.from(baseContext)
                    .inflate(R.layout.layout_booked_colleague_row, parent, false)

            return TableModelViewHolder(rowView)
        }

        inner class TableModelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val rowView: View = itemView

            fun setData(tableModel: TableModel) {

                // Rows are recycled, so every part is reset to a neutral state before the cell
                // type decides what to show.
                rowView.groupHeader.visibility = View.GONE
                rowView.pendingIV.visibility = View.INVISIBLE
                rowView.colleagueConstraintLayout.visibility = View.GONE
                rowView.loadingTV.visibility = View.VISIBLE
                rowView.userInitialsTV.text = ""

                rowView.jobRatingLinearLayout.visibility = View.GONE

                // Empty handlers replace those left by a recycled user row, so a header row does
                // not react to clicks.
                rowView.setOnClickListener({})
                rowView.jobRatingUpBtn.setOnClickListener({})
                rowView.jobRatingDownBtn.setOnClickListener({})

                rowView.checkMarkImageView.visibility = if (selectedBookedUsers.contains(tableModel)) View.VISIBLE else View.INVISIBLE

                if (tableModel.cellType == CellType.header) {
                    rowView.groupHeader.visibility = View.VISIBLE
                    rowView.groupHeader.text = tableModel.groupHeader
                } else {

                    rowView.colleagueConstraintLayout.visibility = View.VISIBLE
                    // Shows the pending marker only when the booking status id is 1.
                    rowView.pendingIV.visibility = if (tableModel.bookedUserDetail!!.bookingStatusId == 1L) View.VISIBLE else View.INVISIBLE

                    rowView.userFullNameButton.text = tableModel.bookedUserDetail!!.userFullname

                    if (tableModel.bookedUserDetail!!.isPicturePresent) {
                        rowView.userLocationTV.text = "See picture"
                    } else {
                        rowView.userLocationTV.text = tableModel.bookedUserDetail!!.time.toString() + " / " + tableModel.bookedUserDetail!!.location
                    }

                    // A null rating leaves the rating buttons hidden. Otherwise -1 outlines the
                    // down button, 1 outlines the up button, and any other value outlines neither.
                    if (tableModel.bookedUserDetail?.workerRating != null) {

                        val workerRatingInt: Int = tableModel.bookedUserDetail?.workerRating ?: 0

                        rowView.jobRatingLinearLayout.visibility = View.VISIBLE

                        if (workerRatingInt == -1) {
                            rowView.jobRatingUpBtn.setBackgroundResource(0)
                            rowView.jobRatingDownBtn.setBackgroundResource(R.drawable.border_white_button_shape)
                        } else if (workerRatingInt == 1) {
                            rowView.jobRatingUpBtn.setBackgroundResource(R.drawable.border_white_button_shape)
                            rowView.jobRatingDownBtn.setBackgroundResource(0)
                        } else {
                            rowView.jobRatingUpBtn.setBackgroundResource(0)
                            rowView.jobRatingDownBtn.setBackgroundResource(0)
                        }
                    }

                    // The outline changes at once. A request is sent only when the stored rating
                    // is not already 1, and the stored value changes only once SetRatingsTask
                    // succeeds.
                    rowView.jobRatingUpBtn.setOnClickListener {
                        rowView.jobRatingUpBtn.setBackgroundResource(R.drawable.border_white_button_shape)
                        rowView.jobRatingDownBtn.setBackgroundResource(0)

                        tableModel.bookedUserDetail?.let { bookedUser ->
                            if (bookedUser.workerRating != 1) {
                                SetRatingsTask(1, bookedUser).execute()
                            }
                        }
                    }

                    rowView.jobRatingDownBtn.setOnClickListener {
                        rowView.jobRatingUpBtn.setBackgroundResource(0)
                        rowView.jobRatingDownBtn.setBackgroundResource(R.drawable.border_white_button_shape)

                        tableModel.bookedUserDetail?.let { bookedUser ->
                            if (bookedUser.workerRating != -1) {
                                SetRatingsTask(-1, bookedUser).execute()
                            }
                        }
                    }

                    // Reads the locally held picture detail. AVAILABLE and NOT_AVAILABLE render at
                    // once, while null or UNLOADED starts a server fetch.
                    var picDetail = AvailableDataModel.getProfilePictureDetail(tableModel.bookedUserDetail!!.bookedUserId)

                    if (picDetail != null && (picDetail?.pictureStatus == PictureStatus.AVAILABLE || picDetail?.pictureStatus == PictureStatus.NOT_AVAILABLE)) {
                        rowView.loadingTV.visibility = View.INVISIBLE
                        rowView.userProfileImageView.fromPictureDetail(picDetail, rowView.userInitialsTV)

                    } else if (picDetail == null || picDetail?.pictureStatus == PictureStatus.UNLOADED) {

                        // Marking the detail LOADING keeps later rebinds from starting a second
                        // fetch for the same user; a LOADING detail matches neither branch and
                        // keeps the loading text.
                        picDetail?.pictureStatus = PictureStatus.LOADING

                        ProfileImagesTask().execute(tableModel.bookedUserDetail!!.bookedUserId)
                    }

                    // Toggles this row in the selection. After a removal, selected stays true so
                    // the add branch is skipped. selectedJobId is written only when a row is
                    // added.
                    rowView.setOnClickListener {
                        var selected = selectedBookedUsers.contains(tableModel)

                        if (selected) {
                            selectedBookedUsers.remove(tableModel)
                            selected = true
                        }

                        if (!selected) {
                            selectedBookedUsers.add(tableModel)

                            selectedJobId = tableModel.bookedUserDetail!!.jobId
                        }

                        bookingsRecyclerView.adapter?.notifyDataSetChanged()
                        refreshMoreBtnState()

                    }

                    rowView.userFullNameButton.setOnClickListener({

                        // Set before the task runs so that returning from the profile screen skips
                        // the reload in onResume.
                        skipRefresh = true

                        GetContactDetailsTask().execute(tableModel.bookedUserDetail!!.bookedUserId)
                    })
                }
            }
        }
    }

    private fun setupListeners() {
        // The collapse button hides or shows the calendar and swaps its icon to match.
        backButton.setOnClickListener {
            finish()
        }

        calCollapseButton.setOnClickListener {
            if (calendarView.visibility == View.VISIBLE) {
                calendarView.visibility = View.GONE
                calCollapseButton.setImageResource(R.drawable.expand_close)
            } else {
                calendarView.visibility = View.VISIBLE
                calCollapseButton.setImageResource(R.drawable.expand_open)
            }
        }
    }

    /**
     * Loads a user's profile for the given id, wraps it with that id in an AddContactDetail and
     * opens ContactProfileActivity with it under the "contact" extra.
     */
    private inner class GetContactDetailsTask : AsyncTask<Long, Void, AddContactDetail?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Long?): AddContactDetail? {
            try {
                return AddContactDetail(AvailableDataModel.getProfile(params[0]!!), params[0]!!)
            } catch (e: Exception) {
                this.ex = e
                return null
            }
        }

        override fun onPostExecute(contact: AddContactDetail?) {
            busyView.visibility = View.INVISIBLE

            if (ex != null) {
                // No contact screen opens, so the next resume reloads as usual.
                skipRefresh = false
                showErrorDialog(this@BookingsActivity, ex!!.message ?: "")
                return
            }

            val contactProfileIntent = Intent(baseContext, ContactProfileActivity::class.java)
            contactProfileIntent.putExtra("contact", contact)
            this@BookingsActivity.startActivity(contactProfileIntent)
        }

    }

    /**
     * Fetches one user's picture detail from the server. On success it rebinds every row, so each
     * row reads its detail through getProfilePictureDetail again.
     */
    private inner class ProfileImagesTask : AsyncTask<Long, Void, PictureDetail?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Long?): PictureDetail? {
            try {
                return AvailableDataModel.getProfilePictureDetailFromServer(params[0]!!)
            } catch (e: Exception) {
                this.ex = e
                return null
            }
        }

        override fun onPostExecute(userProfile: PictureDetail?) {

            // Stops when the synthetic lookup finds no list view.
            if (bookingsRecyclerView == null) {
                return
            }

            if (ex != null) {
                showErrorDialog(this@BookingsActivity, ex!!.message ?: "")
                return
            }

            bookingsRecyclerView.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Sends a +1 or -1 rating for the booked user's job. The local workerRating is updated only
     * after the call succeeds, and the rows are then redrawn from it.
     */
    private inner class SetRatingsTask : AsyncTask<Void, Void, Unit> {

        var newRating: Int = 0
        lateinit var bookedUser: BookedUserDetail
        private var ex: Exception? = null

        constructor (newRating: Int, bookedUser: BookedUserDetail) {
            this.newRating = newRating
            this.bookedUser = bookedUser
        }

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        /**
         * Failures are stored in ex instead of thrown, so onPostExecute can show them on the UI
         * thread.
         */
        override fun doInBackground(vararg params: Void?) {
            try {
                AvailableDataModel.setJobRating(newRating, bookedUser.jobId, bookedUser.bookedUserId)

            } catch (e: Exception) {
                this.ex = e
            }
        }

        override fun onPostExecute(unit: Unit) {
            busyView.visibility = View.GONE

            if (ex != null) {
                showErrorDialog(this@BookingsActivity, ex!!.message ?: "")
                return
            }

            bookedUser.workerRating = newRating
            bookingsRecyclerView.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Enables the more button only while at least one row is selected. The button opens
     * BookingsMoreDialogFragment, and its click handler is attached only while the list has rows.
     */
    internal fun refreshMoreBtnState() {
        moreButton.isEnabled = selectedBookedUsers.isNotEmpty()

        if (bookedUsers.isNotEmpty()) {
            moreButton.setOnClickListener {
                val dialog : BookingsMoreDialogFragment = BookingsMoreDialogFragment.newInstance()
                dialog.show(supportFragmentManager, "bookings_more_dialog_fragment")
            }
        } else {
            moreButton.setOnClickListener(null)
        }

    }
}
