/*
 * Tests the practice screens in Robolectric: the data download and its cache, the drill list and
 * its age dialog, detail sections, the filter form, search and bookmarks. Practices holds the
 * shared helpers. home starts a signed-in MainActivity and waits for all seven drills and the
 * Practices tab, practices and await find screens, and row lays a RecyclerView out so any position
 * has a view. choose drives an OptionsFragment picker and reports its labels. The tests run inside
 * with(Practices) so its extension functions apply to the activity.
 */
package app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.AppTestSupport.launch
import app.AppTestSupport.signIn
import app.AppTestSupport.texts
import app.AppTestSupport.waitUntil
import app.data.ApiClient
import app.data.DataDownloader
import app.data.DataLoader
import app.data.RecordManager
import app.data.UserManager
import app.data.adapter.FragmentNavigator
import app.drills.screens.BookmarkedDrillsFragment
import app.drills.screens.DrillDetailAdapter
import app.drills.screens.DrillDetailFragment
import app.drills.screens.DrillListFragment
import app.drills.screens.PracticeFilterFragment
import app.drills.screens.SearchDrillsFragment
import app.form.template.FilterableListAdapter
import app.form.template.OptionsFragment
import app.purchase.PurchaseListFragment
import app.ui.main.HomeFragment
import com.footballsessions.squirtsoccer.android.R
import com.google.gson.Gson
import com.qualelia.footballsession.model.PracticeId
import com.qualelia.footballsession.view.MainActivity
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Date

/** Shared by the practice tests: the main screen with the stand-in's data, its screens, lists and option pickers. */
object Practices {
    /**
     * DataRulesTest reads this file too, and it seeds the cache; every drill count and title
     * asserted here comes from it.
     */
    const val DATA = "stubs/server/media/datas_squirt_v001.json"

    val MainActivity.top: Fragment? get() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** Signs [email] in, starts the main screen (from the data a last download cached, if [cached]) and waits for the data and the Practices tab. */
    fun home(email: String = "coach@example.com", cached: Boolean = true): MainActivity {
        // Clearing the drills makes the wait below pass only after a new load, not on data left
        // from an earlier test.
        DataLoader.drills.clear()
        // The cache file lets start-up load from it; with cached false, the list must wait for the
        // download.
        if (cached) File(RuntimeEnvironment.getApplication().cacheDir, "datas_squirt_v001.json").writeText(File(DATA).readText())
        signIn(email)
        val main = launch(MainActivity::class.java)
        // Seven drills plus a Practices view mean both the load and the screen are ready.
        waitUntil { DataLoader.drills.size == 7 && practices(main)?.view != null }
        return main
    }

    /**
     * This is the drill list HomeFragment hosts among its child fragments; it is null while
     * another screen is on top.
     */
    fun practices(main: MainActivity): DrillListFragment? =
        (main.top as? HomeFragment)?.childFragmentManager?.fragments?.filterIsInstance<DrillListFragment>()?.firstOrNull()

    inline fun <reified T : Fragment> MainActivity.await(): T {
        // The wait checks isVisible as well as the view, since a newly added fragment can be on
        // top before it is shown.
        waitUntil { (top as? T)?.view != null && top!!.isVisible }
        return top as T
    }

    fun row(list: RecyclerView, i: Int): View {
        // This lays the list out 20000 px tall so the wanted position is bound; otherwise
        // findViewHolderForAdapterPosition returns null for a row not laid out.
        list.measure(0, 0); list.layout(0, 0, 1080, 20000)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Titles come from the adapter's items rather than views, so they include rows that are not
     * laid out.
     */
    fun titles(list: RecyclerView) = (list.adapter as FilterableListAdapter<*>).items.map { it.toString() }

    /** Opens the options screen of [open], returns its labels after choosing the one at [option]. */
    fun MainActivity.choose(option: Int, open: () -> Unit): List<String> {
        open()
        // The picker is the last fragment added. Its labels are read by asking its adapter for
        // each position's view before the click.
        waitUntil { (supportFragmentManager.fragments.last() as? OptionsFragment)?.view != null }
        val list = supportFragmentManager.fragments.last().requireView().findViewById<ListView>(R.id.list)
        val labels = (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as TextView).text.toString() }
        // A click with a null view picks position option, and the wait ends once the picker has
        // closed.
        list.performItemClick(null, option, 0)
        waitUntil { supportFragmentManager.fragments.last() !is OptionsFragment }
        return labels
    }

