package app.data.adapter

import java.io.File

/**
 * Hears a download's progress and its file.
 */
interface DownloadListener {
    /**
     * ConfirmDialog passes id -2 and a percent that only grows.
     */
    fun onProgress(id: Int, progress: Long)
    fun onFileReady(file: File)
}
