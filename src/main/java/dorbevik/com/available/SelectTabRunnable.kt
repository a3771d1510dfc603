/*
 * Selects the second tab (index 1) of the fragment's main tab bar and does nothing if that tab is
 * absent; CalendarDatePickerListener posts it after a delay.
 */
package dorbevik.com.available

import com.google.android.material.tabs.TabLayout

internal class SelectTabRunnable(private val listener: CalendarDatePickerListener) : Runnable {

    override fun run() {
        // switch to the colleagues tab
        val tabs = listener.fragment.requireView().findViewById<TabLayout>(R.id.mainTabs)
        tabs.getTabAt(1)?.select()
    }
}
