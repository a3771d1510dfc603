/*
 * Lets the user edit a set of hashtags as chips, with autocomplete suggestions that show how often
 * each hashtag is used, and hands the edited list back to the calling activity. The caller passes
 * the starting hashtags, the suggestion list and a tag limit as intent extras. onCreate reads all
 * three before the chip view is set up, because the setup uses them. The Done button turns the
 * chips into a result string array and finishes.
 */
package dorbevik.com.available

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import dorbevik.com.available.ServerDataModels.HashtagDetail
import dorbevik.com.available.nachos.NachoTextView

class EnterHashtagsActivity : AppCompatActivity() {
    var hashtags: MutableList<String>? = null
    /**
     * Maps each suggested hashtag to its count. The hashtagSearchList setter rebuilds it, and
     * SuggestionsAdapter reads it to label rows.
     */
    private var hashtagSearchMap: MutableMap<String, Long?> = mutableMapOf()
    private var enteredHashtagsSet: MutableSet<String> = mutableSetOf()
    var maximumTags: Int = 10
    var hashtagSearchList: List<HashtagDetail> = listOf()
        set(value) {
        // Every assignment rebuilds the lookup map from scratch, so counts for hashtags no longer
        // in the list drop out. If a hashtag appears twice, the last entry's count wins.
        field = value
        hashtagSearchMap = mutableMapOf()
        for (hashtagDetail in hashtagSearchList) {
            hashtagSearchMap[hashtagDetail.hashtag] = hashtagDetail.count
        }
    }

    /** Called when the activity is first created. **/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_enter_hashtags)

        maximumTags = intent.getIntExtra("maximumTags", 10)
        hashtags = intent.getStringArrayExtra("hashtags")?.toMutableList()
        hashtagSearchList = intent.getParcelableArrayListExtra("hashtagSearchList")

        // Show keyboard automatically
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE )

        // Must follow the reads above: setupHashtagControl prefills the view from hashtags and
        // passes maximumTags to it.
        setupHashtagControl()
        findViewById<Button>(R.id.doneButton).setOnClickListener {
            // Turns any text typed after the last space into a chip, so it is counted too.
            findViewById<NachoTextView>(R.id.hashtagInputView).chipifyAllUnterminatedTokens()
            val cleanHashtags = mutableListOf<String>()
            var counter = 1
            for (hashtag in findViewById<NachoTextView>(R.id.hashtagInputView).chipValues) {
                // We also want to exclude any empty ones
                if (hashtag == "#")
                    continue
                // counter only advances for kept chips, so only the first maximumTags real
                // hashtags survive. For example, with maximumTags 2 and chips #a, #, #b, #c the
                // result is #a, #b.
                if (counter++ <= maximumTags) {
                    cleanHashtags.add(hashtag)
                }
            }
            val intent = Intent()
            intent.putExtra("hashtags", cleanHashtags.toTypedArray())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }


    private fun setupHashtagControl() {
        // A space closes the current token into a chip, and comma and period cannot be typed.
        findViewById<NachoTextView>(R.id.hashtagInputView).addChipTerminator(' ', NachoTextView.BEHAVIOR_CHIPIFY_TO_TERMINATOR)
        findViewById<NachoTextView>(R.id.hashtagInputView).setIllegalCharacters(',', '.')
        findViewById<NachoTextView>(R.id.hashtagInputView).maximumTags = maximumTags
        val startString = StringBuilder()
        hashtags?.forEach {
            // Each starting hashtag is followed by a space, the same character registered above as
            // the chip terminator.
            startString.append(it).append(" ")
            enteredHashtagsSet.add(it.toLowerCase())
        }
        findViewById<NachoTextView>(R.id.hashtagInputView).setText(startString)

        // Update our autocomplete adapter with all the hashtag suggestions
        val adapter = SuggestionsAdapter(this, android.R.layout.simple_dropdown_item_1line, hashtagSearchList.map { it.hashtag })
        findViewById<NachoTextView>(R.id.hashtagInputView).setAdapter(adapter)
    }

    inner class SuggestionsAdapter(context: Context, resource: Int, objects: List<String>) : ArrayAdapter<String>(context, resource, objects) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses convertView when one is given; otherwise inflates the platform one-line
            // dropdown row.
            var returnedView = convertView ?: LayoutInflater.from(this@EnterHashtagsActivity.baseContext).inflate(android.R.layout.simple_dropdown_item_1line, parent, false)
            val hashtag = getItem(position)
            val count = hashtagSearchMap[hashtag]
            // Labels each suggestion with its count from hashtagSearchMap, for example "#run
            // (12)".
            returnedView.findViewById<TextView>(android.R.id.text1).text = "$hashtag ($count)"
            return returnedView
        }
    }

}
