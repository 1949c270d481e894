/*
 * Turns a JSON string into model entities with Gson, files each entity list into TreeMaps keyed by
 * primary key, swaps the id fields for links to the stored objects, then tells the listeners. The
 * data comes either from a caller of onResult or from the cached file read by loadData. The store
 * calls must run in the order onResult uses, because each step links to maps filled by an earlier
 * one. The query methods later read these shared maps to list drills, themes and phases for a
 * chosen programme, age level, theme and phase.
 */
package app.data

import com.google.gson.GsonBuilder

import android.util.Log

import com.qualelia.footballsession.model.AgeGroup
import com.qualelia.footballsession.model.AgeLevel
import com.qualelia.footballsession.model.Datas
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.Filter
import com.qualelia.footballsession.model.FocusArea
import com.qualelia.footballsession.model.FourCorner
import com.qualelia.footballsession.model.KeyFactor
import com.qualelia.footballsession.model.LearningOutcome
import com.qualelia.footballsession.model.MobileApplication
import com.qualelia.footballsession.model.Package
import com.qualelia.footballsession.model.Phase
import com.qualelia.footballsession.model.Position
import com.qualelia.footballsession.model.PrimaryTheme
import com.qualelia.footballsession.model.Programme
import com.qualelia.footballsession.model.Purpose
import com.qualelia.footballsession.model.SecondaryTheme
import com.qualelia.footballsession.model.SubscriptionText
import com.qualelia.footballsession.model.Upsell
import com.qualelia.footballsession.view.App

import java.io.File
import java.util.TreeMap

/**
 * Parses the JSON data into its entities, keeps them indexed by primary key
 * and links the related entities together.
 **/
object DataLoader : ResponseCallback {

  // the screens that show the data, told when new data is stored
  var listeners: MutableList<DataListener> = mutableListOf()

  /**
   * Listeners are called only after all three store steps succeed, never after a failed parse.
   */
  interface DataListener {
    fun onDataLoaded()
  }


  /**
   * Any exception from parsing or storing is logged and swallowed, so no listener is told. Maps
   * filled before the failure keep their new entries.
   */
  override fun onResult(data:String) {
    val gson = GsonBuilder().create()

    try {
      val datas = gson.fromJson(data, Datas::class.java)
      storePackageData(datas)
      storeCoreData(datas)
      storeThemeData(datas)
      // Iterates a copy, so a listener may add or remove listeners during its callback without
      // breaking the loop.
      listeners.toList().forEach { it.onDataLoaded() }
    } catch (e: Exception) {
      Log.d("--FootballManager", "[[ Data Loading ERROR : " + e.localizedMessage)
      e.printStackTrace()
    }
  }

  // reads the data file cached by the last download, if present
  fun loadData() {
    val file = File(App.context?.cacheDir, "datas_squirt_v001.json")
    if (file.exists()) onResult(file.readText())
  }

  /**
   * TreeMap keeps keys in ascending pk order, so values iterate sorted by pk.
   */
  var fourCorners: MutableMap<Int, FourCorner> = TreeMap()
  var ageGroups:   MutableMap<Int,AgeGroup> = TreeMap()
  var positions:   MutableMap<Int, Position> = TreeMap()


  var subscriptionTexts:  MutableMap<Int, SubscriptionText> = TreeMap()
  var packages: MutableMap<Int,Package> = TreeMap()


  //Theme
  var drills: MutableMap<Int, Drill> = TreeMap()

  var focusAreas: MutableMap<Int, FocusArea> = TreeMap()
  var keyFactors: MutableMap<Int, KeyFactor> = TreeMap()
  var learningOutcomes: MutableMap<Int, LearningOutcome> = TreeMap()

  var phases: MutableMap<Int, Phase> = TreeMap()
  var programmes: MutableMap<Int, Programme> = TreeMap()
  var purposes: MutableMap<Int, Purpose> = TreeMap()

  var primaryThemes:   MutableMap<Int, PrimaryTheme> = TreeMap()
  var secondaryThemes: MutableMap<Int, SecondaryTheme> = TreeMap()
  var ageLevels: MutableMap<Int, AgeLevel> = TreeMap()


  //Upsell
  var upsells: MutableMap<Int, Upsell> = TreeMap()
  var mobileApplications: MutableMap<Int, MobileApplication> = TreeMap()



