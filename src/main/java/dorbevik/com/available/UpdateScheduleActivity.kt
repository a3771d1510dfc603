/*
 * Shows one month of the user's availability on a DayPickerView and lets the user toggle future
 * days or open a booking. Every load goes through refreshMyAvailability, which starts two tasks
 * for currentCalendarMonth: one fills selectedDays, the other fills userBookings and bookedDays.
 * Each task hands its list to the calendar when it finishes. A tap changes selectedDays at once
 * and sends SetAvailableTask, and a failed update reloads both lists from the server.
 * busyViewCount keeps the overlay up until both loading tasks have finished.
 */
package dorbevik.com.available

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.joda.time.LocalDate
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.BookingDetail
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.calendar.CalendarDay
import dorbevik.com.available.calendar.DatePickerListener
import dorbevik.com.available.calendar.DayPickerView
import dorbevik.com.available.calendar.OnCalendarListener

/**
 * The user's own availability calendar on its own screen (the assistant's "update schedule"
 * suggestion): the same days and taps as the calendar tab's MY AVAILABILITY part.
 */
class UpdateScheduleActivity : AppCompatActivity() {

    /**
     * Counts requests still running; the overlay stays while any is.
     */
    private var busyViewCount = 0

    // First day of the month the calendar shows; every request is made for this month
    private var currentCalendarMonth: Date = LocalDate.now().withDayOfMonth(1).toDate()

    /**
     * Days marked available. Each AvailableDatesTask replaces the whole list, so local toggles
     * give way to the server's list on the next reload.
     */
    private var selectedDays = mutableListOf<CalendarDay>()
    private var bookedDays = mutableListOf<CalendarDay>()
    /**
     * Bookings of the shown month, kept so a tapped booked day can be matched to its booking.
     */
    private var userBookings = emptyArray<BookingDetail>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_schedule)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        val calendarView = findViewById<DayPickerView>(R.id.calendarView)
        calendarView.setCalendarClickable(true)
        calendarView.setMonthListener(object : OnCalendarListener {
            override fun onMonthScrolled(year: Int, month: Int) {
                // cal.clear() zeroes the time fields first, so the stored month is midnight of the
                // 1st, not the current time of day.
                val cal = Calendar.getInstance()
                cal.clear()
                cal.set(year, month, 1)
                currentCalendarMonth = cal.time
                // The tasks read currentCalendarMonth when they run, so the reload asks for the
                // month just scrolled to.
                refreshMyAvailability()
            }
        })
        calendarView.setController(object : DatePickerListener {
            override fun onCalendarReady() {
                // Days that were loaded before the first layout could not be set yet
                calendarView.setSelectedDays(selectedDays)
                calendarView.setBookedDays(bookedDays)
            }

            override fun onDayOfMonthSelected(year: Int, month: Int, day: Int) {
                onDaySelected(CalendarDay(year, month, day))
            }
        })
        calendarView.gotoDate(LocalDate.now())
    }

    override fun onResume() {
        super.onResume()
        // Also reloads after coming back from a booking's details
        refreshMyAvailability()
    }

    private fun onDaySelected(selectedDate: CalendarDay) {
        // Booked days are checked first, so a day that is both available and booked opens the
        // booking instead of being toggled.
        if (bookedDays.contains(selectedDate)) {
            // A booked day is not toggled; as on the calendar tab, its booking opens when there
            // is only one that day
            val simpleDateFormat = SimpleDateFormat("yyyyMMdd")
            // Days are compared as yyyyMMdd text in the default time zone, so a booking at any
            // hour of that day matches.
            val bookingDetails = userBookings.filter {
                simpleDateFormat.format(it.bookedDate) == simpleDateFormat.format(selectedDate.date)
            }
            // With no match or several matches the tap does nothing.
            if (bookingDetails.size == 1) {
                val bookingDetailsIntent = Intent(this, BookingDetailsActivity::class.java)
                bookingDetailsIntent.putExtra("bookingDetails", bookingDetails[0])
                startActivity(bookingDetailsIntent)
            }
            return
        }

        // Today can still be changed; earlier days cannot
        if (LocalDate(selectedDate.date).isBefore(LocalDate.now())) {
            showErrorDialog(this, "Cannot select past dates.")
            return
        }

        // The day is shown changed at once, and the server updated in the background
        if (selectedDays.contains(selectedDate)) {
            // remove, add and contains all rely on CalendarDay equality, so the same day built
            // from another tap is found.
            selectedDays.remove(selectedDate)
            SetAvailableTask(selectedDate.date, false).execute()
        } else {
            selectedDays.add(selectedDate)
            SetAvailableTask(selectedDate.date, true).execute()
        }
        // Redrawn at once, before the server answers.
        findViewById<DayPickerView>(R.id.calendarView).setSelectedDays(selectedDays)
    }

    private fun refreshMyAvailability() {
        // Both tasks show the overlay, so busyViewCount reaches 2 here and the overlay hides only
        // after the second one finishes.
        AvailableDatesTask().execute()
        UserBookingsTask().execute()
    }

    private fun showBusyView() {
        busyViewCount++
        findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
    }

    private fun hideBusyView() {
        busyViewCount--
        if (busyViewCount <= 0) {
            busyViewCount = 0
            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE
        }
    }

    private inner class AvailableDatesTask : AsyncTask<Void, Void, ArrayList<Date>?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            showBusyView()
        }

        override fun doInBackground(vararg params: Void?): ArrayList<Date>? {
            return try {
                AvailableDataModel.getAvailableDates(currentCalendarMonth)
            } catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        override fun onPostExecute(result: ArrayList<Date>?) {
            hideBusyView()
            // On failure the days already on screen stay as they were.
            if (ex != null) {
                showErrorDialog(this@UpdateScheduleActivity, ex?.localizedMessage ?: "")
                return
            }

            selectedDays.clear()
            // result is non-null here, since it is null only when ex was set. Each date becomes a
            // CalendarDay through its milliseconds.
            for (d in result!!) {
                selectedDays.add(CalendarDay(d.time))
            }
            findViewById<DayPickerView>(R.id.calendarView).setSelectedDays(selectedDays)
        }
    }

    private inner class UserBookingsTask : AsyncTask<Void, Void, Array<BookingDetail>?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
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
            hideBusyView()
            if (ex != null) {
                showErrorDialog(this@UpdateScheduleActivity, ex?.localizedMessage ?: "")
                return
            }

            // Both lists are replaced together, so a booked day always has its booking in
            // userBookings for onDaySelected.
            userBookings = result!!
            bookedDays.clear()
            for (booking in userBookings) {
                bookedDays.add(CalendarDay(booking.bookedDate.time))
            }
            findViewById<DayPickerView>(R.id.calendarView).setBookedDays(bookedDays)
        }
    }

    private inner class SetAvailableTask(private val date: Date, private val isAvailable: Boolean) : AsyncTask<Void, Void, Unit?>() {

        private var ex: Exception? = null

        /**
         * No overlay for this task; the day was already redrawn in onDaySelected.
         */
        override fun doInBackground(vararg params: Void?): Unit? {
            return try {
                AvailableDataModel.setDateAvailable(date, isAvailable)
            } catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        /**
         * On success nothing more happens, because the calendar already shows the change.
         */
        override fun onPostExecute(result: Unit?) {
            if (ex != null) {
                showErrorDialog(this@UpdateScheduleActivity, ex?.localizedMessage ?: "")
                // The calendar is reloaded so it shows what the server has again
                refreshMyAvailability()
            }
        }
    }
}
