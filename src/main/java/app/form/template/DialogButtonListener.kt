/*
 * Forwards a dialog button click to the owner's listener with the stored list position, choosing
 * the call by action rather than by which button was clicked.
 */
package app.form.template

import android.content.DialogInterface

// action 0: delete button, action 1: cancel button
class DialogButtonListener(private val action: Int, private val position: Int, private val owner: SwipeToDeleteCallback):
    DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        // Action 0 reports negative and dismisses, action 1 reports positive and cancels; any
        // other value throws.
        when (this.action) {
            0 -> {
                owner.listener.onNegative(dialogInterface, position)
                dialogInterface.dismiss()
            }
            1 -> {
                owner.listener.onPositive(dialogInterface, position)
                dialogInterface.cancel()
            }
            else -> throw NullPointerException()
        }
    }
}
