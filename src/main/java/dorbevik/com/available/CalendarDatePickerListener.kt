package dorbevik.com.available

import android.content.Intent
import android.os.Handler

import java.text.SimpleDateFormat

import org.joda.time.LocalDate

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.calendar.CalendarDay
import dorbevik.com.available.calendar.DatePickerListener

class CalendarDatePickerListener(val fragment: CalendarFragment) : DatePickerListener {

    override fun onCalendarReady() {
        val currentUser = AvailableDataModel.userSettings
        // Users without settings are treated as not in boss mode.
        if (currentUser != null && currentUser.inBossMode) {
            // when in boss mode select the 'Colleagues' tab
            val mHandler = Handler()
            // The 250 ms delay lets the tab layout finish setting up before it is switched.
            mHandler.postDelayed(SelectTabRunnable(this), 250)
        }
    }

    override fun onDayOfMonthSelected(year: Int, month: Int, day: Int) {
        var localDate: LocalDate
        val selectedDate = CalendarDay(year, month, day)

        when (fragment.calendarMode) {
            CalendarFragment.CalendarMode.MyAvailability -> {
                // attempt to load up the booking details
                if (fragment.bookedDays.contains(selectedDate)) {
                    // Bookings are matched by calendar day: both dates are formatted as yyyyMMdd,
                    // which ignores the time of day.
                    val bookingDetails = fragment.userBookings.filter {
                        val simpleDateFormat = SimpleDateFormat("yyyyMMdd")
                        simpleDateFormat.format(it.bookedDate) == simpleDateFormat.format(selectedDate.date)
                    }.toList()

                    // only allow the user to see their booking details if there is one booking
                    if (bookingDetails.size == 1) {
                        // launch the booking details activity
                        val bookingDetailsIntent = Intent(fragment.activity, BookingDetailsActivity::class.java)
                        bookingDetailsIntent.putExtra("bookingDetails", bookingDetails[0])
                        fragment.startActivity(bookingDetailsIntent)
                    }
                } else {
                    // check that the call is not trying to select a past date
                    val now = LocalDate.now()
                    localDate = LocalDate(selectedDate.date)
                    // Today counts as selectable; only earlier days are rejected.
                    if (localDate.isBefore(now)) {
                        val activity = fragment.parentActivity
                        if (activity != null) {
                            showErrorDialog(activity, "Cannot select past dates.")
                        }
                    } else {
                        // add or remove the selected day (i.e. availability) for the user
                        // and then update the server asynchronously
                        if (fragment.selectedDays.contains(selectedDate)) {
                            fragment.selectedDays.remove(selectedDate)
                            fragment.SetAvailableTask(selectedDate.date, isAvailable = false).execute()
                        } else {
                            fragment.selectedDays.add(selectedDate)
                            fragment.SetAvailableTask(selectedDate.date, isAvailable = true).execute()
                        }
                    }
                }
            }
            CalendarFragment.CalendarMode.Colleagues -> {
                // add / remove this date to the selected days and refresh the available colleagues list
                if (fragment.selectedDays.contains(selectedDate)) {
                    fragment.selectedDays.remove(selectedDate)
                } else {
                    fragment.selectedDays.add(selectedDate)
                }

                // request the available colleagues again
                fragment.AvailableColleaguesTask().execute()
            }
            else -> {}
        }

        // refresh the calendar
        fragment.calendarSetSelectedDays()
    }
}
