/*
 * Keeps the user's drill selection as shared singleton state and writes the practice ids as JSON
 * to fileName in the app's files directory. Set fileName before calling saveRecords.
 */
package app.data

import app.data.adapter.DateAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import android.util.Log

import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.Filter
import com.qualelia.footballsession.model.PracticeId
import com.qualelia.footballsession.view.App

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Date
import java.util.TreeSet

/**
 * Holds the drill selection state (practice ids, current practice, filter)
 * and saves the practice ids as JSON to a file in the app's files directory.
 **/
object RecordManager {


  /**
   * TreeSet orders ids and merges those that compare equal, by PracticeId's ordering.
   */
  var practiceIds: MutableSet<PracticeId> = TreeSet<PracticeId>()
  var currentPractice = PracticeId()
  var practiceList = mutableListOf<PracticeId>()

  var filter: Filter = Filter()

  var fileName = ""
  val storage =  CacheEntry("SessionRecordManager")

  fun setCurrentPractice(selection: Drill) {
    // Only replaces the current practice; practiceIds is left unchanged.
    currentPractice = PracticeId(selection.pk)
  }



  fun saveRecords() {
    // Copied to a list so Gson writes a JSON array in the set's order.
    val list = practiceIds.toMutableList()
    val file = File(App.context?.filesDir?.path, fileName)


    // Opened outside the try, so an IOException while opening reaches the caller. Opening
    // overwrites any existing file.
    val fileWriter = FileWriter(file)
    val bufferedWriter = BufferedWriter(fileWriter)
    try {
      val gsonBuilder = GsonBuilder()
      // DateAdapter controls how Date fields are written.
      gsonBuilder.registerTypeAdapter(Date::class.java, DateAdapter())

      val gson: Gson = gsonBuilder.create()
      gson.toJson(list, list::class.java, bufferedWriter)
      Log.d(storage.tag, "~~" + storage.name + " saving Ok")
    } catch (e: IOException) {
      e.printStackTrace()
      Log.d(storage.tag, "~~" + storage.name + " saving NOT Ok")
    }  finally {
      // Flushing and closing in finally writes out buffered text even after a caught error, and
      // closing also closes fileWriter.
      bufferedWriter.flush()
      bufferedWriter.close()
    }
  }

}
