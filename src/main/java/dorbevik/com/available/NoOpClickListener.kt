/*
 * One shared click listener whose onClick ignores every click.
 */
package dorbevik.com.available

import android.view.View

object NoOpClickListener : View.OnClickListener {

    override fun onClick(view: View?) {
        // do nothing
    }
}