  fun storeCoreData(datas: Datas) {
    datas.fourCorners?.forEach { x -> fourCorners.put(x.pk, x) }
    datas.ageGroups?.forEach { x -> ageGroups.put(x.pk, x) }
    datas.positions?.forEach { x -> this.positions.put(x.pk, x) }

    Log.d("--FootballManager", "[ Data Four Corners : " + datas.fourCorners?.size.toString())
    Log.d("--FootballManager", "[ Data Age Group   : " + datas.ageGroups?.size.toString())
    Log.d("--FootballManager", "[ Data Position    : " + datas.positions?.size.toString())
  }



  fun storeThemeData(datas: Datas) {
    // Links each age level to its age group, which storeCoreData stored earlier in onResult. An
    // unknown age_group id leaves ageGroup_ null.
    datas.age_levels?.forEach { x -> ageLevels.put(x.pk, x); x.ageGroup_ = ageGroups[x.age_group] }
    datas.phases?.forEach { x -> phases.put(x.pk, x) }
    datas.programmes?.forEach { x ->
      programmes.put(x.pk, x)
      // Age level ids with no stored AgeLevel are dropped by mapNotNull. Age levels come first in
      // this method so this lookup finds them.
      x.age_levels?.mapNotNull(ageLevels::get)?.let(x.ageLevels_::addAll)
    }
    datas.purposes?.forEach { x -> this.purposes.put(x.pk, x)  }

    datas.primary_themes?.forEach { x -> primaryThemes.put(x.pk, x) }
    // Primary themes are stored just above, so secondary themes, focus areas, key factors and
    // learning outcomes can all resolve primary_theme.
    datas.secondary_themes?.forEach { x -> x.primary_theme_ =  primaryThemes[x.primary_theme]; secondaryThemes.put(x.pk, x) }

    datas.focus_areas?.forEach { x -> x.primary_theme_ =  primaryThemes[x.primary_theme] ; focusAreas.put(x.pk, x) }
    datas.key_factors?.forEach { x -> x.primary_theme_ =  primaryThemes[x.primary_theme] ; keyFactors.put(x.pk, x) }
    datas.learning_outcomes?.forEach   { x -> x.primary_theme_ =  primaryThemes[x.primary_theme] ; learningOutcomes.put(x.pk, x) }

    datas.drills?.forEach { x ->
      drills.put(x.pk, x)
      // Programmes are stored earlier in this method; ids not found are skipped.
      x.programmes?.mapNotNull { y -> programmes[y] }?.let(x.programmes_::addAll)
    }
    datas.drill_contents?.let {

    }

    Log.d("--FootballManager", "[ Data AgeLevels Theme : " + datas.age_levels?.size.toString())
    Log.d("--FootballManager", "[ Data Phases Theme : " + datas.phases?.size.toString())
    Log.d("--FootballManager", "[ Data Programmes Theme : " + datas.programmes?.size.toString())
    Log.d("--FootballManager", "[ Data Purposes Theme : " + datas.purposes?.size.toString())

    Log.d("--FootballManager", "[ Data PrimaryThemes Theme : " + datas.primary_themes?.size.toString())
    Log.d("--FootballManager", "[ Data SecondaryThemes Theme : " + datas.secondary_themes?.size.toString())

    Log.d("--FootballManager", "[ Data FocusAreas Theme : " + datas.focus_areas?.size.toString())
    Log.d("--FootballManager", "[ Data KeyFactors Theme : " + datas.key_factors?.size.toString())
    Log.d("--FootballManager", "[ Data LearningOutcomes Theme : " + datas.learning_outcomes?.size.toString())

    Log.d("--FootballManager", "[ Data Drills Theme : " + datas.drills?.size.toString())
    Log.d("--FootballManager", "[ Data Drills Variations : " + datas.drill_contents?.variations?.size.toString())
  }


  fun storePackageData(datas: Datas) {
    datas.packages?.forEach { x -> packages.put(x.pk, x) }
    // Only subscriptionTexts is cleared before refill. The other maps keep entries from earlier
    // loads, and an entry is replaced only when the same pk comes again.
    subscriptionTexts.clear()
    // packages is filled on the line above, so packageObject resolves. An unknown packageId gives
    // null.
    datas.subscriptionTexts?.forEach { x -> subscriptionTexts.put(x.pk, x); x.packageObject = packages[x.packageId] }
    datas.mobile_applications?.forEach { x ->mobileApplications.put(x.pk, x)}
    // Mobile applications are stored just before, so application_ can resolve.
    datas.upsells?.forEach { x -> upsells.put(x.pk, x); x.application_ = mobileApplications[x.application] }


    Log.d("--FootballManager", "[ Data packages : " + datas.packages?.size.toString())
    Log.d("--FootballManager", "[ Data subscriptionTexts : " + datas.subscriptionTexts?.size.toString())


    Log.d("--FootballManager", "[ Data upsells : " + datas.upsells?.size.toString())
    Log.d("--FootballManager", "[ Data applications : " + datas.mobile_applications?.size.toString())
  }



