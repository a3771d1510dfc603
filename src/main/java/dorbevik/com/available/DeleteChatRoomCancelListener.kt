/*
 * Dismisses the dialog it is attached to and does nothing else; a null dialog throws.
 */
package dorbevik.com.available

import android.content.DialogInterface

object DeleteChatRoomCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}
