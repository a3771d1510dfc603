/*
 * Steps through a fixed four-page demo, one drawable per page, choosing one of two image sets by
 * screen aspect ratio. currentPage drives updatePageStatus, which sets the image and page label
 * and shows only the navigation buttons valid for that page. The prev, next and exit buttons and
 * the system back key either move currentPage or leave the activity.
 */
package dorbevik.com.available

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import dorbevik.com.available.ServerDataModels.AvailableDataModel

class InAppDemoActivity : AppCompatActivity() {
    private val noOfPages = 4
    /**
     * 1-based; the next and prev handlers keep it between 1 and noOfPages.
     */
    private var currentPage = 1
    /**
     * Must hold noOfPages entries, indexed by currentPage - 1.
     */
    private lateinit var imageIdsArray:Array<Int>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_in_app_demo)

        val displayMetrics = resources.displayMetrics
        // Width over height in pixels: 1080x1920 gives 0.5625 and uses the demo1 set, while
        // 1080x2340 gives about 0.46 and uses the demo3 set.
        val aspectRatio = displayMetrics.widthPixels.toDouble()/displayMetrics.heightPixels

        // Narrower (taller) screens get the alternate set of demo images
        imageIdsArray = if (aspectRatio >= 0.562) {
            arrayOf(R.drawable.invite_demo1, R.drawable.colleagues_demo1, R.drawable.availability_demo1, R.drawable.groups_demo1)
        } else {
            arrayOf(R.drawable.invite_demo3, R.drawable.colleagues_demo3, R.drawable.availability_demo3, R.drawable.groups_demo3)
        }

        updatePageStatus()

        findViewById<Button>(R.id.nextButton).setOnClickListener {
            if (currentPage < noOfPages) {
                currentPage++
                updatePageStatus()
            }
        }

        findViewById<Button>(R.id.prevButton).setOnClickListener {
            if (currentPage > 1) {
                currentPage--
                updatePageStatus()
            }
        }

        findViewById<Button>(R.id.exitButton).setOnClickListener {
            // Returning users leave at once; new users first see a non-cancelable dialog saying
            // where to reopen the demo, and the activity finishes only when they tap OK.
            if (!AvailableDataModel.isNewUser) {
                finish()
            } else {
                AlertDialog.Builder(this).
                        setMessage("You can access this demo again by going to Me tab → Gear icon → App Demo.").
                        setTitle(getString(R.string.app_demo_text)).
                        setPositiveButton(getString(R.string.ok)) { _, _ ->
                            finish()
                        }.
                        setCancelable(false).
                        show()
            }
        }
    }

    /**
     * Back only steps to the previous page. On page 1 the prev handler's bound check stops it, and
     * since super is not called, back never closes the activity.
     */
    override fun onBackPressed() {
        findViewById<Button>(R.id.prevButton).performClick()
    }

    private fun updatePageStatus() {
        // All three buttons are hidden first, then the when block reveals only those valid for the
        // page: next on page 1, prev and exit on the last page, prev and next in between.
        findViewById<Button>(R.id.prevButton).visibility = View.INVISIBLE
        findViewById<Button>(R.id.nextButton).visibility = View.INVISIBLE
        findViewById<Button>(R.id.exitButton).visibility = View.INVISIBLE

        when (currentPage) {
            1 -> {
                findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
            }

            noOfPages -> {
                findViewById<Button>(R.id.prevButton).visibility = View.VISIBLE
                findViewById<Button>(R.id.exitButton).visibility = View.VISIBLE
            }

            else -> {
                findViewById<Button>(R.id.prevButton).visibility = View.VISIBLE
                findViewById<Button>(R.id.nextButton).visibility = View.VISIBLE
            }
        }

        val resourceId = imageIdsArray[currentPage-1]
        // If the drawable cannot be loaded, the previous image stays.
        ResourcesCompat.getDrawable(resources, resourceId, null)?.let {
            findViewById<ImageView>(R.id.mainImageView).setImageDrawable(it)
        }
        findViewById<TextView>(R.id.pageNoTextView).text = "$currentPage of $noOfPages"
    }
}
