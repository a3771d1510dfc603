package dorbevik.com.available

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.net.URLEncoder

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.OpenJobDetail
import dorbevik.com.available.Utility.decodeImageForDeviceScreenSize
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.showErrorToast

/**
 * Shows one open job posted by someone else. The user can apply for it, share it (circle, and for
 * public group jobs a web link on Facebook or by e-mail) through ShareJobDialogFragment, and tag
 * contacts to it.
 */
class JobDetailsActivity : AppCompatActivity() {

    /**
     * The job passed in by AlertsActivity. isApplied, isShared and taggedContactIds are kept up to
     * date here as the user acts, so the share sheet and the tag screen see the current state.
     */
    private lateinit var openJob: OpenJobDetail

    /**
     * The job picture once downloaded, so a second tap on "See picture" opens it without asking
     * the server again.
     */
    private var jobPictureBitmap: Bitmap? = null

    /**
     * Request code that identifies the result coming back from TagContactsActivity.
     */
    private val REQUEST_CODE_TAG_CONTACTS_ACTIVITY = 618

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_details)

        // The cast fails if the launching intent lacks an OpenJobDetail under "openJob".
        openJob = intent.getParcelableExtra<Parcelable>("openJob") as OpenJobDetail

        setupListeners()

        showJobDetails()
    }

    private fun setupListeners() {
        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.applyButton).setOnClickListener {
            ApplyTask().execute()
        }

        // The sheet reads openJob in onViewCreated, so it must be set before show().
        findViewById<Button>(R.id.shareButton).setOnClickListener {
            val fragment = ShareJobDialogFragment.newInstance()
            fragment.openJob = openJob
            fragment.show(supportFragmentManager, "ShareJobDialogFragment")
        }

        // The contacts already tagged are passed along so TagContactsActivity leaves them out of
        // its list. It returns the old ids plus the new ones.
        findViewById<Button>(R.id.tagButton).setOnClickListener {
            val intent = Intent(this, TagContactsActivity::class.java)
            intent.putExtra("jobId", openJob.jobId)
            // Intent extras take a LongArray, not a list.
            intent.putExtra("taggedContactIds", openJob.taggedContactIds.toLongArray())
            startActivityForResult(intent, REQUEST_CODE_TAG_CONTACTS_ACTIVITY)
        }

        findViewById<Button>(R.id.seePictureButton).setOnClickListener {
            // After the first download the cached bitmap is used, and the server is not asked
            // again.
            if (jobPictureBitmap != null) {
                openImageViewActivity(jobPictureBitmap!!)
            } else {
                DownloadJobPictureTask().execute()
            }
        }
    }

    private fun showJobDetails() {
        findViewById<TextView>(R.id.jobNameTextView).text = openJob.name
        findViewById<TextView>(R.id.occupationTextView).text = openJob.occupation
        findViewById<TextView>(R.id.rateTextView).text = openJob.rate
        findViewById<TextView>(R.id.jobOwnerTextView).text = openJob.jobOwnerName
        findViewById<TextView>(R.id.dateTextView).text = openJob.datesDisplayString
        findViewById<TextView>(R.id.descriptionTextView).text = openJob.description

        // A job has either a picture or a time and place. The picture is only downloaded when the
        // user asks to see it.
        if (openJob.isPicturePresent) {
            findViewById<LinearLayout>(R.id.timeLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.whereLayout).visibility = View.GONE
            findViewById<Button>(R.id.seePictureButton).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.seePictureButton).visibility = View.GONE
            findViewById<TextView>(R.id.timeTextView).text = openJob.time
            findViewById<TextView>(R.id.whereTextView).text = openJob.location
        }

        // Called last, so the button matches the isApplied value the job came in with.
        refreshApplyButton()
    }

    /**
     * An applied job keeps the button visible but disabled, so the application cannot be sent
     * twice.
     */
    private fun refreshApplyButton() {
        val applyButton = findViewById<Button>(R.id.applyButton)
        if (openJob.isApplied) {
            applyButton.isEnabled = false
            applyButton.text = "Applied"
        } else {
            applyButton.isEnabled = true
            applyButton.text = "Apply"
        }
    }

    private fun openImageViewActivity(bitmap: Bitmap) {
        // ImageViewActivity shows whatever bitmap is in the shared model field, and other screens
        // put their own pictures there, so it is set again before every open.
        AvailableDataModel.imageViewActivityBitmap = bitmap
        val intent = Intent(baseContext, ImageViewActivity::class.java)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_TAG_CONTACTS_ACTIVITY) {
            // A cancelled tag screen leaves the tagged list unchanged.
            if (resultCode == Activity.RESULT_OK) {
                // The result holds every tagged id, old and new, so it replaces the list.
                data?.getLongArrayExtra("taggedContactIds")?.let {
                    openJob.taggedContactIds = it.toMutableList()
                }
            }
        }
    }

    // Share actions, called by ShareJobDialogFragment after the user picks one

    fun shareJobToCircle() {
        ShareJobTask().execute()
    }

    fun shareJobOnFacebook() {
        // true sends the link to Facebook, and WebLinkTask(false) below sends it by e-mail.
        WebLinkTask(true).execute()
    }

    fun shareJobViaEmail() {
        WebLinkTask(false).execute()
    }

    /**
     * Opens the Facebook share page for the job's web link in a browser.
     */
    private fun openFacebookShare(webLink: String) {
        // The whole link is encoded, so its own "?" and "&" stay inside the u parameter. For
        // example, "a?b=1&c=2" becomes "a%3Fb%3D1%26c%3D2". Spaces become "+".
        val encodedLink = URLEncoder.encode(webLink, "utf-8")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=$encodedLink"))
        startActivity(intent)
    }

    /**
     * Opens an e-mail app with the job's name in the subject and its web link in the body. The
     * user picks the recipients there.
     */
    private fun openEmailShare(webLink: String) {
        // ACTION_SENDTO with a bare "mailto:" offers only e-mail apps and leaves the recipients
        // empty.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Job: ${openJob.name}")
        // For example, a job "Night shift" in "Nursing" gives "Have a look at this job: Night
        // shift (Nursing)", then the link on the next line.
        intent.putExtra(Intent.EXTRA_TEXT, "Have a look at this job: ${openJob.name} (${openJob.occupation})\n$webLink")
        startActivity(intent)
    }

