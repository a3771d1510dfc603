/*
 * Lists the people linked to one job (those who applied, shared it or were tagged to it) and lets
 * the user book applicants. onCreate reads the list kind and job id from the launching intent,
 * sets the title and starts GetApplicantsTask. That task fetches the matching list off the main
 * thread and stores it in the applicants array, which the adapter reads. Rows take profile picture
 * details from AvailableDataModel and start ProfileImagesTask when one is missing or unloaded;
 * when it finishes, the list is redrawn. Booking runs BookUserTask, which on success fetches the
 * whole list again.
 */
package dorbevik.com.available

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_job_applicants.*
import kotlinx.android.synthetic.main.layout_job_applicant_row.view.*
import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.JobApplicantContactDetail
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.showErrorToast

class JobApplicantsActivity : AppCompatActivity() {
    /**
     * The value passed as the "applicantType" extra picks the title, the server query, and whether
     * rows show a timestamp or a book button.
     */
    enum class ApplicantTypes {
        unknown,
        shared,
        tagged,
        applied
    }

    private var jobId : Long = 0
    private lateinit var applicantType : ApplicantTypes
    /**
     * Read by the adapter and replaced as a whole on each successful fetch. It starts empty, so
     * the list shows zero rows until the first fetch returns.
     */
    var applicants: Array<JobApplicantContactDetail> = arrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_applicants)


        // The launching intent must carry an ApplicantTypes under "applicantType"; if the extra is
        // missing, the cast of null to a non-null type throws.
        applicantType = intent.getSerializableExtra("applicantType") as ApplicantTypes

        // Falls back to 0 when the intent has no "jobId", and that 0 is then sent to the server
        // queries.
        jobId = intent.getLongExtra("jobId", 0L)

        backButton.setOnClickListener {
            finish()
        }

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter is attached before any data exists; getItemCount reads applicants, so the
        // list starts with no rows.
        recyclerView.adapter = ApplicantsAdapter()


        // unknown keeps the R.string.unknown title because the else branch leaves titleId
        // unchanged.
        var titleId: Int = R.string.unknown
        when (applicantType) {
            ApplicantTypes.shared ->
                titleId = R.string.job_shared_by
            ApplicantTypes.tagged ->
                titleId = R.string.job_tagged_to
            ApplicantTypes.applied ->
                titleId = R.string.job_applicants
            else -> {}
        }
        titleTextView.setText(titleId)

        // Started last, after the adapter and title are ready, because onPostExecute redraws
        // through the adapter.
        GetApplicantsTask().execute()
    }


    private inner class GetApplicantsTask : AsyncTask<Void, Void, Array<JobApplicantContactDetail>?>() {
        /**
         * Holds a failure caught on the background thread so onPostExecute can report it on the UI
         * thread.
         */
        private var ex: java.lang.Exception? = null

        override fun onPreExecute() {
            busyView.visibility = VISIBLE

        }

        override fun doInBackground(vararg params: Void?): Array<JobApplicantContactDetail>? {
            try {
                // Only applied and shared have their own queries; tagged and unknown both fall
                // into the else branch and load the tagged list.
                var applicants: Array<JobApplicantContactDetail>?
                applicants = when(applicantType) {
                    ApplicantTypes.applied -> AvailableDataModel.getJobAppliedBy(jobId)
                    ApplicantTypes.shared -> AvailableDataModel.getJobSharedBy(jobId)
                    else -> AvailableDataModel.getJobTaggedTo(jobId)
                }
                return applicants
            }
            catch(e : Exception) {
                ex = e
            }
            return null
        }

        override fun onPostExecute(receivedApplicants: Array<JobApplicantContactDetail>?) {
            busyView.visibility = INVISIBLE

            // On error it shows a toast and returns before touching applicants, so the rows
            // already shown stay as they were.
            ex?.let {
                it.printStackTrace()
                showErrorToast(this@JobApplicantsActivity, it.message ?: "")
                return
            }

            // A null result with no exception also leaves the current list in place.
            receivedApplicants?.let {
                applicants = it
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Takes the contact user id as its single parameter. The returned detail is not kept here;
     * onPostExecute only redraws, so each row calls getProfilePictureDetail again.
     */
    private inner class ProfileImagesTask() : AsyncTask<Long, Void, PictureDetail?>() {
        private var ex :java.lang.Exception? = null

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Long?): PictureDetail? {
            try {
                return AvailableDataModel.getProfilePictureDetailFromServer(params[0]!!)
            }
            catch (e:Exception) {
                ex = e
            }

            return null
        }

        override fun onPostExecute(pictureDetail: PictureDetail?) {
            //must check in case activity has been destroyed
            if (findViewById<RecyclerView>(R.id.recyclerView) == null)
                return

            if (ex != null) {
                // Picture errors appear in a dialog, while list fetch errors appear as a toast.
                showErrorDialog(this@JobApplicantsActivity, ex!!.message ?: "")
                return
            }
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The contact and job ids come from the constructor, and any execute parameters are ignored.
     */
    inner class BookUserTask(var contactId: Long, var jobId: Long) : AsyncTask<Long, Void, Unit?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = VISIBLE
        }

        override fun doInBackground(vararg params: Long?): Unit? {
            try
            {
                AvailableDataModel.bookUser(contactId, jobId)
                // Returning Unit marks success; a null result comes with ex set.
                return Unit
            }
            catch(e: java.lang.Exception)
            {
                ex = e
            }
            return null
        }

        override fun onPostExecute(unit: Unit?) {
            busyView.visibility = View.GONE

            //must check in case activity has been destroyed
            if (findViewById<RecyclerView>(R.id.recyclerView) == null)
                return

            ex?.let {
                showErrorDialog(this@JobApplicantsActivity, it.message ?: "")
                return
            }

            // After a successful booking, the list is fetched again so isBooked and
            // bookingStatusId reflect the server. That task shows busyView again.
            GetApplicantsTask().execute()
        }
    }

    //region "Adapter"
    inner class ApplicantsAdapter : RecyclerView.Adapter<ApplicantsAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApplicantsAdapter.ViewHolder {
            val inflater: LayoutInflater = LayoutInflater.from(baseContext)
            val v: View = inflater.inflate(R.layout.layout_job_applicant_row, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return applicants.size
        }

        override fun onBindViewHolder(holder: ApplicantsAdapter.ViewHolder, position: Int) {
            holder.display(position)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val rowView: View = itemView

            /**
             * Row views are recycled, so every visibility and text is reset on each bind;
             * otherwise state from the row that used this view before would remain.
             */
            fun display(position: Int) {
                rowView.userRatingBtn.visibility = View.GONE
                rowView.userRatingTV.visibility = View.GONE
                rowView.timestampLabel.visibility =
                    if (applicantType == ApplicantTypes.applied) GONE else VISIBLE
                rowView.bookButton.visibility =
                    if (applicantType == ApplicantTypes.applied) VISIBLE else GONE
                // An applicant who is already booked gets a disabled button, though its text still
                // comes from bookingStatusId below.
                rowView.bookButton.isEnabled = !applicants[position].isBooked
                rowView.loadingTV.visibility = View.VISIBLE
                rowView.userInitialsTV.text = ""
                rowView.userFullNameTV.text = applicants[position].firstName + " " + applicants[position].lastName
                rowView.userOccupationTV.text = applicants[position].occupation
                rowView.userLocationTV.text = applicants[position].location
                rowView.timestampLabel.text = applicants[position].updatedAt

                // Null or 0 shows no rating views. A rating of 1 shows only the rating button. A
                // rating of 3 shows the button plus the text "3".
                var rating = applicants[position].userRating
                rating?.let {
                    if (it > 0) {
                        rowView.userRatingBtn.visibility = View.VISIBLE
                    }
                    if (it > 1) {
                        rowView.userRatingTV.text = it.toString()
                        rowView.userRatingTV.visibility = View.VISIBLE
                    }
                }

                val pictureDetail: PictureDetail? =
                    AvailableDataModel.getProfilePictureDetail(applicants[position].contactUserId)

                // AVAILABLE or NOT_AVAILABLE means nothing more will load, so the loading label is
                // hidden and fromPictureDetail draws the picture, using the initials view passed
                // to it.
                if (pictureDetail != null &&
                    (pictureDetail.pictureStatus == PictureStatus.AVAILABLE ||
                            pictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE)) {
                    rowView.loadingTV.visibility = View.INVISIBLE
                    rowView.userProfileImageView.fromPictureDetail(pictureDetail,
                        rowView.findViewById<TextView>(R.id.userInitialsTV))
                } else if (pictureDetail == null ||
                    pictureDetail.pictureStatus == PictureStatus.UNLOADED) {
                    pictureDetail?.pictureStatus = PictureStatus.LOADING
                    ProfileImagesTask().execute(applicants[position].contactUserId)
                }

                // booking status ids: 1 pending, 2 booked, 3 rejected
                when (applicants[position].bookingStatusId)
                {
                    // All three known statuses use red text. Any other id, including 0, shows BOOK
                    // in the primary color.
                    1L -> {
                        rowView.bookButton.text = "PENDING"
                        rowView.bookButton.setTextColor(resources.getColor(R.color.colorRed))
                    }
                    2L -> {
                        rowView.bookButton.text = "BOOKED"
                        rowView.bookButton.setTextColor(resources.getColor(R.color.colorRed))
                    }
                    3L -> {
                        rowView.bookButton.text = "REJECTED"
                        rowView.bookButton.setTextColor(resources.getColor(R.color.colorRed))
                    }
                    else -> {
                        rowView.bookButton.text = "BOOK"
                        rowView.bookButton.setTextColor(resources.getColor(R.color.colorPrimary))
                    }
                }

                // position is captured at bind time, but applicants is read at click time, so the
                // click books whatever entry the current array holds at that index.
                rowView.bookButton.setOnClickListener {
                    BookUserTask(applicants[position].contactUserId, jobId).execute()
                    return@setOnClickListener
                }
                rowView.setOnClickListener {
                    // Tapping your own row does nothing. Other rows open ContactProfileActivity
                    // with an AddContactDetail built from the applicant's jsonObject, which must
                    // be non-null here.
                    if (applicants[position].contactUserId != AvailableDataModel.userId) {
                        val profileInent = Intent(this@JobApplicantsActivity, ContactProfileActivity::class.java)
                        profileInent.putExtra("contact", AddContactDetail(applicants[position].jsonObject!!))
                        startActivity(profileInent)
                    }
                    return@setOnClickListener
                }
            }
        }
    }
    //endregion "Adapter"

}
