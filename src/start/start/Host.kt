package start

import android.app.Activity
import android.app.Dialog
import android.app.IntentService
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.firebase.messaging.RemoteMessage
import dorbevik.com.available.Services.AvailableMessagingService
import dorbevik.com.available.calendar.CalendarDay
import dorbevik.com.available.calendar.DayPickerView
import dorbevik.com.available.calendar.SimpleMonthAdapter
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Does the host's part that Android would do for the app under Robolectric: keeps the stack of activities, opens
 * the activities the app starts and hands results back, runs the main looper and the background work until it is
 * done, grants the manifest's permissions, runs started services, and records the intents meant for other apps.
 * The start drives it from commands; the tests drive it from code.
 */
class Host {
    /**
     * One activity on the stack; caller is the entry that started it, and requestCode is -1 unless
     * it was started for a result.
     */
    class Entry(val controller: ActivityController<out Activity>, val caller: Entry?, val requestCode: Int) {
        val activity: Activity get() = controller.get()
    }

    val app = RuntimeEnvironment.getApplication()
    val stack = mutableListOf<Entry>()
    /** Intents for other apps (dial, e-mail, browser, image pick) since the last command. */
    val externalIntents = mutableListOf<Intent>()
    /**
     * The caller and request code of the latest image pick sent to another app; a newer pick
     * replaces it, and pick() answers it once.
     */
    private var pendingPick: Pair<Entry, Int>? = null
    /**
     * Background work waits here until settle runs it, so it runs on the test thread in a set
     * order.
     */
    private val executor = PausedExecutorService()
    private var toastsSeen = 0

    init {
        // Both the shadowed and the default AsyncTask executor are pointed here, so no task
        // escapes to a real thread.
        ShadowPausedAsyncTask.overrideExecutor(executor)
        AsyncTask.setDefaultExecutor(executor)
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        // requestedPermissions is null when the manifest asks for none; the empty array then
        // grants nothing.
        shadowOf(app).grantPermissions(*(info.requestedPermissions ?: emptyArray()))
    }

    val top: Activity? get() = stack.lastOrNull()?.activity

    /** Opens the launcher activity as the home screen would. */
    fun launch(): Host {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        open(intent, null, -1)
        settle()
        return this
    }