    /** Uploads [ids] as the signed-in user's favourites, as another device's sync does. */
    fun serverFavourites(vararg ids: PracticeId) {
        var done = false
        // download_ids is an empty JSON array and uploaded_objects holds the ids as JSON, so the
        // request only adds ids on the server.
        ApiClient.setPracticeIds(hashMapOf("download_ids" to "[]", "uploaded_objects" to Gson().toJson(ids)),
            object : ApiClient.ResultHandler<Array<PracticeId>>() {
                override fun resultItem(success: Boolean, message: String?, result: Array<PracticeId>?) { done = success }
            })
        // done turns true only on success, so a failed upload never ends this wait.
        waitUntil { done }
    }
}

@RunWith(RobolectricTestRunner::class)
class PracticeTest {

    @Before
    fun setUp() = AppTestSupport.setUp()

    /** On a fresh install the list shows the data when it arrives; a new ETag writes the cache and fills DataLoader; the same ETag does not reload; the next start reads the cache. */
    @Test
    fun dataDownloadIsCachedAndReadOnNextStart() = with(Practices) {
        val main = home(cached = false)
        // The title counts the six Squirt Soccer drills out of the seven loaded.
        assertEquals("6 Practices Found", main.title.toString())
        assertEquals(6, titles(practices(main)!!.vRecycler).size)
        val cached = File(main.cacheDir, "datas_squirt_v001.json")
        val etag = UserManager.dataName
        assertNotNull(etag)
        assertNotNull(UserManager.dataDate)
        // The cache holds the file's text with its line breaks removed.
        assertEquals(File(DATA).readText().lines().joinToString(""), cached.readText())

        // Changing a title in the cache shows which source the next start uses: the cached title
        // appears right after launch.
        cached.writeText(cached.readText().replace("Traffic Lights", "Cached Lights"))
        DataLoader.drills.clear()
        launch(MainActivity::class.java)
        assertEquals("Cached Lights", DataLoader.drills[1]!!.title)
        val http = DataDownloader.retrofit.callFactory() as OkHttpClient
        // Waiting until OkHttp has no running or queued calls lets the start-up download finish.
        // The unchanged title and ETag then show the same ETag caused no reload.
        waitUntil { http.dispatcher().runningCallsCount() + http.dispatcher().queuedCallsCount() == 0 }
        waitUntil { true }
        assertEquals("Cached Lights", DataLoader.drills[1]!!.title)
        assertEquals(etag, UserManager.dataName)

        // a body that is not gzip keeps the cache and the data, and leaves no ETag that would stop the next download
        val kept = cached.readText()
        // This writes a body that is not gzip under a media directory and points the stub.media
        // property at it for the launch below.
        val media = File(main.cacheDir, "media").apply { mkdirs() }
        File(media, "datas_squirt_v001.json.gz").writeText("not gzip")
        System.setProperty("stub.media", media.path)
        // Evicting OkHttp's cache makes the request reach the server instead of being answered
        // from the HTTP cache.
        http.cache()!!.evictAll()
        try {
            launch(MainActivity::class.java)
            waitUntil { http.dispatcher().runningCallsCount() + http.dispatcher().queuedCallsCount() == 0 }
            waitUntil { true }
        } finally {
            System.clearProperty("stub.media")
        }
        // The failed body leaves dataName null, so the next start downloads again, while the cache
        // file and loaded drills stay as they were.
        assertNull(UserManager.dataName)
        assertEquals(kept, cached.readText())
        assertEquals("Cached Lights", DataLoader.drills[1]!!.title)
        // This restores the loaded data from the file text.
        DataLoader.onResult(File(DATA).readText())
    }

    /** The Practices tab lists the programme's drills sorted, with themes, tags and lock; the age dialog narrows it; rows open detail or subscriptions. */
    @Test
    fun practiceListSortsFiltersByAgeAndOpensRows() = with(Practices) {
        val main = home()
        val list = practices(main)!!.vRecycler
        assertEquals(listOf("Traffic Lights", "Pirate Passing", "Goal Scorers' Gate", "Treasure Island", "Animal Dribbles", "Sharks and Minnows"),
            titles(list))
        assertEquals("6 Practices Found", main.title.toString())
        val first = row(list, 0)
        // The second text joins the drill's themes with a line break.
        assertEquals(listOf("Traffic Lights", "Dribbling\nBall Control"), texts(first).take(2))
        val tags = first.findViewById<ViewGroup>(R.id.l_fourcorner_layout)
        assertEquals(listOf("Technical", "Physical"), texts(tags))
        // The second tag's background is a ColorDrawable of the asserted colour.
        assertEquals(Color.parseColor("#43A047"), (tags.getChildAt(1).background as ColorDrawable).color)
        assertEquals(View.GONE, first.findViewById<View>(R.id.iv_lock).visibility)
        assertEquals(View.VISIBLE, row(list, 2).findViewById<View>(R.id.iv_lock).visibility)

        // The list's button opens an age dialog; choosing item 0 narrows the list to the three
        // drills asserted, and the title count follows.
        practices(main)!!.fab.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        waitUntil { true }
        assertEquals(listOf("Traffic Lights", "Treasure Island", "Animal Dribbles"), titles(list))
        assertEquals("3 Practices Found", main.title.toString())

        // Row 1 opens subscriptions. Back returns to the list, and row 0 opens the detail and
        // becomes currentPractice.
        row(list, 1).performClick()
        main.await<PurchaseListFragment>()
        main.onBackPressed()
        waitUntil { practices(main)?.isResumed == true }
        row(practices(main)!!.vRecycler, 0).performClick()
        main.await<DrillDetailFragment>()
        assertEquals(1, RecordManager.currentPractice.drill_pk)
    }

