/*
 * Tests the main screen's navigation and session handling in Robolectric: toolbar, drawer and
 * bottom pages, guidance web pages, the discover list, document screens, resources, devices,
 * about, log out, and loading and saving stored files. Each test signs in through AppTestSupport,
 * launches MainActivity and drives views directly. It then polls with waitUntil until asynchronous
 * work, such as requests to SquirtServer or drawer animation, reaches the asserted state. The
 * extension helpers read the activity's top fragment, title, drawer and toolbar state so the tests
 * can check navigation in one call. PageWebView lets a WebView answer focused-node requests, so
 * the image-tap path can run.
 */
package app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import app.AppTestSupport.follow
import app.AppTestSupport.launch
import app.AppTestSupport.signIn
import app.AppTestSupport.texts
import app.AppTestSupport.waitUntil
import app.auth.AuthManager
import app.data.DataLoader
import app.data.RecordManager
import app.data.ResourceManager
import app.data.UserManager
import app.documents.AboutFragment
import app.documents.DeviceListFragment
import app.documents.PdfFragment
import app.documents.ResourceListFragment
import app.documents.TermsFragment
import app.purchase.PurchaseListFragment
import app.ui.main.HomeFragment
import app.upsell.UpsellFragment
import com.footballsessions.squirtsoccer.android.R
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.qualelia.footballsession.model.PracticeId
import com.qualelia.footballsession.view.MainActivity
import com.qualelia.footballsession.view.auth_screen.AuthActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stubs.server.SquirtServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The page's answer to a focused-node request, as a WebView gives it: the src of the image hit. */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    /**
     * Robolectric calls this in place of WebView.requestFocusNodeHref. It copies the extra of the
     * hit test result set with setHitTestResult into the message's "src" key.
     */
    @Implementation
    protected fun requestFocusNodeHref(message: Message) {
        message.data.putString("src", hitTestResult.extra)
        // A Message reaches its target handler only once it is sent.
        message.sendToTarget()
    }
}

