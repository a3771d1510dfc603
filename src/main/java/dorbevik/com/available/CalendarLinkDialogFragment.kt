/*
 * Bottom sheet offering to copy, open or ignore a calendar link. The caller sets `calendarLink`
 * after `newInstance()` and before the sheet is shown. Copy writes the link to the clipboard
 * through the activity captured in `onAttach`. Open hands the link to the system as an
 * `ACTION_VIEW` intent. Every button closes the sheet, whether or not a link is set.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import dorbevik.com.available.Utility.copyToClipboard

class CalendarLinkDialogFragment : BottomSheetDialogFragment() {

    /**
     * While null, the copy and open buttons do nothing except dismiss.
     */
    var calendarLink : String? = null
    private var parentActivity: Activity? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.layout_calendar_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.copyButton).setOnClickListener {
            // Both the link and the attached activity must be non-null before anything is copied.
            this.calendarLink?.let{ link ->
                this.parentActivity?.let { activity ->
                    copyToClipboard(activity, link)
                }
            }
            this.dismiss()
        }

        requireView().findViewById<Button>(R.id.gotoButton).setOnClickListener {
            this.calendarLink?.let{ link ->
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                startActivity(i)
            }
            this.dismiss()
        }

        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            this.dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be an Activity, or this cast throws.
        this.parentActivity = context as Activity
    }

    companion object {
        fun newInstance(): CalendarLinkDialogFragment = CalendarLinkDialogFragment()
    }
}
