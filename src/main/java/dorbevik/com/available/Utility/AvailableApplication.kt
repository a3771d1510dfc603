package dorbevik.com.available.Utility

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.firebase.FirebaseApp
import dorbevik.com.available.Services.NotificationHandler

/**
 * Hands itself to the notification handler and keeps track of the activity in front, which hosts
 * the dialogs of notifications that arrive while the app is open.
 */
class AvailableApplication : Application(), Application.ActivityLifecycleCallbacks {

    // The resumed activity, or null while no activity of the app is in front
    var activeActivity: Activity? = null
        private set

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        // Set in onCreate, before any activity is created, so the handler can reach the
        // application from the start.
        NotificationHandler.application = this
        // Registered here, so activeActivity follows every activity of the process from the first
        // one on.
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        activeActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // A late pause of an activity no longer in front leaves the newer one recorded.
        if (activeActivity == activity) {
            activeActivity = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
