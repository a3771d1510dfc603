/*
 * Bottom sheet of actions on the bookings currently selected in BookingsActivity. onAttach stores
 * the host activity, and every button listener then reads its selectedBookedUsers (and, for chats,
 * its calendar's selected day) to build an intent. Each action starts its screen and dismisses the
 * sheet, and the cancel button only dismisses it.
 */
package dorbevik.com.available

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import dorbevik.com.available.calendar.DayPickerView

class BookingsMoreDialogFragment : BottomSheetDialogFragment() {
    /**
     * Assigned in onAttach, which runs before onViewCreated, so the listeners can use it.
     */
    private lateinit var parentActivity: BookingsActivity

    companion object {
        fun newInstance(): BookingsMoreDialogFragment {
            return BookingsMoreDialogFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bookings_more_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.updateBtn).setOnClickListener {
            val intent = Intent(parentActivity, ViewUpdateBookingActivity::class.java)
            // Sends the booked user details of all selected users to the update screen.
            intent.putParcelableArrayListExtra("bookedUsers", ArrayList(parentActivity.selectedBookedUsers.map { it.bookedUserDetail }))
            startActivity(intent)

            dismiss()
        }

        requireView().findViewById<Button>(R.id.createViewChatBtn).setOnClickListener {
            // A set removes duplicate job IDs, so two selected users on the same job give one ID;
            // users without a detail are skipped.
            val set = mutableSetOf<Long>()
            for (selectedUser in parentActivity.selectedBookedUsers) {
                if (selectedUser.bookedUserDetail != null)
                    set.add(selectedUser.bookedUserDetail!!.jobId)
            }

            val intent = Intent(parentActivity, BookingChatRoomsActivity::class.java)
            intent.putExtra("jobIds", set.toLongArray())

            // The first selected day on the host's calendar is used as the booking date.
            val date = parentActivity.findViewById<DayPickerView>(R.id.calendarView).selectedDays[0].date

            intent.putExtra("bookingDate", date.time)

            // Gives one member ID per selected user, in selection order, with no duplicates
            // removed, unlike the job IDs above.
            intent.putExtra("preselectMemberUserIds", parentActivity.selectedBookedUsers.map { it.bookedUserDetail!!.bookedUserId }.toLongArray())

            startActivity(intent)

            dismiss()
        }

        requireView().findViewById<Button>(R.id.changeDateBtn).setOnClickListener {
            val intent = Intent(parentActivity, ViewScheduleActivity::class.java)
            // Opens the schedule screen in edit mode, passing the currently booked users as
            // previouslyBookedUsers.
            intent.putExtra("inBookingEditMode", true)
            intent.putParcelableArrayListExtra("previouslyBookedUsers", ArrayList(parentActivity.selectedBookedUsers.map { it.bookedUserDetail }))
            startActivity(intent)

            dismiss()
        }

        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host must be a BookingsActivity, or this cast throws.
        parentActivity = context as BookingsActivity
    }
}
