/*
 * Lets the user choose between a public and a private group, and returns the choice as the
 * "selectedGroupTypeId" extra with RESULT_OK. The screen starts from the caller's extra. Each
 * option can be tapped on its text or on its lines layout. The two select methods keep the stored
 * id and both check marks in step.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_select_group_type.*

class SelectGroupTypeActivity : AppCompatActivity() {

    // 1 = public group, 2 = private group
    private var selectedGroupTypeId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_group_type)

        // Defaults to 1 when the caller passes nothing. Any other value, for example 5, shows the
        // private option and becomes 2.
        selectedGroupTypeId = intent.getIntExtra("selectedGroupTypeId", 1)

        if (selectedGroupTypeId == 1) {
            selectPublicGroupType()
        } else {
            selectPrivateGroupType()
        }

        setupListeners()
    }

    fun setupListeners() {

        selectButton.setOnClickListener {
            val intent = Intent()
            intent.putExtra("selectedGroupTypeId", selectedGroupTypeId)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // Finishing without setResult leaves the caller with Android's default RESULT_CANCELED and
        // no extra.
        backButton.setOnClickListener { finish() }

        publicGroupTextView.setOnClickListener { selectPublicGroupType() }

        publicGroupLinesLinearLayout.setOnClickListener { selectPublicGroupType() }

        privateGroupTextView.setOnClickListener { selectPrivateGroupType() }

        privateGroupLinesLinearLayout.setOnClickListener { selectPrivateGroupType() }
    }

    fun selectPublicGroupType() {

        selectedGroupTypeId = 1
        publicCheckMarkImageView.setImageResource(R.drawable.checked)
        privateCheckMarkImageView.setImageResource(R.drawable.unchecked)
    }

    fun selectPrivateGroupType() {

        selectedGroupTypeId = 2
        publicCheckMarkImageView.setImageResource(R.drawable.unchecked)
        privateCheckMarkImageView.setImageResource(R.drawable.checked)
    }
}
