// Stand-in for AndroidPdfViewer (com.github.barteksc:android-pdf-viewer, JitPack only, renders through native
// PdfiumAndroid), not served here. A renderer is not rebuilt: the view draws nothing, the display options are
// accepted and have no effect, and load() checks that the file is a PDF (%PDF- header), counts its pages and
// calls onLoad(pages) or onError(exception).
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import java.io.File
import java.io.IOException

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun fromFile(file: File): Configurator = Configurator(file)

    inner class Configurator internal constructor(private val file: File) {
        private var onLoad: OnLoadCompleteListener? = null
        private var onError: OnErrorListener? = null

        fun onLoad(listener: OnLoadCompleteListener): Configurator = apply { onLoad = listener }

        fun onError(listener: OnErrorListener): Configurator = apply { onError = listener }

        fun enableDoubletap(enable: Boolean): Configurator = this

        fun swipeHorizontal(horizontal: Boolean): Configurator = this

        fun pageFitPolicy(policy: FitPolicy): Configurator = this

        fun enableSwipe(enable: Boolean): Configurator = this

        fun defaultPage(page: Int): Configurator = this

        fun spacing(spacing: Int): Configurator = this

        // Listeners run inside load(), not later as in the library; pages held in compressed
        // object streams are missed.
        fun load() {
            val pages = try {
                val text = String(file.readBytes(), Charsets.ISO_8859_1)
                if (!text.startsWith("%PDF-")) throw IOException("${file.name} is not a PDF")
                PAGE.findAll(text).count()
            } catch (e: IOException) {
                onError?.onError(e)
                return
            }
            onLoad?.loadComplete(pages)
        }
    }

    private companion object {
        val PAGE = Regex("/Type\\s*/Page(?!s)")
    }
}
