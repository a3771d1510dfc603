/*
 * Shows a posted job that arrives as a parcelable intent extra, and offers actions on it. onCreate
 * reads the job, then showPostedJobDetails fills the views and chooses controls from the job's
 * picture, closed and archived flags. Network work runs in three AsyncTask inner classes: one
 * downloads the picture and caches the decoded bitmap in AvailableDataModel, one marks the job
 * closed and sends the update, and one archives it. Each task stores any exception in the
 * background and shows it as a toast on the main thread; the close and archive tasks finish the
 * activity on success.
 */
package dorbevik.com.available

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Base64
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_posted_job_details.*

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.PostedJobDetail
import dorbevik.com.available.Utility.showErrorToast
import dorbevik.com.available.Utility.decodeImageForDeviceScreenSize

class PostedJobDetailsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before showPostedJobDetails and every listener or task reads it, so all
     * later code can use it without a null check.
     */
    private lateinit var postedJob: PostedJobDetail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_posted_job_details)

        backButton.setOnClickListener{
            finish()
        }

        // PostedJobDetail is a non-null type, so a missing "postedJob" extra makes this cast throw
        // and the screen fails to open.
        postedJob = intent.getParcelableExtra("postedJob") as PostedJobDetail

        userNameTV.text = postedJob.jobOwnerName

        // Must run after postedJob is assigned, because it reads the job's fields and wires
        // listeners that capture it.
        showPostedJobDetails()

        jobPicture.setOnClickListener {
            // The bitmap is a shared static set only by DownloadJobPicture on success, so taps
            // before the download finishes do nothing.
            if(AvailableDataModel.imageViewActivityBitmap != null) {
                val intent = Intent(baseContext, ImageViewActivity::class.java)
                startActivity(intent)
            }
        }
    }

    private fun showPostedJobDetails() {

        jobNameTextView.text = postedJob.name

        occupationTextView.text = postedJob.occupation

        rateTextView.text = postedJob.rate

        dateTextView.text = postedJob.datesDisplayString

        descriptionTextView.text = postedJob.description

        //Picture OR Time and Where (Location)
        if (postedJob.isPicturePresent) { //picture layout
            // Picture jobs and time/location jobs are alternatives: a job with a picture hides the
            // time and where rows, and one without hides the picture row.
            timeLayout.visibility = View.GONE
            whereLayout.visibility = View.GONE

            // Runs asynchronously, so the picture appears only when the task's onPostExecute runs
            // on the main thread.
            DownloadJobPicture().execute()

        } else { //time and where layout
            pictureLayout.visibility = View.GONE
            timeTextView.text = postedJob.time
            whereTextView.text = postedJob.location
        }

        // The three counters are shown as button text; tapping a counter's layout opens
        // JobApplicantsActivity for that applicant type.
        shareButton.text = postedJob.sharedCount.toString()
        taggedButton.text = postedJob.taggedCount.toString()
        appliedButton.text = postedJob.appliedCount.toString()

        //Job Applicants
        shareButtonLayout.setOnClickListener {
            openJobApplicantsActivity(JobApplicantsActivity.ApplicantTypes.shared)
        }
        taggedButtonLayout.setOnClickListener {
            openJobApplicantsActivity(JobApplicantsActivity.ApplicantTypes.tagged)
        }
        appliedButtonLayout.setOnClickListener {
            openJobApplicantsActivity(JobApplicantsActivity.ApplicantTypes.applied)
        }

        // A closed job can no longer be edited or closed, only copied into a new post or archived.
        if (postedJob.isClosed) {
            editButton.visibility = View.GONE
            closeJobButton.visibility = View.GONE
            archiveJobButton.visibility = View.VISIBLE
            jobClosedTextView.visibility = View.VISIBLE
            copyButton.visibility = View.VISIBLE

            if(postedJob.isArchived) {
                // An already archived job keeps the archive button visible but disabled and
                // relabelled, so ArchiveJobTask cannot be started again.
                archiveJobButton.isEnabled = false
                archiveJobButton.text = getString(R.string.archived_text)
                archiveJobButton.setTextColor(resources.getColor(R.color.colorImageBackground))
            }

            //Make a copy button
            copyButton.setOnClickListener {
                // copyJob mode hands the whole job to NewPostActivity; this screen then finishes.
                val intent = Intent(this, NewPostActivity::class.java)
                intent.putExtra(
                    "newPostActivityMode",
                    NewPostActivity.NewPostActivityMode.copyJob
                )
                intent.putExtra("jobDetails", postedJob)
                startActivity(intent)
                finish()
            }
            //Job archive button
            archiveJobButton.setOnClickListener {
                ArchiveJobTask().execute()
            }

        } else {
            //Job close button
            closeJobButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val alertDialog = AlertDialog.Builder(this@PostedJobDetailsActivity).create()
                    alertDialog.setTitle(resources.getString(R.string.confirm_close_job))

                    alertDialog.setMessage(resources.getString(R.string.close_this_job_message))
                    // Not cancelable, so the dialog closes only through the Yes or No button.
                    alertDialog.setCancelable(false)

                    // Yes starts CloseJobTask, which finishes this activity once the update
                    // succeeds.
                    alertDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.yes)
                    ) { dialog, which ->
                        CloseJobTask().execute()
                        dialog.dismiss()
                    }

                    alertDialog.setButton(
                        AlertDialog.BUTTON_NEGATIVE,
                        getString(R.string.no)
                    ) { dialog, which ->
                        dialog.dismiss()
                    }

                    alertDialog.show()
                }
            })
            //Job edit button
            editButton.setOnClickListener {
                // updateJob mode passes the same job object; this screen finishes so it is not
                // left showing the details from before the edit.
                val intent = Intent(this, NewPostActivity::class.java)
                intent.putExtra(
                    "newPostActivityMode",
                    NewPostActivity.NewPostActivityMode.updateJob
                )
                intent.putExtra("jobDetails", postedJob)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * JobApplicantsActivity receives only the applicant type and the job id, not the job itself.
     */
    private fun openJobApplicantsActivity(selectedApplicantType: JobApplicantsActivity.ApplicantTypes) {
        val intent = Intent(this, JobApplicantsActivity::class.java)
        intent.putExtra("applicantType", selectedApplicantType)
        intent.putExtra("jobId", postedJob.jobId)
        startActivity(intent)
    }

// Async Tasks
    //Download Job Picture
    private inner class DownloadJobPicture : AsyncTask<Void, Void, String>() {

        /**
         * Written in doInBackground and read in onPostExecute, which runs after the background
         * work completes.
         */
        private var ex: Exception? = null

        override fun onPreExecute() {
            loadingPB.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg p0: Void?): String? {
            var pictureBase64: String? = null
            try {
                // The call is made on the background thread; the result is expected as a Base64
                // string.
                pictureBase64=AvailableDataModel.getJobPictureData(postedJob.jobId, null)
            }catch (e: Exception) {
                ex = e
            }

            return pictureBase64
        }

        override fun onPostExecute(result: String?) {
            loadingPB.visibility = View.INVISIBLE

            // On failure the result is null, so returning here skips the decode.
            if (ex != null) {
                showErrorToast(this@PostedJobDetailsActivity, ex?.message ?: "")
                return
            }

            val imageAsBytes = Base64.decode(result, Base64.DEFAULT)
            val bitmap = decodeImageForDeviceScreenSize(imageAsBytes, this@PostedJobDetailsActivity)
            jobPicture.setImageBitmap(bitmap)
            // Cached so the jobPicture click listener can open ImageViewActivity with this bitmap.
            AvailableDataModel.imageViewActivityBitmap = bitmap
        }
    }
    // Close Job
    inner class CloseJobTask : AsyncTask<Void, Void, Unit>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg p0: Void?): Unit? {
            try {
                // The flag is set before generateJobPostDetail so the detail sent to the server
                // carries the closed state.
                postedJob.isClosed = true
                AvailableDataModel.updateJobDetails(postedJob.generateJobPostDetail())
            } catch (e: Exception) {
                ex = e
                return null
            }
            return Unit
        }

        override fun onPostExecute(result: Unit?) {
            busyView.visibility = View.INVISIBLE

            if(ex != null) {
                showErrorToast(this@PostedJobDetailsActivity, ex?.message ?: "")
                return
            }

            // Leaving the screen on success avoids showing a closed job with the edit and close
            // buttons still visible.
            finish()
        }
    }
    // Archive Job
    private inner class ArchiveJobTask : AsyncTask<Void, Void, Unit>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg p0: Void?): Unit? {
            try {
                // Archiving sends only the job id, unlike closing, which sends the full job
                // detail.
                AvailableDataModel.archiveJob(postedJob.jobId)
            } catch (e: Exception) {
                ex = e
                return null
            }
            return Unit
        }

        override fun onPostExecute(result: Unit?) {
            busyView.visibility = View.INVISIBLE

            if(ex != null) {
                showErrorToast(this@PostedJobDetailsActivity, ex?.message ?: "")
                return
            }

            // As with closing, the activity finishes only on success; on error it stays open with
            // the toast.
            finish()
        }
    }

}
