package dorbevik.com.available

import dorbevik.com.available.ServerDataModels.AvailableDataModel

/**
 * Runs off the UI thread; fetches a booked user's details by job and user id, then hands the
 * outcome to the UI thread.
 */
internal class HandleBookingStatusNotificationRunnable : Runnable {
    val fragment: CalendarFragment
    private val jobId: Long
    private val bookedUserId: Long

    constructor(fragment: CalendarFragment, jobId: Long, bookedUserId: Long) {
        this.fragment = fragment
        this.jobId = jobId
        this.bookedUserId = bookedUserId
    }

    override fun run() {
        try {
            // get the details for the booked user from the server
            val bookedUserDetail = AvailableDataModel.getBookedUserDetails(jobId, bookedUserId)

            // switch back to the UI thread
            val activity = fragment.parentActivity
            // When the activity is gone, nothing runs and the busy view is never hidden.
            activity?.runOnUiThread(BookedUserOpenRunnable(activity, this, bookedUserDetail))
        } catch (ex: Exception) {
            // switch back to the UI thread
            val activity = fragment.parentActivity
            // Every exception leads to the same error dialog, whatever its type.
            activity?.runOnUiThread(BookingStatusErrorRunnable(activity, this, ex))
        }
    }
}
