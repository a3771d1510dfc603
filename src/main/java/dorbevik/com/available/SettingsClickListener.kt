/*
 * Opens the calendar settings dialog in the fragment's host activity and points the dialog's
 * setMonthAvailable callback back at the fragment's setMonthAvailable.
 */
package dorbevik.com.available

import android.view.View

import androidx.appcompat.app.AppCompatActivity

internal class SettingsClickListener(private val fragment: CalendarFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        // The parent activity must be an AppCompatActivity, since its supportFragmentManager shows
        // the dialog; otherwise this cast throws.
        val activity = fragment.parentActivity as AppCompatActivity

        // launch the calendar settings dialog
        val dlg = CalendarSettingsDialogFragment.newInstance()
        dlg.setMonthAvailable = { fragment.setMonthAvailable() }

        dlg.show(activity.supportFragmentManager, "calendar_settings_dialog_fragment")
    }
}
