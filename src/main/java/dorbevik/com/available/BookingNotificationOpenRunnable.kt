/*
 * Runs on the UI thread once HandleBookingNotificationRunnable has fetched a booking: it clears
 * the fragment's busy view and opens BookingDetailsActivity with that booking.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.Intent

import dorbevik.com.available.ServerDataModels.BookingDetail

internal class BookingNotificationOpenRunnable(
    private val activity: Activity,
    private val task: HandleBookingNotificationRunnable,
    private val bookingDetail: BookingDetail
) : Runnable {

    override fun run() {
        // de-activate the busy view
        task.fragment.hideBusyView()

        // launch the booking detail activity from the notification
        val bookingNotificationIntent = Intent(task.fragment.activity, BookingDetailsActivity::class.java)
        bookingNotificationIntent.putExtra("bookingDetails", bookingDetail)
        // Tells the details screen whether the notification was about a deleted booking, using the
        // flag held by the task that loaded it.
        bookingNotificationIntent.putExtra("IsBookingDeleted", task.deletedBooking)
        activity.startActivity(bookingNotificationIntent)
    }
}
