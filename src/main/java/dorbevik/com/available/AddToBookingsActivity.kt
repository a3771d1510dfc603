/*
 * Loads the colleagues who are available for one job, shows them in a list grouped by date, and
 * sends the chosen colleague and date pairs as a booking. onCreate reads the job extras, attaches
 * the adapter and starts GetAvailableColleagues. That task sorts the server entries by date and
 * flattens them into header and colleague rows in availableColleagues, which the adapter binds by
 * position. Tapping a row changes selectedColleagues, and the Add button turns that list into a
 * map from user id to dates for AddToBookingTask. A result from SelectGroupsActivity changes the
 * filter fields and reloads the list, while selectedColleagues is kept as it is.
 */
package dorbevik.com.available

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.backendDateString
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.showErrorToast

class AddToBookingsActivity : AppCompatActivity() {

    /**
     * onActivityResult only acts on results that carry this request code.
     */
    private val REQUEST_CODE_SELECT_GROUPS_ACTIVITY = 397
    /**
     * Stays -1 when the launching intent has no "jobId" extra, and that value is then sent to both
     * server calls.
     */
    private var jobId : Long = -1
    private lateinit var jobName : String
    /**
     * Flat list of header and colleague rows that the adapter reads by position; it is replaced as
     * a whole after each load.
     */
    var availableColleagues = arrayOf<TableModel>()
    /**
     * contains and remove calls on this list use TableModel.equals, so a row matches on its header
     * text and user id, not on object identity.
     */
    var selectedColleagues = mutableListOf<TableModel>()
    private var showYourCircleAvailability = true
    /**
     * Stays null until groups are picked, and goes back to null when the groups screen returns an
     * empty id array.
     */
    private var groupsAvailability: Array<Long>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_to_bookings)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.addButton).setOnClickListener {
            onAddButton()
        }

        findViewById<ImageButton>(R.id.groupsButton).setOnClickListener {
            // The current filters go along with the intent so the groups screen can start from
            // them.
            var selectGroupsIntent = Intent(baseContext, SelectGroupsActivity::class.java)
            selectGroupsIntent.putExtra("yourCircleSelected", showYourCircleAvailability)
            groupsAvailability?.let {
                selectGroupsIntent.putExtra("selectedGroupIds", it.toLongArray())
            }
            startActivityForResult(selectGroupsIntent, REQUEST_CODE_SELECT_GROUPS_ACTIVITY)
        }

        jobId = this.intent.getLongExtra("jobId", -1)
        jobName = this.intent.getStringExtra("jobName")

        // The adapter reads the activity's arrays directly, so each reassignment must be followed
        // by notifyDataSetChanged.
        findViewById<RecyclerView>(R.id.rvAvailableColleagues).apply {
            this.adapter = ColleaguesTableAdapter()
       }

       GetAvailableColleagues().execute()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled result, or one without data, leaves both filters and the list unchanged.
        if (requestCode == REQUEST_CODE_SELECT_GROUPS_ACTIVITY) {
            if (resultCode == RESULT_OK && data != null) {
                showYourCircleAvailability = data.getBooleanExtra("yourCircleSelected", true)
                var selectedGroupIdsArray = data.getLongArrayExtra("selectedGroupIds")
                groupsAvailability = selectedGroupIdsArray.toTypedArray()
                // An empty selection is stored as null rather than as an empty array: returning []
                // gives null, and returning [5, 9] gives a two-element array.
                if (selectedGroupIdsArray.count() == 0) {
                    groupsAvailability = null
                }
                GetAvailableColleagues().execute()
            }
        }
    }

    /**
     * Groups the selected rows by user id string, keeping them in selection order. For example,
     * user 12 picked on two dates and user 7 on one date gives {"12": [d1, d2], "7": [d3]}, with
     * each date written by backendDateString.
     */
    private fun onAddButton() {
        // Dictionary<string, Array<string>>
        var payload = mutableMapOf<String, MutableList<String>>()
        for (selectedColleagueRow in selectedColleagues) {
            if (payload.containsKey(selectedColleagueRow.colleagueUserId.toString())) {
                payload.get(selectedColleagueRow.colleagueUserId.toString())?.add(selectedColleagueRow.availableDate.backendDateString())
            } else {
                payload.put(selectedColleagueRow.colleagueUserId.toString(), mutableListOf(selectedColleagueRow.availableDate.backendDateString()))
            }
        }

        // org.json turns the map's lists into JSON arrays.
        var json = JSONObject(payload)

        // On success the task closes this screen; on failure it shows an error dialog.
        AddToBookingTask(json , jobId).execute()
    }

    /**
     * One list row, which is either a date header or one colleague available on that date.
     */
    inner class TableModel {

        /**
         * Header text is the day, the abbreviated month and the four-digit year, formatted with
         * the US locale and then uppercased.
         */
        private val sdf = SimpleDateFormat("dd MMM yyyy", Locale.US)
        var availableDate: Date
            private set
        var groupHeader: String
            private set;
        var colleagueUserId: Long
            private set
        var fullname: String
            private set
        var location: String?
            private set
        var cellType: CellType
            private set
        var userRating: Int?
            private set

        /**
         * Header row: it has no colleague, so the user id is -1 and the name is empty.
         */
        constructor(availableDate: Date) {
            this.availableDate = availableDate
            this.groupHeader = sdf.format(availableDate).uppercase(Locale.getDefault())
            this.colleagueUserId = -1
            this.fullname = ""
            this.location = null
            this.cellType = CellType.header
            this.userRating = null
        }

        constructor(availableDate: Date, colleagueUserId: Long, fullname: String, location: String?, userRating: Int?) {
            this.availableDate = availableDate
            this.groupHeader = sdf.format(availableDate).uppercase(Locale.getDefault())
            this.colleagueUserId = colleagueUserId
            this.fullname = fullname
            this.location = location
            this.cellType = CellType.colleague
            this.userRating = userRating
        }

        /**
         * Matches equals: rows with the same header text and user id give the same hash. The Long
         * id is cut down to an Int before it is added.
         */
        override fun hashCode(): Int {
            return this.groupHeader.hashCode() + this.colleagueUserId.toInt()
        }

        /**
         * Compares the formatted day rather than the full Date, so two Dates on the same calendar
         * day but at different times count as the same row.
         */
        override fun equals(other: Any?): Boolean {

            if (other is TableModel) {
                return other.groupHeader == this.groupHeader && other.colleagueUserId == this.colleagueUserId
            }

            return false
        }
    }

    enum class CellType {
        header,
        colleague
    }

    inner class ColleaguesTableAdapter : RecyclerView.Adapter<ColleaguesTableAdapter.TableModelViewHolder>() {

        /**
         * Holders are recycled, so setData first resets every view that a previous row may have
         * changed.
         */
        inner class TableModelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val rowView = itemView

            fun setData(tableModel: TableModel) {
                rowView.findViewById<TextView>(R.id.groupHeader).visibility = View.GONE
                rowView.findViewById<ConstraintLayout>(R.id.colleagueConstraintLayout).visibility = View.GONE
                rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.VISIBLE
                rowView.findViewById<TextView>(R.id.userInitialsTV).text = ""
                rowView.findViewById<ImageButton>(R.id.userRatingBtn).visibility = View.GONE
                rowView.findViewById<TextView>(R.id.userRatingTV).visibility = View.GONE
                // Replaces any click handler left from a colleague row, so a header row that
                // reuses the holder does nothing when tapped.
                rowView.setOnClickListener {  }

                // is Selected imageview
                rowView.findViewById<ImageView>(R.id.checkMarkImageView).visibility = if (selectedColleagues.contains(tableModel)) View.VISIBLE else View.INVISIBLE

                // INVISIBLE on the check mark keeps its space, so rows line up whether or not they
                // are selected.
                when (tableModel.cellType) {
                    CellType.header -> {
                        rowView.findViewById<TextView>(R.id.groupHeader).visibility = View.VISIBLE
                        rowView.findViewById<TextView>(R.id.groupHeader).text = tableModel.groupHeader
                    }
                    CellType.colleague -> {
                        rowView.findViewById<ConstraintLayout>(R.id.colleagueConstraintLayout).visibility = View.VISIBLE
                        rowView.findViewById<Button>(R.id.userFullNameButton).text = tableModel.fullname
                        rowView.findViewById<TextView>(R.id.userLocationTV).text = tableModel.location
                        // A rating of 1 shows only the icon, a rating of 3 shows the icon and "3",
                        // and null or 0 shows neither.
                        tableModel.userRating?.let { userRating ->
                            if (userRating > 0) {
                                rowView.findViewById<ImageButton>(R.id.userRatingBtn).visibility = View.VISIBLE
                            }
                            if (userRating > 1) {
                                rowView.findViewById<TextView>(R.id.userRatingTV).text = userRating.toString()
                                rowView.findViewById<TextView>(R.id.userRatingTV).visibility = View.VISIBLE
                            }
                        }
                        // A cached picture that is AVAILABLE or NOT_AVAILABLE is drawn now. A
                        // missing or UNLOADED one starts a fetch. For LOADING, neither branch runs
                        // and the loading label stays visible.
                        var pictureDetail = AvailableDataModel.getProfilePictureDetail(tableModel.colleagueUserId)
                        if (pictureDetail != null && (pictureDetail.pictureStatus == PictureStatus.AVAILABLE || pictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE)){
                            rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.INVISIBLE
                            var imageView: ImageView = rowView.findViewById(R.id.userProfileImageView)
                            var initialsText: TextView = rowView.findViewById(R.id.userInitialsTV)
                            pictureDetail?.let { picDetail ->
                                imageView.fromPictureDetail(picDetail, initialsText)
                            }
                        } else if (pictureDetail == null || pictureDetail.pictureStatus == PictureStatus.UNLOADED) {
                            // Marking the entry LOADING stops later binds from starting the same
                            // fetch again. With no cached entry there is nothing to mark, so each
                            // bind starts another fetch.
                            pictureDetail?.let {
                                it.pictureStatus = PictureStatus.LOADING
                            }
                            ProfileImagesTask().execute(tableModel.colleagueUserId)
                        }

                        // Unselecting removes only the tapped row. Selecting adds every unselected
                        // row of the same colleague across all dates, so a colleague listed on
                        // three dates adds three rows in one tap.
                        rowView.setOnClickListener {
                            if (selectedColleagues.contains(tableModel)) {
                                selectedColleagues.remove(tableModel)
                            }
                            else {
                                // find all entries with the same colleague id not selected yet
                                selectedColleagues.addAll(availableColleagues.filter { t -> t.colleagueUserId == tableModel.colleagueUserId && !selectedColleagues.contains(t) })
                            }
                            // Rows on other dates may have changed, so the whole list is rebound.
                            findViewById<RecyclerView>(R.id.rvAvailableColleagues).adapter?.notifyDataSetChanged()
                            refreshAddBtnState()
                        }

                        rowView.findViewById<Button>(R.id.userFullNameButton).setOnClickListener {
                            // Fetches this colleague's profile and opens the contact screen once
                            // it arrives.
                            GetContactDetailsTask().execute(tableModel.colleagueUserId)
                        }

                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return availableColleagues.count()
        }

        override fun onBindViewHolder(holder: TableModelViewHolder, position: Int) {
            var rowData = availableColleagues.get(position)
            holder.setData(rowData)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableModelViewHolder {
            val layoutInflater = LayoutInflater.from(baseContext)
            val cell = layoutInflater.inflate(R.layout.layout_available_colleague_row, parent, false)
            return TableModelViewHolder(cell)
        }
    }

    /**
     * Builds the row list off the main thread and shows a busy overlay while it runs.
     */
    inner class GetAvailableColleagues: AsyncTask<Void, Void, Array<TableModel>?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Array<TableModel>? {
            try {
                var availableColleaguesEntries = AvailableDataModel.getColleaguesAvailableForJob(jobId, showYourCircleAvailability, groupsAvailability)
                var tableModels = mutableListOf<TableModel>()
                // Sorting puts entries that share a date next to each other, so one header per
                // date is enough.
                if (availableColleaguesEntries.count() > 1) {
                    availableColleaguesEntries.sortBy {
                        it.availableDate
                    }
                }
                var previousAvailableDate: Date? = null
                for (availableEntry in availableColleaguesEntries) {
                    // A new header is added only when the date differs from the previous entry's.
                    // Entries A(d1), B(d1), C(d2) give: header d1, A's colleagues, B's colleagues,
                    // header d2, C's colleagues.
                    if (previousAvailableDate == null || !previousAvailableDate.equals(availableEntry.availableDate)) {
                        tableModels.add(TableModel(availableEntry.availableDate))
                    }
                    previousAvailableDate = availableEntry.availableDate
                    for (colleague in availableEntry.colleaguesList) {
                        var colleagueTableModel = TableModel(availableEntry.availableDate, colleague.colleagueUserId, colleague.fullname, colleague.location, colleague.userRating)
                        tableModels.add(colleagueTableModel)
                    }
                }

                return tableModels.toTypedArray()
            } catch (ex: Exception) {
                // The exception is stored because only onPostExecute can safely show it on the UI.
                this.ex = ex
                return null
            }
        }

        override fun onPostExecute(result: Array<TableModel>?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE
            // On failure the current list is left on screen and only a toast appears.
            ex?.let {
                showErrorToast(this@AddToBookingsActivity, it.message ?: "")
                return
            }

            // The result is non-null here because doInBackground returns null only after setting
            // ex.
            availableColleagues = result!!
            findViewById<RecyclerView>(R.id.rvAvailableColleagues).adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Sends the booking payload and closes the screen only when the request succeeds.
     */
    private inner class AddToBookingTask(payload: JSONObject, jobId: Long): AsyncTask<Void, Void, Unit?>() {

        private var ex: Exception? = null
        private val payload: JSONObject = payload
        private val jobId = jobId

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Unit? {
            try {
                AvailableDataModel.addToBooking(payload, jobId)
                return Unit
            } catch (e: Exception) {
                ex = e
                return null
            }
        }

        override fun onPostExecute(result: Unit?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
            ex?.let {
                showErrorDialog(this@AddToBookingsActivity, it.message ?: "")
                return
            }
            // Leaves the screen only after a successful booking, so the selection is still there
            // if the request fails.
            finish()
        }
    }

    private inner class ProfileImagesTask: AsyncTask<Long, Void, PictureDetail?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {

        }

        /**
         * Only the first id is used. Each bound row that needs a picture starts its own task.
         */
        override fun doInBackground(vararg params: Long?): PictureDetail? {
            try {
                return AvailableDataModel.getProfilePictureDetailFromServer(params[0]!!)
            } catch (ex: Exception) {
                this.ex = ex
                return null
            }
        }

        /**
         * The fetched detail is not used here. Rebinding the list makes setData read the picture
         * state from AvailableDataModel again.
         */
        override fun onPostExecute(result: PictureDetail?) {
            // Skips all further work when the list view can no longer be found.
            if (findViewById<RecyclerView>(R.id.rvAvailableColleagues) == null) {
                return
            }

            ex?.let {
                showErrorDialog(this@AddToBookingsActivity, it.message ?: "")
                return
            }

            findViewById<RecyclerView>(R.id.rvAvailableColleagues).adapter?.notifyDataSetChanged()
        }

    }

    inner class GetContactDetailsTask: AsyncTask<Long, Void, AddContactDetail?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        /**
         * The profile is paired with its id, and the result is passed to ContactProfileActivity as
         * the "contact" extra.
         */
        override fun doInBackground(vararg params: Long?): AddContactDetail? {
            try {
                return AddContactDetail(AvailableDataModel.getProfile(params[0]!!), params[0]!!)
            } catch (ex: Exception) {
                this.ex = ex
                return null
            }
        }

        override fun onPostExecute(result: AddContactDetail?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE
            ex?.let {
                showErrorDialog(this@AddToBookingsActivity, it.message ?: "")
                return
            }

            // result is non-null here because ex is set on every path that returns null.
            var intent = Intent(baseContext, ContactProfileActivity::class.java)
            intent.putExtra("contact", result)
            startActivity(intent)
        }
    }

    /**
     * Called after each selection toggle, so Add is enabled only while at least one row is
     * selected.
     */
    fun refreshAddBtnState() {
        findViewById<Button>(R.id.addButton).isEnabled = selectedColleagues.isNotEmpty()
    }
}
