/*
 * Runs on the UI thread when HandleBookingNotificationRunnable fails to load a booking: it hides
 * the busy view and shows the error.
 */
package dorbevik.com.available

import android.app.Activity

import dorbevik.com.available.Utility.showErrorDialog

internal class BookingNotificationErrorRunnable(
    private val activity: Activity,
    private val task: HandleBookingNotificationRunnable,
    private val ex: Exception
) : Runnable {

    override fun run() {
        // de-activate the busy view
        task.fragment.hideBusyView()

        // A null exception message becomes an empty string.
        showErrorDialog(activity, ex.message ?: "")
    }
}
