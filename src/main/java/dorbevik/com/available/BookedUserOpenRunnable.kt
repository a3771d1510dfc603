package dorbevik.com.available

import android.app.Activity
import android.content.Intent

import dorbevik.com.available.ServerDataModels.BookedUserDetail

internal class BookedUserOpenRunnable(
    private val activity: Activity,
    private val task: HandleBookingStatusNotificationRunnable,
    private val bookedUserDetail: BookedUserDetail
) : Runnable {

    override fun run() {
        // de-activate the busy view
        task.fragment.hideBusyView()

        // launch the booking activity for the booked user and pass in the booked
        // user details (so that they will be shown)
        val bookingNotificationIntent = Intent(task.fragment.activity, ViewUpdateBookingActivity::class.java)
        // The update activity takes a list under "bookedUsers", so the single user is wrapped in a
        // one-item list.
        val bookings = arrayListOf(bookedUserDetail)
        bookingNotificationIntent.putParcelableArrayListExtra("bookedUsers", bookings)
        activity.startActivity(bookingNotificationIntent)
    }
}