    /** The dialog or bottom sheet over the top activity, if one is showing. */
    val topDialog: Dialog? get() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun open(intent: Intent, caller: Entry?, requestCode: Int) {
        val className = intent.component?.className
        // && binds before ||: an intent with no class is external, and so is one naming another
        // package, unless its class is under that prefix.
        if (className == null || intent.component?.packageName != app.packageName && !className.startsWith("com.theartofdev")) {
            externalIntents.add(intent)
            // a chooser names the pick it wraps
            val action = (if (intent.action == Intent.ACTION_CHOOSER) intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) else intent)?.action
            // Only picks started for a result are remembered, since only those can be answered.
            if (caller != null && requestCode >= 0 && (action == Intent.ACTION_GET_CONTENT || action == Intent.ACTION_PICK)) {
                pendingPick = Pair(caller, requestCode)
            }
            return
        }
        val flags = intent.flags
        if (flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            // Cleared activities hand back no result.
            while (stack.isNotEmpty()) remove(stack.last(), deliver = false)
        } else if (flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            // Matches by class name on the newest instance only.
            val existing = stack.lastOrNull { it.activity.javaClass.name == className }
            if (existing != null) {
                while (stack.last() !== existing) remove(stack.last(), deliver = false)
                // Android pauses the activity around a new intent, so its onResume runs after it
                existing.controller.pause().newIntent(intent).resume()
                return
            }
        }
        // A finishing activity is left alone; settle removes it.
        stack.lastOrNull()?.let { if (!it.activity.isFinishing) it.controller.pause().stop() }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(className) as Class<out Activity>
        // setup() runs the activity through create, start, resume and makes it visible.
        val controller = Robolectric.buildActivity(cls, intent).setup()
        stack.add(Entry(controller, caller, requestCode))
    }

    private fun remove(entry: Entry, deliver: Boolean) {
        stack.remove(entry)
        val activity = entry.activity
        // Already destroyed activities are not driven through the lifecycle again.
        if (!activity.isDestroyed) entry.controller.pause().stop().destroy()
        val caller = entry.caller
        // A result goes back only to a caller still on the stack, and only for a start made for a
        // result.
        if (deliver && caller != null && entry.requestCode >= 0 && stack.contains(caller)) {
            shadowOf(caller.activity).callOnActivityResult(entry.requestCode, shadowOf(activity).resultCode,
                shadowOf(activity).resultIntent)
        }
    }

    /** Runs the main looper, background work, started activities and services until nothing is left to do. */
    fun settle() {
        // At most 500 rounds, so work that keeps posting more ends the loop; settle then just
        // returns.
        for (round in 0 until 500) {
            var busy = false
            ShadowLooper.idleMainLooper()
            if (executor.runAll() > 0) busy = true
            // Delayed work (a dialog after a second, a tab switch after 250 ms) comes due as time passes
            if (!shadowOf(Looper.getMainLooper()).isIdle) busy = true
            // Services started along the way run here, one a round.
            val next = shadowOf(app).nextStartedService
            if (next != null) {
                busy = true
                runService(next)
            }
            // Every start is logged twice by Robolectric, once with its request code
            val started = shadowOf(app).nextStartedActivityForResult
            if (started != null) {
                busy = true
                // Takes the same start off the plain list too.
                shadowOf(app).nextStartedActivity
                // The result of the new activity goes to whatever was on top when it started.
                open(started.intent, stack.lastOrNull(), started.requestCode)
            }
            // A finishing activity anywhere in the stack is removed, the newest first.
            val finished = stack.lastOrNull { it.activity.isFinishing }
            if (finished != null) {
                busy = true
                val wasTop = finished === stack.last()
                remove(finished, deliver = true)
                // The activity below comes back only when the top one left, not when one further
                // down finished.
                if (wasTop) stack.lastOrNull()?.controller?.restart()?.resume()?.topActivityResumed(true)
            }
            if (!busy) {
                // Quiet rounds move the clock on 500 ms; settle returns only if that brought no
                // background work, no start and no finishing activity.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                if (executor.runAll() == 0 && shadowOf(app).peekNextStartedActivityForResult() == null &&
                    stack.none { it.activity.isFinishing }) return
            }
        }
    }

    private fun runService(intent: Intent) {
        // The intent must name its component; !! throws otherwise.
        val cls = Class.forName(intent.component!!.className)
        if (IntentService::class.java.isAssignableFrom(cls)) {
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildIntentService(cls as Class<IntentService>, intent).create().get()
            // Reflection, since onHandleIntent is protected.
            val method = IntentService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
            method.isAccessible = true
            // An IntentService works on its own thread, as Android runs it
            executor.execute { method.invoke(service, intent) }
        } else {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(cls as Class<Service>, intent).create().startCommand(0, 1)
        }
    }

    /** The views of the top window that are shown, in drawing order. */
    fun shownViews(): List<View> {
        // A shown dialog is walked instead of the activity under it.
        val root = topDialog?.window?.decorView ?: top?.window?.decorView ?: return emptyList()
        val views = mutableListOf<View>()
        fun walk(view: View) {
            // A hidden view is skipped with everything under it.
            if (!view.isShown) return
            views.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return views
    }

    fun idName(view: View): String? =
        if (view.id == View.NO_ID) null else try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { null }

    /** The top window and its shown views, one a line, then the latest toast and the intents for other apps. */
    fun screen(): String {
        val out = StringBuilder()
        val dialog = topDialog
        out.append("window: ${top?.javaClass?.simpleName ?: "(none)"}")
        if (dialog != null) out.append(" + ${dialog.javaClass.simpleName}")
        out.append('\n')
        for (view in shownViews()) {
            val id = idName(view)
            val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
            // A hint is listed only for an empty field.
            val hint = (view as? EditText)?.hint?.toString()?.takeIf { text == null && !it.isNullOrBlank() }
            if (id == null && text == null && hint == null) continue
            // Plain containers are left out; lists, calendars and what can be clicked stay
            if (view is ViewGroup && text == null && !view.isClickable && view !is RecyclerView) continue
            out.append("  ").append(id ?: "-").append("  ").append(view.javaClass.simpleName)
            if (text != null) out.append("  \"").append(text.replace("\n", "\\n")).append('"')
            if (hint != null) out.append("  hint \"").append(hint).append('"')
            // A MaterialButton is always Checkable, so its state is listed only when it is
            // checkable.
            if (view is Checkable && (view !is MaterialButton || view.isCheckable)) out.append(if (view.isChecked) "  [checked]" else "  [unchecked]")
            if (!view.isEnabled) out.append("  [disabled]")
            (view as? TextView)?.error?.let { out.append("  error \"").append(it).append('"') }
            // Only the first seven characters of the month's first day are listed.
            if (view is DayPickerView) view.currentMonthFirstDay?.let { out.append("  month ").append(it.toString().substring(0, 7)) }
            out.append('\n')
        }
        val toasts = ShadowToast.shownToastCount()
        // A toast is reported once: the count seen is kept between calls.
        if (toasts > toastsSeen) out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n')
        toastsSeen = toasts
        for (intent in externalIntents) out.append("external: ").append(describe(intent)).append('\n')
        // Each screen lists only the intents sent since the one before.
        externalIntents.clear()
        return out.toString()
    }

    private fun describe(intent: Intent): String {
        val inner = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        if (intent.action == Intent.ACTION_CHOOSER && inner != null) return "chooser for " + describe(inner)
        val parts = mutableListOf(intent.action ?: "(no action)")
        intent.data?.let { parts.add(it.toString()) }
        intent.type?.let { parts.add(it) }
        // Keys are sorted so the same intent always reads the same.
        intent.extras?.let { extras -> extras.keySet().sorted().forEach { parts.add("$it=${extras.get(it)}") } }
        return parts.joinToString("  ")
    }

    /** Finds the n-th shown view (from 1) whose id name or text is the target. */
    fun find(target: String, n: Int = 1): View? =
        shownViews().filter { idName(it) == target || (it as? TextView)?.text?.toString()?.equals(target, ignoreCase = true) == true }
            .getOrNull(n - 1)

    /**
     * Clicks the n-th shown view with that id or text; a view that takes no clicks passes it to the nearest ancestor
     * that does. On a calendar, n is the day of the month it shows.
     */
    fun tap(target: String, n: Int = 1): Boolean {
        // On a calendar, n is a day, so the calendar is found as the first match.
        val calendar = find(target) as? DayPickerView
        if (calendar != null && n >= 1) {
            val month = calendar.currentMonthFirstDay ?: return false
            (calendar.adapter as SimpleMonthAdapter).onDayClick(null, CalendarDay(month.year, month.monthOfYear - 1, n))
            settle()
            return true
        }
        var view: View? = find(target, n) ?: return false
        // Climbs to the nearest clickable ancestor.
        while (view != null && !view.isClickable) view = view.parent as? View
        // a finger cannot press a disabled view
        if (view == null || !view.isEnabled) return false
        view.performClick()
        settle()
        return true
    }

    /** Swipes a calendar on by that many months (back when negative), as a finger would. */
    fun scroll(target: String, months: Int): Boolean {
        val calendar = find(target) as? DayPickerView ?: return false
        val month = calendar.currentMonthFirstDay ?: return false
        // For year 2017, month 3, months 1 the position is 12 + 2 + 1 = 15.
        calendar.smoothScrollToPosition((month.year - 2016) * 12 + month.monthOfYear - 1 + months)
        settle()
        return true
    }

    /** Sets the text of the n-th shown field with that id. */
    fun type(id: String, text: String, n: Int = 1): Boolean {
        // Fields match by id name only, not by text.
        val field = shownViews().filter { idName(it) == id }.getOrNull(n - 1) as? TextView ?: return false
        field.text = text
        // typing clears a field's error, as on a device
        field.error = null
        settle()
        return true
    }

    fun back() {
        val dialog = topDialog
        if (dialog != null) {
            // A dialog that can't be cancelled stays; back then does nothing.
            if (shadowOf(dialog).isCancelable) dialog.cancel()
        } else {
            top?.onBackPressed()
        }
        settle()
    }

    /** Answers a pending image pick with the file, as the gallery would. */
    fun pick(file: File): Boolean {
        val (caller, requestCode) = pendingPick ?: return false
        // Cleared first, so a second pick returns false.
        pendingPick = null
        shadowOf(caller.activity).callOnActivityResult(requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
        return true
    }

    /** Delivers a push message with that data to the app's messaging service, as Play services would. */
    fun push(data: JSONObject) {
        // Every value is sent as its string; a nested object arrives as its JSON text.
        val map = data.keys().asSequence().associateWith { data.get(it).toString() }
        // A new service is created for every push.
        Robolectric.buildService(AvailableMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(map))
        settle()
    }

    /** Saves a picture of the top window. */
    fun shot(file: File) {
        val root = topDialog?.window?.decorView ?: top?.window?.decorView ?: return
        // At least 1 by 1, since createBitmap throws on a zero size.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
