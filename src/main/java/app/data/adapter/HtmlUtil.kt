/*
 * Turns HTML text into styled text, reading null as empty text.
 */
package app.data.adapter

import android.content.Context
import androidx.core.text.HtmlCompat

object HtmlUtil {

    @Suppress("UNUSED_PARAMETER")
    fun fromHtml(context: Context, html: String?): CharSequence {
        return HtmlCompat.fromHtml(html ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
