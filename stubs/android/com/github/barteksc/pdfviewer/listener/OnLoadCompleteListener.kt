// Stand-in for AndroidPdfViewer (com.github.barteksc:android-pdf-viewer), not served here: see PDFView.kt.
package com.github.barteksc.pdfviewer.listener

fun interface OnLoadCompleteListener {
    fun loadComplete(nbPages: Int)
}
