/*
 * A bottom-sheet menu over the chat screen that offers bookings, editing the chat, deleting the
 * chat and cancel. onAttach stores the host as ChatActivity, so the fragment must be attached to a
 * ChatActivity before onViewCreated reads its chatRoom and chatMembersList. Each button hands off
 * to another activity or to the host, then dismisses the sheet.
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

class ChatSettingsDialogFragment : BottomSheetDialogFragment() {


    companion object {

        fun newInstance(): ChatSettingsDialogFragment {
            return ChatSettingsDialogFragment()
        }
    }


    private lateinit var parentActivity: ChatActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_chat_settings_dialog, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val chatRoom = parentActivity.chatRoom

        // Bookings and edit rows are hidden only when a room exists and its jobIds list is
        // non-null and empty; a null room or null jobIds keeps them visible.
        if (chatRoom != null && chatRoom.jobIds?.isEmpty() == true) {
            requireView().findViewById<Button>(R.id.bookingsBtn).visibility = View.GONE
            requireView().findViewById<View>(R.id.bookingsHrLine).visibility = View.GONE
            requireView().findViewById<Button>(R.id.editChatBtn).visibility = View.GONE
            requireView().findViewById<View>(R.id.editChatHrLine).visibility = View.GONE
        }


        requireView().findViewById<Button>(R.id.bookingsBtn).setOnClickListener {

            val intent = Intent(parentActivity, BookingsActivity::class.java)

            // The booking date extra is added only when the room and a first booking date both
            // exist, so BookingsActivity may receive no "bookingDate" at all.
            parentActivity.chatRoom?.let { chatRoom ->

                chatRoom.bookingDatesArray?.firstOrNull()?.let {

                    intent.putExtra("bookingDate", it.time)
                }
            }

            startActivity(intent)
            this@ChatSettingsDialogFragment.dismiss()
        }

        requireView().findViewById<Button>(R.id.editChatBtn).setOnClickListener {

            val intent = Intent(parentActivity, CreateEditBookingChatActivity::class.java)

            parentActivity.chatRoom?.let {
                intent.putExtra("chatRoom", it)
            }

            // A copy is made because putParcelableArrayListExtra needs an ArrayList, not any list.
            intent.putParcelableArrayListExtra("chatMembers", ArrayList(parentActivity.chatMembersList))
            // Started through the host so its result goes to ChatActivity under that request code,
            // since this sheet is dismissed straight after.
            parentActivity.startActivityForResult(
                intent,
                parentActivity.REQUEST_CODE_CREATE_EDIT_BOOKING_CHAT_ACTIVITY
            )
            this@ChatSettingsDialogFragment.dismiss()
        }

        requireView().findViewById<Button>(R.id.deleteChatBtn).setOnClickListener {

            parentActivity.deleteChatRoom()
            this@ChatSettingsDialogFragment.dismiss()
        }

        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {


            this@ChatSettingsDialogFragment.dismiss()
        }

    }


    override fun onAttach(context: Context) {

        super.onAttach(context)

        // Throws if the host is not a ChatActivity; every click handler relies on this field.
        parentActivity = context as ChatActivity

    }


}