// Async Tasks
    // Apply for the job
    private inner class ApplyTask : AsyncTask<Void, Void, Unit>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?) {
            try {
                AvailableDataModel.apply(openJob.jobId)
            } catch (e: Exception) {
                ex = e
            }
        }

        override fun onPostExecute(result: Unit?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

            ex?.let {
                showErrorDialog(this@JobDetailsActivity, it.localizedMessage ?: "")
                return
            }

            // Only a successful apply marks the job, so a failed one can be tried again.
            openJob.isApplied = true
            // The button turns into a disabled "Applied".
            refreshApplyButton()
        }
    }

    // Share the job with the user's circle
    private inner class ShareJobTask : AsyncTask<Void, Void, Unit>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?) {
            try {
                // Only the job id is sent. The server decides who is in the circle.
                AvailableDataModel.share(openJob.jobId)
            } catch (e: Exception) {
                ex = e
            }
        }

        override fun onPostExecute(result: Unit?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

            ex?.let {
                showErrorDialog(this@JobDetailsActivity, it.localizedMessage ?: "")
                return
            }

            // The next share sheet opened from this screen shows the circle button as already
            // shared.
            openJob.isShared = true

            AlertDialog.Builder(this@JobDetailsActivity)
                .setTitle("Job Shared")
                .setMessage("This job was shared with your circle")
                .setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
                .show()
        }
    }

    /**
     * Asks the server for the job's web link, then hands it to Facebook (forFacebook true) or to
     * an e-mail app (false).
     */
    private inner class WebLinkTask(var forFacebook: Boolean) : AsyncTask<Void, Void, String?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): String? {
            try {
                return AvailableDataModel.getWebLink(openJob.jobId)
            } catch (e: Exception) {
                ex = e
            }
            return null
        }

        override fun onPostExecute(webLink: String?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

            ex?.let {
                showErrorDialog(this@JobDetailsActivity, it.localizedMessage ?: "")
                return
            }

            // The server gives no link for jobs that cannot be shared outside the app.
            if (webLink.isNullOrBlank()) {
                showErrorToast(this@JobDetailsActivity, "This job has no web link to share")
                return
            }

            // isNullOrBlank above makes webLink non-null from here on.
            if (forFacebook) {
                openFacebookShare(webLink)
            } else {
                openEmailShare(webLink)
            }
        }
    }

    // Download the job picture and show it full screen
    private inner class DownloadJobPictureTask : AsyncTask<Void, Void, String?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): String? {
            try {
                return AvailableDataModel.getJobPictureData(openJob.jobId, null)
            } catch (e: Exception) {
                ex = e
            }
            return null
        }

        override fun onPostExecute(pictureBase64: String?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE

            ex?.let {
                showErrorToast(this@JobDetailsActivity, it.localizedMessage ?: "")
                return
            }

            // Reached only without an exception, so the server's base64 image data is here.
            val imageAsBytes = Base64.decode(pictureBase64, Base64.DEFAULT)
            val bitmap = decodeImageForDeviceScreenSize(imageAsBytes, this@JobDetailsActivity)
            // Cached before the picture is opened, so the next "See picture" tap skips the
            // download.
            jobPictureBitmap = bitmap
            openImageViewActivity(bitmap)
        }
    }
}
