package dorbevik.com.available

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.ChatNotificationListener
import dorbevik.com.available.Services.NotificationHandler
import dorbevik.com.available.Utility.AvailableFragment

/**
 * Main screen after login: five pages behind a bottom navigation bar. The page numbers are the
 * ones NotificationHandler sends in "PageNo": 0 calendar, 1 contacts, 2 groups, 3 messages, 4 me.
 */
class MainBottomNavigationActivity : AppCompatActivity(), ChatNotificationListener {

    // Menu item of each page, in page number order
    private val pageMenuItemIds = intArrayOf(
        R.id.navigation_calendar,
        R.id.navigation_contacts,
        R.id.navigation_groups,
        R.id.navigation_messages,
        R.id.navigation_me
    )

    /**
     * Page shown, or to be shown once the pages are up. It is always in 0..4 after the coerceIn
     * calls below.
     */
    private var pageNo = 0

    /**
     * False until the user session is known to be there; until then no page is created, since
     * every page loads user data as soon as it resumes.
     */
    private var pagesShown = false

    /**
     * Registered in onCreate and removed in onDestroy, so a logout anywhere in the app closes this
     * window while it exists.
     */
    private val logoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Logout is local only (no request), so it runs here on the main thread
            AvailableDataModel.logout(this@MainBottomNavigationActivity)
            // The session is gone, so no session id is passed to the login screen.
            showLogin(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // When the app is started again without a session (e.g. after the process was killed),
        // the saved pages are not restored: they would resume and load data before the session
        // is restored below. The page number is kept in our own state instead.
        super.onCreate(if (AvailableDataModel.isUserLoggedIn) savedInstanceState else null)
        setContentView(R.layout.activity_main_bottom_navigation)

        // Saved state wins over the start intent. A number outside 0..4 is clamped: 7 opens page 4
        // and -1 opens page 0.
        pageNo = (savedInstanceState?.getInt("PageNo") ?: intent.getIntExtra("PageNo", 0)).coerceIn(0, pageMenuItemIds.size - 1)

        // indexOf gives -1 for an item not in pageMenuItemIds, and showPage ignores -1.
        findViewById<BottomNavigationView>(R.id.bottomNavigation).setOnItemSelectedListener { item ->
            showPage(pageMenuItemIds.indexOf(item.itemId))
            // Returning true lets the bar mark the tapped item as selected.
            true
        }

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(logoutReceiver, IntentFilter(getString(R.string.LogoutEventName)))

        // The unread count badge on the messages tab follows every chat notification while this
        // window exists
        AvailableDataModel.tabBarWindow = this

        if (AvailableDataModel.isUserLoggedIn) {
            showPages()
        } else {
            // Started as the launcher, or restarted by the system: log in again with the saved
            // session before any page is shown
            RestoreStateTask().execute()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // NotificationHandler brings this activity back to the front with the page to open
        pageNo = intent.getIntExtra("PageNo", pageNo).coerceIn(0, pageMenuItemIds.size - 1)
        // Before the pages are shown, only the number is kept. showPages later opens it and
        // handles this intent, which setIntent stored.
        if (pagesShown) {
            goto(pageNo)
            NotificationHandler.handleIntent(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        if (pagesShown && AvailableDataModel.isUserLoggedIn) {
            // Refreshes the badge each time the window comes back to the front. Before login is
            // restored, RestoreStateTask loads it instead.
            ChatUnreadCountTask().execute()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("PageNo", pageNo)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver)
        // Cleared only while it still points at this window, so a newer window that set itself is
        // not cleared.
        if (AvailableDataModel.tabBarWindow == this) {
            AvailableDataModel.tabBarWindow = null
        }
        super.onDestroy()
    }

    /**
     * Selects the given page (0 to 4) as if its tab was tapped.
     */
    fun goto(pageNo: Int) {
        // Setting the selected id runs the item listener set in onCreate, which creates or shows
        // the page.
        findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = pageMenuItemIds[pageNo]
    }

    override fun newChatNotification(forRoomId: Long) {
        // Whatever the room, the total unread count may have changed
        if (pagesShown && AvailableDataModel.isUserLoggedIn) {
            ChatUnreadCountTask().execute()
        }
    }

    private fun showPages() {
        // Set before goto, so from here on onNewIntent and chat notifications act on the shown
        // pages.
        pagesShown = true
        goto(pageNo)

        // A notification tapped while the app was closed arrives in the start intent; ones that
        // arrived before login were queued by the handler
        NotificationHandler.handleIntent(intent)
        // The start intent is handled first, then the notifications queued earlier.
        NotificationHandler.processPendingNotifications()
    }

    /**
     * Each page is created the first time it is shown and then kept. Only the shown page is
     * allowed to resume, so a page reloads its data (onResume) each time its tab is selected.
     */
    private fun showPage(pageNo: Int) {
        // -1 means the item id was not found in pageMenuItemIds.
        if (pageNo < 0) return
        this.pageNo = pageNo

        val transaction = supportFragmentManager.beginTransaction()
        for (i in pageMenuItemIds.indices) {
            val fragment = supportFragmentManager.findFragmentByTag("page$i")
            if (i == pageNo) {
                if (fragment == null) {
                    // A newly added page goes up to resumed along with the activity.
                    transaction.add(R.id.fragmentContainer, newPage(i), "page$i")
                } else {
                    transaction.show(fragment)
                    // The page resumes again here, so its onResume reloads its data.
                    transaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
                }
            } else if (fragment != null) {
                transaction.hide(fragment)
                // Hidden pages are held at STARTED, so their onResume does not run while another
                // page is in front.
                transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED)
            }
        }
        // Run at once, so that the next switch finds the page added here. The page number is
        // saved separately, so a switch that comes after the state was saved (a task finishing
        // in the background) may be lost safely.
        transaction.commitNowAllowingStateLoss()
    }

    private fun newPage(pageNo: Int): AvailableFragment {
        return when (pageNo) {
            0 -> CalendarFragment()
            1 -> ContactsFragment()
            2 -> GroupsFragment()
            3 -> MessagesFragment()
            else -> ProfileFragment()
        }
    }

    /**
     * Opens the login screen as a new task, closing this one. A session id is passed when the
     * saved session still has to be tried there.
     */
    private fun showLogin(sessionId: String?) {
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes every activity of the task, so Back cannot return to
        // the pages.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        if (sessionId != null) {
            intent.putExtra("SessionId", sessionId)
        }
        startActivity(intent)
        finish()
    }

    /**
     * Restores the saved session in the background under the busy overlay, then shows the pages or
     * the login screen.
     */
    private inner class RestoreStateTask : AsyncTask<Void, Void, Unit?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Unit? {
            return try {
                AvailableDataModel.restoreStateIfRequired(this@MainBottomNavigationActivity)
            } catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        override fun onPostExecute(result: Unit?) {
            // The request can end after the window was closed. Views and new screens are not
            // touched then.
            if (isFinishing || isDestroyed) return
            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            if (ex != null) {
                // The saved session could not be checked (no connection or a server error). The
                // login screen tries it again, with its own "try again" dialog, when it is given
                // the session id.
                val savedSessionId = getSharedPreferences(AvailableDataModel.SHARED_PREFERENCES_GLOBAL, Context.MODE_PRIVATE)
                    .getString(AvailableDataModel.SESSION_ID_KEY, null)
                showLogin(savedSessionId)
                return
            }

            // No saved session, a session the server refused, or a sign-up that was never
            // finished: the user has to log in
            if (!AvailableDataModel.isUserLoggedIn || AvailableDataModel.isNewUser) {
                showLogin(null)
                return
            }
            showPages()
            // This window has already resumed, so the badge is loaded here
            ChatUnreadCountTask().execute()
        }
    }

    /**
     * Shows the count of unread chat messages as a badge on the messages tab.
     */
    private inner class ChatUnreadCountTask : AsyncTask<Void, Void, Long?>() {

        /**
         * Refreshes the unread count badge on the messages tab.
         */
        override fun doInBackground(vararg params: Void?): Long? {
            return try {
                AvailableDataModel.getChatUnreadMessagesCount()
            } catch (ex: Exception) {
                // No dialog for the badge: the page in front reports the same failure when it
                // loads, and the badge keeps its last count
                null
            }
        }

        override fun onPostExecute(count: Long?) {
            // A null count means the request failed, so the badge is left as it was.
            if (count == null || isDestroyed) return
            val badge = findViewById<BottomNavigationView>(R.id.bottomNavigation)
                .getOrCreateBadge(R.id.navigation_messages)
            badge.number = count.toInt()
            // A count of zero hides the badge instead of showing 0.
            badge.isVisible = count > 0
        }
    }
}
