/*
 * Loads the saved practice ids from a JSON file in the app's files directory. Dates are parsed
 * with DateAdapter, and the caller's default is returned when loading fails.
 */
package app.data

import android.util.Log
import app.data.adapter.DateAdapter
import com.google.gson.GsonBuilder
import com.qualelia.footballsession.model.PracticeId
import com.qualelia.footballsession.view.App
import java.io.File
import java.io.FileReader
import java.util.Date

class CacheEntry(val name: String
) {
    val tag = "--DiskManager"

    // reads back the practice ids written by RecordManager.saveRecords
    fun read(default: ArrayList<PracticeId>): Collection<PracticeId> {
        return try {
            val gson = GsonBuilder().registerTypeAdapter(Date::class.java, DateAdapter()).create()
            // The path comes from RecordManager.fileName, not from name, which only labels the log
            // lines.
            val ids = FileReader(File(App.context?.filesDir?.path, RecordManager.fileName)).use {
                gson.fromJson(it, Array<PracticeId>::class.java)
            }
            Log.d(tag, "~~$name reading Ok")
            // A missing or unreadable file, bad JSON or a JSON null all return default.
            ids?.toList() ?: default
        } catch (e: Exception) {
            Log.d(tag, "~~$name reading NOT Ok")
            default
        }
    }
}
