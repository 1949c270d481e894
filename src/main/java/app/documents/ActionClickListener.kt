package app.documents

import android.view.MenuItem
import android.view.View

// Forwards a click to the fragment's edit (0) or finished (1) menu action.
class ActionClickListener(val action: Int, val receiver: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when(action) {
            0 -> {
                val mItem: MenuItem = (receiver as ProfileEditFragment).editMenuItem
                (receiver as ProfileEditFragment).onOptionsItemSelected(mItem)
            }
            1 -> {
                val mItem: MenuItem = (receiver as ProfileEditFragment).finishedMenuItem
                (receiver as ProfileEditFragment).onOptionsItemSelected(mItem)
            }
            else -> {
                throw NullPointerException()
            }
        }
    }
}
