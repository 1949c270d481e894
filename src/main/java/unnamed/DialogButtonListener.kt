package unnamed

import android.content.DialogInterface
import app.form.template.SwipeToDeleteCallback

// action 0: delete button, action 1: cancel button
class DialogButtonListener(private val action: Int, private val position: Int, private val owner: Any):
    DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        when (this.action) {
            0 -> {
                (owner as SwipeToDeleteCallback).listener.onNegative(dialogInterface, position)
                dialogInterface.dismiss()
            }
            1 -> {
                (owner as SwipeToDeleteCallback).listener.onPositive(dialogInterface, position)
                dialogInterface.cancel()
            }
            else -> throw NullPointerException()
        }
    }
}
