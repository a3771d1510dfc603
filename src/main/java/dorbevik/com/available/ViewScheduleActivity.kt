/*
 * Shows which colleagues are free on the calendar days the user picks, and lets the user either
 * book some of them or, in rebooking mode, move earlier bookings to one new day. Tapping a day
 * updates selectedDays and calls getAvailability, which starts one of two AsyncTasks. Each task
 * clears the list and the selection on the main thread, fetches in the background, then fills
 * originalAvailableColleagues and availableColleagues, which the inner adapter reads directly.
 * Search text rebuilds availableColleagues from originalAvailableColleagues without a new request.
 * The book button sends the selected rows to NewPostActivity or to the server, and skipRefresh
 * lets onResume skip one reload after the profile screen is opened.
 */
package dorbevik.com.available

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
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
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.joda.time.LocalDate
import org.json.JSONObject
import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableColleagues
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.BookedUserDetail
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Services.VirtualAssistantService
import dorbevik.com.available.Utility.backendDateString
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.hideKeyboard
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.calendar.CalendarDay
import dorbevik.com.available.calendar.DatePickerListener
import dorbevik.com.available.calendar.DayPickerView
import dorbevik.com.available.calendar.OnCalendarListener

class ViewScheduleActivity : AppCompatActivity() {
    /**
     * Days highlighted in the picker and sent to the server. Normal mode allows several days,
     * rebooking mode exactly one, and onCreate starts it at tomorrow.
     */
    private var selectedDays = mutableListOf<CalendarDay>()
    /**
     * Set to the first day of whichever month the picker scrolls to.
     */
    private var currentCalendarMonth = Date()
    /**
     * Unfiltered server result, grouped by date. doSearch always filters from this copy, so
     * clearing the search restores the full list without refetching.
     */
    private var originalAvailableColleagues = arrayOf<AvailableColleagues>()
    /**
     * Flat rows shown by ColleaguesTableAdapter, both headers and colleagues. The list is replaced
     * rather than changed in place, and each replacement is followed by notifyDataSetChanged.
     */
    internal var availableColleagues = emptyList<CalendarTableModel>()
    /**
     * Rows picked for booking, one entry per colleague and date. The book button is enabled only
     * while this list is non-empty.
     */
    internal var selectedColleagues = mutableListOf<CalendarTableModel>()
    /**
     * Taken from the launching intent. It switches day selection to a single day, makes rows
     * auto-selected and untappable, and makes the button rebook.
     */
    internal var inBookingEditMode = false
    /**
     * Bookings being moved. Their user ids drive ColleagueAvailabilityTask and their booking ids
     * drive ReBookUsersTask.
     */
    private var previouslyBookedUsers: List<BookedUserDetail>? = null
    /**
     * Set just before the profile screen opens, and consumed by the next onResume.
     */
    internal var skipRefresh = false
    /**
     * Null unless a group id came in the intent; it is then a one-element array passed to the
     * availability query.
     */
    private var groupsAvailability:Array<Long>? = null
    private var showYourCircleAvailability = true
    /**
     * Once true, later loads in this activity instance never reopen the assistant panel.
     */
    private var virtualAssistantDismissed: Boolean = false
    /**
     * Full layout height of the assistant panel. Both animations run between 0 and this value.
     */
    private var virtualAssistantOriginalHeight: Int = 0

