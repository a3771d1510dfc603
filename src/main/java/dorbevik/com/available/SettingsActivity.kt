/*
 * Shows the user's saved settings from AvailableDataModel.userSettings, lets the user change two
 * switches, and links out to contact, demo, privacy, terms, logout and account deletion. Each
 * switch change starts a SendBossModeTask. The task sends both switch states in the background
 * while busyView is visible. It then shows an error, or for a calendar-sharing change refreshes
 * the link button. Account deletion runs on a background thread and ends by triggering the logout
 * button, which broadcasts the logout event and closes the screen.
 */
package dorbevik.com.available

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlinx.android.synthetic.main.activity_settings.*

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.Utility.copyToClipboard
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.showErrorToast

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // setupViews runs before setupListeners so that setting the switch states from saved
        // settings does not fire updateSettings and send a request.
        setupViews()
        setupListeners()
    }

    private fun setupListeners() {
        // Either switch sends both current switch states, not just the changed one. Only the
        // calendar switch asks the task to refresh the share link afterwards.
        bossModeSwitch.setOnCheckedChangeListener { _, _ ->
            updateSettings()
        }

        shareCalendarSwitch.setOnCheckedChangeListener { _, _ ->
            updateSettings(true)
        }

        calendarLinkButton.setOnClickListener {
            val calendarLinkFragment = CalendarLinkDialogFragment.newInstance()
            // The dialog gets the current link, which is null if userSettings or its link is null.
            calendarLinkFragment.calendarLink = AvailableDataModel.userSettings?.calendarLink
            calendarLinkFragment.show(supportFragmentManager, "calendar_link_dialog_fragment")
        }

        contactUsTextView.setOnClickListener {
            // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps. The recipient
            // and subject travel as extras.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@mail.example"))
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_email_subject))
            }
            startActivity(intent)
        }

        appDemoTextView.setOnClickListener {
            val intent = Intent(this, InAppDemoActivity::class.java)
            startActivity(intent)
        }

        privacyPolicyTextView.setOnClickListener {
            val intent = Intent(this, WebBrowserActivity::class.java)
            // Both legal pages reuse WebBrowserActivity, which is told what to show through the
            // "title" and "url" extras.
            intent.putExtra("title", getString(R.string.privacy_policy).toUpperCase())
            intent.putExtra("url", getString(R.string.privacy_policy_url))
            startActivity(intent)
        }

        termsTextView.setOnClickListener {
            val intent = Intent(this, WebBrowserActivity::class.java)
            intent.putExtra("title", getString(R.string.terms).toUpperCase())
            intent.putExtra("url", getString(R.string.terms_url))
            startActivity(intent)
        }

        logoutButton.setOnClickListener {
            // This screen only announces the logout on the local broadcast manager and closes.
            // Receivers of this action do the actual logout.
            val intent = Intent(resources.getString(R.string.LogoutEventName))
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            finish()
        }

        deleteAccountTextView.setOnClickListener {
            val deleteAlertDialog = AlertDialog.Builder(this).create()
            deleteAlertDialog.setCancelable(false)
            deleteAlertDialog.setTitle("Warning!")
            deleteAlertDialog.setMessage("This action will delete all your data like bookings, jobs, messages, groups, etc. permanently. This action cannot be undone.")
            deleteAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Delete Account") { dialog, _ ->
                deleteUserAccountAndLogout()
            }
            deleteAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            deleteAlertDialog.show()
            // The button is recolored only after show(), because the dialog's buttons exist only
            // once it has been shown.
            deleteAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.colorRed))
        }
    }

    /**
     * The default of false serves the boss-mode switch. Passing true makes the task update the
     * calendar link after a successful save.
     */
    private fun updateSettings(shareCalendarChanged: Boolean = false) {
        val isInBossMode = bossModeSwitch.isChecked
        val share = shareCalendarSwitch.isChecked
        SendBossModeTask(isInBossMode, share, shareCalendarChanged).execute()
    }

    private fun setupViews() {
        versionNumberTextView.setText("AVAILABLE  V5.1")
        // If settings are missing, both switches start off and the link button is empty.
        bossModeSwitch.isChecked = AvailableDataModel.userSettings?.inBossMode ?: false
        shareCalendarSwitch.isChecked = AvailableDataModel.userSettings?.shareCalendar ?: false
        calendarLinkButton.text = AvailableDataModel.userSettings?.calendarLink ?: ""
    }

    fun onBackClick(v: View) {
        finish()
    }

    /**
     * As an inner class it can reach the activity's views. onPreExecute and onPostExecute run on
     * the main thread, and doInBackground runs on a worker thread.
     */
    inner class SendBossModeTask(private val isBossModeActive: Boolean, private val shareCalendar: Boolean, private val shareCalendarChanged: Boolean) : AsyncTask<Void, Void, Unit>() {
        /**
         * Written on the worker thread and read in onPostExecute, this carries any failure back to
         * the main thread.
         */
        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?) {
            try {
                // Any exception here is caught and stored rather than thrown, so busyView is still
                // hidden and the error is shown in a dialog.
                AvailableDataModel.setUserSettings(isBossModeActive, shareCalendar)
            } catch (e: Exception) {
                ex = e
            }
        }

        override fun onPostExecute(result: Unit) {
            busyView.visibility = View.GONE

            if (ex != null) {
                showErrorDialog(this@SettingsActivity, ex?.message ?: "")
            } else {
                // The button is cleared first. If userSettings or its calendarLink is null after
                // saving, it stays empty and no dialog appears. Otherwise it shows the link, and a
                // dialog offers to copy it.
                if(shareCalendarChanged) {
                    calendarLinkButton.text = ""
                    AvailableDataModel.userSettings?.calendarLink?.let { shareLink ->
                        calendarLinkButton.text = shareLink
                        AlertDialog.Builder(this@SettingsActivity)
                            .setMessage(R.string.calendar_shared_message)
                            .setTitle(R.string.calendar_shared_title)
                            .setNeutralButton(R.string.calendar_copy_link) { _, _ ->
                                copyToClipboard(this@SettingsActivity, shareLink)
                            }
                            .setPositiveButton(getString(R.string.done)) { _, _ -> }
                            .show()
                    }
                }
            }
        }
    }

    fun deleteUserAccountAndLogout() {
        busyView.visibility = View.VISIBLE
        // The delete call runs on AsyncTask's shared executor. Every view change is posted back
        // through runOnUiThread.
        AsyncTask.execute {
            try {
                AvailableDataModel.deleteUserAccount()
                runOnUiThread {
                    busyView.visibility = View.GONE
                    val deleteAlertDialog = AlertDialog.Builder(this).create()
                    deleteAlertDialog.setCancelable(false)
                    deleteAlertDialog.setTitle("Account Deleted")
                    deleteAlertDialog.setMessage("Your account was deleted permanently. You may now uninstall the app.")
                    deleteAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { dialog, _ ->
                        dialog.dismiss()
                        // Reuses the logout button's handler, so the user is logged out by the
                        // same broadcast and the activity finishes.
                        logoutButton.performClick()
                    }
                    deleteAlertDialog.show()
                }
            } catch (ex: Exception) {
                runOnUiThread {
                    busyView.visibility = View.GONE
                    // On failure the message is shown as a toast and the screen closes without
                    // logging out.
                    showErrorToast(this, ex.message ?: "")
                    finish()
                }
            }

        }
    }
}
