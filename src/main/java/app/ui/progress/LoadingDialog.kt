/*
 * Wraps the inflated progress layout in an AlertDialog with no title and a transparent window.
 * updateProgress posts the change to the root view, so it runs on the UI thread.
 */
package app.ui.progress

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import androidx.appcompat.app.AlertDialog

class LoadingDialog(var context: Context) {

    var progressViews: ProgressViews = ProgressViews(context)
    var dialog: AlertDialog

    init {
        dialog = AlertDialog.Builder(context)
            .setCancelable(false)
            .setView(progressViews.rootView)
            .create()

        // This overrides the builder's setCancelable(false), so the dialog can be cancelled.
        dialog.setCancelable(true)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun updateProgress(percent: Int) {
        progressViews.rootView.post(ProgressUpdater(progressViews, percent))
    }

}
