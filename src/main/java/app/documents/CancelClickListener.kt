/*
 * A shared dialog button handler that cancels the dialog it is attached to.
 */
package app.documents

import android.content.DialogInterface

object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        dialogInterface!!.cancel()
    }
}
