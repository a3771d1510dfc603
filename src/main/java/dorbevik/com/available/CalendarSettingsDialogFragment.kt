/*
 * Bottom sheet that asks whether to mark the month available. The confirm button runs the
 * `setMonthAvailable` callback, which the caller assigns after `newInstance()`, and then
 * dismisses. Cancel only dismisses, leaving the callback untouched.
 */
package dorbevik.com.available

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class CalendarSettingsDialogFragment : BottomSheetDialogFragment() {

    private var parentActivity: MainBottomNavigationActivity? = null
    /**
     * If no callback is assigned, confirming just closes the sheet.
     */
    var setMonthAvailable : (()->Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_calendar_settings_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.calendarSettingsBtn).setOnClickListener {
            // The callback runs before `dismiss`, while the fragment is still attached.
            this.setMonthAvailable?.invoke()
            this.dismiss()
        }

        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            this.dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to any other host class throws at this cast.
        this.parentActivity = context as MainBottomNavigationActivity
    }

    companion object {
        fun newInstance(): CalendarSettingsDialogFragment = CalendarSettingsDialogFragment()
    }
}