    /** The detail lists its sections; a header collapses and expands its section; the diagram opens the image dialog. */
    @Test
    fun detailShowsSectionsCollapsesAndOpensDiagram() = with(Practices) {
        val main = home()
        row(practices(main)!!.vRecycler, 0).performClick()
        val list = main.await<DrillDetailFragment>().vRecycler
        val adapter = list.adapter as DrillDetailAdapter
        assertEquals("Traffic Lights", main.title.toString())
        assertEquals(listOf("Traffic Lights", "OBJECTIVE", "PRACTICE ORGANISATION", "LEARNING OUTCOMES", "KEY FACTORS", "FOCUS AREAS"),
            adapter.items.map { it.title })
        // Row 1 is OBJECTIVE, item 4 is KEY FACTORS and item 5 is FOCUS AREAS; points within a
        // section's content are joined with blank lines.
        assertEquals(listOf("OBJECTIVE", "Get every child moving with a ball"), texts(row(list, 1)))
        assertEquals("- Small touches, ball close to the feet\n\n- Stop the ball with the sole", adapter.items[4].content)
        assertEquals("Balance and coordination", adapter.items[5].content)

        val header = row(list, 2).findViewById<View>(R.id.rl_header)
        val content = row(list, 2).findViewById<View>(R.id.ll_content)
        // Collapsing sets the content's layout height to 0 and clears the section's flag in
        // expansionState, and expanding restores both.
        header.performClick()
        waitUntil { content.layoutParams.height == 0 }
        assertFalse(adapter.expansionState.expandedItems[2])
        header.performClick()
        waitUntil { content.layoutParams.height > 0 }
        assertTrue(adapter.expansionState.expandedItems[2])
        // The expanded height is kept to compare with after the configuration change.
        val height = content.height

        // a configuration change measures the collapsed section again; it expands back to its height
        header.performClick()
        waitUntil { content.layoutParams.height == 0 }
        main.onConfigurationChanged(main.resources.configuration)
        // The row is looked up again after the change before its header is clicked, and the longer
        // wait allows for the expand to reach the kept height.
        val again = row(list, 2)
        waitUntil { true }
        again.findViewById<View>(R.id.rl_header).performClick()
        waitUntil(3000) { again.findViewById<View>(R.id.ll_content).layoutParams.height == height }

        // The photo in the OBJECTIVE row opens a dialog holding a PhotoView.
        row(list, 1).findViewById<View>(R.id.iv_photo).performClick()
        assertNotNull(ShadowDialog.getLatestDialog()!!.findViewById(R.id.pv_photoview))

        // a practice whose drill is not in the data shows no sections, and a configuration change keeps it open
        RecordManager.currentPractice = PracticeId(99)
        FragmentNavigator.showFragment(main, DrillDetailFragment())
        waitUntil { main.top.let { it is DrillDetailFragment && it.drill == null && it.isVisible } }
        main.onConfigurationChanged(main.resources.configuration)
        assertEquals(0, (main.top as DrillDetailFragment).vRecycler.adapter?.itemCount ?: 0)
    }

