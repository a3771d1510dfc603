/*
 * Loads a user's job history once in onCreate and shows it as a RecyclerView list with one row per
 * job. JobsHistoryTask replaces jobHistoryList and notifies the adapter. The adapter's ViewHolder
 * reads rows straight from that list, including the row above, to decide whether to show a month
 * title. A row's picture button starts JobPictureTask, which downloads the picture, decodes it
 * into AvailableDataModel.imageViewActivityBitmap and only then starts ImageViewActivity. Both
 * tasks show the same busy overlay and hide it when they end.
 */
package dorbevik.com.available

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Locale

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.UserJobHistoryDetail
import dorbevik.com.available.Utility.decodeImageForDeviceScreenSize
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.showErrorToast

/**
 * Lists the jobs a user has been booked into, in the order the server sends them. Opened
 * from a contact's profile with "contactId", or from the user's own profile with no extras.
 */
class UserJobHistoryActivity : AppCompatActivity() {

    /**
     * Empty until JobsHistoryTask finishes, so the list shows no rows at first. A load replaces it
     * with a new list rather than changing it in place.
     */
    private var jobHistoryList: MutableList<UserJobHistoryDetail> = mutableListOf()

    /**
     * The month title shown above the first job of each month, for example "March 2021".
     */
    private val monthYearFormat = SimpleDateFormat("MMMM yyyy", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_job_history)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        val recyclerView = findViewById<RecyclerView>(R.id.jobHistoryRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = JobHistoryAdapter()

        // Without "contactId" this is the logged in user's own history.
        val forUserId = intent.getLongExtra("contactId", AvailableDataModel.userId)
        // The request runs only here, so the list is not reloaded when the screen resumes.
        JobsHistoryTask(forUserId).execute()
    }

    /**
     * Both rating values are the thumbs given on the booking: 1 up, -1 down, null not rated.
     */
    private fun ratingText(rating: Int?): String? {
        // Any other value is shown as its number, so 5 shows "5".
        return when (rating) {
            null -> null
            1 -> "thumbs up"
            -1 -> "thumbs down"
            else -> rating.toString()
        }
    }

    inner class JobHistoryAdapter : RecyclerView.Adapter<JobHistoryAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            // Read at each call, so the count follows the list that JobsHistoryTask swaps in.
            return jobHistoryList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The holder binds by position so that setData can look at the previous row for the
            // month title.
            holder.setData(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Inflated against the parent but not attached, because RecyclerView attaches the row
            // itself.
            val view = LayoutInflater.from(this@UserJobHistoryActivity).inflate(R.layout.layout_job_history_row, parent, false)
            return ViewHolder(view)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val rowView: View = itemView

            fun setData(position: Int) {
                val jobHistory = jobHistoryList[position]

                // The month title appears only where the month changes from the row above.
                val monthYear = monthYearFormat.format(jobHistory.jobMonthYear)
                // Worked example: rows dated March 2021, March 2021, April 2021 show the title on
                // rows 0 and 2 only. The formatted text is compared, so March of two different
                // years both get a title. A month that comes back later in the server's order gets
                // its title again.
                val previousMonthYear = if (position > 0) monthYearFormat.format(jobHistoryList[position - 1].jobMonthYear) else null
                val monthYearTV = rowView.findViewById<TextView>(R.id.monthYearTV)
                monthYearTV.text = monthYear
                monthYearTV.visibility = if (monthYear != previousMonthYear) View.VISIBLE else View.GONE

                rowView.findViewById<TextView>(R.id.jobNameTV).text = "${jobHistory.name} / ${jobHistory.occupation}"
                rowView.findViewById<TextView>(R.id.jobDatesTV).text = jobHistory.datesDisplayString
                rowView.findViewById<TextView>(R.id.rateTV).text = jobHistory.rate
                rowView.findViewById<TextView>(R.id.descriptionTV).text = jobHistory.description

                val jobOwnerTV = rowView.findViewById<TextView>(R.id.jobOwnerTV)
                // The text below is set even when the name is null, but the view stays hidden
                // then.
                jobOwnerTV.visibility = if (jobHistory.jobOwnerName != null) View.VISIBLE else View.GONE
                jobOwnerTV.text = "Booked by ${jobHistory.jobOwnerName}"

                // A job has either a picture or a time and place, as on the job screens.
                val timeLocationTV = rowView.findViewById<TextView>(R.id.timeLocationTV)
                val seePictureButton = rowView.findViewById<Button>(R.id.seePictureButton)
                // Holders are reused for other rows, so each branch sets the visibility of both
                // views, and the listener is set on every bind.
                if (jobHistory.isPicturePresent) {
                    timeLocationTV.visibility = View.GONE
                    seePictureButton.visibility = View.VISIBLE
                    seePictureButton.setOnClickListener {
                        JobPictureTask(jobHistory).execute()
                    }
                } else {
                    seePictureButton.visibility = View.GONE
                    timeLocationTV.visibility = View.VISIBLE
                    // Missing parts are left out: time "9:00" with no location gives "9:00". With
                    // both missing the text is empty but still visible.
                    timeLocationTV.text = listOfNotNull(jobHistory.time, jobHistory.location).joinToString(", ")
                }

                val ratings = mutableListOf<String>()
                ratingText(jobHistory.jobOwnerRating)?.let { ratings.add("Rating of job owner: $it") }
                ratingText(jobHistory.workerRating)?.let { ratings.add("Rating of worker: $it") }
                val ratingsTV = rowView.findViewById<TextView>(R.id.ratingsTV)
                // Hidden when neither side has rated, since ratingText returns null for both.
                ratingsTV.visibility = if (ratings.isEmpty()) View.GONE else View.VISIBLE
                ratingsTV.text = ratings.joinToString("\n")
            }
        }
    }

