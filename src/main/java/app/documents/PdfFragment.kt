/*
 * Downloads the file named by the resource's file field and shows it as a PDF, with a
 * LoadingDialog visible while the transfer runs. onViewCreated builds the dialog and calls
 * loadDocument, which starts a ConfirmDialog task and wires two listeners to it. DownloadCallback
 * forwards progress to the dialog and, once the file exists, renders it in pdfView. CancelListener
 * stops the task and leaves the screen whenever the dialog is cancelled. The resource field must
 * be set before the view is created, since it is read only once, in loadDocument.
 */
package app.documents

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.data.adapter.DownloadListener
import app.ui.progress.LoadingDialog
import com.footballsessions.squirtsoccer.android.R
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.qualelia.footballsession.model.Resource
import java.io.File

class PdfFragment : Fragment() {

    private lateinit var pdfView: PDFView
    /**
     * Read once in loadDocument; when null, no dialog is shown and nothing is downloaded.
     */
    var resource: Resource? = null
    private lateinit var progressDialog: LoadingDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.f_pdf, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        pdfView = view.findViewById(R.id.pdfView)
        val fab = view.findViewById<FloatingActionButton>(R.id.fab)
        // Needs an attached activity; without one neither the dialog nor the download starts.
        activity?.let { activity ->
            progressDialog = LoadingDialog(activity)
            loadDocument(progressDialog)
        }
    }

    private fun loadDocument(progressDialog: LoadingDialog) {
        val activity = activity
        if (activity != null) {
            resource?.let {
                progressDialog.dialog.show()
                val uri = Uri.parse(it.file)
                // The last path segment of the file URI, e.g. report.pdf for a URI ending in
                // /docs/report.pdf, is passed to the task as its name.
                uri.lastPathSegment?.let { name ->
                    val downloadTask = app.data.adapter.ConfirmDialog(name)
                    // The cancel listener is attached before execute, so a cancel at any point
                    // during the download reaches the task.
                    progressDialog.dialog.setOnCancelListener(CancelListener(downloadTask, it, activity, this, progressDialog))
                    downloadTask.callback = DownloadCallback(downloadTask, it, activity, this, progressDialog)
                    downloadTask.execute(it.file)
                }
            }
        }
    }

    /**
     * Runs on any cancel of the dialog, whether from the user or from onError below, and then
     * leaves through the activity's back action.
     */
    private class CancelListener(private val task: app.data.adapter.ConfirmDialog,
                                 resource: Resource, private val activity: FragmentActivity, fragment: PdfFragment,
                                 private val progressDialog: LoadingDialog) : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            task.cancel(true)
            progressDialog.dialog.dismiss()
            activity.onBackPressed()
        }
    }

    private class DownloadCallback constructor(private val task: app.data.adapter.ConfirmDialog, resource: Resource,
                                               activity: FragmentActivity, private val fragment: PdfFragment,
                                               private val progressDialog: LoadingDialog) : DownloadListener {
        /**
         * Only reports with id -2 and a non-zero value move the dialog; the Long is narrowed with
         * toInt().
         */
        override fun onProgress(id: Int, progress: Long) {
            if (id == -2 && progress != 0L) progressDialog.updateProgress(progress.toInt())
        }

        override fun onFileReady(file: File) {
            // Renders the file as vertically scrolled, width-fitted pages starting at page 0; the
            // loading dialog is dismissed only when loading succeeds.
            fragment.pdfView.fromFile(file)
                    .onLoad { progressDialog.dialog.dismiss() }
                    .onError {
                        // A broken file is dropped and downloaded again
                        if (!task.isCancelled) {
                            file.delete()
                            // cancel() rather than dismiss() fires CancelListener, so a failed
                            // render also stops the task and leaves the screen.
                            progressDialog.dialog.cancel()
                        }
                    }
                    .enableDoubletap(true)
                    .swipeHorizontal(false)
                    .pageFitPolicy(FitPolicy.WIDTH)
                    .enableSwipe(true)
                    .defaultPage(0)
                    .spacing(0)
                    .load()
        }
    }
}
