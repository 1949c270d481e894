/*
 * Switches from the spinner to the bar the first time it runs while the spinner is visible, then
 * writes the text, e.g. 42 becomes "42%".
 */
package app.ui.progress

import android.view.View

class ProgressUpdater(val progressViews: ProgressViews, val percent: Int) : Runnable {

    override fun run() {
        if (progressViews.spinner.visibility == View.VISIBLE) {
            progressViews.spinner.visibility = View.GONE
            progressViews.progressBar.visibility = View.VISIBLE
        }
        progressViews.progressText.text = "$percent%"
    }
}
