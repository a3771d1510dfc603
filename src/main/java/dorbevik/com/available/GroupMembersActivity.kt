/*
 * Shows the members of one group, filters them as the user types names or hashtags, and lets a
 * group admin ban or unban members or open the add-members screen. onCreate reads the group from
 * the intent, wires the list, search box and buttons, then starts a background load. When the load
 * finishes, the full list is kept in originalMembersList, the rows shown are kept in membersList,
 * and a hashtag index is built. Searches rebuild membersList from the full list and the index.
 * Each row binds from membersList and starts a picture fetch when the member's picture has not
 * been loaded.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_group_members.*
import kotlinx.android.synthetic.main.layout_group_member_row.view.*
import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.GroupDetail
import dorbevik.com.available.ServerDataModels.GroupMemberDetail
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog

class GroupMembersActivity : AppCompatActivity() {
    lateinit var groupDetail: GroupDetail
    /**
     * onActivityResult checks for this code so that only a result from the add-members screen can
     * close this screen.
     */
    private val REQUEST_CODE_ADD_MEMBERS_ACTIVITY = 725
    /**
     * Full member list as loaded; searches read it but never change it. It is empty until the load
     * finishes, so any search before then shows no rows.
     */
    private var originalMembersList = listOf<GroupMemberDetail>()
    /**
     * Maps a lowercased hashtag to the members carrying it. A search word is looked up exactly as
     * typed, including its leading '#', so only stored tags that themselves begin with '#' can
     * ever match.
     */
    private var hashtagSearchMap = mutableMapOf<String, HashSet<GroupMemberDetail>>()

    /**
     * The adapter reads rows from here by index, so every reassignment is followed by
     * notifyDataSetChanged.
     */
    private var membersList = mutableListOf<GroupMemberDetail>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_members)

        // The caller must put a GroupDetail under "group"; if it is missing, the cast fails and
        // onCreate throws.
        groupDetail = this.intent.getParcelableExtra("group") as GroupDetail

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        membersRecyclerView.setHasFixedSize(true)

        // use a linear layout manager
        membersRecyclerView.layoutManager = LinearLayoutManager(this)

        // specify an adapter
        membersRecyclerView.adapter = MembersTableAdapter()

        // The search runs again after every edit, so the list always matches the current text.
        searchText.addTextChangedListener(object:TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                doSearch()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // isAdmin is nullable, and null is treated the same as false.
        addButton.visibility = if (groupDetail.isAdmin == true) View.VISIBLE else View.GONE

        backButton.setOnClickListener {
            finish()
        }

        addButton.setOnClickListener {
            val intent = Intent(this, AddGroupMembersActivity::class.java)
            intent.putExtra("group", groupDetail)
            startActivityForResult(intent, this.REQUEST_CODE_ADD_MEMBERS_ACTIVITY)
        }


        // The adapter is already attached at this point, so the list starts empty and fills in
        // when the task posts its result.
        GroupMembersListTask().execute(groupDetail.groupId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful add closes this screen. It passes RESULT_OK with closeActivity set on
        // to its own caller.
        if (requestCode == this.REQUEST_CODE_ADD_MEMBERS_ACTIVITY && resultCode == Activity.RESULT_OK ) {
            val intent = Intent()
            intent.putExtra("closeActivity", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Every space-separated word widens the result, so the words are joined by OR. For example,
     * "ann #chef" gives everyone in the "#chef" set plus everyone whose lowercased full name
     * contains "ann", for instance "Joanne Smith".
     */
    fun doSearch() {
        var searchStr = searchText.editableText.toString()
        searchStr = searchStr.toLowerCase().trim()
        // Text that is empty, or only spaces, restores the full list.
        if (TextUtils.isEmpty(searchStr)) {
            membersList = originalMembersList.toMutableList()
            membersRecyclerView.adapter?.notifyDataSetChanged()
            return
        }

        // words starting with '#' match hashtags, other words match member names
        var groupMembers = mutableListOf<GroupMemberDetail>()
        // Hashtag hits go straight into membersList, while name hits are collected in groupMembers
        // and appended after the loop.
        membersList = mutableListOf<GroupMemberDetail>()
        // Empty words, for example from two spaces in a row, are skipped; they would match every name.
        for (word in searchStr.split(" ").filter { it.isNotEmpty() }) {
            if (word.startsWith("#")) {
                hashtagSearchMap[word]?.let {
                    membersList.addAll(it.toList())
                }
                continue
            }
            val nameMatches = originalMembersList.filter {
                val fullName = "${it.firstName} ${it.lastName}".toLowerCase()
                fullName.contains(word)
            }
            groupMembers.addAll(nameMatches)
        }
        membersList.addAll(groupMembers)
        // Converting to a HashSet drops repeats, such as a member matched by two words, but it
        // also loses the order. That is why the list is sorted afterwards.
        membersList = membersList.toHashSet().toMutableList()
        if (membersList.size > 1) {
            // The sort key keeps the original case, so uppercase names sort before lowercase ones.
            membersList.sortBy {
                "${it.firstName} ${it.lastName}"
            }
        }

        membersRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Fetches one contact's picture detail in the background. The result is not used here; on
     * success the list is refreshed so rows rebind and read the picture again through
     * getProfilePictureDetail.
     */
    private inner class ProfileImagesTask: AsyncTask<Long, Void, PictureDetail?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Long?): PictureDetail? {
            try {
                return AvailableDataModel.getProfilePictureDetailFromServer(params[0]!!)
            } catch (e: Exception) {
                ex = e
            }

            return null
        }

        override fun onPostExecute(result: PictureDetail?) {
            // If the view lookup gives null, nothing is updated.
            if (membersRecyclerView == null) {
                return
            }
            if (ex != null) {
                showErrorDialog(this@GroupMembersActivity, ex!!.message ?: "")
                return
            }
            membersRecyclerView.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Loads the group's members by group id on a background thread. The results are applied on the
     * UI thread in onPostExecute.
     */
    private inner class GroupMembersListTask: AsyncTask<Long, Void, Array<GroupMemberDetail>?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Long?): Array<GroupMemberDetail>? {
            try {
                return AvailableDataModel.getGroupMembers(params[0]!!)
            } catch (e: Exception) {
                ex = e
            }

            return null
        }

        override fun onPostExecute(result: Array<GroupMemberDetail>?) {
            if (busyView == null) {
                return
            }
            busyView.visibility = View.INVISIBLE

            if (ex != null) {
                showErrorDialog(this@GroupMembersActivity, ex!!.message ?: "")
                return
            }
            if (result != null) {
                // Both lists are replaced together, so a search typed during the load is discarded
                // until the user edits the text again.
                originalMembersList = result.toList()
                membersList = originalMembersList.toMutableList()
                membersRecyclerView.adapter?.notifyDataSetChanged()
                for (groupMember in result) {
                    // Occupation and skill-set hashtags share one index. Case variants such as
                    // "Chef" and "chef" fold into the same key and the same set.
                    groupMember.occupationHashtags?.let {
                        for (ht in it) {
                            val htSet = hashtagSearchMap[ht.toLowerCase()] ?: HashSet()
                            htSet.add(groupMember)
                            hashtagSearchMap[ht.toLowerCase()] = htSet
                        }
                    }
                    groupMember.skillsetsHashtags?.let {
                        for (ht in it) {
                            val htSet = hashtagSearchMap[ht.toLowerCase()] ?: HashSet()
                            htSet.add(groupMember)
                            hashtagSearchMap[ht.toLowerCase()] = htSet
                        }
                    }
                }
            }
        }
    }

    /**
     * isBanned is the new state the server should store; the row has already flipped the member's
     * local flag to it.
     */
    inner class BanUnbanTask(var groupId: Long, var memberContactId: Long, var isBanned: Boolean):
        AsyncTask<Void, Void, Unit?>() {

        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Unit? {
            try {
                AvailableDataModel.banUnban(memberContactId, groupId, isBanned)
                return Unit
            } catch (e: Exception) {
                ex = e
            }

            return null
        }

        override fun onPostExecute(result: Unit?) {
            if (busyView == null) {
                return
            }

            busyView.visibility = View.INVISIBLE
            if (ex != null) {
                // The server kept the old state, so the member's flag is flipped back
                originalMembersList.find { it.contactUserId == memberContactId }?.isBanned = !isBanned
                showErrorDialog(this@GroupMembersActivity, ex!!.message ?: "")
                return
            }

            // setResult only records the result; the caller receives it once this screen finishes,
            // for example through the back button.
            membersRecyclerView.adapter?.notifyDataSetChanged()

            // ban done, tell the caller to close
            val intent = Intent()
            intent.putExtra("closeActivity", true)
            setResult(Activity.RESULT_OK, intent)
    }
}

    /**
     * Binds rows from membersList, so it shows whatever the last search or load left there.
     */
    inner class MembersTableAdapter : RecyclerView.Adapter<MembersTableAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return membersList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.setData(membersList[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // create a new view
            val rowView = LayoutInflater.from(baseContext)
                .inflate(R.layout.layout_group_member_row, parent, false)

            return ViewHolder(rowView)
        }

        inner class ViewHolder(private val rowView: View): RecyclerView.ViewHolder(rowView) {

            /**
             * Rows are recycled, so every field, listener and visibility is set again on each
             * bind. The loading label is shown first and hidden only once the picture state is
             * final.
             */
            fun setData(groupMember: GroupMemberDetail) {
                rowView.loadingTV.visibility = View.VISIBLE
                rowView.memberInitialsTV.text = ""
                // Tapping another member opens their profile. The user's own row gets an empty
                // listener, so a recycled row does not keep another member's click action.
                if (groupMember.contactUserId != AvailableDataModel.userId) {
                    rowView.setOnClickListener {
                        val intent = Intent(this@GroupMembersActivity, ContactProfileActivity::class.java)
                        intent.putExtra("contact", AddContactDetail(groupMember.jsonObject!!))
                        startActivity(intent)
                    }
                } else {
                    rowView.setOnClickListener { }
                }

                // groupMember is captured from this bind, so a tap always acts on the member
                // currently shown in the row.
                rowView.banUnbanBtn.setOnClickListener {
                    // The local flag is flipped first, so the request carries the new state and
                    // the button label follows it on the next bind; a failed call flips it back.
                    groupMember.isBanned = !groupMember.isBanned
                    BanUnbanTask(
                        groupId = groupDetail.groupId,
                        memberContactId = groupMember.contactUserId,
                        isBanned = groupMember.isBanned).execute()
                }
                rowView.banUnbanBtn.visibility = View.VISIBLE
                rowView.adminTV.visibility =
                    if (groupMember.isAdmin) View.VISIBLE else View.INVISIBLE
                rowView.memberFullNameTV.text = "${groupMember.firstName} ${groupMember.lastName}"
                // The button shows only for group admins, and never on the user's own row.
                val canBanUnban = groupDetail.isAdmin ?: false
                rowView.banUnbanBtn.apply {
                    visibility = if (canBanUnban
                         && groupMember.contactUserId != AvailableDataModel.userId)
                                    View.VISIBLE
                                else View.INVISIBLE
                }

                rowView.banUnbanBtn.text = if (groupMember.isBanned)
                    getString(R.string.unban_btn_text)
                else
                    getString(R.string.ban_btn_text)

                // AVAILABLE or NOT_AVAILABLE draws the picture or initials. A null detail or
                // UNLOADED starts a fetch. LOADING leaves the loading label visible.
                var pictureDetail = AvailableDataModel.getProfilePictureDetail(groupMember.contactUserId)
                if (pictureDetail != null
                    && (pictureDetail.pictureStatus == PictureStatus.AVAILABLE
                            || pictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE)) {
                    rowView.loadingTV.visibility = View.INVISIBLE
                    rowView.memberImageView.fromPictureDetail(pictureDetail, rowView.memberInitialsTV)
                } else if (pictureDetail == null || pictureDetail.pictureStatus == PictureStatus.UNLOADED) {
                    // Marking the picture as LOADING stops later binds from starting another fetch
                    // for the same member. A null detail cannot be marked, so each bind starts a
                    // new fetch for it.
                    pictureDetail?.pictureStatus = PictureStatus.LOADING
                    ProfileImagesTask().execute(groupMember.contactUserId)
                }
            }
        }
    }

}