// Async Tasks
    private inner class JobsHistoryTask(var forUserId: Long) : AsyncTask<Void?, Void?, Array<UserJobHistoryDetail>?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Array<UserJobHistoryDetail>? {
            return try {
                AvailableDataModel.getJobsHistory(forUserId)
            } catch (e: Exception) {
                ex = e
                null
            }
        }

        override fun onPostExecute(result: Array<UserJobHistoryDetail>?) {
            // The overlay is hidden before the error check, so it never stays up after a failure.
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
            if (ex != null) {
                showErrorDialog(this@UserJobHistoryActivity, ex?.localizedMessage ?: "")
                return
            }
            // A null result without an error is shown as an empty history.
            jobHistoryList = result?.toMutableList() ?: mutableListOf()
            findViewById<TextView>(R.id.emptyDataTV).visibility = if (jobHistoryList.isEmpty()) View.VISIBLE else View.GONE
            // The adapter reads the new list itself, so a full data change notice is enough to
            // redraw.
            findViewById<RecyclerView>(R.id.jobHistoryRecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Downloads a job's picture and opens it full screen through the shared bitmap that
     * ImageViewActivity reads.
     */
    private inner class JobPictureTask(var jobHistory: UserJobHistoryDetail) : AsyncTask<Void?, Void?, String?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): String? {
            return try {
                // The picture belongs to the booking. A history entry without a booking id falls
                // back to the job's own picture.
                if (jobHistory.bookingIdForPicture != null) {
                    // Exactly one of the two ids is passed, the other is null.
                    AvailableDataModel.getJobPictureData(null, jobHistory.bookingIdForPicture)
                } else {
                    AvailableDataModel.getJobPictureData(jobHistory.jobId, null)
                }
            } catch (e: Exception) {
                ex = e
                null
            }
        }

        override fun onPostExecute(pictureBase64: String?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
            if (ex != null) {
                // Picture failures show a toast instead of a dialog, and the list stays as it was.
                showErrorToast(this@UserJobHistoryActivity, ex?.localizedMessage ?: "")
                return
            }
            val imageAsBytes = Base64.decode(pictureBase64, Base64.DEFAULT)
            // The bitmap is stored before the activity starts, because ImageViewActivity reads it
            // from this shared field, not from the intent.
            AvailableDataModel.imageViewActivityBitmap = decodeImageForDeviceScreenSize(imageAsBytes, this@UserJobHistoryActivity)
            startActivity(Intent(baseContext, ImageViewActivity::class.java))
        }
    }
}
