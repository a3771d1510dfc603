/*
 * Asks for READ_CONTACTS as soon as the screen opens, then uploads the phone book and lists the
 * contacts already on the app, or explains the denial and offers the settings screen. Both a
 * permission already held and one granted in the system dialog start the same
 * SavePhoneContactsTask, which shows the busy overlay while it works. The invite button is
 * separate from that flow and needs no permission. Done is the only path that sets a result before
 * finishing.
 */
package dorbevik.com.available

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.PhoneContactDetail
import dorbevik.com.available.Utility.showErrorDialog

/**
 * Uploads the phone book, so the backend can link the user with the contacts that already use
 * the app, and lets the user invite the others. Part of sign-up ("HandleNewUser"), where the
 * login screen continues whatever result comes back, and also reachable from the calendar.
 */
class InviteFriendsActivity : AppCompatActivity() {

    /**
     * Any number works, as long as onRequestPermissionsResult compares against the same value;
     * answers to other requests pass through unhandled.
     */
    private val PERMISSIONS_REQUEST_READ_CONTACTS = 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_friends)

        findViewById<Button>(R.id.doneButton).setOnClickListener {
            // Leaving by the back button instead keeps Android's default RESULT_CANCELED.
            setResult(Activity.RESULT_OK)
            finish()
        }

        findViewById<Button>(R.id.inviteButton).setOnClickListener {
            sendInvitation()
        }

        requestAccess()
    }

    private fun requestAccess() {
        // When permission is already held, the upload starts at once; otherwise the answer to the
        // system dialog arrives later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_CONTACTS),
                PERMISSIONS_REQUEST_READ_CONTACTS
            )
        } else {
            SavePhoneContactsTask().execute()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // An empty grantResults, as when the request is cancelled, counts as a denial, like an
            // explicit refusal.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SavePhoneContactsTask().execute()
            } else {
                // Inviting still works without the phone book
                findViewById<TextView>(R.id.phoneContactsTextView).text =
                    "Allow access to your contacts to find the ones already using Available."
                // Shown on every denial, so the user can turn the permission on by hand.
                showGoToSettingsDialog()
            }
        }
    }

    private fun showGoToSettingsDialog() {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setMessage(getString(R.string.go_to_settings_screen))
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok)) { dialog, _ ->
            dialog.dismiss()
            // ACTION_SETTINGS opens the device's main settings screen, not this app's own page, so
            // the user still has to find the app there.
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
        }
        alertDialog.show()
    }

    /**
     * Lets the user pick any app (messages, e-mail, ...) to send the invitation text with.
     */
    private fun sendInvitation() {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Join me on Available")
        sendIntent.putExtra(Intent.EXTRA_TEXT,
            "I use the Available app to share when I can work and to book colleagues for shifts. " +
                    "Install Available and add me, so we can see when the other is available.")
        // The chooser is shown even when the user has set a default app for sharing text.
        startActivity(Intent.createChooser(sendIntent, "Invite friends"))
    }

    /**
     * Reads the phone book and uploads it; the backend answers with the contacts that already use
     * the app.
     */
    private inner class SavePhoneContactsTask : AsyncTask<Void, Void, Array<PhoneContactDetail>?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Array<PhoneContactDetail>? {
            return try {
                // Reading the phone book and uploading it both run off the main thread, and an
                // exception from either one ends up in ex.
                AvailableDataModel.saveOrUpdatePhoneContacts(PhoneBookReader(contentResolver).retrieveAllUserContacts())
            } catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        override fun onPostExecute(appUsers: Array<PhoneContactDetail>?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE
            // On failure the previous text stays as it was, and only the error dialog is shown.
            if (ex != null) {
                showErrorDialog(this@InviteFriendsActivity, ex?.localizedMessage ?: "")
                return
            }

            // The backend answers with the uploaded contacts that already use the app
            val names = appUsers!!.joinToString(", ") { it.firstName + " " + it.lastName }
            findViewById<TextView>(R.id.phoneContactsTextView).text = when (appUsers.size) {
                0 -> "None of your contacts use Available yet."
                1 -> "1 of your contacts already uses Available: $names"
                else -> "${appUsers.size} of your contacts already use Available: $names"
            }
        }
    }
}
