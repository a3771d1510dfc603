package dorbevik.com.available.Utility

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import dorbevik.com.available.ServerDataModels.AvailableDataModel

/**
 * Gets the device token and registers it with the backend for push notifications. The endpoint
 * the backend returns is kept and sent along with the next registration.
 */
class RegistrationIntentService : IntentService("RegistrationIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        try {
            // Tasks.await blocks until the token arrives. It is allowed here because
            // onHandleIntent runs on a worker thread; on the main thread it throws.
            val deviceToken = Tasks.await(FirebaseMessaging.getInstance().token)
            val sharedPreferences = getSharedPreferences(AvailableDataModel.SHARED_PREFERENCES_GLOBAL, Context.MODE_PRIVATE)
            // The endpoint stored by the previous run goes with the token. On the first run it is
            // null.
            val endpoint = AvailableDataModel.registerForNotification(deviceToken, sharedPreferences.getString(ENDPOINT_KEY, null))
            with (sharedPreferences.edit()) {
                putString(ENDPOINT_KEY, endpoint)
                apply()
            }
        } catch (ex: Exception) {
            // Without a registration the app still works, only pushes don't arrive
            Log.e("RegistrationService", "Registration for notifications failed: ${ex.message}")
        }
    }

    companion object {
        const val ENDPOINT_KEY = "NotificationEndpoint"
    }
}
