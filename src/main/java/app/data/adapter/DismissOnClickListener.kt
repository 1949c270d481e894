/*
 * Click listener that only dismisses the dialog it was built with.
 */
package app.data.adapter

import android.view.View
import androidx.appcompat.app.AlertDialog

class DismissOnClickListener(private val dialog: AlertDialog): View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
