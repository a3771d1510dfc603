/*
 * A stateless dialog button handler that closes its dialog for any button id.
 */
package dorbevik.com.available

import android.content.DialogInterface

object DismissGroupMessageWarningListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }
}
