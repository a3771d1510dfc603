/*
 * Shows the groups the user can join, filters them live from a search box, and sends join
 * requests. Each resume either reruns the filter on the loaded list or starts JoinGroupsListTask,
 * which fills originalGroupsList, the displayed groupsList and the hashtag index. doSearch
 * rebuilds groupsList from those two sources on every text change. GroupsTableAdapter binds rows
 * from groupsList and starts GroupImagesTask for pictures not yet fetched. Joining goes through
 * handleJoinGroupClick, an optional access-code dialog, then JoinLeaveGroupsTask, which reloads
 * the list on success.
 */
package dorbevik.com.available

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.activity_join_groups.*
import kotlinx.android.synthetic.main.layout_group_row.view.*
import kotlinx.android.synthetic.main.layout_view_access_code.view.*

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.GroupDetail
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog

class JoinGroupsActivity : AppCompatActivity() {
    /**
     * Full list from the last successful load, never filtered; doSearch always starts from it.
     */
    private var originalGroupsList: List<GroupDetail> = listOf()
    /**
     * Rows the adapter shows. It is replaced rather than edited in place, and each replacement is
     * followed by notifyDataSetChanged.
     */
    private var groupsList: MutableList<GroupDetail> = mutableListOf()
    /**
     * Maps a lowercased hashtag to the set of loaded groups carrying it. It is rebuilt after each
     * load.
     */
    private var hashtagSearchMap = mutableMapOf<String, HashSet<GroupDetail>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_groups)

        groupsRecyclerView.setHasFixedSize(true)

        groupsRecyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)

        groupsRecyclerView.adapter = GroupsTableAdapter()

        // Every edit reruns the filter, including the setText call made in onResume.
        searchText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                doSearch()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        backButton.setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

        // With search text present, setting the text to itself fires afterTextChanged, which
        // refilters the list already loaded; no server reload happens in that case.
        if (!searchText.text.isBlank()) {
            searchText.setText(searchText.text)
        } else {
            JoinGroupsListTask().execute()
        }

    }

    /**
     * The result is the union over all space-separated terms. For "#hiking chess" it holds the
     * groups indexed under "#hiking" plus every group whose lowercased name contains "chess".
     */
    fun doSearch() {
        val searchText = searchText.editableText.toString().toLowerCase().trim()

        // If search string is empty, show all groups
        if (TextUtils.isEmpty(searchText)) {
            groupsList = originalGroupsList.toMutableList()
            groupsRecyclerView.adapter?.notifyDataSetChanged()
            return
        }

        // Collect hashtag matches and name matches for each term
        val splitTerms = searchText.split(" ")
        val allMatches: MutableList<GroupDetail> = mutableListOf()
        groupsList = mutableListOf()
        for (term in splitTerms) {
            // A hashtag term must equal an index key exactly; an unknown hashtag adds nothing.
            if (term.startsWith("#")) {
                hashtagSearchMap[term]?.let {
                    groupsList.addAll(it.toList())
                }
            } else {
                // The term is already lowercased, so this is a case-insensitive substring match on
                // the name.
                val termMatches = originalGroupsList.filter { groupDetail ->
                    return@filter groupDetail.name.toLowerCase().contains(term)
                }
                allMatches.addAll(termMatches)
            }
        }
        groupsList.addAll(allMatches)

        // Remove any duplicates
        val allMatchesWithoutDups = HashSet<GroupDetail>()
        allMatchesWithoutDups.addAll(groupsList)
        groupsList = allMatchesWithoutDups.toMutableList()

        // Sort by name
        if (groupsList.size > 1 ) {
            // compareValues uses natural String order, which is case-sensitive, so "Zoo" sorts
            // before "apple".
            groupsList.sortWith(Comparator { lhs, rhs ->
                compareValues(lhs.name, rhs.name)
            })
        }

        groupsRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Reads groupsList at bind time, so it always shows the list most recently assigned and
     * notified.
     */
    inner class GroupsTableAdapter : RecyclerView.Adapter<GroupsTableAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val rowView = itemView

            /**
             * Rows are recycled, so the loading label and initials are reset first; otherwise the
             * previous group's state would show until the picture resolves.
             */
            fun setData(groupDetail: GroupDetail) {
                rowView.loadingTV.visibility = View.VISIBLE
                rowView.groupInitialsTV.text = ""
                rowView.setOnClickListener {
                    val intent = Intent(this@JoinGroupsActivity, GroupProfileActivity::class.java)
                    intent.putExtra("group", groupDetail)
                    intent.putExtra("calledFromJoinGroups", true)
                    startActivity(intent)
                }

                rowView.joinBtn.setOnClickListener {
                    handleJoinGroupClick(groupDetail)
                }

                rowView.adminTV.visibility = View.INVISIBLE

                rowView.groupFullNameTV.text = groupDetail.name

                // A group with a pending join request shows the pending icon in place of the join
                // button.
                rowView.pendingImageView.visibility = if (groupDetail.isJoinRequested) View.VISIBLE else View.INVISIBLE
                rowView.joinBtn.visibility = if (groupDetail.isJoinRequested) View.INVISIBLE else View.VISIBLE

                // The same groupTypeId value 2 also selects the access-code dialog and the
                // pending-request message further down.
                rowView.lockImageView.visibility =
                        if (groupDetail.groupTypeId == 2) View.VISIBLE else View.INVISIBLE

                val pictureDetail = AvailableDataModel.getGroupPictureDetail(groupDetail.groupId)
                // AVAILABLE and NOT_AVAILABLE are both final states. fromPictureDetail draws the
                // picture or falls back to the initials view.
                if (pictureDetail != null && (pictureDetail.pictureStatus == PictureStatus.AVAILABLE ||
                                pictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE)) {

                    rowView.loadingTV.visibility = View.INVISIBLE

                    rowView.groupImageView.fromPictureDetail(pictureDetail, rowView.groupInitialsTV)

                } else {

                    // A picture already LOADING only keeps its spinner, so no second fetch starts
                    // for it. Marking LOADING before the task runs keeps later binds from starting
                    // another fetch.
                    if (pictureDetail == null || pictureDetail.pictureStatus == PictureStatus.UNLOADED) {
                        pictureDetail?.pictureStatus = PictureStatus.LOADING
                        GroupImagesTask().execute(groupDetail.groupId)
                    }

                }

            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Passing parent with false gives the row RecyclerView layout params while leaving
            // attachment to the RecyclerView.
            val itemView = LayoutInflater.from(baseContext).inflate(R.layout.layout_group_row, parent, false)
            return ViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return groupsList.count()
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val groupDetail = groupsList[position]
            holder.setData(groupDetail)
        }
    }

    internal fun handleJoinGroupClick(groupDetail: GroupDetail) {
        // Only type 2 groups with an access code ask for the code. Every other group is joined
        // straight away without one.
        if (groupDetail.groupTypeId == 2 && groupDetail.hasAccessCode) {
            val accessCodeDialog = AlertDialog.Builder(this).create()
            val dialogView = layoutInflater.inflate(R.layout.layout_view_access_code, null)

            // Join stays disabled until the code has a non-blank character. The code is sent
            // untrimmed.
            dialogView.joinButton.isEnabled = false

            dialogView.accessCodeEditText.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun afterTextChanged(s: Editable?) {

                    val accessCode = dialogView.accessCodeEditText.text.toString()
                    val enableJoinButton = accessCode.trim().length > 0
                    dialogView.joinButton.isEnabled = enableJoinButton
                }
            })

            dialogView.close.setOnClickListener {
                accessCodeDialog.dismiss()
            }

            dialogView.joinButton.setOnClickListener {
                val accessCode = dialogView.accessCodeEditText.text.toString()
                JoinLeaveGroupsTask(groupDetail = groupDetail, didJoin = true, accessCode = accessCode).execute()
                accessCodeDialog.dismiss()
            }

            accessCodeDialog.setView(dialogView)
            // Not cancelable, so only the close button or a join dismisses it.
            accessCodeDialog.setCancelable(false)
            accessCodeDialog.show()

            // Focus goes to the code field after show(), so the user can type at once.
            dialogView.accessCodeEditText.requestFocus()

        } else {
            JoinLeaveGroupsTask(groupDetail = groupDetail, didJoin = true).execute()
        }
    }


    /**
     * Runs one join or leave call off the main thread. This activity only creates it with didJoin
     * set to true.
     */
    inner class JoinLeaveGroupsTask(var groupDetail: GroupDetail, var didJoin: Boolean,
                                    var accessCode: String? = null) : AsyncTask<Void, Void, Unit>() {

        /**
         * Set on the background thread and read in onPostExecute; a non-null value means the call
         * failed.
         */
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg p0: Void?) {
            try {
                AvailableDataModel.joinLeaveGroup(groupDetail.groupId, didJoin, accessCode)
            } catch (exception: Exception) {
                ex = exception
                return
            }
        }

        override fun onPostExecute(result: Unit?) {
            // Skips all UI work if busyView cannot be found.
            if (findViewById<FrameLayout>(R.id.busyView) == null) return

            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            val serverEx = this.ex
            if (serverEx != null) {
                showErrorDialog(this@JoinGroupsActivity, serverEx.message ?: "")
                return
            } else {
                // A type 2 group without an access code gets a notice that the request is pending.
                if (groupDetail.groupTypeId == 2 && !groupDetail.hasAccessCode) {
                    val alertDialog = AlertDialog.Builder(this@JoinGroupsActivity).create()
                    alertDialog.setCancelable(false)
                    alertDialog.setTitle(getString(R.string.group_join_request))
                    alertDialog.setMessage(getString(R.string.group_join_pending))
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok)
                    ) { dialog, _ ->
                        dialog.dismiss()
                    }
                    alertDialog.show()
                }

                // Any success reloads the list, so the row picks up its new joined or pending
                // state.
                JoinGroupsListTask().execute()
            }
        }

    }


    /**
     * Loads the joinable groups, shows busyView during the call, and on success replaces both
     * lists and rebuilds the hashtag index.
     */
    private inner class JoinGroupsListTask : AsyncTask<Void?, Void?, Array<GroupDetail>?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        /**
         * A failure yields null with ex set; onPostExecute checks ex first.
         */
        override fun doInBackground(vararg p0: Void?): Array<GroupDetail>? {
            return try {
                AvailableDataModel.getGroupsUserCanJoin()
            } catch (exception: Exception) {
                ex = exception
                null
            }
        }

        override fun onPostExecute(groupsList: Array<GroupDetail>?) {
            if (findViewById<FrameLayout>(R.id.busyView) == null) return

            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            val serverEx = this.ex
            if (serverEx != null) {
                showErrorDialog(this@JoinGroupsActivity, serverEx.message ?: "")
                return
            } else {
                if (groupsList != null) {
                    this@JoinGroupsActivity.originalGroupsList = groupsList.toList()
                    // Shows the full list without reapplying the current search text.
                    this@JoinGroupsActivity.groupsList = originalGroupsList.toMutableList()
                    groupsRecyclerView.adapter?.notifyDataSetChanged()

                    // Cleared first so tags and groups from an older load do not linger. For
                    // groups A ["Hiking"] and B ["hiking", "Chess"], the index becomes "hiking" →
                    // {A, B} and "chess" → {B}.
                    hashtagSearchMap.clear()
                    for (groupDetail in groupsList) {
                        for (hashtag in groupDetail.hashtags) {
                            // Keys are lowercased to match the lowercased search text.
                            var groupsSet = hashtagSearchMap[hashtag.toLowerCase()]
                            if (groupsSet == null) groupsSet = HashSet()
                            groupsSet.add(groupDetail)
                            hashtagSearchMap[hashtag.toLowerCase()] = groupsSet
                        }
                    }
                }
            }
        }
    }


    /**
     * Fetches one group's picture by id, passed as the single argument. On success it redraws the
     * list, and each row then reads its picture state again through getGroupPictureDetail; the
     * returned PictureDetail itself is not used.
     */
    private inner class GroupImagesTask : AsyncTask<Long, Void, PictureDetail?>() {
        private var ex: Exception? = null

        override fun doInBackground(vararg p0: Long?): PictureDetail? {
            return try {
                AvailableDataModel.getGroupPictureDetailFromServer(p0[0] as Long)
            } catch (exception: Exception) {
                ex = exception
                null
            }
        }

        override fun onPreExecute() {
        }

        override fun onPostExecute(pictureDetail: PictureDetail?) {
            // Skips the redraw and the error dialog when the list view is gone.
            if (groupsRecyclerView == null) return

            val serverEx = this.ex
            if (serverEx != null) {
                showErrorDialog(this@JoinGroupsActivity, serverEx.message ?: "")
                return
            } else {
                groupsRecyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }

}
