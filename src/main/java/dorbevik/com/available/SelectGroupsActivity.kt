/*
 * Shows a searchable list of public groups under a fixed "Your Circle" row and returns the user's
 * choices to the calling screen. Each resume runs GroupsListTask in the background, which fills
 * originalGroupsList, groupsMap and the hashtag index. doSearch narrows that list into groupsList,
 * and GroupsTableAdapter draws it. Row clicks toggle yourCircleSelected or ids in
 * selectedGroupsSet, and selectButton packs both into the result Intent. Rows whose picture is not
 * yet known start a GroupImagesTask, which redraws the whole list when it finishes.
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
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.activity_select_groups.*

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.GroupDetail
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.fromPictureDetail
import dorbevik.com.available.Utility.showErrorDialog

class SelectGroupsActivity : AppCompatActivity() {

    /**
     * The full list from the last successful fetch, copied back into groupsList whenever the
     * search box is empty.
     */
    private var originalGroupsList: List<GroupDetail> = listOf()
    /**
     * What the adapter shows: adapter position p (for p of 1 or more) draws groupsList[p - 1],
     * because position 0 is the Your Circle row.
     */
    private var groupsList: MutableList<GroupDetail> = mutableListOf()
    /**
     * Keys are lowercased hashtags as they arrive from the server. doSearch looks up whole words
     * that start with "#", so a key only matches if it is stored with the "#" too.
     */
    private var hashtagSearchMap = mutableMapOf<String, HashSet<GroupDetail>>()
    /**
     * Ids of the checked groups; doSearch empties it on every edit of the search text.
     */
    var selectedGroupsSet : MutableSet<Long> = mutableSetOf()
    /**
     * Maps group ids to groups so getSelectedGroupNames can turn ids into names.
     */
    private var groupsMap = mutableMapOf<Long?, GroupDetail>()
    var yourCircleSelected = true

    /**
     * Ids missing from groupsMap give empty names. Example: circle selected and ids naming "A" and
     * "B" gives "Your Circle, A, B"; circle selected with no groups gives "Your Circle, " with the
     * trailing separator.
     */
    private fun getSelectedGroupNames(): String {
        val selectedGroupNames = selectedGroupsSet.map { groupsMap[it]?.name ?: "" }
        val yourCircleNamesStr = if (yourCircleSelected) "Your Circle, " else ""
        return "${yourCircleNamesStr}${selectedGroupNames.joinToString(", ")}"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_groups)
        // If no extras are passed, the screen starts with the circle selected and no groups.
        yourCircleSelected = intent.getBooleanExtra("yourCircleSelected", true)
        val selectedGroupIds = intent.getLongArrayExtra("selectedGroupIds")

        if (selectedGroupIds != null) {
            // The caller's ids replace the empty set; this only works if they arrive before the
            // first doSearch, which clears the set.
            selectedGroupsSet = selectedGroupIds.toMutableSet()
        }

        groupsRecyclerView.setHasFixedSize(true)
        groupsRecyclerView.layoutManager = LinearLayoutManager(this)
        groupsRecyclerView.adapter = GroupsTableAdapter()

        // Every edit reruns the whole search through afterTextChanged.
        searchText.addTextChangedListener(object:TextWatcher{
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

        // The result uses the same extra keys that onCreate reads, so a caller can pass the result
        // back in unchanged next time.
        selectButton.setOnClickListener {
            val resultData = Intent()
            resultData.putExtra("yourCircleSelected", yourCircleSelected)
            resultData.putExtra("selectedGroupIds", selectedGroupsSet.toLongArray())
            resultData.putExtra("selectedGroupNames", getSelectedGroupNames())
            setResult(Activity.RESULT_OK, resultData)
            finish()
        }
    }

    private fun setSelectedGroupNames(value: String) {
    }

    fun doSearch() {
        // Clearing here drops any picks made before typing, which is why the button state falls
        // back to the circle flag alone.
        selectedGroupsSet.clear()
        selectButton.isEnabled = yourCircleSelected
        val q = searchText.editableText.toString().toLowerCase().trim()

        // An empty query restores the full list instead of filtering.
        if (TextUtils.isEmpty(q)) {
            groupsList = originalGroupsList.toMutableList()
            groupsRecyclerView.adapter?.notifyDataSetChanged()
            return
        }

        val partialResults = mutableListOf<GroupDetail>()
        groupsList = mutableListOf()

        // Words starting with "#" are exact lookups in hashtagSearchMap; other words match any
        // name containing them. Example: "#run club" gives groups tagged "#run" plus groups whose
        // name contains "club".
        for (word in q.split(" ")) {
            if (word.startsWith("#")) {
                var list = hashtagSearchMap[word]
                if (list != null) {
                    groupsList.addAll(list)
                }
            } else {
                partialResults.addAll(originalGroupsList.filter{ it.name.toLowerCase().contains(word) })
            }
        }

        groupsList.addAll(partialResults)
        // Going through a hash set removes groups found by more than one word, but it loses the
        // order, so the list is sorted by name afterwards.
        groupsList = groupsList.toHashSet().toMutableList()
        if (groupsList.size > 1)
            groupsList.sortBy {it.name}
        groupsRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * The group list is fetched again on every resume, not only on first creation.
     */
    override fun onResume() {
        super.onResume()
        GroupsListTask().execute()
    }

    inner class GroupsTableAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // The extra item is the Your Circle row at position 0.
            return groupsList.count() + 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder.itemViewType == 0)
                (holder as YourCircleViewHolder).display()
            else
                (holder as GroupsViewHolder).setData(position, groupsList[position - 1])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                val itemView = LayoutInflater.from(baseContext).inflate(R.layout.layout_group_your_circle_row, parent, false)
                YourCircleViewHolder(itemView)
            } else {
                val itemView = LayoutInflater.from(baseContext).inflate(R.layout.layout_select_group_row, parent, false)
                GroupsViewHolder(itemView)
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) 0 else 1
        }

        inner class YourCircleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val rowView = itemView

            /**
             * Binding also refreshes the activity's select button, so notifying row 0 after a
             * toggle updates both the check mark and the button.
             */
            fun display() {
                rowView.findViewById<ImageView>(R.id.checkMarkImageView).visibility = if (yourCircleSelected) View.VISIBLE else View.INVISIBLE
                findViewById<Button>(R.id.selectButton).isEnabled = selectedGroupsSet.isNotEmpty() || yourCircleSelected

                rowView.setOnClickListener {
                    yourCircleSelected = !yourCircleSelected
                    groupsRecyclerView.adapter?.notifyItemChanged(0)
                }
            }
        }

        inner class GroupsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val rowView = itemView

            /**
             * position is captured by the click listeners, and they notify that same position to
             * redraw the toggled row.
             */
            fun setData(position: Int, groupDetail: GroupDetail) {
                // Starts in the loading state and resets the initials, because recycled rows may
                // still hold another group's picture state.
                rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.VISIBLE
                rowView.findViewById<TextView>(R.id.groupInitialsTV).text = ""

                // The click listener is chosen by the current state on every bind, so each click
                // adds or removes the id and then rebinds the row to swap its listener.
                if (selectedGroupsSet.contains(groupDetail.groupId)) {
                    rowView.findViewById<ImageView>(R.id.checkMarkImageView).visibility = View.VISIBLE

                    rowView.setOnClickListener { _ ->
                        selectedGroupsSet.remove(groupDetail.groupId)

                        findViewById<Button>(R.id.selectButton).isEnabled = selectedGroupsSet.isNotEmpty() || yourCircleSelected

                        groupsRecyclerView.adapter?.notifyItemChanged(position)
                    }
                } else {
                    rowView.findViewById<ImageView>(R.id.checkMarkImageView).visibility = View.INVISIBLE

                    rowView.setOnClickListener { _ ->
                        selectedGroupsSet.add(groupDetail.groupId)

                        findViewById<Button>(R.id.selectButton).isEnabled = selectedGroupsSet.isNotEmpty() || yourCircleSelected

                        groupsRecyclerView.adapter?.notifyItemChanged(position)
                    }
                }

                rowView.findViewById<TextView>(R.id.groupFullNameTV).text = groupDetail.name

                // get picture
                val groupPictureDetail = AvailableDataModel.getGroupPictureDetail(groupDetail.groupId)

                // AVAILABLE or NOT_AVAILABLE draws the picture or the initials. Null or UNLOADED
                // starts a fetch. LOADING leaves the loading text showing.
                if (groupPictureDetail != null && (
                            groupPictureDetail.pictureStatus == PictureStatus.AVAILABLE
                        || groupPictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE)) {
                    rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.INVISIBLE
                    fromPictureDetail(
                        rowView.findViewById(R.id.groupImageView),
                        groupPictureDetail,
                        rowView.findViewById(R.id.groupInitialsTV)
                    )
                } else if (groupPictureDetail == null
                            || groupPictureDetail.pictureStatus == PictureStatus.UNLOADED) {

                    // Marking the detail LOADING keeps later binds of the same group from starting
                    // another fetch; a null detail has nothing to mark.
                    groupPictureDetail?.pictureStatus = PictureStatus.LOADING
                    GroupImagesTask().execute(groupDetail.groupId)
                }
            }
        }

    }

    /**
     * Loads the public groups off the main thread, showing busyView while it runs.
     */
    private inner class GroupsListTask : AsyncTask<Void, Void, Array<GroupDetail>?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
            busyView.visibility = View.VISIBLE
        }

        /**
         * An exception is stored in ex rather than thrown, so onPostExecute can report it on the
         * main thread.
         */
        override fun doInBackground(vararg params: Void?): Array<GroupDetail>? {
            try {
                return AvailableDataModel.getPublicGroups()
            } catch (e: Exception) {
                ex = e
            }
            return null
        }

        override fun onPostExecute(groupsList: Array<GroupDetail>?) {
            // Skips all view work when the busyView lookup returns null.
            if (busyView == null)
                return

            busyView.visibility = View.INVISIBLE

            if (ex != null) {
                showErrorDialog(this@SelectGroupsActivity, ex?.message?:"")
                return
            }

            if (groupsList != null) {
                // The parameter shadows the activity field, so the field is qualified with the
                // activity name.
                originalGroupsList = groupsList.toList()
                this@SelectGroupsActivity.groupsList = originalGroupsList.toMutableList()
                groupsRecyclerView.adapter?.notifyDataSetChanged()

                // Hashtags are lowercased to match doSearch's lowercased query. Neither map is
                // cleared first, so entries from earlier resumes stay.
                for (groupDetail in groupsList) {
                    for (hashTag in groupDetail.hashtags) {
                        val searchSet = hashtagSearchMap[hashTag.toLowerCase()]?: hashSetOf()
                        searchSet.add(groupDetail)
                        hashtagSearchMap[hashTag.toLowerCase()] = searchSet
                    }

                    groupsMap[groupDetail.groupId] = groupDetail
                }
            }
        }
    }

    /**
     * Fetches the picture detail for the single group id passed to execute.
     */
    private inner class GroupImagesTask : AsyncTask<Long, Void, PictureDetail?>() {
        private var ex: Exception? = null

        override fun onPreExecute() {
        }

        /**
         * Only params[0] is used; a null id throws inside the try and is reported as an error.
         */
        override fun doInBackground(vararg params: Long?): PictureDetail? {
            return try {
                AvailableDataModel.getGroupPictureDetailFromServer(params[0]!!)
            } catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        override fun onPostExecute(pictureDetail: PictureDetail?) {
            // Skips the redraw when the recycler view lookup returns null.
            if (groupsRecyclerView == null)
                return

            // The returned PictureDetail is not used here. The rows see the new picture when the
            // redraw calls getGroupPictureDetail again.
            if (ex != null) {
                showErrorDialog(this@SelectGroupsActivity, ex?.message?:"")
                return
            }

            // we loaded a group's image so redraw here
            groupsRecyclerView.adapter?.notifyDataSetChanged()
        }
    }
}