/**
 * Registering the shadow here makes every WebView in these tests use PageWebView.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class MainScreenTest {

    private val email = "coach@example.com"
    /**
     * This is the base of the asset URLs the web screens load; tests append page names to it.
     */
    private val docs = "file:///android_asset/bootstrap-4.3.1-dist/"

    @Before
    fun setUp() = AppTestSupport.setUp()

    /**
     * Signing in before launching makes MainActivity start with a stored session.
     */
    private fun start(): MainActivity {
        signIn(email)
        return launch(MainActivity::class.java)
    }

    /**
     * This is the fragment in the main container. HomeFragment holds the bottom pages, and drawer
     * screens are shown over it.
     */
    private fun MainActivity.top(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)
    private fun MainActivity.home() = supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
    private fun MainActivity.drawer() = findViewById<DrawerLayout>(R.id.drawer_layout)
    private fun MainActivity.title() = findViewById<TextView>(R.id.custom_title).text.toString()
    /**
     * This is true when the toolbar's navigation icon is anything other than a
     * DrawerArrowDrawable; the tests treat that as the back-arrow state.
     */
    private fun MainActivity.arrow() = toolbar.navigationIcon !is DrawerArrowDrawable
    /**
     * The toolbar's first ImageButton child is its navigation button, so clicking it taps either
     * the drawer toggle or the back arrow.
     */
    private fun MainActivity.toggle() =
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()

    private fun MainActivity.tab(item: Int) {
        // Setting selectedItemId runs the bottom navigation's selection as a tap on that item
        // would.
        home().requireView().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item
        waitUntil { true }
    }

    private fun MainActivity.menu() = findViewById<NavigationView>(R.id.drawer_view).menu

    private inline fun <reified T : Fragment> MainActivity.open(item: Int): T {
        // performIdentifierAction runs the drawer menu item as if chosen. The wait lasts until a
        // fragment of type T is on top and has created its view.
        menu().performIdentifierAction(item, 0)
        waitUntil { top() is T && top()!!.view != null }
        return top() as T
    }

    private fun MainActivity.settle(open: Boolean) = drawer().let { d ->
        waitUntil { d.computeScroll(); d.isDrawerOpen(GravityCompat.START) == open && d.isDrawerVisible(GravityCompat.START) == open }
    }

    /**
     * This returns only the rows laid out as child views, not every adapter item.
     */
    private fun rows(list: androidx.recyclerview.widget.RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    private fun WebView.loaded(url: String) {
        // It pushes the URL into the shadow's history and then makes the client's start and finish
        // callbacks that a page load would make, so the fragment's page tracking updates.
        val page = shadowOf(this)
        page.pushEntryToHistory(url)
        page.webViewClient.onPageStarted(this, url, null)
        page.webViewClient.onPageFinished(this, url)
    }

    /**
     * Posts to the server directly with the given token and returns the HTTP status, which shows
     * whether the server still accepts that token.
     */
    private fun post(endpoint: String, token: String, body: String): Int =
        (URL(AppTestSupport.startServer() + "api/rv2/$endpoint").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Authorization", "Token $token")
            outputStream.use { it.write(body.toByteArray()) }
            // Reading responseCode sends the request and waits for the answer; the connection is
            // closed only after that.
            responseCode.also { disconnect() }
        }

    /** Toolbar as the action bar, drawer toggle and back arrow, bottom pages, back closing the drawer then leaving. */
    @Test
    fun mainScreenToolbarDrawerPagesAndBack() {
        val main = start()
        val home = main.home()
        assertTrue(main.menu().findItem(R.id.navigation_purchase).isVisible)
        main.tab(R.id.navigation_discover)
        // The page indices are practice 0, guidance 1 and discover 2, and each tab also sets the
        // custom title.
        assertEquals(2, home.pager.currentItem)
        assertEquals("Discover", main.title())
        main.tab(R.id.navigation_guidance)
        assertEquals(1, home.pager.currentItem)
        assertEquals("Guidance", main.title())
        main.tab(R.id.navigation_practice)
        assertEquals(0, home.pager.currentItem)

        assertFalse(main.arrow())
        // Two toggles open the drawer and then close it; settle waits out each animation.
        main.toggle()
        main.settle(true)
        main.toggle()
        main.settle(false)

        // A drawer item shows its screen over home, and the toolbar switches away from the drawer
        // arrow.
        main.open<AboutFragment>(R.id.navigation_about)
        waitUntil { main.arrow() }
        // While the arrow shows, the toggle goes back to HomeFragment instead of opening the
        // drawer.
        main.toggle()
        waitUntil { main.top() is HomeFragment && !main.arrow() }
        assertFalse(main.drawer().isDrawerVisible(GravityCompat.START))

        // The drawer opens without animation, so the first back press meets an open drawer and
        // only closes it; the second back press finishes the activity.
        main.drawer().openDrawer(GravityCompat.START, false)
        main.onBackPressed()
        main.settle(false)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    /** Guidance shows index.html; its link and back step through the pages with the toggle as back arrow; the image opens the viewer. */
    @Test
    fun guidanceFollowsLinkStepsBackAndOpensImage() {
        val main = start()
        main.tab(R.id.navigation_guidance)
        val guidance = main.home().guidanceFragment
        val web = guidance.webView
        // The test takes the client from the shadow so it can make the client's callbacks itself.
        val client = shadowOf(web).webViewClient
        assertEquals(docs + "index.html", shadowOf(web).lastLoadedUrl)
        web.loaded(docs + "index.html")
        assertFalse(main.arrow())

        // The client handles a link between the asset pages itself, returning true, and loads the
        // page, so it becomes the last loaded URL.
        assertTrue(client.shouldOverrideUrlLoading(web, docs + "guidance2.html"))
        assertEquals(docs + "guidance2.html", shadowOf(web).lastLoadedUrl)
        web.loaded(docs + "guidance2.html")
        assertEquals(docs + "guidance2.html", guidance.currentUrl)
        // Away from index.html the toolbar shows the arrow, and pressing it takes the WebView back
        // to index.html.
        waitUntil { main.arrow() }
        main.toggle()
        assertEquals(docs + "index.html", web.url)
        // The finish callback for the page gone back to is made by hand, so the fragment sees
        // index.html again and the drawer toggle returns.
        client.onPageFinished(web, docs + "index.html")
        waitUntil { !main.arrow() }

        // The hit result is an image, and PageWebView passes its extra as src when the fragment
        // asks for the focused node.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, docs + "pitch.png"))
        // Giving the WebView a size puts the touch at (10, 10) inside its bounds.
        web.right = web.measuredWidth
        web.bottom = web.measuredHeight
        val time = SystemClock.uptimeMillis()
        // A down and an up at the same point 50 ms apart make a tap, which leads to the dialog
        // holding a PhotoView.
        web.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        web.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<PhotoView>(R.id.pv_photoview))
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    /** Discover lists the other active apps, tinted with their colour; the button opens the store, else the web page. */
    @Test
    fun discoverListsOtherActiveAppsAndOpensStore() {
        val main = start()
        // Upsells load from the server after start, and the discover list needs them before it
        // fills.
        waitUntil { DataLoader.upsells.isNotEmpty() }
        main.tab(R.id.navigation_discover)
        val discover = main.home().childFragmentManager.fragments.first { it is UpsellFragment } as UpsellFragment
        waitUntil { discover.vRecycler.childCount > 0 }
        // single() fails unless exactly one row is shown.
        val row = rows(discover.vRecycler).single()
        assertEquals(listOf("Football Sessions", "Hundreds of coaching sessions for players aged 7 to 16.", main.getString(R.string.select)), texts(row))
        val button = row.findViewById<Button>(R.id.btn)
        assertEquals(Color.WHITE, button.currentTextColor)
        // The button's background is a layer list whose first layer is tinted with the app's
        // colour in SRC_IN mode, over white text.
        assertEquals(PorterDuffColorFilter(Color.parseColor("#0D47A1"), PorterDuff.Mode.SRC_IN), (button.background as LayerDrawable).getDrawable(0).colorFilter)
        waitUntil { row.findViewById<ImageView>(R.id.club_logo).drawable != null }

        button.performClick()
        assertEquals("market://details?id=com.footballsessions.android", shadowOf(main).nextStartedActivity.dataString)
        val web = "https://play.google.com/store/apps/details?id=com.footballsessions.android"
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "browser.Main" } })
        // checkActivities(true) makes starting an intent that nothing handles throw. Only the
        // browser resolves the web URL, so the next click's market: intent fails and the button
        // falls back to the web page.
        shadowOf(main.application).checkActivities(true)
        button.performClick()
        assertEquals(web, shadowOf(main).nextStartedActivity.dataString)
    }

    /** Terms and Privacy show their documents and titles; check goes back; a mailto: link opens a send-e-mail intent. */
    @Test
    fun termsAndPrivacyShowDocumentsMailAndGoBack() {
        val main = start()
        // One TermsFragment class serves both menu items, and each item loads its own asset page
        // and title.
        val terms = main.open<TermsFragment>(R.id.navigation_terms_and_condition)
        assertEquals(docs + "TOUA.html", shadowOf(terms.webView).lastLoadedUrl)
        assertEquals("Terms of use", main.title())
        // The floating button goes back to HomeFragment.
        terms.fab.performClick()
        waitUntil { main.top() is HomeFragment }

        val privacy = main.open<TermsFragment>(R.id.navigation_privacy)
        val web = privacy.webView
        assertEquals(docs + "OPP.html", shadowOf(web).lastLoadedUrl)
        assertEquals("Privacy policy", main.title())
        // The client handles a mailto: link itself, returning true. It starts ACTION_SEND with the
        // address, subject and body taken from the link's query.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "mailto:privacy@example.com?subject=Privacy&body=Hello"))
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("privacy@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Privacy", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** A pro user's resources are open: the PDF downloads with a moving progress bar into the viewer; a failed download goes back. */
    @Test
    fun resourcesOpenPdfWithProgressAndFailedDownloadGoesBack() {
        // This gives the account the named package on SquirtServer; the test then waits until
        // AuthManager reports a pro user.
        SquirtServer.setFreePackage(email, "subs_comprehensive_monthly")
        val main = start()
        waitUntil { AuthManager.isProUser() }
        val list = main.open<ResourceListFragment>(R.id.navigation_resources)
        waitUntil { list.vRecycler.childCount == 2 }
        assertEquals(listOf("Parents' Welcome Pack", "Squirt Soccer Coaching Guide"),
            rows(list.vRecycler).map { it.findViewById<TextView>(R.id.tv_title).text.toString() })
        assertTrue(rows(list.vRecycler).all { it.findViewById<View>(R.id.iv_lock).visibility == View.GONE })

        // The second row opens PdfFragment, and a progress dialog is shown while the file
        // downloads into the cache directory.
        rows(list.vRecycler)[1].performClick()
        waitUntil { main.top() is PdfFragment }
        val progress = ShadowDialog.getLatestDialog()
        waitUntil { shadowOf(progress).hasBeenDismissed() }
        // Once the dialog is dismissed it reads 100% with an indeterminate bar still showing.
        assertEquals("100%", progress.findViewById<TextView>(R.id.tv_progress).text.toString())
        assertTrue(progress.findViewById<android.widget.ProgressBar>(R.id.pb).run { isIndeterminate && visibility == View.VISIBLE })
        assertTrue(File(main.cacheDir, "coaching_guide.pdf").isFile)

        main.onBackPressed()
        waitUntil { (main.top() as? ResourceListFragment)?.vRecycler?.childCount == 2 }
        // The list that back returns to is registered with ResourceManager exactly once.
        assertEquals(1, ResourceManager.listeners.count { it === main.top() })
        rows((main.top() as ResourceListFragment).vRecycler)[0].performClick()
        // Media requests fail from here on. The test expects a new dialog, dismissed, the list on
        // top again, a single back stack entry and no file left in the cache.
        SquirtServer.failMedia = true
        waitUntil { ShadowDialog.getLatestDialog().let { it !== progress && shadowOf(it).hasBeenDismissed() } && main.top() is ResourceListFragment }
        assertEquals(1, main.supportFragmentManager.backStackEntryCount)
        assertFalse(File(main.cacheDir, "parents_welcome.pdf").exists())
    }

    /** A free user's resources are locked and lead to subscriptions; pull to refresh reloads the list. */
    @Test
    fun lockedResourcesLeadToSubscriptionsAndRefreshReloads() {
        val main = start()
        val list = main.open<ResourceListFragment>(R.id.navigation_resources)
        waitUntil { list.vRecycler.childCount == 2 }
        // A free account sees every row locked.
        assertTrue(rows(list.vRecycler).all { it.findViewById<View>(R.id.iv_lock).visibility == View.VISIBLE })

        // Emptying the adapter first means the rows can come back only through onRefresh reloading
        // them.
        list.adapter!!.updateItems(mutableListOf())
        waitUntil { list.vRecycler.childCount == 0 }
        list.onRefresh()
        waitUntil { list.vRecycler.childCount == 2 }

        // A locked resource opens the subscription list instead of the document.
        rows(list.vRecycler)[0].performClick()
        waitUntil { main.top() is PurchaseListFragment }
    }

    /** Devices lists the account's devices, marks this one, and logs out another after asking. */
    @Test
    fun devicesMarkThisOneAndLogOutAnother() {
        val main = start()
        // This registers a second device for the same account on the server, so the list has two
        // rows.
        SquirtServer.tokenFor(email, "other1", "Other Phone")
        val devices = main.open<DeviceListFragment>(R.id.navigation_devices)
        waitUntil { devices.vRecycler.childCount == 2 }
        val rows = rows(devices.vRecycler)
        assertEquals(listOf("Other Phone", "Robolectric"), rows.map { it.findViewById<TextView>(R.id.tv_title).text.toString() })
        // Only this device's row shows the current marker. The other row's marker is INVISIBLE, so
        // it keeps its space.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.tv_current).visibility })
        assertTrue(rows.all { it.findViewById<TextView>(R.id.tv_last_update).text.isNotBlank() })

        // Clicking another device asks first; the positive button logs that device out, and the
        // list reloads without it.
        rows[0].performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("Log out selected device?" in texts(dialog.window!!.decorView))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Device logged out." }
        waitUntil { devices.vRecycler.childCount == 1 }
        assertEquals("Robolectric", rows(devices.vRecycler)[0].findViewById<TextView>(R.id.tv_title).text.toString())
    }

    /** Without a connection the device list shows the no-devices texts and log out keeps the user with a toast. */
    @Test
    fun offlineDeviceListIsBlankAndLogoutKeepsUser() {
        val main = start()
        // With the server offline, the device list ends with no rows and shows its blank texts.
        SquirtServer.offline = true
        val devices = main.open<DeviceListFragment>(R.id.navigation_devices)
        waitUntil { !devices.refresh.isRefreshing && devices.tvBlankHeader.visibility == View.VISIBLE }
        assertEquals(listOf("No devices", "No signed-in devices were found."),
            listOf(devices.tvBlankHeader.text.toString(), devices.tvBlankDescription.text.toString()))
        assertEquals(View.VISIBLE, devices.tvBlankDescription.visibility)

        // Log out needs the server. Offline it shows a toast and keeps the token and the activity.
        main.menu().performIdentifierAction(R.id.navigation_logout, 0)
        waitUntil { ShadowToast.getTextOfLatestToast() == "No connection." }
        assertNotNull(UserManager.token)
        assertFalse(main.isFinishing)
    }

    /** About shows version, build, developer and licence. */
    @Test
    fun aboutShowsVersionBuildAndLicence() {
        val main = start()
        val about = main.open<AboutFragment>(R.id.navigation_about)
        assertEquals(listOf("Version 1.0(#6)", "Build 6", "Football Sessions", "© Football Sessions. All rights reserved."),
            texts(about.requireView()))
        assertEquals("About", main.title())
    }

    /** Log out ends this device's session on the server, clears the stored session and returns to sign-in. */
    @Test
    fun logoutEndsSessionAndReturnsToSignIn() {
        val main = start()
        // This waits until the data download has stored its ETag in dataName, so log out has that
        // value to clear.
        waitUntil { UserManager.dataName != null }
        val token = UserManager.token!!
        main.menu().performIdentifierAction(R.id.navigation_logout, 0)
        assertTrue(follow(main) is AuthActivity)
        assertTrue(main.isFinishing)
        assertNull(UserManager.token)
        assertNull(UserManager.profile.email)
        assertNull(UserManager.dataName)
        // The token is removed from the stored preferences as well as from memory.
        assertNull(UserManager.preferences!!.getString("user.token", null))
        // A 401 for the old token shows the server ended the session, not only the app forgetting
        // it.
        assertEquals(401, post("ping/", token, ""))
    }

    /** The user's profile file and records load at start, the records save on stop, and a token rejected on resume signs out. */
    @Test
    fun sessionLoadsFilesSavesRecordsAndRejectedTokenSignsOut() {
        signIn(email)
        val files = RuntimeEnvironment.getApplication().filesDir
        // The files named with the user's email are read at start: the profile and the practice
        // ids.
        File(files, "profile_$email.json").writeText("""{"email":"$email","name":"Filed Coach"}""")
        val old = "Jan 1, 2020 10:00:00 AM"
        File(files, "practices_$email.json").writeText(
            """[{"drill_pk":7,"date":"$old","delete":false,"new":false},{"drill_pk":9,"date":"$old","delete":false,"new":false}]""")
        // Offline, start-up can use only these files, and no sync changes the ids.
        SquirtServer.offline = true
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("Filed Coach", UserManager.profile.name)
        assertEquals(setOf(7, 9), RecordManager.practiceIds.map { it.drill_pk }.toSet())

        // Making drill 7 current gives it a later date than 9, and the check after stop shows that
        // date reached the saved file.
        RecordManager.currentPractice = PracticeId(7)
        controller.pause().stop()
        val saved = RecordManager.storage.read(ArrayList()).associate { it.drill_pk to it.date }
        assertTrue(saved[7]!!.after(saved[9]))

        SquirtServer.offline = false
        val other = SquirtServer.tokenFor(email, "other1", "Other Phone")
        // Another device's token posts this device's appId to devices/, which ends this device's
        // session on the server.
        assertEquals(200, post("devices/", other, "app_id=${UserManager.appId}"))
        // restart and resume run the checks made on resume; the rejected token clears the session
        // and leads to AuthActivity.
        controller.restart().resume()
        assertTrue(follow(controller.get()) is AuthActivity)
        assertNull(UserManager.token)
    }
}
