/*
 * Shows another contact's friends, with two tabs that switch between all friends and mutual
 * friends, and each row opens that friend's profile. The contact id from the intent drives two
 * background tasks that fetch the lists from AvailableDataModel. Each task replaces friendsList on
 * the main thread and refreshes FriendsAdapter, which reads that shared list on every bind. Rows
 * load profile pictures lazily: a row whose picture detail is missing or unloaded starts
 * ProfileImagesTask, and its completion refreshes the whole list. Errors are caught on the worker
 * thread and shown in a dialog afterwards.
 */
package dorbevik.com.available

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout

import dorbevik.com.available.ServerDataModels.AddContactDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.PictureDetail
import dorbevik.com.available.ServerDataModels.PictureStatus
import dorbevik.com.available.Utility.showErrorDialog
import dorbevik.com.available.Utility.fromPictureDetail

class FriendsActivity : AppCompatActivity() {
    /**
     * Backing list for FriendsAdapter. The tasks swap in a new list instead of filling this one,
     * so the adapter has to be notified after each swap.
     */
    private var friendsList: MutableList<AddContactDetail> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friends)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }
        val recyclerView = findViewById<RecyclerView>(R.id.friendsRecyclerView)
        recyclerView.adapter = FriendsAdapter()
        // Defaults to 0 when the caller passes no contact id.
        val contactId = intent.getLongExtra("contactId", 0)
        // This first load matches the ALL tab, which is added first.
        GetAllFriendsTask(contactId).execute()
        findViewById<TabLayout>(R.id.slidingTabs).addTab(findViewById<TabLayout>(R.id.slidingTabs).newTab().setText("ALL"))
        findViewById<TabLayout>(R.id.slidingTabs).addTab(findViewById<TabLayout>(R.id.slidingTabs).newTab().setText("MUTUAL"))
        findViewById<TabLayout>(R.id.slidingTabs).tabGravity = TabLayout.GRAVITY_CENTER

        findViewById<TabLayout>(R.id.slidingTabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                // do nothing
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // do nothing
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Emptying the list and refreshing before the fetch keeps the previous tab's rows
                // from showing while the new list loads.
                friendsList.clear()
                findViewById<RecyclerView>(R.id.friendsRecyclerView).adapter?.notifyDataSetChanged()
                // Tabs are told apart by their label text, so these strings must match the ones
                // given to newTab above.
                if ("MUTUAL" == tab.text.toString()) {
                    GetMutualFriendsTask(contactId).execute()
                } else {
                    GetAllFriendsTask(contactId).execute()
                }
            }

        })
    }

    /**
     * Loads every friend of contactId while the busy overlay is shown.
     */
    private inner class GetAllFriendsTask(var contactId: Long) : AsyncTask<Void?, Void?, MutableList<AddContactDetail>?>() {
        private var ex: Exception? = null
        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        /**
         * Runs off the main thread. Any exception is stored rather than thrown, so onPostExecute
         * can report it on the UI thread.
         */
        override fun doInBackground(vararg params: Void?): MutableList<AddContactDetail>? {
            return try {
                AvailableDataModel.getFriendsAll(contactId).toMutableList()
            } catch (e: Exception) {
                ex = e
                null
            }
        }

        override fun onPostExecute(result: MutableList<AddContactDetail>?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
            // On error the overlay is still hidden, but the current list is left unchanged.
            if (ex != null) {
                showErrorDialog(this@FriendsActivity, ex?.message ?: "")
                return
            }
            // A null result with no error becomes an empty list.
            friendsList = result ?: mutableListOf()
            findViewById<RecyclerView>(R.id.friendsRecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Same flow as GetAllFriendsTask, but fetches only the friends shared with contactId.
     */
    private inner class GetMutualFriendsTask(var contactId: Long) : AsyncTask<Void?, Void?, MutableList<AddContactDetail>?>() {
        private var ex: Exception? = null
        override fun onPreExecute() {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): MutableList<AddContactDetail>? {
            return try {
                AvailableDataModel.getFriendsMutual(contactId).toMutableList()
            } catch (e: Exception) {
                ex = e
                null
            }
        }

        override fun onPostExecute(result: MutableList<AddContactDetail>?) {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.GONE
            if (ex != null) {
                showErrorDialog(this@FriendsActivity, ex?.message ?: "")
                return
            }
            friendsList = result ?: mutableListOf()
            findViewById<RecyclerView>(R.id.friendsRecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Reads friendsList through the enclosing activity on every call, so it always sees the list
     * most recently assigned by a task.
     */
    inner class FriendsAdapter : RecyclerView.Adapter<FriendsAdapter.FriendViewHolder>() {
        override fun getItemCount(): Int {
            return friendsList.size
        }

        override fun onBindViewHolder(holder: FriendViewHolder, position: Int) {
            holder.display(friendsList[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendViewHolder {
            val view = LayoutInflater.from(this@FriendsActivity.baseContext).inflate(R.layout.layout_friend_row, parent, false)
            return FriendViewHolder(view)
        }

        inner class FriendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val rowView = itemView
            fun display(contactDetail: AddContactDetail) {
                // Rows are recycled, so the loading label and initials are reset before the new
                // contact is shown.
                rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.VISIBLE
                rowView.findViewById<TextView>(R.id.userInitialsTV).text = ""
                rowView.findViewById<TextView>(R.id.userFullNameTV).text = "${contactDetail.firstName} ${contactDetail.lastName}"
                rowView.findViewById<TextView>(R.id.userLocationTV).text = contactDetail.location
                val pictureDetail = AvailableDataModel.getProfilePictureDetail(contactDetail.contactUserId)
                // AVAILABLE and NOT_AVAILABLE are both settled states. The loading label is hidden
                // and fromPictureDetail fills the row's image view and initials.
                if (pictureDetail != null &&
                        (pictureDetail.pictureStatus == PictureStatus.AVAILABLE || pictureDetail.pictureStatus == PictureStatus.NOT_AVAILABLE)) {
                    rowView.findViewById<TextView>(R.id.loadingTV).visibility = View.INVISIBLE
                    fromPictureDetail(rowView.findViewById<ImageView>(R.id.userProfileImageView), pictureDetail, rowView.findViewById<TextView>(R.id.userInitialsTV))
                } else if (pictureDetail == null || pictureDetail.pictureStatus == PictureStatus.UNLOADED) {
                    pictureDetail?.pictureStatus = PictureStatus.LOADING
                    ProfileImagesTask().execute(contactDetail.contactUserId)
                }
                // We want the current user to remain non clickable
                if (contactDetail.contactUserId != AvailableDataModel.userId) {
                    rowView.setOnClickListener {
                        // The whole contact is passed as an extra, so AddContactDetail must be
                        // Parcelable or Serializable for putExtra to accept it.
                        val intent = Intent(this@FriendsActivity, ContactProfileActivity::class.java)
                        intent.putExtra("contact", contactDetail)
                        this@FriendsActivity.startActivity(intent)
                    }
                } else {
                    // A recycled row may still hold another contact's listener
                    rowView.setOnClickListener(null)
                }
            }

        }
    }

    /**
     * Fetches one user's picture detail from the server; the user id is the single argument to
     * execute. The returned detail is only checked through the error path, not used directly.
     */
    private inner class ProfileImagesTask : AsyncTask<Long?, Void, PictureDetail?>() {
        private var ex: Exception? = null
        override fun onPreExecute() {}
        override fun doInBackground(vararg params: Long?): PictureDetail? {
            return try {
                // params[0] is the id passed to execute. A null id throws here, and the catch
                // below reports it as an error.
                AvailableDataModel.getProfilePictureDetailFromServer(params[0]!!)
            } catch (e: Exception) {
                ex = e
                null
            }
        }

        override fun onPostExecute(pictureDetail: PictureDetail?) {
            // Skips the update once the activity is closing or closed, or the view is gone.
            if (isFinishing || isDestroyed || this@FriendsActivity.findViewById<RecyclerView>(R.id.friendsRecyclerView) == null) {
                return
            }
            if (ex != null) {
                showErrorDialog(this@FriendsActivity, ex?.message ?: "")
                return
            }
            // Rebinds every row rather than only the one that started the task, so each row calls
            // display again and re-reads its picture detail.
            findViewById<RecyclerView>(R.id.friendsRecyclerView).adapter?.notifyDataSetChanged()
        }

    }
}
