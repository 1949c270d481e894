package app.data.adapter

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.data.ApiClient
import com.qualelia.footballsession.view.App
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Despite its name, a download task: fetches a URL into the cache file [fileName] (kept for the next time)
 * on a worker thread and reports the progress in percent (id -2) and then the file to [callback] on the main
 * thread. A failed download leaves no file, so the reader of the file reports the error.
 */
class ConfirmDialog(private val fileName: String) {

    lateinit var callback: DownloadListener

    @Volatile
    var isCancelled = false
        private set

    private val handler = Handler(Looper.getMainLooper())
    private var worker: Thread? = null

    fun execute(url: String?) {
        // App.context must be set before execute. The file lives in the cache, which the system
        // may clear.
        val file = File(App.context!!.cacheDir, fileName)
        worker = Thread {
            // An existing file is reported without downloading. A partial download never carries
            // this name, because download writes to ".part" first.
            if (!file.exists()) download(url, file)
            // Runs on the main thread even after a failed download, when the file may not exist.
            handler.post { if (!isCancelled) callback.onFileReady(file) }
        }.apply { start() }
    }

    fun cancel(mayInterrupt: Boolean) {
        // Checked by the read loop and again when each posted callback runs, so nothing reaches
        // callback after cancel.
        isCancelled = true
        if (mayInterrupt) worker?.interrupt()
    }

    private fun download(url: String?, file: File) {
        // paths in the data are relative to the server
        val address = if (url?.startsWith("http") == true) url else ApiClient.buildUrl(url)
        val part = File(file.path + ".part")
        try {
            val connection = URL(address).openConnection() as HttpURLConnection
            try {
                // Any status but 200 counts as a failure and leaves no file.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
                val length = connection.contentLengthLong
                connection.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var total = 0L
                        var shown = -1L
                        var count = input.read(buffer)
                        while (count != -1 && !isCancelled) {
                            output.write(buffer, 0, count)
                            total += count
                            // For example, 4096 of 8192 bytes gives 50. With an unknown length,
                            // percent stays -1, never exceeds shown, and no progress is posted.
                            val percent = if (length > 0) total * 100 / length else -1L
                            if (percent > shown) {
                                shown = percent
                                handler.post { if (!isCancelled) callback.onProgress(-2, percent) }
                            }
                            count = input.read(buffer)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            // A cancelled download is not renamed, so its partial file is removed below.
            if (!isCancelled) part.renameTo(file)
        } catch (e: IOException) {
            Log.d(TAG, "Download of $address failed: ${e.message}")
        }
        // Also runs after a successful rename, when no ".part" file is left.
        part.delete()
    }

    companion object {
        const val TAG = "--ConfirmDialog"
    }
}