  /**
   * Keeps the programme's age levels whose linked age group has the same pk. An age level with no
   * linked age group is left out.
   */
  fun findAgeLevels(ageGroup: AgeGroup, programme: Programme): List<AgeLevel> {
    return programme.ageLevels_.filter {  x ->  x.ageGroup_?.let { x.ageGroup_!!.pk == ageGroup.pk } ?: false }
  }


  /**
   * A drill counts only if both its age_level and programmes lists hold the given pks. A drill
   * missing either list is excluded.
   */
  fun getThemesFor(ageLevel: AgeLevel?, programme: Programme?, pickAll: Boolean): List<PrimaryTheme> {
    val presentThemes = drills.values.toList().filter{ x ->
      val atAgeLevel: Boolean = x.age_level?.contains(ageLevel?.pk) ?: false
      val inProgramme: Boolean = x.programmes?.contains(programme?.pk) ?: false
      atAgeLevel && inProgramme
    }
    // toSortedSet drops themes that compare equal, by PrimaryTheme's own ordering. For example,
    // drills with themes 3, 3 and 5 yield two themes.
    val retThemes =  presentThemes.mapNotNull { x -> primaryThemes[x.primary_theme] }
      .toSortedSet().toMutableList()
      .apply { sort() }

    // The placeholder sits at index 0 and has only its title set.
    if(pickAll) retThemes.add(0, PrimaryTheme().apply { title = "Select all" })
    return retThemes
  }


  /**
   * Works on a copy with the phase cleared, so the chosen phase does not hide the other phases
   * offered. The caller's filter is left unchanged.
   */
  fun getPhasesFor(filter: Filter, pickAll: Boolean): List<Phase> {
    val filt = filter.newFilter()
    filt.phase = null
    val drillsT= filterDrills(filt)

    val p = filter.theme
    // A null theme keeps every drill.
    val drillsP = drillsT.filter { x -> p?.let { x.primary_theme == p!!.pk}  ?: true }
    val presentPhases = drillsP.mapNotNull { x -> phases[x.phase] }.toSortedSet().toMutableList().apply { sort() }

    if(pickAll) presentPhases.add(0, Phase().apply { title = "Select all" })
    return presentPhases
  }


  /**
   * Programme and age level filter only when both the drill's list and the filter value are
   * non-null. Theme and phase, once set, reject drills whose own value is null or different. For
   * example, with a programme set and no other filter, a drill with null programmes still passes.
   * The result is in Drill's natural order.
   */
  fun filterDrills(filter: Filter): List<Drill> {
    val p = filter.programme
    val a = filter.ageLevel
    val t = filter.theme
    val l = filter.phase

    return drills.filter { (_,drill) ->
      var ok: Boolean =  drill.programmes?.let { p?.let{ x->it.contains(x.pk)} }  ?: true
      drill.age_level?.let{ x -> a?.let{ y->ok = ok && x.contains(y.pk)} }
      t?.let { y-> ok = ok && ( drill.primary_theme?.let{  x->x == y.pk } ?: false)}
      l?.let { y-> ok = ok && ( drill.phase?.let        {  x->x == y.pk } ?: false)}
      ok
    }.values.toList().sorted().toMutableList()
  }



  /**
   * Ids missing from map become the text "null". Items are separated by a blank line, and numbers
   * adds a "- " prefix. For example, ids [1,2] resolving to A and B with numbers true give "-
   * A\n\n- B". Null data gives an empty string.
   */
  fun joinNames(data: Array<Int>?, map: Map<Int, Any>, numbers: Boolean):String {
    val items = data?.map(map::get)?.map(Any?::toString) ?: listOf()
    return items.foldIndexed("") { idx,agr,ln -> agr +
        (if (numbers.not())"" else "- ") + ln+ (if (items.lastIndex != idx)"\n\n" else "")}
  }



}
