/*
 * Checks the rules DataLoader and RecordManager apply to the data file at Practices.DATA: how
 * loading links records to one another, how age levels, themes and phases are derived for a
 * filter, how filterDrills narrows drills, and how the bookmark sync merges local and server ids.
 * Each test starts from AppTestSupport.setUp and a new load of that same file, so the keys and
 * titles asserted below are the ones in that file.
 */
package app

import app.AppTestSupport.waitUntil
import app.data.ApiClient
import app.data.DataLoader
import app.data.RecordManager
import app.data.adapter.FragmentNavigator
import app.drills.screens.BookmarkedDrillsFragment
import com.qualelia.footballsession.model.Filter
import com.qualelia.footballsession.model.PracticeId
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {

    /**
     * These are getters, so each read looks the key up in the map as it stands after setUp's load.
     * The !! makes a missing key fail the test at once.
     */
    private val squirt get() = DataLoader.programmes[1]!!
    private val foundation get() = DataLoader.programmes[2]!!
    private val tiny get() = DataLoader.ageLevels[1]!!
    private val little get() = DataLoader.ageLevels[2]!!

    @Before
    fun setUp() {
        AppTestSupport.setUp()
        // The tests assert right after this call without waiting, so they rely on onResult filling
        // the maps from the text before it returns.
        DataLoader.onResult(File(Practices.DATA).readText())
    }

    /** Loading links drills to their programmes, programmes to age levels and groups, themes to primary themes; bad data keeps what was loaded. */
    @Test
    fun loadingLinksDrillsProgrammesThemesAndCorners() {
        assertEquals(listOf("Squirt Soccer"), DataLoader.drills[1]!!.programmes_.map { it.title })
        assertEquals(listOf("Foundation Phase"), DataLoader.drills[7]!!.programmes_.map { it.title })
        assertEquals(listOf("Tiny Kickers  /  Age 3-4", "Little Strikers  /  Age 5-6"), squirt.ageLevels_.map { it.toString() })
        assertEquals("Shooting", DataLoader.secondaryThemes[3]!!.primary_theme_!!.title)
        assertEquals("Passing", DataLoader.learningOutcomes[4]!!.primary_theme_!!.title)
        assertEquals(listOf("Technical", "Psychological"), DataLoader.drills[2]!!.fourCorners!!.map { DataLoader.fourCorners[it]!!.title })
        // With false, joinNames puts a blank line between the names of the drill's learning
        // outcomes, as the expected text shows.
        assertEquals("I can keep the ball close while I run\n\nI can stop the ball when the coach says stop",
            DataLoader.joinNames(DataLoader.drills[1]!!.learning_outcomes, DataLoader.learningOutcomes, false))

        // Text that is not valid JSON must leave the earlier load in place: all 7 drills are still
        // there afterwards.
        DataLoader.onResult("{broken")
        assertEquals(7, DataLoader.drills.size)
    }

    /** Age levels are those of the programme in the age group; themes and phases come from the matching drills, "Select all" first when asked. */
    @Test
    fun ageLevelsThemesAndPhasesFollowTheDrills() {
        // Keys 9 and 10 are the age groups whose levels come back as Tiny Kickers (Age 3-4) and
        // Little Strikers (Age 5-6) below.
        val (age34, age56) = DataLoader.ageGroups[9]!! to DataLoader.ageGroups[10]!!
        assertEquals(listOf(tiny), DataLoader.findAgeLevels(age34, squirt))
        assertEquals(listOf(little), DataLoader.findAgeLevels(age56, squirt))
        // Foundation Phase has no level in the 3-4 group, so the result is an empty list rather
        // than an error.
        assertEquals(emptyList<Any>(), DataLoader.findAgeLevels(age34, foundation))

        // With true, a "Select all" entry comes first, and the primary themes of the drills that
        // match the level and programme follow it.
        assertEquals(listOf("Select all", "Dribbling", "Shooting"), DataLoader.getThemesFor(tiny, squirt, true).map { it.title })
        assertEquals(listOf("Passing"), DataLoader.getThemesFor(little, foundation, false).map { it.title })
        // A null age level matches nothing and gives an empty list.
        assertEquals(emptyList<Any>(), DataLoader.getThemesFor(null, squirt, false))

        // The phases offered are taken from the drills matched by programme, age level and theme.
        val shooting = Filter(programme = squirt, ageLevel = little, theme = DataLoader.primaryThemes[2], phase = DataLoader.phases[1])
        assertEquals(listOf("Select all", "Small-Sided Game"), DataLoader.getPhasesFor(shooting, true).map { it.title })
        assertEquals(listOf("Skill Game", "Warm-up"), DataLoader.getPhasesFor(Filter(programme = squirt, ageLevel = tiny), false).map { it.title })
    }

    /** Each filter level narrows the drills, sorted unlocked first, then by rating, theme and key. */
    @Test
    fun filterDrillsNarrowsByEachLevel() {
        // This local helper reduces each result to drill keys so that both order and membership
        // can be compared.
        fun pks(filter: Filter) = DataLoader.filterDrills(filter).map { it.pk }
        assertEquals(listOf(1, 4, 5, 2, 3, 6, 7), pks(Filter()))
        // Each added level keeps the order of the previous result and only removes drills: 7, then
        // 6 for Squirt Soccer, 3 for Tiny Kickers, 2 with theme 1 and 1 with phase 2 (1,4,5,2,3,6
        // → 1,2,3 → 1,3 → 3).
        assertEquals(listOf(1, 4, 5, 2, 3, 6), pks(Filter(programme = squirt)))
        assertEquals(listOf(7), pks(Filter(programme = foundation)))
        assertEquals(listOf(1, 2, 3), pks(Filter(programme = squirt, ageLevel = tiny)))
        assertEquals(listOf(1, 3), pks(Filter(programme = squirt, ageLevel = tiny, theme = DataLoader.primaryThemes[1])))
        assertEquals(listOf(3), pks(Filter(programme = squirt, ageLevel = tiny, theme = DataLoader.primaryThemes[1], phase = DataLoader.phases[2])))
        // A phase on its own, with no programme, still filters across every programme.
        assertEquals(listOf(5, 6), pks(Filter(phase = DataLoader.phases[3])))
    }

    /** The bookmark sync keeps the newer date on both sides, uploads new ids, downloads the server's and drops ids deleted elsewhere. */
    @Test
    fun bookmarkMergeKeepsNewerDatesAndDropsDeleted() = with(Practices) {
        // home() signs in and starts the main screen from cached data, so the sync below runs
        // against the favourites already on the server.
        val main = home()
        // The dates increase in the order added (1.4e12 ms) < older (1.5e12) < newer (1.6e12).
        val (older, newer, added) = listOf(Date(1_500_000_000_000), Date(1_600_000_000_000), Date(1_400_000_000_000))
        // On the server, drill 3 has the newer date, drill 4 the older one, and drill 5 exists
        // only there.
        serverFavourites(PracticeId(3, newer), PracticeId(4, older), PracticeId(5, older))
        // Locally, drill 1 is given without new = false. Drill 2 has new = false but is absent
        // from the server, so it counts as deleted elsewhere. Drills 3 and 4 carry the opposite
        // dates to the server's.
        RecordManager.practiceIds.addAll(listOf(PracticeId(1, added), PracticeId(2, newer, new = false),
            PracticeId(3, older, new = false), PracticeId(4, newer, new = false)))
        // Showing the bookmarks screen starts the sync. Drill 5's title appearing shows that the
        // server's id was downloaded.
        FragmentNavigator.showFragment(main, BookmarkedDrillsFragment())
        val screen = main.await<BookmarkedDrillsFragment>()
        waitUntil { "Goal Scorers' Gate" in titles(screen.vRecycler) }

        // The expected merge: 1 keeps its own date, 3 and 4 both take newer, 5 arrives with the
        // server's date, and 2 is gone.
        val expected = mapOf(1 to added, 3 to newer, 4 to newer, 5 to older)
        assertEquals(expected, RecordManager.practiceIds.associate { it.drill_pk to it.date })
        var server: Map<Int, Date>? = null
        // A second request reads the server's list back to prove both sides agree. Its handler
        // runs asynchronously, hence the wait on a non-null result.
        ApiClient.getPracticeIds(object : ApiClient.ResultHandler<Array<PracticeId>>() {
            override fun resultItem(success: Boolean, message: String?, result: Array<PracticeId>?) {
                server = result?.associate { it.drill_pk to it.date }
            }
        })
        waitUntil { server != null }
        assertEquals(expected, server)
    }
}