    /**
     * No data is fetched here; onResume, which runs next, calls getAvailability.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_schedule)

        // Only a positive id narrows the query to that group. The default of -1, or 0, keeps the
        // user's own circle.
        if (intent.getLongExtra("virtualAssistantGroupId", -1L) > 0)
        {
            showYourCircleAvailability = false
            groupsAvailability = arrayOf(intent.getLongExtra("virtualAssistantGroupId", -1L))
        }

        inBookingEditMode = intent.getBooleanExtra("inBookingEditMode", false)
        // Null when the screen was not opened for rebooking.
        previouslyBookedUsers = intent.getParcelableArrayListExtra("previouslyBookedUsers")

        // The adapter has no data of its own; it reads availableColleagues and selectedColleagues
        // from this activity.
        findViewById<RecyclerView>(R.id.mainRecyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.mainRecyclerView).adapter = ColleaguesTableAdapter()
        // The search bar stays hidden until the calendar is collapsed and there are rows to
        // filter.
        findViewById<LinearLayout>(R.id.searchColleaguesLayout).visibility = View.GONE

        // The initial selection is the current time plus one day; opening the screen on the 14th
        // preselects the 15th.
        val initialDate = Calendar.getInstance()
        initialDate.add(Calendar.DATE, 1)
        selectedDays = setOf(CalendarDay(initialDate.time.time)).toMutableList()

        // selectedDays must be set first, because onCalendarReady pushes it into the picker.
        setupCalendar()

        setupListeners()

        // The height is read before being set to 0. showVirtualAssistant animates only while the
        // height is below 1, and grows the panel back to this recorded value.
        virtualAssistantOriginalHeight = findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height
        findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height = 0

        if (inBookingEditMode)
        {
            findViewById<Button>(R.id.bookButton).text = "REBOOK"
        }
    }

    private fun setupCalendar() {
        // Full month name plus four-digit year, in the device's default locale.
        val monthFormat = SimpleDateFormat("MMMM yyyy")

        var initialMonth = findViewById<TextView>(R.id.monthLabelTextView)
        initialMonth.text = monthFormat.format(Date())

        // The picker's own month title is hidden; monthLabelTextView takes its place and is
        // updated on scroll.
        findViewById<DayPickerView>(R.id.calendarView).setMonthVisible(false)
        findViewById<DayPickerView>(R.id.calendarView).setCalendarClickable(true)

        findViewById<DayPickerView>(R.id.calendarView).setMonthListener(object: OnCalendarListener{
            override fun onMonthScrolled(year: Int, month: Int) {
                val firstDayOfTheMonth = Calendar.getInstance()
                // year and month are handed to Calendar.set unchanged, so month is read as a
                // zero-based Calendar month. The call sets only the date, hour and minute.
                firstDayOfTheMonth.set(year, month, 1, 0, 0)
                var monthLabel = findViewById<TextView>(R.id.monthLabelTextView)
                monthLabel.text = monthFormat.format(firstDayOfTheMonth.time)
                currentCalendarMonth = firstDayOfTheMonth.time
            }
        })

        findViewById<DayPickerView>(R.id.calendarView).setController(object: DatePickerListener{
            override fun onCalendarReady() {
                // Pushes the current selection (tomorrow on first open) into the picker once the
                // picker reports it is ready.
                findViewById<DayPickerView>(R.id.calendarView).setSelectedDays(selectedDays)
            }

            override fun onDayOfMonthSelected(year: Int, month: Int, day: Int) {
                val calendarDay = CalendarDay(year, month, day)

                // Normal mode toggles the tapped day. With {15} selected, tapping 16 gives
                // {15,16}, and then tapping 15 gives {16}. The set can become empty, and a fetch
                // still runs.
                if (!inBookingEditMode)
                {
                    if (selectedDays.contains(calendarDay))
                    {
                        selectedDays.remove(calendarDay)
                    }
                    else
                    {
                        selectedDays.add(calendarDay)
                    }
                }
                else
                {
                    // Rebooking keeps one day only, since ReBookUsersTask reads selectedDays[0]. A
                    // new list replaces the old one.
                    selectedDays = arrayListOf(calendarDay)
                }

                findViewById<DayPickerView>(R.id.calendarView).setSelectedDays(selectedDays)
                // Every tap reloads the list, which also clears the current selection.
                getAvailability()
            }
        })
        // Scrolls the picker to the current month.
        findViewById<DayPickerView>(R.id.calendarView).gotoDate(LocalDate.now())
    }

    private fun setupListeners() {
        findViewById<ImageButton>(R.id.backButton).setOnClickListener (object : View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })

        // Toggles between the calendar and the search bar. The search bar appears only when rows
        // exist, and the keyboard is closed whenever the calendar comes back.
        findViewById<ImageButton>(R.id.calCollapseButton).setOnClickListener (object:View.OnClickListener{
            override fun onClick(view: View) {
                    if (findViewById<DayPickerView>(R.id.calendarView).visibility == View.VISIBLE) {
                        findViewById<DayPickerView>(R.id.calendarView).visibility = View.GONE
                        if (availableColleagues.isNotEmpty())
                            findViewById<LinearLayout>(R.id.searchColleaguesLayout).visibility = View.VISIBLE
                        findViewById<ImageButton>(R.id.calCollapseButton).setImageResource(R.drawable.expand_close)
                    }
                    else {
                        findViewById<DayPickerView>(R.id.calendarView).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.searchColleaguesLayout).visibility = View.GONE
                        hideKeyboard(this@ViewScheduleActivity)
                        findViewById<ImageButton>(R.id.calCollapseButton).setImageResource(R.drawable.expand_open)
                }
            }
        })

        // The same button either rebooks or starts a new booking, depending on the mode set in
        // onCreate.
        findViewById<Button>(R.id.bookButton).setOnClickListener (object : View.OnClickListener{
            override fun onClick(view: View) {
                if (inBookingEditMode)
                {
                    rebook()
                }
                else
                {
                    doBooking()
                }
            }
        })

        // Every edit reruns the filter, including the setText("") that both availability tasks
        // call in onPreExecute.
        findViewById<EditText>(R.id.searchText).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                doSearch()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Dismissal sets the flag first, so no later load reopens the panel.
        findViewById<ImageButton>(R.id.vaDismissBtn).setOnClickListener (object : View.OnClickListener{
            override fun onClick(p0: View?) {
                virtualAssistantDismissed = true
                hideVirtualAssistant()
            }
        })
    }

    private fun doBooking()
    {
        // Maps a user id string to that user's backend date strings. User 7 selected on two dates
        // gives {"7": [d1, d2]}.
        val bookingDetailsHash = LinkedHashMap<String, MutableList<String>>()
        // Used as an ordered set of dates: only the keys matter, in first-seen order, and the
        // values stay null.
        val bookForDates = LinkedHashMap<String, Any?>()

        for (selectedColleague in selectedColleagues) {
            if (bookingDetailsHash.containsKey(selectedColleague.colleagueUserId.toString()))
            {
                bookingDetailsHash[selectedColleague.colleagueUserId.toString()]?.add(selectedColleague.availableDate.backendDateString())
            }
            else
            {
                bookingDetailsHash[selectedColleague.colleagueUserId.toString()] = mutableListOf(selectedColleague.availableDate.backendDateString())
            }

            bookForDates[selectedColleague.availableDate.backendDateString()] = null
        }

        // JSONObject turns each list into a JSON array, keyed by user id.
        val bookingDetailsJson = JSONObject(bookingDetailsHash).toString()

        val newPostIntent = Intent(baseContext, NewPostActivity::class.java)
        newPostIntent.putExtra("newPostActivityMode", NewPostActivity.NewPostActivityMode.newBooking)
        newPostIntent.putExtra("bookingDetailsJson", bookingDetailsJson)
        // Sends the distinct dates as a String array.
        newPostIntent.putExtra("bookForDates", bookForDates.keys.toTypedArray())
        startActivity(newPostIntent)
    }

    private fun rebook()
    {
        // Does nothing unless the intent supplied the earlier bookings.
        val previouslyBookedUsers = previouslyBookedUsers ?: return
        // In rebooking mode the selection is every colleague row the server returned as available
        // on the new day.
        val stillSelectedUsers = selectedColleagues.map { it.colleagueUserId }.toHashSet()

        val missingUsers = mutableListOf<String>()

        for (previouslyBookedUser in previouslyBookedUsers)
        {
            // If A and B were booked but only A is available on the new day, B is collected here
            // for the warning.
            if (!stillSelectedUsers.contains(previouslyBookedUser.bookedUserId))
            {
                missingUsers.add(previouslyBookedUser.userFullname)
            }
        }

        if (missingUsers.isNotEmpty())
        {
            // The default separator gives "A, B".
            val userNames = missingUsers.joinToString()

            val messageBox = AlertDialog.Builder(this).create();
            messageBox.setTitle("Booking Warning");
            // The names are wrapped in <b> tags and rendered by Html.fromHtml.
            messageBox.setMessage(Html.fromHtml("User(s) <b>$userNames</b> will not be rebooked for the new date. Do you want to proceed?"));
            // Not cancelable, so the user must choose yes or no; no only closes the dialog and
            // leaves the screen as it is.
            messageBox.setCancelable(false);
            messageBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), DialogInterface.OnClickListener(){dialog, _ ->
                ReBookUsersTask().execute()

                dialog.dismiss();
            })
            messageBox.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), DialogInterface.OnClickListener(){ dialog, _ -> dialog.dismiss() })
            messageBox.show();
        }
        else
        {
            ReBookUsersTask().execute()
        }
    }

    override fun onResume() {
        super.onResume()

        // The flag is cleared before returning, so only the one resume after the profile screen is
        // skipped.
        if (skipRefresh)
        {
            skipRefresh = false
            return
        }

        // Also runs after returning from NewPostActivity, which reloads the list and clears the
        // selection.
        getAvailability()
    }

    private fun getAvailability(){
        // Normal mode searches all colleagues on the chosen days; rebooking checks only the
        // previously booked users.
        if (!inBookingEditMode)
        {
            AvailableColleaguesTask().execute()
        }
        else
        {
            ColleagueAvailabilityTask().execute()
        }
    }

    internal fun refreshBookBtnState()
    {
        // Called after every change to selectedColleagues.
        findViewById<Button>(R.id.bookButton).isEnabled = selectedColleagues.isNotEmpty()
    }

    /**
     * Fetches everyone available on selectedDays. The Date params are unused, and the days are
     * read from the activity field.
     */
    private inner class AvailableColleaguesTask: AsyncTask<Date, Void, List<CalendarTableModel>?>()
    {
        /**
         * Total colleagues across all dates. This count, not the row count, decides between the
         * list and the empty message.
         */
        private var count = 0
        private var ex: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()

            // Collapses the assistant panel while the reload runs.
            hideVirtualAssistant()

            // Clears the search, results and selection before the fetch, so old rows and a stale
            // enabled button are not shown while it runs.
            findViewById<EditText>(R.id.searchText).setText("")
            originalAvailableColleagues = arrayOf()
            availableColleagues = arrayListOf()
            selectedColleagues.clear()
            findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
            refreshBookBtnState()

            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Date?): List<CalendarTableModel>? {
            try
            {
                // Stored directly on the activity, because doSearch later filters from it.
                originalAvailableColleagues = AvailableDataModel.getColleaguesAvailable(selectedDays.map { calendarDay -> calendarDay.date }.toTypedArray(),
                    showYourCircleAvailability, groupsAvailability)

                for (originalAvailableColleague in originalAvailableColleagues) {
                    this.count += originalAvailableColleague.colleaguesList.size
                }

                return availableColleaguesToTableModel(originalAvailableColleagues)
            }
            catch (ex: Exception)
            {
                this.ex = ex
            }

            return null
        }

