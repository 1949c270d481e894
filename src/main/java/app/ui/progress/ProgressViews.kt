/*
 * Inflates the progress layout once and holds its bar, spinner and percent text, which
 * LoadingDialog and ProgressUpdater share.
 */
package app.ui.progress

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.footballsessions.squirtsoccer.android.R

class ProgressViews(context: Context) {

    val rootView = View.inflate(context, R.layout.d_progress_bar, null)
    var progressBar: ProgressBar = rootView.findViewById(R.id.pb)
    var spinner: ProgressBar = rootView.findViewById(R.id.pb2)
    var progressText: TextView = rootView.findViewById(R.id.tv_progress)

}
