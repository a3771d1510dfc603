/*
 * Lists groups from AvailableDataModel.getPublicGroups in a RecyclerView and opens group screens
 * from rows, buttons or a pending notification. Each onResume starts GroupsListTask, which shows
 * the busy overlay, loads groups off the main thread, replaces the groupsList field, refreshes the
 * adapter and then calls handleNotifications. GroupsTableAdapter reads groupsList directly, so the
 * field must be replaced before notifyDataSetChanged. Rows whose picture state is unknown start a
 * GroupImagesTask, and when it finishes the whole list is redrawn so each row picks up the new
 * picture state.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.Context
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
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.GroupDetail
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.AutoResetCache
import dorbevik.com.available.Utility.AvailableFragment
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog

class GroupsFragment : AvailableFragment() {
    /**
     * Set in onAttach; used as the Context for intents, the layout manager and row inflation, and
     * for error dialogs.
     */
    private var parentActivity: Activity? = null
    /**
     * Starts empty so the adapter shows no rows before the first load; it is only ever replaced as
     * a whole, in GroupsListTask.onPostExecute.
     */
    private var groupsList = emptyList<GroupDetail>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_groups, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host context is not an Activity.
        parentActivity = context as Activity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.groupsRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.groupsRecyclerView).layoutManager = LinearLayoutManager(parentActivity)
        val groupsAdapter = GroupsTableAdapter()
        requireView().findViewById<RecyclerView>(R.id.groupsRecyclerView).adapter = groupsAdapter

        requireView().findViewById<ImageButton>(R.id.createGroupButton).setOnClickListener {
            val intent = Intent(parentActivity, CreateGroupActivity::class.java)
            startActivity(intent)
        }

        // The join and find buttons both open JoinGroupsActivity.
        requireView().findViewById<Button>(R.id.joinButton).setOnClickListener {
            val intent = Intent(parentActivity, JoinGroupsActivity::class.java)
            startActivity(intent)
        }

        requireView().findViewById<Button>(R.id.findGroupsButton).setOnClickListener {
            val intent = Intent(parentActivity, JoinGroupsActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Reloads on every resume, so returning from another screen such as CreateGroupActivity shows
     * a freshly fetched list.
     */
    override fun onResume() {
        super.onResume()
        GroupsListTask().execute()
    }

    /**
     * Runs after each load that did not throw. Both cache entries must be present with the
     * expected types, Long and String, or nothing opens. The type group_membership_approved opens
     * the profile with pending members hidden; any other type opens it with pending members shown.
     * Nothing opens when the id does not match exactly one loaded group.
     */
    private fun handleNotifications() {
        val notificationGroupId = AutoResetCache.get("GroupId") as? Long
        if (notificationGroupId == null)
            return
        val notificationType = AutoResetCache.get("NotificationType") as? String
        if (notificationType == null)
            return

        if (notificationType == "group_membership_approved") {
            val selectedGroupDetail = getSelectedGroupDetail(notificationGroupId)
            if (selectedGroupDetail != null) {
                val intent = Intent(activity, GroupProfileActivity::class.java)
                intent.putExtra("group", selectedGroupDetail)
                intent.putExtra("showPendingMembersOnOpen", false)
                startActivity(intent)
            }
            return
        }

        val selectedGroupDetail = getSelectedGroupDetail(notificationGroupId)
        if (selectedGroupDetail != null) {
            val intent = Intent(activity, GroupProfileActivity::class.java)
            intent.putExtra("group", selectedGroupDetail)
            intent.putExtra("showPendingMembersOnOpen", true)
            startActivity(intent)
        }
    }

    /**
     * Returns the group only when exactly one loaded group has the id; for example ids [5, 7, 7]
     * give null for 7 (two matches) and for 9 (no match).
     */
    private fun getSelectedGroupDetail(forGroupId: Long): GroupDetail? {
        val filteredGroupsList = groupsList.filter {
            it.groupId == forGroupId
        }
        if (filteredGroupsList.size == 1)
            return filteredGroupsList.first()
        return null
    }

    private inner class GroupsListTask : AsyncTask<Void, Void, Array<GroupDetail>?>() {
        /**
         * Set in doInBackground when the fetch throws; onPostExecute checks it before using the
         * result.
         */
        private var ex: Exception? = null

        override fun onPreExecute() {
            requireView().findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Array<GroupDetail>? {
            var groups:Array<GroupDetail>? = null

            try {
                groups = AvailableDataModel.getPublicGroups()
            } catch (e: Exception) {
                ex = e
            }

            return groups
        }

        /**
         * The parameter shadows the fragment's groupsList field, hence the this@GroupsFragment
         * qualifier when storing it.
         */
        override fun onPostExecute(groupsList: Array<GroupDetail>?) {
            // Leaves early if the fragment's view is gone by the time the load finishes, since
            // every step below needs it.
            view?.findViewById<FrameLayout>(R.id.busyView) ?: return
            requireView().findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE
            // On failure the error is shown and handleNotifications is skipped; an empty message
            // is used when the exception has none.
            if (ex != null) {
                parentActivity?.showErrorDialog(ex?.message ?: "")
                return
            }

            // A null result without an exception keeps the previous list but still runs
            // handleNotifications against it.
            if (groupsList != null) {
                this@GroupsFragment.groupsList = groupsList.toList()
                requireView().findViewById<RecyclerView>(R.id.groupsRecyclerView).adapter?.notifyDataSetChanged()
                // The empty-state layout is shown only when the server returned zero groups.
                requireView().findViewById<LinearLayout>(R.id.emptyDataLinearLayout).visibility = if (groupsList.count() == 0) View.VISIBLE else View.INVISIBLE
            }
            handleNotifications()
        }
    }

    /**
     * Binds rows straight from the fragment's groupsList, so the row count follows whatever list
     * was stored last.
     */
    inner class GroupsTableAdapter() : RecyclerView.Adapter<GroupsTableAdapter.ViewHolder>() {

        override fun getItemCount(): Int {
            return groupsList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.setData(groupsList[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parentActivity)
                .inflate(R.layout.layout_group_row, parent, false)
            return ViewHolder(view)
        }

        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private val rowView = itemView

            /**
             * Views are recycled, so the loading label and initials text are reset before this
             * group's data and picture are applied.
             */
            fun setData(groupDetail: GroupDetail) {
                rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.VISIBLE
                rowView.findViewById<TextView>(R.id.groupInitialsTV).text = ""
                rowView.setOnClickListener {
                    val intent = Intent(activity, GroupProfileActivity::class.java)
                    intent.putExtra("group", groupDetail)
                    startActivity(intent)
                }
                rowView.findViewById<Button>(R.id.joinBtn).visibility = View.INVISIBLE
                // The admin label shows only when isAdmin is true; the lock icon shows only when
                // groupTypeId is 2.
                rowView.findViewById<TextView>(R.id.adminTV).visibility = if (groupDetail.isAdmin == true) View.VISIBLE else View.INVISIBLE
                rowView.findViewById<TextView>(R.id.groupFullNameTV).text = groupDetail.name
                rowView.findViewById<ImageView>(R.id.lockImageView).visibility = if (groupDetail.groupTypeId == 2) View.VISIBLE else View.INVISIBLE

                // Picture handling follows the cached state: AVAILABLE or NOT_AVAILABLE is drawn
                // through fromPictureDetail with the initials view passed along, null or UNLOADED
                // starts a fetch, and LOADING matches neither branch, so the loading label stays
                // visible until a later rebind.
                val groupPictureDetail = AvailableDataModel.getGroupPictureDetail(groupDetail.groupId)
                if (groupPictureDetail != null && (groupPictureDetail.pictureStatus == PictureStatus.AVAILABLE || groupPictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE)) {
                    rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.INVISIBLE
                    val groupImageView = rowView.findViewById<ImageView>(R.id.groupImageView)
                    groupImageView.fromPictureDetail(groupPictureDetail, rowView.findViewById(R.id.groupInitialsTV))
                } else if (groupPictureDetail == null || groupPictureDetail.pictureStatus == PictureStatus.UNLOADED) {
                    // Marking LOADING before starting the task means that rebinding this row while
                    // the fetch runs falls into no branch and does not start another task for it.
                    groupPictureDetail?.pictureStatus = PictureStatus.LOADING
                    GroupImagesTask().execute(groupDetail.groupId)
                }
            }
        }
    }

    private inner class GroupImagesTask : AsyncTask<Long, Void, PictureDetail?>() {
        /**
         * Holds any exception from the fetch for onPostExecute.
         */
        private var ex: Exception? = null

        override fun onPreExecute() {
        }

        /**
         * Uses only the first argument as the group id; a null id throws inside the try, so it is
         * reported like any fetch failure.
         */
        override fun doInBackground(vararg params: Long?): PictureDetail? {
            var pictureDetail: PictureDetail? = null
            try {
                pictureDetail = AvailableDataModel.getGroupPictureDetailFromServer(params[0]!!)
            } catch (e: Exception) {
                ex = e
            }

            return pictureDetail
        }

        /**
         * The returned detail is not read here; redrawing every row makes each one call
         * getGroupPictureDetail again and pick up the new state. Exits early if the fragment's
         * view is gone.
         */
        override fun onPostExecute(pictureDetail: PictureDetail?) {
            var view = this@GroupsFragment.view?.findViewById<RecyclerView>(R.id.groupsRecyclerView) ?: return
            if (ex != null) {
                parentActivity?.showErrorDialog(ex?.message ?: "")
                return
            }

            view.adapter?.notifyDataSetChanged()
        }
    }
}
