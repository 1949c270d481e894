/*
 * Turns dates into JSON strings and back in one fixed text pattern, for registration with Gson.
 */
package app.data.adapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Writes and reads dates in the server's pattern
class DateAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
    /**
     * Locale.US keeps month names and the AM/PM marker in English on any device; hh is the 1 to 12
     * hour read with that marker.
     */
    private val format = SimpleDateFormat("MMM d, yyyy hh:mm:ss aaa", Locale.US)

    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonPrimitive(format.format(src))
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        // Text that does not fit the pattern makes parse throw, and the exception leaves through
        // Gson's fromJson.
        return format.parse(json.asString)
    }
}
