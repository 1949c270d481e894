/*
 * Receives the decompressed download text from DataDownloader's DownloadCallback.
 */
package app.data

interface ResponseCallback {
    fun onResult(output: String)
}
