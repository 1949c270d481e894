package app.documents

import android.view.View

// Forwards a click to the fragment's edit (0) or finished (1) menu action.
class ActionClickListener(val action: Int, val receiver: ProfileEditFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        when(action) {
            0 -> {
                receiver.onOptionsItemSelected(receiver.editMenuItem)
            }
            1 -> {
                receiver.onOptionsItemSelected(receiver.finishedMenuItem)
            }
            else -> {
                // Any action value other than 0 or 1 throws when the view is clicked, not when the
                // listener is built.
                throw NullPointerException()
            }
        }
    }
}
