/*
 * Turns push notifications, whether they arrive as extras on a launch intent or as Firebase
 * messages, into navigation inside the app. Both entry points build the same three-key map (type,
 * Message, data) and mark the notification read on a background thread when an id is present. If a
 * user is logged in, the map is processed at once; otherwise it waits in pendingNotifications
 * until processPendingNotifications replays it. processNotification works on the main looper: it
 * parses data for each type, stores ids in AutoResetCache, then opens MainBottomNavigationActivity
 * on a page number. Live messages first show a dialog whose View button navigates, while intent
 * ones navigate directly.
 */
package dorbevik.com.available.Services

import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import dorbevik.com.available.MainBottomNavigationActivity
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.Utility.AutoResetCache
import dorbevik.com.available.Utility.AvailableApplication
import dorbevik.com.available.Utility.getNullableLong
import dorbevik.com.available.Utility.getNullableString

object NotificationHandler {

    /**
     * Bound to the main looper, so blocks posted from any thread, such as a messaging service
     * thread, run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Notifications that arrived while no user was logged in, kept in arrival order with the same
     * keys the entry points build.
     */
    private val pendingNotifications = mutableListOf<Map<String, String?>>()

    /**
     * Gives the context used to start activities and the activeActivity that dialogs attach to.
     */
    var application: AvailableApplication? = null

    /**
     * Missing extras leave the values null, and processNotification turns a null value into the
     * text "null" through toString.
     */
    fun handleIntent(intent: Intent) {
        intent.extras ?: return

        // Message prefers twi_body and falls back to body.
        val notificationData = mapOf(
            "type" to intent.getStringExtra("type"),
            "Message" to (intent.getStringExtra("twi_body") ?: intent.getStringExtra("body")),
            "data" to intent.getStringExtra("data")
        )
        // The id comes as a string, so a non-numeric value gives null and marking it read is
        // skipped.
        val notificationId = intent.getStringExtra("notification_id")?.toLongOrNull()
        if (notificationId != null) {
            // Runs off the main thread, and any exception is swallowed so a failed read-mark never
            // stops navigation.
            AsyncTask.execute {
                try {
                    AvailableDataModel.setNotifcationRead(notificationId)
                } catch (_: Exception) {}
            }
        }
        // false means navigate without asking, since the user already tapped the notification.
        if (AvailableDataModel.isUserLoggedIn) {
            processNotification(notificationData, false)
        } else {
            // Waits here until processPendingNotifications runs.
            pendingNotifications.add(notificationData)
        }
    }

    fun handleMessageReceived(remoteMessage: RemoteMessage) {
        // getString throws a JSONException when the type key is absent, so no map is built or
        // queued.
        val jobject = JSONObject(remoteMessage.data)
        // Unlike handleIntent, a missing Message or data defaults here to an empty string.
        val notificationData = mapOf(
            "type" to jobject.getString("type"),
            "Message" to (jobject.getNullableString("twi_body")
                ?: jobject.getNullableString("body")
                ?: ""),
            "data" to (jobject.getNullableString("data") ?: "")
        )
        val notificationId = jobject.getNullableLong("notification_id")
        if (notificationId != null) {
            AsyncTask.execute {
                try {
                    AvailableDataModel.setNotifcationRead(notificationId)
                } catch (_: Exception) {}
            }
        }
        if (AvailableDataModel.isUserLoggedIn) {
            // true makes each navigating type show a View/Dismiss dialog first, because the user
            // is inside the app.
            processNotification(notificationData, true)
        } else {
            pendingNotifications.add(notificationData)
        }
    }

    /**
     * Replays queued notifications with requestPermission false, so each one posts its own
     * navigation in queue order.
     */
    fun processPendingNotifications() {
        if (pendingNotifications.isEmpty()) return
        // Works on a snapshot and clears the queue first, so entries added while the loop runs are
        // kept for the next call instead of changing the list being iterated.
        val pendingNotificationsCopy = mutableListOf<Map<String, String?>>()
        pendingNotificationsCopy.addAll(pendingNotifications)
        pendingNotifications.clear()
        pendingNotificationsCopy.forEach {
            this.processNotification(it, false)
        }
    }

