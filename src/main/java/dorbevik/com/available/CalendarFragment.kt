/*
 * Runs a calendar screen with two tabs: one shows the user's own available days and bookings, the
 * other shows colleagues available on the days picked in the calendar. Each load runs as an
 * AsyncTask: it fetches from AvailableDataModel in the background, then writes the result into
 * fragment fields (selectedDays, bookedDays, userBookings, availableColleagues) and tells the
 * list's adapter to redraw. Both adapters read those fields directly, so a field must be replaced
 * before notifyDataSetChanged is called. A shared counter keeps the busy overlay up while any
 * counted load is still running. onAttach must run before the click handlers and adapters, which
 * use parentActivity, and onViewCreated must wire the views before onResume starts loading for the
 * current calendarMode.
 */
package dorbevik.com.available

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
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

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.joda.time.LocalDate
import org.json.JSONObject

import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableColleagues
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.BookingDetail
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Services.VirtualAssistantService
import dorbevik.com.available.Utility.AutoResetCache
import dorbevik.com.available.Utility.AvailableFragment
import dorbevik.com.available.Utility.backendDateString
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.hideKeyboard
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.calendar.CalendarDay
import dorbevik.com.available.calendar.DatePickerListener
import dorbevik.com.available.calendar.DayPickerView
import dorbevik.com.available.calendar.OnCalendarListener

/**
 * Hosts the calendar, the list below it and the two tab modes. It holds the state that the inner
 * tasks and adapters share; it lives only as long as this instance does.
 */
class CalendarFragment : AvailableFragment() {
    /**
     * Counts loads still running that asked for the busy overlay. The overlay shows while the
     * count is above zero. For example, refreshMyAvailability raises it to 2, the first finished
     * task lowers it to 1 with the overlay still shown, and the second lowers it to 0 and hides
     * it.
     */
    private var busyViewCount: Int = 0

    /**
     * Called before each counted load starts. Each call needs a matching hideBusyView, or a direct
     * decrement once the view is gone.
     */
    private fun showBusyView() {
        busyViewCount++
        requireView().findViewById<FrameLayout>(R.id.busyView).visibility = if (busyViewCount == 0) View.GONE else View.VISIBLE
    }

    /**
     * Lowers the count and never lets it go below zero, so an extra call at 0 leaves it at 0 and
     * the overlay hidden.
     */
    fun hideBusyView() {
        busyViewCount--
        if (busyViewCount < 0) {
            busyViewCount = 0
        }
        requireView().findViewById<FrameLayout>(R.id.busyView).visibility = if (busyViewCount == 0) View.GONE else View.VISIBLE
    }