        override fun onPostExecute(result: List<CalendarTableModel>?) {
            super.onPostExecute(result)

            // Returns early if the busy view cannot be found.
            if (findViewById<FrameLayout>(R.id.busyView) == null)
            {
                return
            }

            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

            if (ex != null)
            {
                showErrorDialog(this@ViewScheduleActivity, ex?.message ?: "")
            }
            else {
                // With a count of 0, the empty list set in onPreExecute stays and the empty
                // message is shown.
                if (count > 0)
                {
                    // result is non-null here because no exception was recorded.
                    availableColleagues = result!!.toMutableList()
                }

                findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
                findViewById<TextView>(R.id.emptyDataMessage).visibility =
                    if (count > 0) View.INVISIBLE else View.VISIBLE

                if (availableColleagues.isNotEmpty()) {

                    // The assistant opens only when there are results and the user has not
                    // dismissed it.
                    if(!virtualAssistantDismissed) {
                        showVirtualAssistant()
                    }

                    // The search bar shows only while the calendar is collapsed.
                    if (findViewById<DayPickerView>(R.id.calendarView).visibility == View.GONE)
                        findViewById<LinearLayout>(R.id.searchColleaguesLayout).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Rebooking variant: asks whether the previously booked users are free on the selected day.
     * Unlike the normal task, it leaves the assistant panel alone.
     */
    private inner class ColleagueAvailabilityTask: AsyncTask<Date, Void, List<CalendarTableModel>?>()
    {
        private var count = 0
        private var ex: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()

            findViewById<EditText>(R.id.searchText).setText("")
            originalAvailableColleagues = arrayOf()
            availableColleagues = arrayListOf()
            selectedColleagues.clear()
            findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
            refreshBookBtnState()

            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Date?): List<CalendarTableModel>? {
            try
            {
                // If previouslyBookedUsers is null, the !! throws here; the exception is caught
                // and shown in the error dialog.
                originalAvailableColleagues = AvailableDataModel.getColleagueAvailability(previouslyBookedUsers!!.map { it.bookedUserId }.toTypedArray(),
                    selectedDays.map { calendarDay -> calendarDay.date }.toTypedArray())

                for (originalAvailableColleague in originalAvailableColleagues) {
                    this.count += originalAvailableColleague.colleaguesList.size
                }

                return availableColleaguesToTableModel(originalAvailableColleagues)
            }
            catch (ex: Exception)
            {
                this.ex = ex
            }

            return null
        }

        override fun onPostExecute(result: List<CalendarTableModel>?) {
            super.onPostExecute(result)

            if (findViewById<FrameLayout>(R.id.busyView) == null)
            {
                return
            }

            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

            if (ex != null)
            {
                showErrorDialog(this@ViewScheduleActivity, ex?.message ?: "")
            }
            else {
                if (count > 0)
                {
                    availableColleagues = result!!.toMutableList()
                }

                // Every colleague row is auto-selected, and header rows are skipped. With 3
                // earlier bookings and 2 users available, 2 rows are checked and rebook warns
                // about the third.
                selectedColleagues.clear()
                availableColleagues.forEach { calendarTableModel ->
                    if (calendarTableModel.cellType == CalendarTableCellType.colleague) {
                        selectedColleagues.add(calendarTableModel)
                    }
                }

                refreshBookBtnState()

                findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
                findViewById<TextView>(R.id.emptyDataMessage).visibility =
                    if (count > 0) View.INVISIBLE else View.VISIBLE

                if (availableColleagues.isNotEmpty()) {

                    if (findViewById<DayPickerView>(R.id.calendarView).visibility == View.GONE)
                        findViewById<LinearLayout>(R.id.searchColleaguesLayout).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Requests one user's picture detail from the server. The result is not used here;
     * onPostExecute only redraws, so each row reads getProfilePictureDetail again.
     */
    private inner class ProfileImagesTask: AsyncTask<Long, Void, PictureDetail?>()
    {
        private var ex: Exception? = null

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Long?): PictureDetail? {
            try
            {
                return AvailableDataModel.getProfilePictureDetailFromServer(params.get(0)!!)
            }
            catch (ex: Exception)
            {
                this.ex = ex
            }

            return null
        }

        override fun onPostExecute(result: PictureDetail?) {
            // Returns early if the list view cannot be found.
            if (findViewById<RecyclerView>(R.id.mainRecyclerView) == null) { return }

            if (ex != null)
            {
                showErrorDialog(this@ViewScheduleActivity, ex?.message ?: "")
            }
            else {
                findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
            }
        }
    }

    fun doSearch()
    {
        // Lowercased and trimmed, so matching ignores case and leading or trailing spaces.
        val searchText = findViewById<EditText>(R.id.searchText).editableText.toString().lowercase().trim()

        // An empty query rebuilds every row from the unfiltered result.
        if (TextUtils.isEmpty(searchText))
        {
            availableColleagues = availableColleaguesToTableModel(originalAvailableColleagues)
            findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
            return
        }

        // Any non-empty query clears the selection, because the filtered rows are new table
        // models. In rebooking mode the selection comes from the server and row taps are
        // ignored, so it is kept.
        availableColleagues = emptyList()
        if (!inBookingEditMode) selectedColleagues.clear()
        refreshBookBtnState()

        val tempAvailableColleagues = mutableListOf<AvailableColleagues>()

        //Index hashtags for quick retrieval
        for (availableColleague in originalAvailableColleagues)
        {
            // A per-date index from each lowercase tag to the colleagues carrying it, covering
            // occupation tags and skill tags alike.
            val hashTagList = HashMap<String, HashSet<AvailableColleagues.ColleagueDetail>>()
            availableColleague.colleaguesList?.forEach { colleagueDetail ->
                //occupation hashtags
                colleagueDetail.occupationHashtags?.forEach { hashtag ->
                    var colleagueSet = hashTagList[hashtag.lowercase()]
                    if (colleagueSet == null)
                    {
                        colleagueSet = hashSetOf()
                    }

                    colleagueSet.add(colleagueDetail)
                    hashTagList[hashtag.lowercase()] = colleagueSet
                }

                //skillset hashtags
                colleagueDetail.skillsetsHashtags?.forEach { hashtag ->
                    var colleagueSet = hashTagList[hashtag.lowercase()]
                    if (colleagueSet == null)
                    {
                        colleagueSet = hashSetOf()
                    }

                    colleagueSet!!.add(colleagueDetail)
                    hashTagList[hashtag.lowercase()] = colleagueSet!!
                }
            }

            // Case-insensitive substring match on full names within this date only.
            fun searchFullnames(searchText:String) = availableColleague.colleaguesList.toMutableList().filter {
                it.fullname.lowercase().contains(searchText) }.toList()

            val colleaguesWithHashTags = mutableListOf<AvailableColleagues.ColleagueDetail>()
            val colleaguesWithFullNames = mutableListOf<AvailableColleagues.ColleagueDetail>()

            // Terms are split on spaces, skipping empty ones. A term starting with "#" must equal a
            // whole tag, including the "#" if the stored tags carry it; any other term matches
            // names. Matches from all terms are combined, so "#nurse ann" lists nurses plus anyone
            // whose name contains "ann".
            for (searchTerm in searchText.split(" ").filter { it.isNotEmpty() })
            {
                if (searchTerm.startsWith("#")) {
                    if (hashTagList.containsKey(searchTerm)) {
                        colleaguesWithHashTags.addAll(hashTagList[searchTerm]!!.toList())
                    }
                }
                else
                {
                    colleaguesWithFullNames.addAll(searchFullnames(searchTerm))
                }
            }

            // A date with no matching colleague is left out of the result entirely.
            if (colleaguesWithHashTags.isEmpty() && colleaguesWithFullNames.isEmpty()) continue

            colleaguesWithHashTags.addAll(colleaguesWithFullNames)

            // The HashSet removes duplicates, so a colleague matching both a tag and a name
            // appears once.
            val filteredColleagues = colleaguesWithHashTags.toHashSet().toMutableList()

            if (filteredColleagues.size > 1)
            {
                // String sort on full names, which is case-sensitive.
                filteredColleagues.sortBy { it.fullname }
            }

            // Builds a new per-date group that keeps the original date, holding only the matches.
            tempAvailableColleagues.add(AvailableColleagues(availableColleague.availableDate, filteredColleagues.toTypedArray()))
        }

        // Converted into table rows the same way as the server result.
        availableColleagues = availableColleaguesToTableModel(tempAvailableColleagues.toTypedArray())
        findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
    }

    /**
     * One row layout serves both header and colleague rows, and the cell type decides which part
     * is visible.
     */
    inner class ColleaguesTableAdapter(): RecyclerView.Adapter<ColleaguesTableAdapter.TableModelViewHolder>() {
        override fun getItemCount(): Int {
            return availableColleagues.size
        }

        override fun onBindViewHolder(holder: TableModelViewHolder, position: Int) {
            holder.setData(availableColleagues.get(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableModelViewHolder {
            val rowView =
                LayoutInflater.from(baseContext).inflate(R.layout.layout_available_colleague_row, parent, false)
            return TableModelViewHolder(rowView)
        }

        inner class TableModelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        {
            private val rowView = itemView

            fun setData(calendarTableModel: CalendarTableModel)
            {
                // Rows are recycled, so every view is reset to its hidden or loading state before
                // being filled in for this model.
                rowView.findViewById<TextView>(R.id.groupHeader).visibility = View.GONE
                rowView.findViewById<ConstraintLayout>(R.id.colleagueConstraintLayout).visibility = View.GONE

                rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.VISIBLE
                rowView.findViewById<TextView>(R.id.userInitialsTV).text = ""
                rowView.findViewById<ImageButton>(R.id.userRatingBtn).visibility = View.GONE
                rowView.findViewById<TextView>(R.id.userRatingTV).visibility = View.GONE

                // Replaces any listener left from an earlier use of this recycled view, so header
                // rows react to nothing.
                rowView.setOnClickListener{}

                // The checkmark reflects whether this exact model is in selectedColleagues.
                rowView.findViewById<ImageView>(R.id.checkMarkImageView).visibility = if (selectedColleagues.contains(calendarTableModel)) View.VISIBLE else View.INVISIBLE

                when (calendarTableModel.cellType)
                {
                    CalendarTableCellType.header -> {
                        rowView.findViewById<TextView>(R.id.groupHeader).visibility = View.VISIBLE
                        rowView.findViewById<TextView>(R.id.groupHeader).text = calendarTableModel.groupHeader
                    }
                    else -> {
                        rowView.findViewById<ConstraintLayout>(R.id.colleagueConstraintLayout).visibility = View.VISIBLE

                        rowView.findViewById<Button>(R.id.userFullNameButton).text =
                            calendarTableModel.fullname
                        rowView.findViewById<TextView>(R.id.userLocationTV).text =
                            calendarTableModel.location

                        // A rating above 0 shows the icon, and a rating above 1 also shows the
                        // number: 1 shows only the icon, 3 shows the icon and "3".
                        val userRating = calendarTableModel.userRating;
                        if (userRating != null)
                        {
                            if (userRating > 0)
                                rowView.findViewById<ImageButton>(R.id.userRatingBtn).visibility = View.VISIBLE

                            if (userRating > 1)
                            {
                                rowView.findViewById<TextView>(R.id.userRatingTV).text = userRating.toString()
                                rowView.findViewById<TextView>(R.id.userRatingTV).visibility = View.VISIBLE
                            }
                        }

                        // AVAILABLE and NOT_AVAILABLE draw straight away through
                        // fromPictureDetail, which also gets the initials view. Null or UNLOADED
                        // starts a fetch. LOADING leaves the loading text in place.
                        val profilePicDetail = AvailableDataModel.getProfilePictureDetail(calendarTableModel.colleagueUserId)
                        if (profilePicDetail != null
                            && (profilePicDetail.pictureStatus == PictureStatus.AVAILABLE
                                    || profilePicDetail.pictureStatus == PictureStatus.NOT_AVAILABLE))
                        {
                            rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.INVISIBLE

                            fromPictureDetail(rowView.findViewById<ImageView>(R.id.userProfileImageView), profilePicDetail, rowView.findViewById<TextView>(R.id.userInitialsTV))
                        }
                        else if (profilePicDetail == null || profilePicDetail.pictureStatus == PictureStatus.UNLOADED)
                        {
                            // Mark the photo as loading before the request is made to the server
                            profilePicDetail?.pictureStatus = PictureStatus.LOADING

                            ProfileImagesTask().execute(calendarTableModel.colleagueUserId)
                        }

                        // Rebooking ignores taps, because the selection comes from the server.
                        rowView.setOnClickListener { view ->
                            if (inBookingEditMode) return@setOnClickListener

                            if (selectedColleagues.contains(calendarTableModel))
                            {
                                selectedColleagues.remove(calendarTableModel)
                            }
                            else
                            {
                                // Selecting a colleague picks all of their rows across the listed
                                // dates not selected yet, but deselecting removes only the tapped
                                // row.
                                selectedColleagues.addAll(availableColleagues.filter { it -> it.colleagueUserId == calendarTableModel.colleagueUserId && !selectedColleagues.contains(it) }.toTypedArray())
                            }

                            findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
                            refreshBookBtnState()
                        }

                        // Opens the colleague's profile. skipRefresh keeps the list and selection
                        // intact on return, and the task clears it again if loading fails.
                        rowView.findViewById<Button>(R.id.userFullNameButton).setOnClickListener {
                            skipRefresh = true
                            GetContactDetailsTask().execute(calendarTableModel.colleagueUserId)
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads a profile in the background and pairs it with the user id before opening
     * ContactProfileActivity.
     */
    inner class GetContactDetailsTask() : AsyncTask<Long, Void, AddContactDetail?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Long?): AddContactDetail? {

            try {
                return AddContactDetail(AvailableDataModel.getProfile(params.get(0)!!), params.get(0)!!)
            } catch (ex: Exception) {
                this.ex = ex
            }

            return null
        }

        override fun onPostExecute(result: AddContactDetail?) {

            // The busy view is set to INVISIBLE here, while the other tasks use GONE.
            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            if (ex != null) {
                // No profile screen opens, so the next resume reloads as usual.
                skipRefresh = false
                showErrorDialog(this@ViewScheduleActivity, ex?.message ?: "")
            } else {
                val contactProfileActivityIntent =
                    Intent(baseContext, ContactProfileActivity::class.java)
                contactProfileActivityIntent.putExtra("contact", result)
                startActivity(contactProfileActivityIntent)
            }
        }
    }

    private inner class ReBookUsersTask: AsyncTask<Void, Void, Unit>()
    {
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?) {
            try
            {
                // For each selected row, takes the booking id of the first earlier booking with
                // the same user id. Selected user 7, booked under booking 42, yields 42.
                val bookingIdsToRebook = selectedColleagues.map { selectedUser ->
                        previouslyBookedUsers!!.filter { previouslyBookedUser ->
                            previouslyBookedUser.bookedUserId == selectedUser.colleagueUserId
                        }.toTypedArray()[0].bookingId
                }.toTypedArray()

                // Rebooking mode keeps exactly one selected day.
                val rebookDate = selectedDays[0].date

                AvailableDataModel.rebookUsers(bookingIdsToRebook, rebookDate)
            }
            catch (ex: Exception)
            {
                this.ex = ex
            }
        }

        override fun onPostExecute(result: Unit){
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

            if (ex != null)
            {
                showErrorDialog(this@ViewScheduleActivity, ex?.message ?: "")
            }
            else
            {
                // On success the screen closes; on failure it stays open so the user can retry.
                finish()
            }
        }
    }

    fun showVirtualAssistant(){

        // Does nothing while the assistant service is disabled.
        if (!VirtualAssistantService.isEnabled) return

        // Animates only when the panel is collapsed: after a 1 s delay, it grows over 500 ms to
        // the recorded height.
        if (findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height < 1) {
            val vaShowAnimation = ValueAnimator.ofInt(0, virtualAssistantOriginalHeight)
            vaShowAnimation.duration = 500
            vaShowAnimation.startDelay = 1000
            vaShowAnimation.addUpdateListener(object:ValueAnimator.AnimatorUpdateListener{
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val heightVal = animation.animatedValue as Int
                    findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height =
                        heightVal
                    findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).requestLayout()
                }
            })
            vaShowAnimation.start()
        }

        // The panel is hidden 15 s after each call, whether or not it animated open; each call
        // posts its own timer.
        Handler().postDelayed(object:Runnable{
            override fun run() {
                hideVirtualAssistant()
            }
        }, 15000)
    }

    fun hideVirtualAssistant(){
        // Runs only if the panel has some height. It shrinks over 250 ms, starting from the
        // recorded full height.
        if (findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height > 0) {
            val vaHideAnimation = ValueAnimator.ofInt(virtualAssistantOriginalHeight, 0)
            vaHideAnimation.duration = 250
            vaHideAnimation.addUpdateListener(object:ValueAnimator.AnimatorUpdateListener{
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val heightVal = animation.animatedValue as Int
                    findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height =
                        heightVal
                    findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).requestLayout()
                }

            })
            vaHideAnimation.start()
        }
    }
}