    /**
     * A null block is ignored.
     */
    private fun runOnUiThread(block: (() -> Unit)?) {
        block?.let { handler.post(it) }
    }

    fun processNotification(notificationData: Map<String, String?>, requestPermission: Boolean) {
        // The numeric types later need data to be a decimal long; an empty or "null" string makes
        // toLong throw inside the posted block.
        val type = notificationData["type"].toString()
        val message = notificationData["Message"].toString()
        val data = notificationData["data"].toString()
        // All parsing and UI work is deferred into this block, so it runs on the main thread after
        // the current message finishes.
        runOnUiThread {
            when (type) {
                "new_friend", "user_joined" ->{
                    // For example, data "42" stores contact user 42 and opens page 1.
                    val requestedContactUserId = data.toLong()
                    if (requestPermission) {
                        onPermissionGranted(message) {
                            handleNewFriend(requestedContactUserId, type)
                        }
                    } else {
                        handleNewFriend(requestedContactUserId, type)
                    }
                }
                "update_booking", "new_booking", "delete_booking" -> {
                    val requestedBookingId = data.toLong()
                    if (requestPermission) {
                        onPermissionGranted(message) {
                            handleBooking(requestedBookingId, type)
                        }
                    } else {
                        handleBooking(requestedBookingId, type)
                    }
                }
                "booking_status" -> {
                    // Here data is itself a JSON object, e.g. {"jobId":7,"bookedUserId":3}; if
                    // either id is missing, the block ends silently.
                    val bookingStatusObj = JSONObject(data)
                    val requestedJobId = bookingStatusObj.getNullableLong("jobId")
                        ?: return@runOnUiThread
                    val requestedBookedUserId = bookingStatusObj.getNullableLong("bookedUserId")
                        ?: return@runOnUiThread
                    if (requestPermission) {
                        onPermissionGranted(message) {
                            handleBookingStatus(requestedJobId, requestedBookedUserId)
                        }
                    } else {
                        handleBookingStatus(requestedJobId, requestedBookedUserId)
                    }
                }
                "apply_job", "share_job", "tag_job", "new_job" -> {
                    val requestedJobId = data.toLong()
                    if (requestPermission) {
                        onPermissionGranted(message) {
                            handleJob(requestedJobId, type)
                        }
                    } else {
                        handleJob(requestedJobId, type)
                    }
                }
                "job_tagged_to" -> {
                    // Same shape as booking_status, but the second id is taggedUserId, and both
                    // are needed before anything happens.
                    val jobTaggedDataObj = JSONObject(data)
                    val requestedJobId = jobTaggedDataObj.getNullableLong("jobId")
                        ?: return@runOnUiThread
                    val requestedTaggedUserId = jobTaggedDataObj.getNullableLong("taggedUserId")
                        ?: return@runOnUiThread
                    if (requestPermission) {
                        onPermissionGranted(message) {
                            handleJobTagged(requestedJobId, requestedTaggedUserId, type)
                        }
                    } else {
                        handleJobTagged(requestedJobId, requestedTaggedUserId, type)
                    }
                }
                "chat_message" -> {
                    // A chat message received live goes to the data model instead of a dialog; a
                    // tapped one opens page 3 for that room.
                    val requestedChatRoomId = data.toLong()
                    if (requestPermission) {
                        AvailableDataModel.handleChatNotification(requestedChatRoomId)
                    } else {
                        handleChatMessage(requestedChatRoomId)
                    }
                }
                "new_group_member" -> {
                    val requestedGroupId = data.toLong()
                    if (requestPermission) {
                        onPermissionGranted(message) {
                            handleNewGroupMember(requestedGroupId, type)
                        }
                    } else {
                        handleNewGroupMember(requestedGroupId, type)
                    }
                }
                "group_membership_approved" -> {
                    val requestedGroupId = data.toLong()
                    if (requestPermission) {
                        onPermissionGranted(message) {
                            handleGroupMembershipApproved(requestedGroupId, type)
                        }
                    } else {
                        handleGroupMembershipApproved(requestedGroupId, type)
                    }
                }
                else -> {
                    // Unknown types only show a message-only dialog when received live; from an
                    // intent or the pending queue they are dropped.
                    if (requestPermission) {
                        showNotification(message)
                    }
                }
            }
        }
    }


