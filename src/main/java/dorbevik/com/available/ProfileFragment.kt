/*
 * Shows a user profile screen and sends its buttons to other screens. Each time the fragment
 * resumes, it starts two background tasks. One fetches picture data and fills a circular image, or
 * a plain circle with initials. The other fills the text fields, hashtag views, button labels and
 * rating, and stores the resume link that the resume button later opens. Each task keeps any
 * exception from its background step in its own field and shows it in an error dialog instead of a
 * result. The activity captured in onAttach is used for intents, dialogs and tab switching.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.AsyncTask
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.greenfrvr.hashtagview.HashtagView

import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.ServerDataModels.UserDetail
import dorbevik.com.available.Utility.AvailableFragment
import dorbevik.com.available.Utility.showErrorDialog

class ProfileFragment : AvailableFragment(), View.OnClickListener {

    /**
     * Set in onAttach. The friends branch of onClick casts it to MainBottomNavigationActivity, so
     * that click only works inside that host.
     */
    private var parentActivity: Activity? = null
    /**
     * Null until UserDetailTask delivers details. It is then passed as the "url" extra when the
     * resume button is clicked.
     */
    private var resumeUrl: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The cast throws ClassCastException if the fragment is attached to a context that is not
        // an Activity.
        this.parentActivity = context as Activity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment is the single listener for all five buttons; onClick tells them apart by
        // comparing views.
        requireView().findViewById<ImageButton>(R.id.settingsBtn).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.editProfileBtn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.friendsBtn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.resumeBtn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.historyBtn).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the edit or settings screens reloads both the
        // picture and the details. The two tasks are independent and may finish in either order.
        ProfilePictureTask().execute()
        UserDetailTask().execute()
    }

    /**
     * Handle the click of a "profile page" button
     * @param view A "profile page" button
     */
    override fun onClick(view: View) {
        // Each branch looks the button up again and compares it with the clicked view by
        // reference. A view that matches no branch is ignored.
        if (view == requireView().findViewById<ImageButton>(R.id.settingsBtn)) {
            startActivity(Intent(parentActivity, SettingsActivity::class.java))
        } else if (view == requireView().findViewById<ImageButton>(R.id.editProfileBtn)) {
            startActivity(Intent(parentActivity, EditProfileActivity::class.java))
        } else if (view == requireView().findViewById<Button>(R.id.friendsBtn)) {
            (parentActivity as MainBottomNavigationActivity).goto(1)
        } else if (view == requireView().findViewById<Button>(R.id.resumeBtn)) {
            // WebBrowserActivity receives a fixed title and whatever resume link was last loaded,
            // which may still be null.
            val webIntent = Intent(parentActivity, WebBrowserActivity::class.java)
            webIntent.putExtra("title", "RESUME")
            webIntent.putExtra("url", this.resumeUrl)
            startActivity(webIntent)
        } else if (view == requireView().findViewById<Button>(R.id.historyBtn)) {
            startActivity(Intent(parentActivity, UserJobHistoryActivity::class.java))
        }
    }

    /**
     * Async task to download the user profile picture data
     * and then build image resource
     * @return The Base64 picture data and the user initials (either may be null)
     */
    private inner class ProfilePictureTask : AsyncTask<Void, Void, Pair<String?, String?>?>() {

        /**
         * Written on the background thread and read in onPostExecute on the main thread. A
         * non-null value means the result should be ignored.
         */
        private var ex: Exception? = null

        override fun doInBackground(vararg params: Void): Pair<String?, String?>? {
            return try {
                AvailableDataModel.getProfilePictureData()
            } catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        /**
         * Nothing is shown while the picture loads; only the details task raises the busy overlay.
         */
        override fun onPreExecute() {

        }

        override fun onPostExecute(pictureData: Pair<String?, String?>?) {
            // Returns early once the fragment's view is gone or lacks the image view. Later steps
            // look it up again without checking.
            if (view?.findViewById<ImageView>(R.id.userImageView) == null) {
                return
            }

            // Checked after the view test, so a failure that arrives after the view is gone shows
            // no dialog.
            if (this.ex != null) {
                // Error occurred
                parentActivity?.let { activity ->
                    showErrorDialog(activity, ex?.message ?: "")
                }
                return
            }

            // A picture takes precedence over initials. If the pair or both of its values are
            // null, the image view and initials keep whatever they already show.
            if (pictureData?.first != null) {
                // The first value is Base64 text; it is decoded to raw bytes and then to a bitmap.
                val buffer = Base64.decode(pictureData.first, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.size)

                val bitmapImage = RoundedBitmapDrawableFactory.create(resources, bitmap)
                bitmapImage.isCircular = true

                requireView().findViewById<ImageView>(R.id.userImageView).setImageDrawable(
                    bitmapImage
                )
                // The initials of an earlier load without a picture would show over the photo
                requireView().findViewById<TextView>(R.id.userInitials).text = ""
            } else if (pictureData?.second != null) {
                // With no picture, a 100 by 100 bitmap is filled with one colour. Made circular,
                // it becomes a plain disc, and the initials go into the separate TextView.
                val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.colorImageBackground,
                        null
                    )
                )

                val bitmapImage = RoundedBitmapDrawableFactory.create(resources, bitmap)
                bitmapImage.isCircular = true

                requireView().findViewById<ImageView>(R.id.userImageView).setImageDrawable(
                    bitmapImage
                )
                requireView().findViewById<TextView>(R.id.userInitials).text = pictureData.second
            }
        }

    }

    /**
     * Async task to download the user details
     * @return The user details
     */
    private inner class UserDetailTask : AsyncTask<Void, Void, UserDetail?>() {

        /**
         * Same error handling as ProfilePictureTask: the exception is caught in the background and
         * reported in onPostExecute.
         */
        private var ex: Exception? = null

        override fun doInBackground(vararg params: Void): UserDetail? {
            return try {
                AvailableDataModel.getUserDetails()
            } catch (ex: Exception) {
                this.ex = ex
                null
            }
        }

        override fun onPreExecute() {
            // Runs on the main thread before the background work. The overlay stays up until
            // onPostExecute finds the view still present.
            requireView().findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE
        }

        override fun onPostExecute(userDetail: UserDetail?) {
            // The fragment's view may already be gone when the task finishes.
            if (view?.findViewById<FrameLayout>(R.id.busyView) == null) {
                return
            }

            // Hidden before the error check, so the overlay does not stay visible after a failed
            // load.
            requireView().findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            if (this.ex != null) {
                // Error occurred
                parentActivity?.let { activity ->
                    showErrorDialog(activity, ex?.message ?: "")
                }
                return
            }

            if (userDetail != null) {
                // The name is upper-cased as a whole; for example, first name "Ann" and last name
                // "Lee" show as "ANN LEE".
                requireView().findViewById<TextView>(R.id.fullnameTV).text =
                    "${userDetail.firstName} ${userDetail.lastName}".toUpperCase()
                requireView().findViewById<TextView>(R.id.phonenoTV).text = userDetail.phoneNo
                requireView().findViewById<TextView>(R.id.emailTV).text = userDetail.email
                requireView().findViewById<TextView>(R.id.locationTV).text = userDetail.location

                // Each hashtag view is only replaced when its list is non-null; otherwise it keeps
                // its earlier data.
                userDetail.occupationHashtags?.let { occupations ->
                    requireView().findViewById<HashtagView>(R.id.occupationHashtagsView).setData(
                        occupations.toMutableList()
                    )
                }

                userDetail.skillsetsHashtags?.let { skillsets ->
                    requireView().findViewById<HashtagView>(R.id.skillsetsHashtagsView).setData(
                        skillsets.toMutableList()
                    )
                }

                requireView().findViewById<TextView>(R.id.experienceTV).text = userDetail.yearsOfExperience
                requireView().findViewById<TextView>(R.id.bioTV).text = userDetail.bio

                // Counts are embedded in the button labels; for example, 12 friends gives "Friends
                // (12)".
                requireView().findViewById<Button>(R.id.friendsBtn).text =
                    "Friends (${userDetail.noOfFriends})"
                // A null, empty or whitespace-only resume hides the button, so the stored null or
                // blank link cannot be opened from it.
                requireView().findViewById<Button>(R.id.resumeBtn).visibility =
                    if (userDetail.resume.isNullOrBlank()) View.GONE else View.VISIBLE
                this@ProfileFragment.resumeUrl = userDetail.resume
                requireView().findViewById<Button>(R.id.historyBtn).text =
                    "History (${userDetail.jobHistoryCount})"

                // A null rating changes nothing. Above 0, the rating button is shown; above 1, the
                // value is also shown as text. For example, a rating of 1 shows only the button,
                // while 3 shows the button and the number.
                userDetail.userRating?.let { userRating ->
                    if (userRating > 0) {
                        requireView().findViewById<ImageButton>(R.id.userRatingBtn).visibility =
                            View.VISIBLE
                    }
                    if (userRating > 1) {
                        requireView().findViewById<TextView>(R.id.userRatingTV).text =
                            userRating.toString()
                        requireView().findViewById<TextView>(R.id.userRatingTV).visibility =
                            View.VISIBLE
                    }
                }
            }
        }

    }
}
