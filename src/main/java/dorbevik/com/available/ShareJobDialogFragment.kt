/*
 * A bottom sheet offering ways to share a job, passing each choice on to the hosting
 * JobDetailsActivity. The caller must set openJob before the view is created, because
 * onViewCreated reads it. The host must be a JobDetailsActivity, because onAttach casts the
 * context to it. openJob's flags decide which options are usable: an already-shared job disables
 * circle sharing, and a job that is not a public group job hides Facebook and email. Each share
 * button calls the activity, then dismisses the sheet.
 */
package dorbevik.com.available

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import dorbevik.com.available.ServerDataModels.OpenJobDetail

class ShareJobDialogFragment : BottomSheetDialogFragment() {

    companion object {
        fun newInstance(): ShareJobDialogFragment {
            return ShareJobDialogFragment()
        }
    }

    /**
     * Set in onAttach, which runs before onViewCreated, so the click handlers below can use it.
     */
    private lateinit var parentActivity: JobDetailsActivity
    lateinit var openJob: OpenJobDetail

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_share_job_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An already shared job keeps its circle button visible but disabled, with a label saying
        // why. Its click listener is still attached but cannot fire.
        if(openJob.isShared) {
            requireView().findViewById<Button>(R.id.shareCircleBtn).apply {
                isEnabled = false
                text = getString(R.string.already_shared_your_circle)
            }
        }

        // The divider lines are hidden along with their buttons so no separators are left behind.
        if(!openJob.isPublicGroupJob) {
            requireView().findViewById<Button>(R.id.shareFacebookBtn).visibility = View.GONE
            requireView().findViewById<View>(R.id.facebookLine).visibility = View.GONE
            requireView().findViewById<Button>(R.id.shareEmailBtn).visibility = View.GONE
            requireView().findViewById<View>(R.id.emailLine).visibility = View.GONE
        }

        requireView().findViewById<Button>(R.id.shareCircleBtn).setOnClickListener {
            parentActivity.shareJobToCircle()
            dismiss()
        }

        requireView().findViewById<Button>(R.id.shareFacebookBtn).setOnClickListener {
            parentActivity.shareJobOnFacebook()
            dismiss()
        }

        requireView().findViewById<Button>(R.id.shareEmailBtn).setOnClickListener {
            parentActivity.shareJobViaEmail()
            dismiss()
        }

        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        parentActivity = context as JobDetailsActivity
    }
}
