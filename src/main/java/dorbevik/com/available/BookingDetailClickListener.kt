/*
 * Opens BookingDetailsActivity for the booking shown on a bookings-list row, passing it as the
 * "bookingDetails" extra.
 */
package dorbevik.com.available

import android.content.Intent
import android.view.View

import dorbevik.com.available.ServerDataModels.BookingDetail

internal class BookingDetailClickListener(
    private val holder: CalendarFragment.BookingsTableAdapter.BookingsViewHolder,
    private val bookingDetail: BookingDetail
) : View.OnClickListener {

    override fun onClick(view: View) {
        // launch the booking details activity
        val bookingDetailsIntent = Intent(holder.adapter.fragment.activity, BookingDetailsActivity::class.java)
        bookingDetailsIntent.putExtra("bookingDetails", bookingDetail)
        // The Intent is built from the fragment's activity, but the fragment itself starts it.
        holder.adapter.fragment.startActivity(bookingDetailsIntent)
    }
}