    /**
     * Runs block only when the user presses View; with no application or active activity, no
     * dialog is shown and block never runs.
     */
    private fun onPermissionGranted(message: String, block: () -> Unit) {
        val activeActivity = application?.activeActivity ?: return
        val alertDialog = AlertDialog.Builder(activeActivity).create()
        alertDialog.setTitle("Notification")
        alertDialog.setMessage(message)
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            "View"
        ) { dialogInterface: DialogInterface, _: Int -> block() }
        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            "Dismiss"
        ) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
        alertDialog.show()
    }

    /**
     * NEW_TASK is needed because the start comes from the application context; CLEAR_TOP with
     * SINGLE_TOP reuses an existing instance of the activity in the task and hands it the intent.
     */
    private fun showMainBottomNavigation(pageNo: Int) {
        val intent = Intent(application, MainBottomNavigationActivity::class.java)
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Pages used here: 0 for bookings and jobs, 1 for friends, 2 for groups, 3 for chat.
        intent.putExtra("PageNo", pageNo)
        application?.startActivity(intent)
    }

    /**
     * Each handler writes its cache entries before starting the activity, so they are already set
     * when the page receives the intent.
     */
    private fun handleNewFriend(requestedContactUserId: Long, type: String) {
        AutoResetCache.set("FriendRequestContactUserId", requestedContactUserId)
        AutoResetCache.set("NotificationType", type)
        showMainBottomNavigation(1)
    }

    private fun handleBooking(requestedBookingId: Long, type: String) {
        AutoResetCache.set("BookingId", requestedBookingId)
        AutoResetCache.set("NotificationType", type)
        showMainBottomNavigation(0)
    }

    /**
     * Unlike the other booking handlers, this stores no NotificationType, so an earlier value in
     * the cache is not overwritten here.
     */
    private fun handleBookingStatus(requestedJobId: Long, requestedBookedUserId: Long) {
        AutoResetCache.set("JobId", requestedJobId)
        AutoResetCache.set("BookedUserId", requestedBookedUserId)
        showMainBottomNavigation(0)
    }

    private fun handleJob(requestedJobId: Long, type: String) {
        AutoResetCache.set("JobIdForDetails", requestedJobId)
        AutoResetCache.set("NotificationType", type)
        showMainBottomNavigation(0)
    }

    /**
     * Shares JobIdForDetails with handleJob and adds the tagged user's id.
     */
    private fun handleJobTagged(requestedJobId: Long, requestedTaggedUserId: Long, type: String) {
        AutoResetCache.set("JobIdForDetails", requestedJobId)
        AutoResetCache.set("TaggedUserId", requestedTaggedUserId)
        AutoResetCache.set("NotificationType", type)
        showMainBottomNavigation(0)
    }

    private fun handleChatMessage(requestedChatRoomId: Long) {
        AutoResetCache.set("ChatRoomId", requestedChatRoomId)
        showMainBottomNavigation(3)
    }

    /**
     * Stores the same keys as handleGroupMembershipApproved; only the type value tells the two
     * apart.
     */
    private fun handleNewGroupMember(requestedGroupId: Long, type: String) {
        AutoResetCache.set("GroupId", requestedGroupId)
        AutoResetCache.set("NotificationType", type)
        showMainBottomNavigation(2)
    }

    private fun handleGroupMembershipApproved(requestedGroupId: Long, type: String) {
        AutoResetCache.set("GroupId", requestedGroupId)
        AutoResetCache.set("NotificationType", type)
        showMainBottomNavigation(2)
    }

    /**
     * Shows the message only, with Dismiss as its one button, and does nothing when there is no
     * active activity.
     */
    private fun showNotification(message: String) {
        val activeActivity = application?.activeActivity ?: return
        val alertDialog = AlertDialog.Builder(activeActivity).create()
        alertDialog.setTitle("Notification")
        alertDialog.setMessage(message)
        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            "Dismiss"
        ) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
        alertDialog.show()
    }
}