    /**
     * Set in onAttach. It is used as the context for dialogs, the keyboard helper, row inflation
     * and some intents; it stays null until the fragment is attached.
     */
    var parentActivity: Activity? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_calendar, container, false)
    }

    /**
     * The host must be an Activity, because the cast throws ClassCastException for any other
     * Context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentActivity = context as Activity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).adapter = BookingsTableAdapter()
        requireView().findViewById<Button>(R.id.bookButton).visibility = View.INVISIBLE
        requireView().findViewById<ImageButton>(R.id.bookingsButton).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.newPostButton).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.groupsButton).visibility = View.INVISIBLE
        requireView().findViewById<LinearLayout>(R.id.searchColleaguesLayout).visibility = View.GONE
        // The layout height must be read before the next line sets it to 0. showVirtualAssistant
        // animates from 0 back to this value, so reading it later would give 0 and the panel could
        // never open.
        virtualAssistantOriginalHeight = requireView().findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height
        requireView().findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height = 0

        // The calendar, then the listeners, then the tabs, all against the view inflated in
        // onCreateView. None of them loads data; onResume does that.
        setupCalendar()
        setupListeners()
        setupTabs()
    }

    /**
     * Sets the month label for today and wires the day picker. Its month listener is the only
     * place that moves currentCalendarMonth.
     */
    private fun setupCalendar() {
        val sdf = SimpleDateFormat("MMMM yyyy")
        requireView().findViewById<TextView>(R.id.monthLabelTextView).text = sdf.format(Date())

        requireView().findViewById<DayPickerView>(R.id.calendarView).setMonthVisible(false)
        requireView().findViewById<DayPickerView>(R.id.calendarView).setCalendarClickable(true)
        requireView().findViewById<DayPickerView>(R.id.calendarView).setMonthListener(
            object : OnCalendarListener {
                // Runs when the user pages to another month. The month label follows the visible
                // month, and both My Availability loads read currentCalendarMonth to choose the
                // month to fetch.
                override fun onMonthScrolled(year: Int, month: Int) {
                    val cal = Calendar.getInstance()
                    // Sets year, month, day 1, hour 0 and minute 0. For
                    // example, year 2024 and month 5 give the first of June, because Calendar
                    // months start at 0. Seconds and milliseconds keep the current time.
                    cal.set(year, month, 1, 0, 0)
                    val sdf = SimpleDateFormat("MMMM yyyy")
                    requireView().findViewById<TextView>(R.id.monthLabelTextView).text = sdf.format(cal.time)
                    currentCalendarMonth = cal.time
                    // Only My Availability reloads on a month change. In Colleagues mode the
                    // results depend on the picked days, not on the visible month.
                    when (calendarMode) {
                        CalendarMode.MyAvailability -> refreshMyAvailability()
                        else -> {}
                    }
                }
            })
        // Day taps are handled by CalendarDatePickerListener, which gets this fragment.
        requireView().findViewById<DayPickerView>(R.id.calendarView).setController(CalendarDatePickerListener(this))
        requireView().findViewById<DayPickerView>(R.id.calendarView).gotoDate(LocalDate.now())
    }

    /**
     * Pushes the current selectedDays list into the picker. Call it after changing selectedDays so
     * the calendar shows the change.
     */
    fun calendarSetSelectedDays() {
        requireView().findViewById<DayPickerView>(R.id.calendarView).setSelectedDays(selectedDays)
    }

    /**
     * Wires every button and the search box. The book button and the groups button build intents
     * from fragment state as it is at the moment of the tap.
     */
    private fun setupListeners() {
        requireView().findViewById<ImageButton>(R.id.alertsButton).setOnClickListener {
            val intent = Intent(activity, AlertsActivity::class.java)
            startActivity(intent)
        }

        requireView().findViewById<ImageButton>(R.id.newPostButton).setOnClickListener {
            val intent = Intent(context, NewPostActivity::class.java)
            intent.putExtra("newPostActivityMode", NewPostActivity.NewPostActivityMode.newJob)
            startActivity(intent)
        }

        requireView().findViewById<ImageButton>(R.id.bookingsButton).setOnClickListener {
            val intent = Intent(context, BookingsActivity::class.java)
            startActivity(intent)
        }

        requireView().findViewById<ImageButton>(R.id.calendarSettingsButton).setOnClickListener(SettingsClickListener(this))

        // Toggles the calendar between shown and collapsed. The search bar is shown only while the
        // calendar is collapsed, in Colleagues mode, with at least one result. Expanding the
        // calendar always hides the search bar and the keyboard.
        requireView().findViewById<ImageButton>(R.id.calCollapseButton).setOnClickListener {
            if (requireView().findViewById<DayPickerView>(R.id.calendarView).visibility == View.VISIBLE) {
                requireView().findViewById<DayPickerView>(R.id.calendarView).visibility = View.GONE
                if (calendarMode == CalendarMode.Colleagues && availableColleagues.isNotEmpty()) {
                    requireView().findViewById<LinearLayout>(R.id.searchColleaguesLayout).visibility = View.VISIBLE
                }
                requireView().findViewById<ImageButton>(R.id.calCollapseButton).setImageResource(R.drawable.expand_close)
            }
            else {
                requireView().findViewById<DayPickerView>(R.id.calendarView).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.searchColleaguesLayout).visibility = View.GONE
                parentActivity?.let { hideKeyboard(it) }
                requireView().findViewById<ImageButton>(R.id.calCollapseButton).setImageResource(R.drawable.expand_open)
            }
        }

        // Builds the booking request from the ticked colleague rows. Colleagues are grouped by
        // user id, each with the list of dates they were ticked on. For example, user 7 ticked on
        // dates A and B and user 9 on date A give {"7":[A,B],"9":[A]} and bookForDates [A,B].
        requireView().findViewById<Button>(R.id.bookButton).setOnClickListener {
            val selectedColleaguesList = mutableMapOf<String, MutableList<String>>()
            val selectedDatesList = mutableMapOf<String, String?>()
            for (selectedColleague in selectedColleagues) {
                val key = selectedColleague.colleagueUserId.toString()
                val list = selectedColleaguesList[key]
                if (list == null) {
                    selectedColleaguesList.put(key, mutableListOf(selectedColleague.availableDate.backendDateString()))
                } else {
                    list.add(selectedColleague.availableDate.backendDateString())
                }
                // The map is used only for its keys, so a date ticked for several colleagues
                // appears once in bookForDates.
                selectedDatesList[selectedColleague.availableDate.backendDateString()] = null
            }
            // JSONObject serialises the map of lists; the id strings become the JSON keys.
            val json = JSONObject(selectedColleaguesList).toString()
            val intent = Intent(activity, NewPostActivity::class.java)
            intent.putExtra("newPostActivityMode", NewPostActivity.NewPostActivityMode.newBooking)
            intent.putExtra("bookingDetailsJson", json)
            intent.putExtra("bookForDates", selectedDatesList.keys.toTypedArray())
            startActivity(intent)
        }

        requireView().findViewById<Button>(R.id.inviteFriendsButton).setOnClickListener {
            val intent = Intent(parentActivity, InviteFriendsActivity::class.java)
            startActivity(intent)
        }

        // Opens group selection with the current filter preset. The extra is left out when
        // groupsAvailability is null. The result comes back through onActivityResult with
        // REQUEST_CODE_SELECT_GROUPS_ACTIVITY.
        requireView().findViewById<ImageButton>(R.id.groupsButton).setOnClickListener {
            val intent = Intent(parentActivity, SelectGroupsActivity::class.java)
            intent.putExtra("yourCircleSelected", showYourCircleAvailability)
            groupsAvailability?.let { intent.putExtra("selectedGroupIds", it.toLongArray()) }
            startActivityForResult(intent, REQUEST_CODE_SELECT_GROUPS_ACTIVITY)
        }

        requireView().findViewById<EditText>(R.id.searchText).addTextChangedListener(object : TextWatcher {
            // Re-filters on every edit, including edits made by setText from code.
            override fun afterTextChanged(s: Editable?) {
                doSearch()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Records the dismissal with VirtualAssistantService first. showVirtualAssistant checks
        // that flag, so the panel stays closed on later loads.
        requireView().findViewById<ImageButton>(R.id.vaDismissBtn).setOnClickListener {
            VirtualAssistantService.colleaguesDismissed()
            hideVirtualAssistant()
        }
    }

    /**
     * These strings are the tab labels, and setTab matches the selected tab's text against them,
     * so a label and its match must change together.
     */
    private val MY_AVAILABILITY = "MY AVAILABILITY"
    private val COLLEAGUES = "COLLEAGUES"

    /**
     * The first tab added becomes the selected one, and the listener is only registered after both
     * tabs are added, so setTab is not called for it. The default calendarMode matches that first
     * tab, and onResume loads its data.
     */
    private fun setupTabs() {
        requireView().findViewById<TabLayout>(R.id.mainTabs).addTab(requireView().findViewById<TabLayout>(R.id.mainTabs).newTab().setText(MY_AVAILABILITY))
        requireView().findViewById<TabLayout>(R.id.mainTabs).addTab(requireView().findViewById<TabLayout>(R.id.mainTabs).newTab().setText(COLLEAGUES))
        requireView().findViewById<TabLayout>(R.id.mainTabs).tabGravity = TabLayout.GRAVITY_CENTER

        requireView().findViewById<TabLayout>(R.id.mainTabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Tapping the tab that is already selected does nothing and reloads nothing.
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                setTab(tab.text.toString())
            }
        })
    }

    /**
     * Switches modes. The old data is cleared and the current adapter is notified before the
     * adapter is swapped, so the outgoing adapter never binds a stale position. Each branch then
     * sets which buttons show and starts that mode's load.
     */
    private fun setTab(tabName: String) {
        userBookings = emptyArray()
        availableColleagues = emptyList()
        requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
        requireView().findViewById<LinearLayout>(R.id.calendarLegendLinearLayout).visibility = View.INVISIBLE
        hideVirtualAssistant()

        when (tabName) {
            MY_AVAILABILITY -> {
                calendarMode = CalendarMode.MyAvailability
                requireView().findViewById<android.widget.TextView>(R.id.centerTitleTV).text = "YOUR BOOKINGS"
                requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).adapter = BookingsTableAdapter()
                requireView().findViewById<Button>(R.id.bookButton).visibility = View.INVISIBLE
                requireView().findViewById<ImageButton>(R.id.calendarSettingsButton).visibility = View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.bookingsButton).visibility = View.GONE
                requireView().findViewById<ImageButton>(R.id.newPostButton).visibility = View.GONE
                requireView().findViewById<ImageButton>(R.id.groupsButton).visibility = View.INVISIBLE
                requireView().findViewById<LinearLayout>(R.id.searchColleaguesLayout).visibility = View.GONE

                parentActivity?.let { hideKeyboard(it) }

                refreshMyAvailability()
            }
            COLLEAGUES -> {
                calendarMode = CalendarMode.Colleagues
                requireView().findViewById<android.widget.TextView>(R.id.centerTitleTV).text = getString(R.string.resources_available_text)
                requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).adapter = ColleaguesTableAdapter()
                requireView().findViewById<Button>(R.id.bookButton).visibility = View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.calendarSettingsButton).visibility = View.GONE
                requireView().findViewById<ImageButton>(R.id.bookingsButton).visibility = View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.newPostButton).visibility = View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.groupsButton).visibility = View.VISIBLE

                // Colleagues mode shows no booking marks on the calendar.
                requireView().findViewById<DayPickerView>(R.id.calendarView).setBookedDays(mutableListOf())

                // The day selection is reset to one default CalendarDay before the load, because
                // AvailableColleaguesTask asks the server about the days in selectedDays.
                selectedDays = mutableListOf(CalendarDay())
                calendarSetSelectedDays()
                AvailableColleaguesTask().execute()
            }
        }
    }

    /**
     * When set to true, the next onResume does nothing and clears the flag. It skips both the
     * reload and the notification handling for that one resume.
     */
    var skipRefresh = false

    override fun onResume() {
        super.onResume()

        if (skipRefresh) {
            skipRefresh = false
            return
        }

        // Reloads the active mode every time the fragment resumes, so data changed in the
        // activities started from here shows up on return. Unknown mode loads nothing.
        when (calendarMode) {
            CalendarMode.MyAvailability -> refreshMyAvailability()
            CalendarMode.Colleagues -> AvailableColleaguesTask().execute()
            else -> {}
        }

        // Runs after the reloads have been started, so its busy counts add to theirs.
        handleNotifications()
    }

    /**
     * Unknown is never set in this class; onResume and the month listener ignore it.
     */
    enum class CalendarMode {
        Unknown,
        MyAvailability,
        Colleagues
    }
    var calendarMode = CalendarMode.MyAvailability

    /**
     * The month that the My Availability loads fetch. It starts as the current date and is set to
     * the first of the visible month by the month listener.
     */
    var currentCalendarMonth = Date()

    fun setMonthAvailable() {
        showBusyView()
        // Runs on the shared AsyncTask executor. SetMonthAvailableRunnable is responsible for
        // balancing this showBusyView.
        AsyncTask.execute(SetMonthAvailableRunnable(this))
    }

    /**
     * Starts both loads, and each raises the busy count by one. The overlay stays up until both
     * have finished, and each task's result fills its own part of the calendar: selected days or
     * booked days.
     */
    fun refreshMyAvailability() {
        AvailableDatesTask().execute()
        UserBookingsTask().execute()
    }

    /**
     * Reads each cached notification payload and acts only when all the keys for that kind are
     * present with the expected type. For example, a BookingId without a String NotificationType
     * is ignored, and a JobId needs a BookedUserId too.
     */
    private fun handleNotifications() {
        (AutoResetCache.get("BookingId") as? Long)?.let { bookingId ->
            (AutoResetCache.get("NotificationType") as? String)?.let { notificationType ->
                handleBookingNotification(bookingId, notificationType)
            }
        }
        (AutoResetCache.get("JobId") as? Long)?.let { jobId ->
            (AutoResetCache.get("BookedUserId") as? Long)?.let { bookedUserId ->
                handleBookingStatusNotification(jobId, bookedUserId)
            }
        }
        (AutoResetCache.get("JobIdForDetails") as? Long)?.let { jobId ->
            handleJobNotification(jobId)
        }
    }

    private fun handleBookingNotification(bookingId: Long, notificationType: String) {
        showBusyView()
        // The runnable gets a flag that is true only when the type is exactly "delete_booking";
        // any other type passes false. It must balance the showBusyView above.
        AsyncTask.execute(HandleBookingNotificationRunnable(this, bookingId, notificationType == "delete_booking"))
    }

    private fun handleBookingStatusNotification(jobId: Long, bookedUserId: Long) {
        showBusyView()
        AsyncTask.execute(HandleBookingStatusNotificationRunnable(this, jobId, bookedUserId))
    }

    /**
     * Opens the alerts screen with the job id and no busy overlay, because nothing is loaded here.
     */
    private fun handleJobNotification(jobId: Long) {
        val intent = Intent(activity, AlertsActivity::class.java)
        intent.putExtra("NotifyJobId", jobId)
        startActivity(intent)
    }

    /**
     * Loads the available dates of currentCalendarMonth and shows them as the calendar's selected
     * days.
     */
    private inner class AvailableDatesTask : AsyncTask<Void, Void, ArrayList<Date>?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()
            showBusyView()
        }

        /**
         * Any exception is kept in ex and the method returns null. onPostExecute checks ex before
         * it touches the result, so result!! below is reached only after a successful fetch.
         */
        override fun doInBackground(vararg params: Void?): ArrayList<Date>? {
            return try {
                AvailableDataModel.getAvailableDates(currentCalendarMonth)
            } catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        override fun onPostExecute(result: ArrayList<Date>?) {
            // Once the view is destroyed the result is dropped; only the busy counter is balanced.
            if (view == null) {
                busyViewCount--
                return
            }
            hideBusyView()
            if (ex != null) {
                parentActivity?.let { showErrorDialog(it, ex?.message ?: "") }
                return
            }

            // The user may have switched tabs during the load, so the result is dropped unless the
            // mode is still My Availability.
            if (calendarMode != CalendarMode.MyAvailability) return

            // The list is cleared and refilled in place, so the picker always gets this same list
            // object.
            selectedDays.clear()
            for (d in result!!) {
                selectedDays.add(CalendarDay(d.time))
            }
            requireView().findViewById<DayPickerView>(R.id.calendarView)?.let {
                it.setSelectedDays(selectedDays)
            }
        }
    }

    /**
     * Backs BookingsTableAdapter; getItemCount reads its size. It is replaced only on the main
     * thread, followed by notifyDataSetChanged.
     */
    var userBookings = emptyArray<BookingDetail>()
    /**
     * The booked days for the visible month, passed to the calendar so it can mark them.
     */
    var bookedDays = mutableListOf<CalendarDay>()

    /**
     * Loads the bookings of currentCalendarMonth. It fills both the booked-day marks on the
     * calendar and the list below it.
     */
    private inner class UserBookingsTask : AsyncTask<Void, Void, Array<BookingDetail>?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()
            showBusyView()
        }

        override fun doInBackground(vararg params: Void?): Array<BookingDetail>? {
            return try {
                AvailableDataModel.getUserBookings(currentCalendarMonth)
            } catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        override fun onPostExecute(result: Array<BookingDetail>?) {
            super.onPostExecute(result)
            try {
                // requireView throws IllegalStateException once the view is destroyed. In that
                // case the result is dropped; only the busy counter is balanced.
                if (requireView().findViewById<FrameLayout>(R.id.busyView) == null) return
            } catch (ex: IllegalStateException) {
                busyViewCount--
                return
            }
            hideBusyView()
            if (ex != null) {
                parentActivity?.let { showErrorDialog(it, ex?.message ?: "") }
                return
            }

            // The same mode check as in AvailableDatesTask, so a late result cannot overwrite the
            // Colleagues view.
            if (calendarMode != CalendarMode.MyAvailability) return

            bookedDays.clear()
            result?.let {
                for (r in result) {
                    bookedDays.add(CalendarDay(r.bookedDate.time))
                }
            }
            requireView().findViewById<DayPickerView>(R.id.calendarView).setBookedDays(bookedDays)

            // Set only after a successful fetch, since any failure returned above.
            userBookings = result!!
            requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
            if (userBookings.size == 0) {
                requireView().findViewById<TextView>(R.id.emptyDataTitle).text = resources.getString(R.string.empty_bookings_title)
                requireView().findViewById<TextView>(R.id.emptyDataMessage).text = resources.getString(R.string.empty_bookings_message)
                requireView().findViewById<LinearLayout>(R.id.emptyDataLinearLayout).visibility = View.VISIBLE
                val metrics = resources.displayMetrics
                // With no bookings, the calendar legend is shown only on screens taller than 1400
                // pixels. Smaller screens keep it hidden even when the list is empty.
                if (metrics.heightPixels > 1400) {
                    requireView().findViewById<LinearLayout>(R.id.calendarLegendLinearLayout).visibility = View.VISIBLE
                }
            }
            else {
                requireView().findViewById<LinearLayout>(R.id.emptyDataLinearLayout).visibility = View.INVISIBLE
                requireView().findViewById<LinearLayout>(R.id.calendarLegendLinearLayout).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Saves one day as available or not. While the request runs, a banner shows the new state
     * instead of the busy overlay, and the busy count is not used.
     */
    inner class SetAvailableTask(private val date: Date, private val isAvailable: Boolean) : AsyncTask<Void, Void, Unit?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()
            requireView().findViewById<TextView>(R.id.availableTextView).text = if (isAvailable) "available" else "not available"
            requireView().findViewById<FrameLayout>(R.id.availableView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Unit? {
            return try {
                AvailableDataModel.setDateAvailable(date, isAvailable)
                Unit
            } catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        /**
         * On success the calendar is left as the user set it. On failure the error is shown and
         * both My Availability loads run again, so the calendar shows the days from the server.
         */
        override fun onPostExecute(result: Unit?) {
            super.onPostExecute(result)
            // Nothing is left to update once the view is destroyed.
            if (view == null) return
            requireView().findViewById<FrameLayout>(R.id.availableView).visibility = View.INVISIBLE
            if (ex != null) {
                parentActivity?.let { showErrorDialog(it, ex?.message ?: "") }
                refreshMyAvailability()
                return
            }
        }
    }

    /**
     * Loads the colleagues available on the days in selectedDays, within the current circle and
     * group filter. The result becomes the rows of the Colleagues list.
     */
    inner class AvailableColleaguesTask : AsyncTask<Date?, Void?, List<CalendarTableModel>?>() {
        private var ex: Exception? = null
        /**
         * The total number of colleagues over all returned dates. It decides between the list and
         * the empty message, because dates can come back with no colleagues.
         */
        private var count = 0

        /**
         * Clears the search, the results and the selection before loading. The book button is
         * disabled, since there is nothing left to book.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            hideVirtualAssistant()
            // setText fires the TextWatcher, which runs doSearch on the old results. The lines
            // after it then clear the lists that doSearch built.
            requireView().findViewById<EditText>(R.id.searchText).setText("")
            originalAvailableColleagues = emptyArray()
            availableColleagues = emptyList()
            selectedColleagues.clear()
            requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
            refreshBookBtnState()

            // The busy count is raised last, after the view has been reset.
            showBusyView()
        }

        /**
         * The varargs passed to execute are not read. The days come from selectedDays and the
         * filters from showYourCircleAvailability and groupsAvailability.
         */
        override fun doInBackground(vararg params: java.util.Date?): List<CalendarTableModel>? {
            return try {
                val availableCalDates = mutableListOf<Date>()
                for (selectedDay in selectedDays) {
                    availableCalDates.add(selectedDay.date)
                }
                originalAvailableColleagues =
                    AvailableDataModel.getColleaguesAvailable(availableCalDates.toTypedArray(), showYourCircleAvailability, groupsAvailability)

                // For example, two dates with 0 and 3 colleagues give count 3, so the list is
                // shown, with a header row for each date.
                for (availableColleague in originalAvailableColleagues) {
                    count += availableColleague.colleaguesList.size
                }

                availableColleaguesToTableModel(originalAvailableColleagues)
            } catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        override fun onPostExecute(result: List<CalendarTableModel>?) {
            super.onPostExecute(result)
            try {
                if (requireView().findViewById<FrameLayout>(R.id.busyView) == null) return
            } catch (ex: IllegalStateException) {
                busyViewCount--
                return
            }
            hideBusyView()
            if (ex != null) {
                parentActivity?.let { showErrorDialog(it, ex?.message ?: "") }
                return
            }

            // The virtual assistant is offered only when at least one colleague came back. With
            // none, the empty message is shown and availableColleagues stays empty, as the
            // pre-execute step left it.
            if (count > 0) {
                availableColleagues = result!!.toMutableList()
                requireView().findViewById<LinearLayout>(R.id.emptyDataLinearLayout).visibility = View.INVISIBLE
                showVirtualAssistant()
            }
            else {
                requireView().findViewById<TextView>(R.id.emptyDataTitle).text = resources.getString(R.string.empty_colleagues_title)
                requireView().findViewById<TextView>(R.id.emptyDataMessage).text = resources.getString(R.string.empty_colleagues_message)
                requireView().findViewById<LinearLayout>(R.id.emptyDataLinearLayout).visibility = View.VISIBLE
            }

            requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()

            // If the calendar was collapsed during the load, the search bar appears now that there
            // are results.
            if ((requireView().findViewById<DayPickerView>(R.id.calendarView).visibility == View.GONE) && availableColleagues.isNotEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.searchColleaguesLayout).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Booking needs at least one ticked colleague row.
     */
    fun refreshBookBtnState() {
        requireView().findViewById<Button>(R.id.bookButton).isEnabled = selectedColleagues.isNotEmpty()
    }

    /**
     * Filters the loaded colleagues with the search text, lower-cased and trimmed, then rebuilds
     * the table rows. It always starts from originalAvailableColleagues, so earlier searches do
     * not narrow later ones.
     */
    fun doSearch() {
        val searchText = requireView().findViewById<EditText>(R.id.searchText).editableText.toString().toLowerCase().trim()

        // An empty search restores every loaded colleague. The current selection is kept in this
        // case.
        if (TextUtils.isEmpty(searchText)) {
            availableColleagues = availableColleaguesToTableModel(originalAvailableColleagues)
            requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
        } else {
            availableColleagues = emptyList()
            // Narrowing the list drops any selection, so the book button is disabled too.
            selectedColleagues.clear()
            refreshBookBtnState()
            val searchedList = mutableListOf<AvailableColleagues>()

            // Each date is searched on its own; dates with no match are left out of the results.
            for (availableColleague in originalAvailableColleagues) {
                // Maps each lower-cased occupation or skill-set hashtag to the colleagues on this
                // date who carry it. The same colleague can sit under several hashtags.
                val hashtagMap = mutableMapOf<String, HashSet<AvailableColleagues.ColleagueDetail>>()
                availableColleague.colleaguesList?.let { colleaguesList ->
                    for (colleague in colleaguesList) {
                        colleague.occupationHashtags?.let { hashtags ->
                            for (hashtag in hashtags) {
                                val occupationHashtagSet = hashtagMap[hashtag.toLowerCase()] ?: HashSet<AvailableColleagues.ColleagueDetail>()
                                occupationHashtagSet.add(colleague)
                                hashtagMap[hashtag.toLowerCase()] = occupationHashtagSet
                            }
                        }
                        colleague.skillsetsHashtags?.let { hashtags ->
                            for (hashtag in hashtags) {
                                val skillsetHashtagSet = hashtagMap[hashtag.toLowerCase()] ?: HashSet<AvailableColleagues.ColleagueDetail>()
                                skillsetHashtagSet.add(colleague)
                                hashtagMap[hashtag.toLowerCase()] = skillsetHashtagSet
                            }
                        }
                    }
                }
                val foundHashtagged = mutableListOf<AvailableColleagues.ColleagueDetail>()
                val foundNamed = mutableListOf<AvailableColleagues.ColleagueDetail>()
                // Empty tokens, for example from two spaces in a row, are skipped; they would
                // match every colleague.
                for (searchToken in searchText.split(" ").filter { it.isNotEmpty() }) {
                    if (searchToken.startsWith("#")) {
                        // A token starting with "#" must equal a map key exactly; there is no
                        // partial match on hashtags.
                        hashtagMap[searchToken]?.let{ foundHashtagged.addAll(it.toList()) }
                    }
                    else {
                        // Any other token matches when it is part of the lower-cased full name.
                        // For example, "ann" matches both "Anna" and "Joanne". Each token adds its
                        // matches, so the tokens are joined with OR.
                        val list = availableColleague.colleaguesList?.filter { it.fullname.toLowerCase().contains(searchToken) }
                        foundNamed.addAll(list!!)
                    }
                }
                // Hashtag matches and name matches are merged, and the HashSet drops a colleague
                // found by more than one token.
                if (foundHashtagged.isNotEmpty() || foundNamed.isNotEmpty()) {
                    foundHashtagged.addAll(foundNamed)
                    val uniqueAvailableColleaguesSet = HashSet<AvailableColleagues.ColleagueDetail>()
                    uniqueAvailableColleaguesSet.addAll(foundHashtagged)
                    val uniqueAvailableColleagues = uniqueAvailableColleaguesSet.toMutableList()
                    // The HashSet has no order, so results with more than one colleague are sorted
                    // with ColleagueExperienceComparator.
                    if (uniqueAvailableColleagues.size > 1) {
                        uniqueAvailableColleagues.sortWith(ColleagueExperienceComparator())
                    }
                    // The filtered date keeps its original date, with only the matched colleagues.
                    searchedList.add(AvailableColleagues(availableColleague.availableDate, uniqueAvailableColleagues.toTypedArray()))
                }
            }
            availableColleagues = availableColleaguesToTableModel(searchedList.toTypedArray())
            requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Fetches one colleague's profile picture details, for rows whose picture is not loaded yet.
     */
    private inner class ProfileImagesTask : AsyncTask<Long?, Void?, PictureDetail?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
        }

        /**
         * Expects exactly one user id; a missing or null id throws inside the try and is reported
         * like a server error.
         */
        override fun doInBackground(vararg userId: Long?): PictureDetail? {
            return try {
                AvailableDataModel.getProfilePictureDetailFromServer(userId[0]!!)
            } catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        /**
         * It does not use the result directly. It redraws the list so each row re-reads
         * AvailableDataModel.getProfilePictureDetail when it is bound again.
         */
        override fun onPostExecute(result: PictureDetail?) {
            try {
                if (requireView().findViewById<RecyclerView>(R.id.mainRecyclerView) == null) return
            } catch (ex: IllegalStateException) {
                return
            }
            if (ex != null) {
                parentActivity?.let { showErrorDialog(it, ex?.message ?: "") }
                return
            }
            requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Filled in onViewCreated from the layout; it is the open height of the assistant panel.
     */
    private var virtualAssistantOriginalHeight: Int = 0
    /**
     * Opens the assistant panel only when the service is enabled, the user has not dismissed it
     * for colleagues, and the panel is closed, meaning its height is below 1. It animates from 0
     * to the open height over 500 ms, after a 1000 ms delay.
     */
    fun showVirtualAssistant() {
        if (VirtualAssistantService.isEnabled && !VirtualAssistantService.isColleaguesDismissed) {
            if (requireView().findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height < 1) {
                // The height is set on each animation frame, and requestLayout makes the new
                // height take effect.
                val valueAnimator: ValueAnimator = ValueAnimator.ofInt(0, virtualAssistantOriginalHeight)
                valueAnimator.duration = 500
                valueAnimator.startDelay = 1000
                valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animation: ValueAnimator) {
                        val value = animation.animatedValue as Int
                        requireView().findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height = value
                        requireView().findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).requestLayout()
                    }
                })
                valueAnimator.start()
            }
        }
    }

    /**
     * Runs only when the panel has some height. It always animates from the open height down to 0
     * over 250 ms, whatever the height is at the start.
     */
    fun hideVirtualAssistant() {
        if (requireView().findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height > 0) {
            val valueAnimator: ValueAnimator = ValueAnimator.ofInt(virtualAssistantOriginalHeight, 0)
            valueAnimator.duration = 250
            valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val value = animation.animatedValue as Int
                    requireView().findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).layoutParams.height = value
                    requireView().findViewById<LinearLayout>(R.id.virtualAssistantLinearLayout).requestLayout()
                }
            })
            valueAnimator.start()
        }
    }

    /**
     * The ids of the groups chosen in SelectGroupsActivity, or null when none were chosen. It is
     * passed as is to getColleaguesAvailable.
     */
    private var groupsAvailability: Array<Long>? = null

    /**
     * Stores the filter returned by group selection. onResume runs after this, so in Colleagues
     * mode the AvailableColleaguesTask it starts already uses the new filter.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_SELECT_GROUPS_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    // If the extra is missing, the circle counts as selected.
                    showYourCircleAvailability = data.getBooleanExtra("yourCircleSelected", true)
                    // With RESULT_OK the returned intent must carry selectedGroupIds, because a
                    // missing array throws here.
                    groupsAvailability = data.getLongArrayExtra("selectedGroupIds")!!.toTypedArray()
                    // An empty choice is stored as null, so an empty array is never sent to the
                    // server or back to the group screen.
                    if (groupsAvailability!!.isEmpty()) groupsAvailability = null
                }
            }
        }
    }

    /**
     * Links the groups button's request to its result in onActivityResult.
     */
    private val REQUEST_CODE_SELECT_GROUPS_ACTIVITY = 396

    /**
     * Shows userBookings as one row per booking. The row layout is inflated with parentActivity as
     * context.
     */
    inner class BookingsTableAdapter : RecyclerView.Adapter<BookingsTableAdapter.BookingsViewHolder>() {
        val fragment = this@CalendarFragment
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookingsViewHolder {
            val inflater = LayoutInflater.from(parentActivity)
            val view = inflater.inflate(R.layout.layout_your_bookings_row, parent, false)
            return BookingsViewHolder(view)
        }

        override fun onBindViewHolder(holder: BookingsViewHolder, position: Int) {
            holder.setData(userBookings[position])
        }

        override fun getItemCount(): Int {
            return userBookings.size
        }

        inner class BookingsViewHolder (
            private var rowView: View
        ) : RecyclerView.ViewHolder(rowView) {
            val adapter = this@BookingsTableAdapter
            /**
             * Every view is set again on each bind, because a recycled row still holds the last
             * booking's state.
             */
            fun setData(bookingDetail: BookingDetail) {
                rowView.findViewById<ImageView>(R.id.pendingIV).visibility = View.VISIBLE
                rowView.findViewById<LinearLayout>(R.id.timeLocationLinearLayout).visibility = View.VISIBLE
                rowView.findViewById<ImageView>(R.id.seePictureIV).visibility = View.VISIBLE
                rowView.findViewById<TextView>(R.id.jobNameTV).text = bookingDetail.name
                rowView.findViewById<TextView>(R.id.dateTV).text = bookingDetail.bookedDayOrdinal
                // status 1 marks a pending booking
                rowView.findViewById<ImageView>(R.id.pendingIV).visibility = if (bookingDetail.bookingStatusId == 1) View.VISIBLE else View.INVISIBLE
                // A booking with a picture shows the picture icon instead of time and location;
                // one without a picture shows time and location instead of the icon.
                if (bookingDetail.isPicturePresent) {
                    rowView.findViewById<LinearLayout>(R.id.timeLocationLinearLayout).visibility = View.GONE
                } else {
                    rowView.findViewById<ImageView>(R.id.seePictureIV).visibility = View.GONE
                    rowView.findViewById<TextView>(R.id.jobTimeTV).text = bookingDetail.time
                    rowView.findViewById<TextView>(R.id.jobLocationTV).text = bookingDetail.location
                }
                rowView.setOnClickListener(BookingDetailClickListener(this, bookingDetail))
            }
        }
    }

    /**
     * Shows availableColleagues, where each row is either a date header or a colleague.
     */
    inner class ColleaguesTableAdapter : RecyclerView.Adapter<ColleaguesTableAdapter.TableModelViewHolder>() {
        val fragment = this@CalendarFragment
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableModelViewHolder {
            val inflater = LayoutInflater.from(parentActivity)
            val view = inflater.inflate(R.layout.layout_available_colleague_row, parent, false)
            return TableModelViewHolder(view)
        }

        override fun onBindViewHolder(holder: TableModelViewHolder, position: Int) {
            holder.setData(availableColleagues[position])
        }

        override fun getItemCount(): Int {
            return availableColleagues.size
        }

        inner class TableModelViewHolder (
            private var rowView: View,
        ) : RecyclerView.ViewHolder(rowView) {
            val adapter = this@ColleaguesTableAdapter
            /**
             * Resets the row to a loading state first, because a recycled row may have been a
             * header or another colleague. The branch for the row type then shows what applies.
             */
            fun setData(calendarTableModel: CalendarTableModel) {
                rowView.findViewById<TextView>(R.id.groupHeader).visibility = View.GONE
                rowView.findViewById<ConstraintLayout>(R.id.colleagueConstraintLayout).visibility = View.GONE
                rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.VISIBLE
                rowView.findViewById<TextView>(R.id.userInitialsTV).text = ""
                rowView.findViewById<ImageButton>(R.id.userRatingBtn).visibility = View.GONE
                rowView.findViewById<TextView>(R.id.userRatingTV).visibility = View.GONE
                rowView.setOnClickListener(NoOpClickListener)
                // The tick comes from whether this model is in selectedColleagues, so a row bound
                // again after a scroll keeps its tick.
                rowView.findViewById<ImageView>(R.id.checkMarkImageView).visibility = if (selectedColleagues.contains(calendarTableModel)) View.VISIBLE else View.INVISIBLE

                if (calendarTableModel.cellType == CalendarTableCellType.header) {
                    rowView.findViewById<TextView>(R.id.groupHeader).visibility = View.VISIBLE
                    rowView.findViewById<TextView>(R.id.groupHeader).text = calendarTableModel.groupHeader
                }
                else {
                    rowView.findViewById<ConstraintLayout>(R.id.colleagueConstraintLayout).visibility = View.VISIBLE
                    rowView.findViewById<Button>(R.id.userFullNameButton).text = calendarTableModel.fullname
                    rowView.findViewById<TextView>(R.id.userLocationTV).text = calendarTableModel.location
                    // A rating above 0 shows the rating icon, and a rating above 1 also shows the
                    // number. For example, 1 shows only the icon and 3 shows the icon and "3".
                    calendarTableModel.userRating?.let {
                        if (it > 0) rowView.findViewById<ImageButton>(R.id.userRatingBtn).visibility = View.VISIBLE
                        if (it > 1) {
                            rowView.findViewById<TextView>(R.id.userRatingTV).text = it.toString()
                            rowView.findViewById<TextView>(R.id.userRatingTV).visibility = View.VISIBLE
                        }
                    }

                    // AVAILABLE and NOT_AVAILABLE both draw through fromPictureDetail and hide the
                    // loading label. Null or UNLOADED starts a fetch. LOADING does nothing, so the
                    // loading label stays until the fetch redraws the list.
                    val pictureDetail = AvailableDataModel.getProfilePictureDetail(calendarTableModel.colleagueUserId)
                    if (pictureDetail != null &&
                        (pictureDetail.pictureStatus == PictureStatus.AVAILABLE || pictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE)
                    ) {
                        rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.INVISIBLE
                        rowView.findViewById<ImageView>(R.id.userProfileImageView).fromPictureDetail(
                            pictureDetail,
                            rowView.findViewById<TextView>(R.id.userInitialsTV)
                        )
                    } else if (pictureDetail == null || pictureDetail.pictureStatus == PictureStatus.UNLOADED) {
                        // Need to issue a server task to get picture
                        pictureDetail?.let {
                            it.pictureStatus = PictureStatus.LOADING
                        }
                        // Marking the detail LOADING first stops later binds from starting a
                        // second fetch for the same user. A null detail has nothing to mark, so
                        // each bind until it exists starts another fetch.
                        ProfileImagesTask().execute(calendarTableModel.colleagueUserId)
                    }

                    // Only colleague rows get the selection and contact handlers. Header rows keep
                    // the no-op listener set by the reset above.
                    rowView.setOnClickListener(ColleagueSelectionClickListener(this, calendarTableModel))
                    rowView.findViewById<Button>(R.id.userFullNameButton).setOnClickListener(ContactDetailsClickListener(this, calendarTableModel))
                }
            }
        }
    }

    /**
     * The unfiltered server result of the last colleagues load; doSearch always filters from this.
     */
    private var originalAvailableColleagues = emptyArray<AvailableColleagues>()
    /**
     * The rows on show in Colleagues mode, after any search filter.
     */
    var availableColleagues = emptyList<CalendarTableModel>()
    /**
     * The ticked colleague rows. The book button reads them, and they are cleared by a new load or
     * by a non-empty search.
     */
    var selectedColleagues = mutableListOf<CalendarTableModel>()
    /**
     * The calendar's selected days. In My Availability they are the available dates; in Colleagues
     * mode they are the days to query.
     */
    var selectedDays = mutableListOf<CalendarDay>()
    /**
     * Sent to the colleagues query and to group selection. It defaults to including the circle.
     */
    private var showYourCircleAvailability = true

    /**
     * Fetches one user's profile and opens the contact screen with it. It expects a single user
     * id.
     */
    inner class GetContactDetailsTask : AsyncTask<Long?, Void?, AddContactDetail?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            super.onPreExecute()
            // Shows and hides the busy overlay directly and does not use busyViewCount.
            requireView().findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg id: Long?): AddContactDetail? {
            try {
                return AddContactDetail(AvailableDataModel.getProfile(id[0]!!), id[0]!!)
            } catch (ex: Exception) {
                this.ex = ex
                return null
            }
        }

        /**
         * Hides the overlay whatever the counter says. It then shows the error, or else passes the
         * fetched contact to ContactProfileActivity.
         */
        override fun onPostExecute(contact: AddContactDetail?) {
            super.onPostExecute(contact)
            requireView().findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE
            if (ex != null) {
                parentActivity?.let { showErrorDialog(it, ex?.message ?: "") }
                return
            }

            (Intent(activity, ContactProfileActivity::class.java)).let {
                it.putExtra("contact", contact)
                startActivity(it)
            }
        }
    }
}


/**
 * Flattens the per-date results into table rows. Each date gives one row built from the date
 * alone, followed by one row per colleague. For example, D2 with [x] and D1 with [y, z] give D1,
 * y, z, D2, x: five rows.
 */
fun availableColleaguesToTableModel(availableColleagues: Array<AvailableColleagues>):MutableList<CalendarTableModel> {

    var colleaguesTableModel = mutableListOf<CalendarTableModel>()

    // Sorts the caller's array in place by date, so the array passed in ends up reordered.
    if (availableColleagues.size > 1) {
        availableColleagues.sortBy {it.availableDate}
    }


    for (availableColleague in availableColleagues) {

        //add headers
        colleaguesTableModel.add(CalendarTableModel(availableColleague.availableDate))


        //add available colleagues
        for (colleague in  availableColleague.colleaguesList) {
            // Each colleague row carries its date too, so ticking the same person on two dates
            // gives two separate selections for the book button.
            val colleagueTableModel = CalendarTableModel(availableColleague.availableDate,
                colleague.colleagueUserId,
                colleague.fullname,
                colleague.location,
                colleague.userRating)


            colleaguesTableModel.add(colleagueTableModel)
        }
    }

    return colleaguesTableModel
}
