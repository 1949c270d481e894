package app.util

import android.text.Editable

// Text conversions between the stored values and the form fields
object TextUtil {

    fun toEditable(s: String?): Editable = Editable.Factory.getInstance().newEditable(s ?: "")

    /**
     * Trims only the ends; inner spaces stay.
     */
    fun toStorage(s: String): String = s.trim()

    fun formatText(s: String): CharSequence = s

    // Capitalises the first letter of each word
    fun capitalizeWords(s: String): String = s.split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.uppercaseChar() } }
}
