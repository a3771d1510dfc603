/*
 * Shows the pending join requests of the group passed in the launching intent under "group" as a
 * list, with approve and decline buttons on each row. onCreate sets up the RecyclerView and starts
 * GroupPendingMembersListTask, whose result replaces membersList and refreshes the adapter. A tap
 * on approve or decline runs ApproveDeclineTask, which on success sets an OK result with
 * "closeActivity" and reloads the list. Rows without a loaded picture start ProfileImagesTask,
 * which refreshes the list when done. The list and approve/decline tasks show busyView while
 * running, and every task reports failures in an error dialog.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_group_pending_members.*
import kotlinx.android.synthetic.main.layout_group_pending_member_row.view.*
import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.GroupDetail
import dorbevik.com.available.ServerDataModels.GroupMemberDetail
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog

class GroupPendingMembersActivity : AppCompatActivity() {

    /**
     * Starts empty, so the adapter reports zero rows until the first load; it is only ever
     * replaced as a whole, never changed in place.
     */
    private var membersList = listOf<GroupMemberDetail>()
    lateinit var groupDetail: GroupDetail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_pending_members)

        // Must be set before the list task starts and before any row button is tapped, since both
        // read groupId from it.
        groupDetail = intent.getParcelableExtra("group")

        membersRecyclerView.setHasFixedSize(true)
        membersRecyclerView.layoutManager = LinearLayoutManager(this)
        membersRecyclerView.adapter = MembersTableAdapter()

        setupListeners()
        // The group id is the task's single vararg argument, read back as arg0[0].
        GroupPendingMembersListTask().execute(groupDetail.groupId)
    }

    private fun setupListeners() {
        backButton.setOnClickListener {
            finish()
        }
    }

    inner class MembersTableAdapter : RecyclerView.Adapter<MembersTableAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // The row is inflated against the parent but not attached, so the RecyclerView adds it
            // itself while its layout params still come from the parent.
            val v =
                LayoutInflater.from(baseContext).inflate(
                    R.layout.layout_group_pending_member_row,
                    parent,
                    false
                )

            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return membersList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val groupMember = membersList[position]
            holder.setData(groupMember)
        }

        inner class ViewHolder(private val rowView: View) : RecyclerView.ViewHolder(rowView) {


            /**
             * Rows are recycled, so the picture, initials and loading label are reset first, or
             * the previous member's values would stay visible.
             */
            fun setData(groupMember: GroupMemberDetail) {
                rowView.loadingTV.visibility = View.VISIBLE
                rowView.memberImageView.setImageDrawable(null)
                rowView.memberInitialsTV.text = ""
                if (groupMember.contactUserId != AvailableDataModel.userId) {
                    rowView.setOnClickListener {
                        val i = Intent(
                            this@GroupPendingMembersActivity,
                            ContactProfileActivity::class.java
                        )
                        // The !! throws on the click if this member has no jsonObject.
                        i.putExtra("contact", AddContactDetail(groupMember.jsonObject!!))
                        startActivity(i)
                    }
                } else {
                    // The current user's own row opens nothing
                    rowView.setOnClickListener {

                    }
                }
                rowView.memberFullNameTV.text = "${groupMember.firstName} ${groupMember.lastName}"
                rowView.memberOccupationTV.text = groupMember.occupation
                // Each button captures this member's ids at bind time, and each tap starts a new
                // task, so repeated taps send repeated requests.
                rowView.approveBtn.setOnClickListener {
                    ApproveDeclineTask(groupDetail.groupId, groupMember.contactUserId, true).execute()
                }
                rowView.declineBtn.setOnClickListener {
                    ApproveDeclineTask(groupDetail.groupId, groupMember.contactUserId, false).execute()                }

                // Statuses AVAILABLE and NOT_AVAILABLE draw the picture or initials. Null or
                // UNLOADED starts a fetch. A LOADING picture matches neither branch, so the row
                // keeps its loading label and no second fetch starts for it.
                val pictureDetail =
                    AvailableDataModel.getProfilePictureDetail(groupMember.contactUserId)
                if (pictureDetail != null && (pictureDetail.pictureStatus == PictureStatus.AVAILABLE
                            || pictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE)
                ) {
                    rowView.loadingTV.visibility = View.INVISIBLE
                    fromPictureDetail(
                        rowView.memberImageView, pictureDetail,
                        rowView.memberInitialsTV
                    )
                } else if (pictureDetail == null
                    || pictureDetail.pictureStatus == PictureStatus.UNLOADED
                ) {
                    // With a null detail there is nothing to mark, so two rows of the same user
                    // bound before the fetch returns would each start one.
                    pictureDetail?.pictureStatus = PictureStatus.LOADING
                    ProfileImagesTask().execute(groupMember.contactUserId)
                }
            }
        }
    }


    inner class ApproveDeclineTask(
        var groupId: Long,
        var memberContactId: Long,
        var isApproved: Boolean
    ) :
        AsyncTask<Void, Void, Unit>() {
        /**
         * Written on the background thread and read in onPostExecute; non-null means the request
         * failed.
         */
        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg arg0: Void): Unit? {
            try {
                AvailableDataModel.approveDecline(memberContactId, groupId, isApproved)

            } catch (e: Exception) {
                this.ex = e
                return null
            }

            // onPostExecute ignores this value and decides success by ex alone.
            return Unit
        }

        override fun onPostExecute(result: Unit?) {
            // If the view lookup yields null, all UI updates are skipped, including the result and
            // the reload.
            if (busyView == null) {
                return
            }


            busyView.visibility = View.INVISIBLE

            if (ex != null) {
                showErrorDialog(this@GroupPendingMembersActivity, ex?.message ?: "")
                return
            }

            // The OK result with "closeActivity" is set after each successful change, but the
            // activity stays open and reloads the list.
            val intent = Intent()
            intent.putExtra("closeActivity", true)
            setResult(Activity.RESULT_OK, intent)

            // Refetches the pending list so the rows match the server after the change.
            GroupPendingMembersListTask().execute(groupDetail.groupId)
        }
    }

    private inner class GroupPendingMembersListTask :
        AsyncTask<Long, Void, Array<GroupMemberDetail>?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg arg0: Long?): Array<GroupMemberDetail>? {
            try {
                // The !! requires the group id to have been passed to execute.
                return AvailableDataModel.getPendingGroupMembers(arg0[0]!!)
            } catch (e: Exception) {
                this.ex = e
                return null
            }
        }

        override fun onPostExecute(result: Array<GroupMemberDetail>?) {
            if (busyView == null) {
                return
            }

            busyView.visibility = View.INVISIBLE

            if (ex != null) {
                showErrorDialog(this@GroupPendingMembersActivity, ex?.message ?: "")
                return
            }

            // A null result only happens when ex is set, which already returned above.
            result?.let {
                membersList = it.toList()
                membersRecyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }

    private inner class ProfileImagesTask :
        AsyncTask<Long, Void, PictureDetail?>() {
        override fun onPreExecute() {

        }

        private var ex: Exception? = null

        /**
         * Only the user id is passed in, so the returned detail is not linked to a row.
         */
        override fun doInBackground(vararg arg0: Long?): PictureDetail? {

            try {
                return AvailableDataModel.getProfilePictureDetailFromServer(arg0[0]!!)
            } catch (e: Exception) {
                this.ex = e
                return null
            }
        }

        /**
         * The fetched detail is not used directly; the refresh rebinds the rows, which read their
         * pictures again through getProfilePictureDetail.
         */
        override fun onPostExecute(result: PictureDetail?) {
            if (membersRecyclerView == null) {
                return
            }
            if (ex != null) {
                showErrorDialog(this@GroupPendingMembersActivity, ex?.message ?: "")
                return
            }

            // Refreshes every row, not only the one whose picture arrived, and each unloaded row
            // may start its own fetch again.
            membersRecyclerView.adapter?.notifyDataSetChanged()
        }
    }
}
