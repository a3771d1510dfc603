package dorbevik.com.available

internal class MonthAvailableRefreshRunnable(private val task: SetMonthAvailableRunnable) : Runnable {

    override fun run() {
        // de-activate the busy view
        task.fragment.hideBusyView()

        // refresh the calendar data model
        task.fragment.refreshMyAvailability()
    }
}
