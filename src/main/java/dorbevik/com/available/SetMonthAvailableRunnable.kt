package dorbevik.com.available

import dorbevik.com.available.ServerDataModels.AvailableDataModel

internal class SetMonthAvailableRunnable(val fragment: CalendarFragment) : Runnable {

    override fun run() {
        try {
            // Logged before the update, so the event is recorded even if the update fails.
            AvailableDataModel.logUser("CALENDAR_SET_MONTH_AVAILABLE", null)

            // use the available data model to update all available dates
            AvailableDataModel.setMonthAvailable(fragment.currentCalendarMonth)

            // calendar month successfully marked as available, update the UI
            val activity = fragment.parentActivity
            // Both outcomes hide the busy view only if the activity still exists.
            activity?.runOnUiThread(MonthAvailableRefreshRunnable(this))
        } catch (ex: Exception) {
            val activity = fragment.parentActivity
            activity?.runOnUiThread(MonthAvailableErrorRunnable(activity, this, ex))
        }
    }
}
