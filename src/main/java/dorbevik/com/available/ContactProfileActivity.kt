/*
 * Shows another user's profile, received as a parcelable contact in the launching intent, and lets
 * the viewer open their resume, friends, job history, availability calendar and chat, dial their
 * number, send a contact request or accept a pending one. onCreate reads the extras, showContact
 * fills the views and starts background loads, and setupListeners wires the buttons. Network work
 * runs in AsyncTask subclasses that call AvailableDataModel off the main thread, keep any
 * exception in a field, and in onPostExecute show it through showErrorDialog instead of updating
 * views. The date, friend-status and add-contact tasks and the accept action share one busyView
 * overlay, while the picture task uses its own progress bar. The friend-status result decides
 * whether the add and accept buttons show, unless the intent asked for the accept button directly.
 */
package dorbevik.com.available

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.ContentLoadingProgressBar
import com.greenfrvr.hashtagview.HashtagView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.joda.time.LocalDate
import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.calendar.CalendarDay
import dorbevik.com.available.calendar.DatePickerListener
import dorbevik.com.available.calendar.DayPickerView
import dorbevik.com.available.calendar.OnCalendarListener

class ContactProfileActivity : AppCompatActivity()
{
    /**
     * Set from the ShowAcceptButton extra, false when absent; when true the accept button shows at
     * once and the friend status is never fetched.
     */
    private var showAcceptButton: Boolean = false
    /**
     * Holds the calendar of the most recently opened availability dialog, and each opening
     * replaces it; GetAvailableDatesTask writes into whatever view it holds at that moment and
     * does nothing while it is still null.
     */
    var calendarView: DayPickerView? = null
    /**
     * Assigned in onCreate before showContact or any listener reads it; the listeners and tasks
     * all work on this same object.
     */
    private lateinit var contact: AddContactDetail
    /**
     * Copied from contact.resume for the resume button; it may be null or blank, but the button is
     * hidden in that case.
     */
    private var resumeUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_profile)

        // The launching intent must carry an AddContactDetail parcelable under contact, and the
        // value goes straight into the lateinit field.
        contact = intent.getParcelableExtra("contact")
        showAcceptButton = intent.getBooleanExtra("ShowAcceptButton", false)

        showContact(contact)

        setupListeners()
    }

    /**
     * Fills every profile view from the contact and starts the background loads for the picture
     * and, unless the accept button was requested, the friend status.
     */
    private fun showContact(contact: AddContactDetail)
    {
        // The first and last names are joined with one space and upper-cased with the device's
        // default locale.
        findViewById<TextView>(R.id.fullnameTV).text = "${contact.firstName} ${contact.lastName}".toUpperCase()
        findViewById<TextView>(R.id.phonenoTV).text = contact.phoneNo
        findViewById<TextView>(R.id.emailTV).text = contact.email
        findViewById<TextView>(R.id.locationTV).text = contact.location

        // A null hashtag list leaves its HashtagView untouched.
        contact.occupationHashtags?.toMutableList()?.let {
            findViewById<HashtagView>(R.id.occupationHashtagsView).setData(it)
        }

        contact.skillsetsHashtags?.toMutableList()?.let {
            findViewById<HashtagView>(R.id.skillsetsHashtagsView).setData(it)
        }

        findViewById<TextView>(R.id.experienceTV).text = contact.yearsOfExperience

        findViewById<TextView>(R.id.bioTV).text = contact.bio

        findViewById<Button>(R.id.friendsBtn).text = "Friends (${contact.noOfFriends})"
        // Shown only for a non-null resume with at least one non-whitespace character, so an empty
        // or all-space value hides the button.
        findViewById<Button>(R.id.resumeBtn).visibility = if (contact.resume != null && !contact.resume!!.isBlank()) View.VISIBLE else View.GONE

        findViewById<Button>(R.id.historyBtn).text = "History (${contact.jobHistoryCount})"
        // lastLogin is a UTC timestamp; it is shown in the device's time zone
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.forLanguageTag("en_US_POSIX"))
        format.timeZone = TimeZone.getTimeZone("UTC")
        // parse throws ParseException if lastLogin doesn't match the pattern, which would crash
        // onCreate. SimpleDateFormat reads any fraction as milliseconds, so the six-digit
        // microsecond fraction is cut to its first three digits.
        val date = format.parse(contact.lastLogin.take(23))

        // This second formatter uses the device's default locale and time zone, giving month
        // abbreviation, day, year, two spaces, then a 12-hour time with the AM/PM marker.
        val formatter = SimpleDateFormat("MMM dd, yyyy  hh:mm aaa")
        // date.time is the epoch-millisecond Long; DateFormat.format accepts a Number as
        // milliseconds, so this formats the same instant as date.
        val dt = formatter.format(date.time)

        findViewById<TextView>(R.id.lastLoggedInTimeTextView).text = "Last logged in $dt"

        resumeUrl = contact.resume

        val contactPictre = AvailableDataModel.getProfilePictureDetail(contact.contactUserId)
        // A picture detail from getProfilePictureDetail is used directly only when its status is
        // AVAILABLE or NOT_AVAILABLE; a null result or any other status falls through to a fetch
        // from the server.
        if (contactPictre != null && (contactPictre.pictureStatus == PictureStatus.AVAILABLE || contactPictre.pictureStatus  == PictureStatus.NOT_AVAILABLE)) {
            // The progress bar is hidden here because no load will run; otherwise
            // ContactProfileImageTask shows and hides it itself.
            findViewById<ContentLoadingProgressBar>(R.id.loadingPB).hide()
            fromPictureDetail(findViewById<ImageView>(R.id.userImageView), contactPictre, findViewById<TextView>(R.id.userInitials))
        } else {
            // The user id is the only execute argument and is read back as params[0] in
            // doInBackground.
            ContactProfileImageTask().execute(contact.contactUserId)
        }

        if (showAcceptButton) {
            findViewById<Button>(R.id.acceptButton).visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so
            // ContactFriendStatusTask can reveal it later without shifting other views.
            findViewById<Button>(R.id.acceptButton).visibility = View.INVISIBLE
            ContactFriendStatusTask(contact.contactUserId).execute()
        }

        // The star appears for any rating of 1 or more, but the number is shown only from 2 up.
        contact.userRating?.let { rating ->
            if (rating > 0) {
                findViewById<ImageButton>(R.id.userRatingBtn).visibility = View.VISIBLE
            }

            if (rating > 1) {
                findViewById<TextView>(R.id.userRatingTV).text = "${rating}"
                findViewById<TextView>(R.id.userRatingTV).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Attaches every click handler; each reads contact or resumeUrl at click time, after
     * showContact has set them.
     */
    private fun setupListeners()
    {
        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.resumeBtn).setOnClickListener {
            val intent = Intent(this@ContactProfileActivity, WebBrowserActivity::class.java)
            // WebBrowserActivity receives a fixed title and the stored resumeUrl.
            intent.putExtra("title", "RESUME")
            intent.putExtra("url", resumeUrl)
            startActivity(intent)
        }

        findViewById<Button>(R.id.friendsBtn).setOnClickListener {
            val intent = Intent(this@ContactProfileActivity, FriendsActivity::class.java)
            // The friends and history screens receive only the contact's user id, under contactId.
            intent.putExtra("contactId", contact.contactUserId)
            startActivity(intent)
        }

        findViewById<Button>(R.id.historyBtn).setOnClickListener {
            val intent = Intent(this@ContactProfileActivity, UserJobHistoryActivity::class.java)
            intent.putExtra("contactId", contact.contactUserId)
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.addToContactButton).setOnClickListener {
            // Each tap starts a new AddContactTask; the button is disabled only after one
            // succeeds, so repeated taps before then each send a request.
            AddContactTask(contact).execute()
        }

        findViewById<TextView>(R.id.phonenoTV).setOnClickListener {
            val dialog = AlertDialog.Builder(this@ContactProfileActivity).create()

            // The dialog shows the number formatted for the device's country, while the dial
            // intent below uses the raw phoneNo string.
            dialog.setMessage(PhoneNumberUtils.formatNumber(contact.phoneNo, Locale.getDefault().country));

            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.call), object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, wich: Int) {
                    di?.dismiss()
                    // ACTION_DIAL opens the dialer with the number filled in and leaves placing
                    // the call to the user, so no call permission is needed.
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:${contact.phoneNo}")
                    startActivity(intent)
                }
            })

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, wich: Int) {
                    di?.dismiss()
                }
            })

            dialog.show()
        }

        findViewById<ImageView>(R.id.calendarButton).setOnClickListener {
            // A fresh calendar layout is inflated on every tap, and calendarView is pointed at it
            // so later loads update this dialog's calendar.
            val dialog = AlertDialog.Builder(this@ContactProfileActivity).create()
            val v = layoutInflater.inflate(R.layout.layout_view_calendar, null)
            calendarView = v.findViewById(R.id.calendarView)

            v.findViewById<ImageView>(R.id.close).setOnClickListener {
                dialog.dismiss()
            }

            v.findViewById<DayPickerView>(R.id.calendarView).setMonthListener(object : OnCalendarListener {
                override fun onMonthScrolled(year: Int, month: Int) {
                    val cal = Calendar.getInstance()
                    // Loads availability keyed by the first day of the scrolled month at 00:00 in
                    // the device's time zone.
                    cal.set(year, month, 1, 0, 0)
                    GetAvailableDatesTask(contact.contactUserId, cal.time).execute()
                }

            })

            v.findViewById<DayPickerView>(R.id.calendarView).setController(object : DatePickerListener {
                override fun onDayOfMonthSelected(year: Int, month: Int, day: Int) {

                }

                override fun onCalendarReady() {
                    // The first load uses the current moment rather than the first of a month.
                    GetAvailableDatesTask(contact.contactUserId, Date()).execute()
                }
            })

            // Opens the calendar on today's month.
            v.findViewById<DayPickerView>(R.id.calendarView).gotoDate(LocalDate.now())

            dialog.setView(v)

            dialog.show()
        }

        findViewById<ImageButton>(R.id.messageBtn).setOnClickListener{
            ChatActivity.showChatWindow(null, contact.contactUserId, null, this@ContactProfileActivity)
        }

        // Accepting runs processPendingContactRequest with true on a background thread; both
        // outcomes hop back to the UI thread to hide busyView, and only success shows the dialog
        // that closes this screen.
        findViewById<Button>(R.id.acceptButton).setOnClickListener {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE

            AsyncTask.execute {
                try {
                    AvailableDataModel.processPendingContactRequest(contact, true)

                    runOnUiThread {
                        findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
                        showContactSuccessfullyAddedDialog()
                    }

                } catch (ex: Exception) {
                    runOnUiThread {
                        findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
                        // An exception without a message shows an empty error text, as in every
                        // task below.
                        showErrorDialog(this@ContactProfileActivity, ex.message ?: "")
                    }
                }
            }
        }
    }

    /**
     * Only the OK button finishes the activity; closing the dialog another way, such as with the
     * back key, leaves the profile open.
     */
    fun showContactSuccessfullyAddedDialog()
    {
        val dialog = AlertDialog.Builder(this).create()

        dialog.setMessage(getString(R.string.contact_successfully_added_message))

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, wich: Int) {
                di?.dismiss()
                finish()
            }
        })

        dialog.show()
    }

    /**
     * Passes the contact id and the given date to getAvailableDates and marks each returned date
     * as a selected day in calendarView.
     */
    inner class GetAvailableDatesTask(var contactUserId: Long, var date: Date): AsyncTask<Void?, Void?, ArrayList<Date>>() {
        /**
         * Written on the background thread when the fetch throws and read in onPostExecute on the
         * UI thread, which runs after doInBackground returns; the other tasks use the same
         * pattern.
         */
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): ArrayList<Date>? {
            return try {
                AvailableDataModel.getAvailableDates(contactUserId, date)
            } catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        override fun onPostExecute(availableDates: ArrayList<Date>?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

            // An error returns before the calendar is touched, so previously marked days stay as
            // they were.
            ex?.let {
                showErrorDialog(this@ContactProfileActivity, it.message ?: "")
                return
            }

            val calendarDays = mutableListOf<CalendarDay>()
            // Each Date becomes a CalendarDay built from its epoch milliseconds.
            availableDates!!.forEach { calendarDays.add(CalendarDay(it.time)) }

            calendarView?.setSelectedDays(calendarDays)
        }
    }

    /**
     * Runs only when showContact found no usable picture detail, then draws the fetched picture or
     * initials into the same views.
     */
    private inner class ContactProfileImageTask: AsyncTask<Long?, Void?, PictureDetail?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<ContentLoadingProgressBar>(R.id.loadingPB).show();
        }

        override fun doInBackground(vararg params: Long?): PictureDetail? {
            return try {
                return AvailableDataModel.getProfilePictureDetailFromServer(params[0]!!)
            } catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        override fun onPostExecute(pictureDetail: PictureDetail?) {
            findViewById<ContentLoadingProgressBar>(R.id.loadingPB).hide();

            ex?.let {
                showErrorDialog(this@ContactProfileActivity, it.message ?: "")
                return
            }

            // A null result with no exception leaves the image and initials views as they were.
            pictureDetail?.let {
                fromPictureDetail(findViewById<ImageView>(R.id.userImageView), it, findViewById<TextView>(R.id.userInitials))
            }
        }
    }

    /**
     * Started only when showAcceptButton is false; its integer result sets the add button and may
     * reveal the accept button.
     */
    private inner class ContactFriendStatusTask(var contactUserId: Long): AsyncTask<Void?, Void?, Int?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg p0: Void?): Int? {
            return try {
                AvailableDataModel.getContactFriendStatus(contactUserId)
            } catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        override fun onPostExecute(friendStatus: Int?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

            ex?.let {
                showErrorDialog(this@ContactProfileActivity, it.message ?: "")
                return
            }

            // Status 1 or 2 hides the add button; null or any other value makes it visible.
            findViewById<ImageView>(R.id.addToContactButton).visibility = if ((friendStatus != null && friendStatus == 1) || (friendStatus != null && friendStatus == 2)) View.INVISIBLE else View.VISIBLE

            // Status 2 also shows the accept button, and status 3 keeps the add button visible but
            // swaps in the pending image and disables it; other values leave its image and enabled
            // state unchanged.
            if (friendStatus != null && friendStatus == 2) {
                findViewById<Button>(R.id.acceptButton).visibility = View.VISIBLE
            } else if (friendStatus != null && friendStatus == 3) {
                findViewById<ImageView>(R.id.addToContactButton).setImageResource(R.drawable.pending)
                findViewById<ImageView>(R.id.addToContactButton).isEnabled = false
            }
        }
    }

    /**
     * Sends one add-contact request by wrapping the single contact in an array for
     * saveAddContactRequest.
     */
    inner class AddContactTask(var contact: AddContactDetail): AsyncTask<Void?, Void?, Unit?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        /**
         * Returns nothing, so success is signalled only by ex staying null.
         */
        override fun doInBackground(vararg p0: Void?) {
            try {
                AvailableDataModel.saveAddContactRequest(arrayOf(contact))
            } catch (ex: Exception) {
                this.ex = ex
            }
        }

        override fun onPostExecute(result: Unit?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

            ex?.let {
                showErrorDialog(this@ContactProfileActivity, it.message ?: "")
                return
            }
            // Success puts the add button in the same pending, disabled state that friend status 3
            // produces, and forces it visible in case the status task had hidden it.
            findViewById<ImageView>(R.id.addToContactButton).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.addToContactButton).setImageResource(R.drawable.pending)
            findViewById<ImageView>(R.id.addToContactButton).isEnabled = false

            showRequestSuccessfullySentDialog()
        }

        /**
         * Unlike showContactSuccessfullyAddedDialog, OK here only dismisses, so the profile stays
         * open.
         */
        private fun showRequestSuccessfullySentDialog()
        {
            val dialog = AlertDialog.Builder(this@ContactProfileActivity).create()

            dialog.setMessage(getString(R.string.request_add_contact_successfully_sent))

            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, wich: Int) {
                    di?.dismiss()
                }
            })

            dialog.show()
        }
    }
}