    /** The filter form picks age group, level, theme and method; a new age group clears the levels below; the form's title comes back; its button opens the filtered list. */
    @Test
    fun filterFormNarrowsToChosenLevels() = with(Practices) {
        val main = home()
        FragmentNavigator.showFragment(main, PracticeFilterFragment())
        val form = main.await<PracticeFilterFragment>()
        fun field(i: Int) = row(form.vRecycler, i).findViewById<EditText>(R.id.field)
        // Only the age-group field is enabled at first, and each pick enables the next field.
        assertEquals(listOf(true, false, false, false), (0..3).map { field(it).isEnabled })

        // choose returns the labels shown and then picks one; index 1 here is Age 5-6.
        assertEquals(listOf("Age 3-4", "Age 5-6"), main.choose(1) { field(0).performClick() })
        assertEquals(listOf(true, true, false, false), (0..3).map { field(it).isEnabled })
        assertEquals(listOf("Little Strikers"), main.choose(0) { field(1).performClick() })
        // The themes and methods offered follow the drills that match the choices so far, with
        // "Select all" first.
        assertEquals(listOf("Select all", "Dribbling", "Passing", "Shooting"), main.choose(1) { field(2).performClick() })
        assertEquals(listOf("Select all", "Skill Game", "Small-Sided Game"), main.choose(2) { field(3).performClick() })
        assertEquals(listOf("Age 5-6", "Little Strikers", "Dribbling", "Small-Sided Game"), (0..3).map { field(it).text.toString() })
        assertEquals(main.getString(R.string.practice_filter_title), main.findViewById<TextView>(R.id.custom_title).text.toString())

        // Picking an age group again clears every field below it and the filter's theme.
        main.choose(0) { field(0).performClick() }
        assertEquals(listOf("Age 3-4", "", "", ""), (0..3).map { field(it).text.toString() })
        assertEquals(null, RecordManager.filter.theme)
        main.choose(0) { field(1).performClick() }
        // Choosing a level afterwards fills the theme field with All.
        assertEquals("All", field(2).text.toString())
        // The button opens the list for the form's filter: Tiny Kickers gives the three drills
        // asserted.
        form.fab.performClick()
        val listing = main.await<DrillListFragment>()
        assertEquals(listOf("Traffic Lights", "Treasure Island", "Animal Dribbles"), titles(listing.vRecycler))
        assertEquals("3 Practices Found", main.title.toString())
    }

    /** A query submitted from the practice list opens the search screen, which narrows as the text changes; back closes it and restores the toolbar. */
    @Test
    fun searchNarrowsAndClosingRestoresToolbar() = with(Practices) {
        val main = home()
        val search = main.searchHelper.searchView
        assertEquals(View.VISIBLE, search.visibility)
        // Submitting the query (true) opens SearchDrillsFragment, and later text changes without
        // submitting narrow its list.
        search.setQuery("T", true)
        val list = main.await<SearchDrillsFragment>().vRecycler
        waitUntil { titles(list) == listOf("Traffic Lights", "Treasure Island") }
        assertEquals(View.GONE, main.searchHelper.titleView.visibility)
        search.setQuery("Tra", false)
        waitUntil { titles(list) == listOf("Traffic Lights") }

        // Back closes the search: the title shows again, the search view is gone, and the list
        // returns to all six.
        main.onBackPressed()
        assertEquals(View.VISIBLE, main.searchHelper.titleView.visibility)
        assertEquals(View.GONE, search.visibility)
        waitUntil { titles(list).size == 6 }
    }

    /** Bookmarks list the saved ids, sync with the server's favourites on resume and refresh and save them for the next start; the button opens an age's list. */
    @Test
    fun bookmarksSyncWithServerAndOpenAgeList() = with(Practices) {
        val main = home()
        // The server has drill 4 and local storage has drill 1, so the first display shows only
        // drill 1 until the sync adds 4.
        serverFavourites(PracticeId(4, Date(1_600_000_000_000)))
        RecordManager.practiceIds.add(PracticeId(1))
        FragmentNavigator.showFragment(main, BookmarkedDrillsFragment())
        // Running pending transactions puts the screen on top at once, so the local list can be
        // checked before the sync finishes.
        main.supportFragmentManager.executePendingTransactions()
        val screen = main.top as BookmarkedDrillsFragment
        assertEquals(listOf("Traffic Lights"), titles(screen.vRecycler))
        assertEquals("Bookmarked practices", main.title.toString())
        waitUntil { titles(screen.vRecycler) == listOf("Traffic Lights", "Pirate Passing") }
        serverFavourites(PracticeId(5, Date(1_600_000_000_000)))
        // onRefresh syncs again and picks up drill 5, uploaded after the first sync.
        screen.onRefresh()
        waitUntil { titles(screen.vRecycler) == listOf("Traffic Lights", "Pirate Passing", "Goal Scorers' Gate") }
        // The merged ids are also saved to storage.
        assertEquals(listOf(1, 4, 5), RecordManager.storage.read(ArrayList()).map { it.drill_pk }.sorted())

        // The button offers the age groups, and index 1 opens the list for ages 5-6.
        assertEquals(listOf("Age 3-4", "Age 5-6"), main.choose(1) { screen.fab.performClick() })
        val listing = main.await<DrillListFragment>()
        assertEquals(listOf("Pirate Passing", "Goal Scorers' Gate", "Animal Dribbles", "Sharks and Minnows"), titles(listing.vRecycler))

        // Clearing memory and launching again shows the ids come back from storage.
        RecordManager.practiceIds.clear()
        launch(MainActivity::class.java)
        assertEquals(listOf(1, 4, 5), RecordManager.practiceIds.map { it.drill_pk }.sorted())
    }
}
