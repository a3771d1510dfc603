package dorbevik.com.available

import dorbevik.com.available.ServerDataModels.AvailableDataModel

/**
 * Runs off the UI thread because it makes a blocking server call; results are sent back through
 * runOnUiThread.
 */
internal class HandleBookingNotificationRunnable : Runnable {
    val fragment: CalendarFragment
    val deletedBooking: Boolean
    private val bookingId: Long

    constructor(fragment: CalendarFragment, bookingId: Long, deletedBooking: Boolean) {
        this.fragment = fragment
        this.bookingId = bookingId
        this.deletedBooking = deletedBooking
    }

    override fun run() {
        try {
            // get the details for this booking from the server
            val bookingDetail = AvailableDataModel.getBookingDetails(bookingId, deletedBooking)

            // switch back to the UI thread
            val activity = fragment.parentActivity
            // If the fragment has no parent activity any more, the result is dropped and the busy
            // view stays shown.
            activity?.runOnUiThread(BookingNotificationOpenRunnable(activity, this, bookingDetail))
        } catch (ex: Exception) {
            // switch back to the UI thread
            val activity = fragment.parentActivity
            // Every failure, including the server call's, ends up as an error dialog on the UI
            // thread.
            activity?.runOnUiThread(BookingNotificationErrorRunnable(activity, this, ex))
        }
    }
}
