/*
 * Shows the user's job alerts in four tabs (open, applied, posted and archived) inside one
 * RecyclerView. Selecting a tab sets alertMode and starts an AsyncTask that fetches the matching
 * list from AvailableDataModel in the background. onPostExecute stores the result in
 * openJobsDetails or postedJobsDetails and refreshes the adapter, which reads alertMode to pick
 * the array and how each row is filled. When the activity is launched with a NotifyJobId extra,
 * onResume switches to the tab for the cached notification type. After the first successful load,
 * that job's detail screen opens, or a closed-job dialog is shown, and the id is cleared.
 */
package dorbevik.com.available

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_alerts.*
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.OpenJobDetail
import dorbevik.com.available.ServerDataModels.PostedJobDetail
import dorbevik.com.available.Utility.AutoResetCache
import dorbevik.com.available.Utility.showErrorToast

class AlertsActivity : AppCompatActivity() {

    /**
     * loadData starts no task for unknown, and the adapter treats unknown like the posted modes.
     */
    enum class AlertMode {unknown, openJobs, appliedJobs, postedJobs, archivedJobs}

    /**
     * Shared by the tabs, the adapter and both tasks. openJobs and appliedJobs both fill
     * openJobsDetails, and postedJobs and archivedJobs both fill postedJobsDetails.
     */
    var alertMode = AlertMode.openJobs
    var openJobsDetails: Array<OpenJobDetail> = arrayOf()
    var postedJobsDetails: Array<PostedJobDetail> = arrayOf()
    /**
     * -1 means no notification is pending. It is read from the launch intent and set back to -1 by
     * showNotificationDetails after the first successful load.
     */
    private var notifyJobId = -1L


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alerts)

        backButton.setOnClickListener {
            finish()
        }
        // The arrays start empty, so the list shows zero rows until a task completes.
        recyclerView.adapter = AlertsAdapter()

        // A launch without the extra gets -1, so onResume goes straight to loadData.
        notifyJobId = intent.getLongExtra("NotifyJobId", -1L)

        setupTabs()
    }

    private fun setupTabs() {
        slidingTabs.addTab(slidingTabs.newTab().setText("OPEN"))
        slidingTabs.addTab(slidingTabs.newTab().setText("APPLIED"))
        slidingTabs.addTab(slidingTabs.newTab().setText("POSTED"))
        slidingTabs.addTab(slidingTabs.newTab().setText("ARCHIVED"))

        slidingTabs.tabGravity = TabLayout.GRAVITY_FILL

        slidingTabs.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            // Tapping the tab that is already selected reloads its list.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                loadData()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Positions follow the order the tabs were added above, so position 2 is POSTED
                // and maps to postedJobs.
                when(tab.position) {
                    0 -> alertMode = AlertMode.openJobs
                    1 -> alertMode = AlertMode.appliedJobs
                    2 -> alertMode = AlertMode.postedJobs
                    3 -> alertMode = AlertMode.archivedJobs
                }
                loadData()
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // A pending notification loads data through handleNotfication. loadData is skipped so the
        // same list is not fetched twice.
        if (notifyJobId != -1L) handleNotfication()
        else loadData()
    }

    // Switches to the tab matching the notification type; selecting the tab loads its data.
    private fun handleNotfication() {
        val notificationType = AutoResetCache.get("NotificationType")
        // A type that is missing or not listed here keeps the current tab and loads it.
        when(notificationType as? String) {
            "new_job","share_job","tag_job" -> slidingTabs.getTabAt(0)?.select()
            "apply_job","job_tagged_to" -> slidingTabs.getTabAt(2)?.select()
            else -> loadData()
        }
    }

    /**
     * Runs after every successful load but does nothing unless a notification id is pending. In
     * postedJobs mode it searches postedJobsDetails; in every other mode it searches
     * openJobsDetails. The first job with that id is passed as an extra to its detail activity.
     */
    private fun showNotificationDetails() {
        if (notifyJobId == -1L) return

        // Stays true only when no loaded job carries notifyJobId, and in that case the closed-job
        // dialog below is shown.
        var jobFound = true
        when(alertMode) {
            AlertMode.postedJobs -> {
                val postedJob = postedJobsDetails.filter { it.jobId == notifyJobId }.firstOrNull()
                postedJob?.let {
                    val intent = Intent(baseContext, PostedJobDetailsActivity::class.java)
                    intent.putExtra("postedJob", it)
                    startActivity(intent)
                    jobFound = false
                }
            }
            else -> {
                val openJob = openJobsDetails.filter { it.jobId == notifyJobId }.firstOrNull()
                openJob?.let {
                    val intent = Intent(baseContext, JobDetailsActivity::class.java)
                    intent.putExtra("openJob", it)
                    startActivity(intent)
                    jobFound = false
                }
            }
        }

        // Cleared whether or not a match was found, so later loads and resumes do not open the job
        // or show the dialog again.
        notifyJobId = -1L
        if (jobFound) {
            AlertDialog.Builder(this)
                .setMessage("This job was filled and closed. Tip, keeping your schedule updated increases your chances of getting booked directly.")
                .setTitle("Oops Job Closed!")
                .setPositiveButton("Close", { _,_ ->})
                .setCancelable(false)
                .show()
        }
    }

    private fun loadData() {
        // Each call starts a new task. Two modes share each task type, and the task reads
        // alertMode again in doInBackground to choose the request.
        when(alertMode) {
            AlertMode.openJobs -> OpenJobsTask().execute()
            AlertMode.appliedJobs -> OpenJobsTask().execute()
            AlertMode.postedJobs -> PostedJobsTask().execute()
            AlertMode.archivedJobs -> PostedJobsTask().execute()
            else -> {}
        }
    }

    inner class AlertsAdapter : RecyclerView.Adapter<AlertsAdapter.ViewHolder>() {

        inner class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
            private val rowView = itemView
            /**
             * Fills the row at position from the array that alertMode selects. Each branch creates
             * an anonymous click listener whose init sets the row's labels and attaches the
             * listener to rowView, replacing any listener from an earlier binding of this recycled
             * row.
             */
            fun display(position: Int) {
                when(alertMode) {
                    AlertMode.openJobs, AlertMode.appliedJobs -> {
                        object : View.OnClickListener {
                            var detail = openJobsDetails.get(position)

                            init {
                                with(rowView) {
                                    findViewById<TextView>(R.id.titleLabel).text = "${detail.name} / ${detail.occupation}"
                                    findViewById<TextView>(R.id.subTitleLabel).text = "Created by ${detail.jobOwnerName}"
                                    findViewById<TextView>(R.id.timestampLabel).text = detail.updatedAt
                                    findViewById<TextView>(R.id.jobDatesTextView).text = detail.datesDisplayString
                                    // The label shows when either flag is set. A job that is both
                                    // shared and tagged shows TAGGED, because the text checks
                                    // wasTagged first.
                                    findViewById<TextView>(R.id.sharedTaggedTextView).visibility = if(detail.wasShared || detail.wasTagged) View.VISIBLE else View.GONE
                                    findViewById<TextView>(R.id.sharedTaggedTextView).text = if(detail.wasTagged) "TAGGED" else "SHARED"
                                }
                                rowView.setOnClickListener(this)
                            }

                            override fun onClick(p0: View?) {
                                val intent = Intent(baseContext, JobDetailsActivity::class.java)
                                intent.putExtra("openJob", openJobsDetails[position])
                                startActivity(intent)
                            }
                        }
                    }
                    else -> {
                        object : View.OnClickListener {
                            var detail = postedJobsDetails.get(position)

                            init {
                                with(rowView) {
                                    findViewById<TextView>(R.id.titleLabel).text = "${detail.name} / ${detail.occupation}"
                                    // Rows for jobs with a picture show "See picture" in place of
                                    // the location.
                                    findViewById<TextView>(R.id.subTitleLabel).text = if (detail.isPicturePresent) "See picture" else detail.location
                                    findViewById<TextView>(R.id.timestampLabel).text = detail.postedDate
                                    findViewById<TextView>(R.id.jobDatesTextView).text = detail.datesDisplayString
                                    // Hidden here because a recycled row may still show the label
                                    // from an earlier open-job binding.
                                    findViewById<TextView>(R.id.sharedTaggedTextView).visibility = View.GONE
                                }
                                rowView.setOnClickListener(this)
                            }

                            override fun onClick(p0: View?) {
                                val intent = Intent(baseContext, PostedJobDetailsActivity::class.java)
                                intent.putExtra("postedJob", postedJobsDetails[position])
                                startActivity(intent)
                            }
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            // Must choose the same array that display reads for the current mode, or binding could
            // index past that array's end.
            return if(alertMode == AlertMode.openJobs || alertMode == AlertMode.appliedJobs) openJobsDetails.size else postedJobsDetails.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.display(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // The row is inflated against parent for its layout params but not attached, because
            // RecyclerView attaches it itself.
            val view = LayoutInflater.from(baseContext).inflate(R.layout.layout_alert_row, parent, false)
            return ViewHolder(view)
        }
    }

    private inner class OpenJobsTask : AsyncTask<Void,Void,Array<OpenJobDetail>?>() {

        /**
         * Set on the background thread when the request throws, and read in onPostExecute on the
         * main thread.
         */
        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        /**
         * Returns null when, by the time this runs, alertMode is neither openJobs nor appliedJobs,
         * for example after a switch to a posted tab. onPostExecute then leaves the list
         * unchanged.
         */
        override fun doInBackground(vararg p0: Void?): Array<OpenJobDetail>? {
            try {
                return when(alertMode) {
                    AlertMode.openJobs -> AvailableDataModel.getOpenJobs()
                    AlertMode.appliedJobs -> AvailableDataModel.getAppliedJobs()
                    else -> null
                }
            } catch(ex: Exception) {
                this.ex = ex
            }
            return null
        }

        override fun onPostExecute(jobDetailArray: Array<OpenJobDetail>?) {
            busyView.visibility = View.INVISIBLE
            // On failure the toast shows the exception message, or empty text when there is none.
            // The stored list and any pending notification id stay as they were.
            ex?.let {
                showErrorToast(this@AlertsActivity, it.message ?: "")
                return
            }
            jobDetailArray?.let {
                openJobsDetails = it
                recyclerView.adapter?.notifyDataSetChanged()
                // Called only after the new list is stored, so the notification lookup searches
                // the fresh data.
                showNotificationDetails()
            }
        }
    }

    /**
     * Works like OpenJobsTask, but for postedJobs and archivedJobs, and fills postedJobsDetails.
     */
    private inner class PostedJobsTask : AsyncTask<Void,Void,Array<PostedJobDetail>?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg p0: Void?): Array<PostedJobDetail>? {
            try {
                // Returns null when alertMode has moved to an open mode by the time this runs, so
                // the posted list is not overwritten.
                return when(alertMode) {
                    AlertMode.postedJobs -> AvailableDataModel.getPostedJobs()
                    AlertMode.archivedJobs -> AvailableDataModel.getArchivedJobs()
                    else -> null
                }
            } catch(ex: Exception) {
                this.ex = ex
            }
            return null
        }

        override fun onPostExecute(postedJobDetaits: Array<PostedJobDetail>?) {
            busyView.visibility = View.INVISIBLE
            // Same error handling as the open-jobs task: the toast is shown and the current list
            // is kept.
            ex?.let {
                showErrorToast(this@AlertsActivity, it.message ?: "")
                return
            }
            postedJobDetaits?.let {
                postedJobsDetails = it
                recyclerView.adapter?.notifyDataSetChanged()
                // Runs after the posted list is refreshed, so a pending id in postedJobs mode is
                // matched against the new posted jobs.
                showNotificationDetails()
            }
        }
    }
}
