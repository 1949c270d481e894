/*
 * Checks paid access under Robolectric: which practices an unpaid user sees locked, how the
 * Subscriptions list shows the store's products, and how a purchase through PlayStoreStandIn
 * unlocks content and is restored on the next launch. It also checks how a free package granted by
 * SquirtServer opens every lock. The helpers open drawer items, force each RecyclerView to lay out
 * every row, and read a row's lock from iv_lock visibility. AuthManager holds the subscription
 * state, and one test clears it by hand so that a new launch must recover it.
 */
package app

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.AppTestSupport.launch
import app.AppTestSupport.signIn
import app.AppTestSupport.texts
import app.AppTestSupport.waitUntil
import app.auth.AuthManager
import app.data.ApiClient
import app.data.DataLoader
import app.documents.ResourceListFragment
import app.drills.screens.DrillDetailFragment
import app.drills.screens.DrillListFragment
import app.purchase.FreeUserFragment
import app.purchase.PurchaseDetail
import app.purchase.PurchaseListFragment
import app.ui.main.HomeFragment
import com.android.billingclient.api.PlayStoreStandIn
import com.footballsessions.squirtsoccer.android.R
import com.google.android.material.navigation.NavigationView
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.SquirtServer

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    private val email = "pat@example.com"

    @Before
    fun setUp() {
        AppTestSupport.setUp()
        SquirtServer.addUser(email, "pat coach", true)
    }

    private fun main(): MainActivity {
        signIn(email)
        // On the first call the drills are not yet loaded, so a throwaway launch waits for them;
        // the returned launch then starts with DataLoader.drills already filled.
        if (DataLoader.drills.isEmpty()) launch(MainActivity::class.java).also { waitUntil { DataLoader.drills.isNotEmpty() } }
        return launch(MainActivity::class.java)
    }

    private fun MainActivity.top(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun MainActivity.drawer(item: Int) =
        findViewById<NavigationView>(R.id.drawer_view)!!.menu.performIdentifierAction(item, 0)

    /**
     * Laying out 6000 px tall gives every item a holder; a row left out makes the !! throw, and a
     * missing adapter yields an empty list.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0)
        list.layout(0, 0, 1080, 6000)
        return (0 until (list.adapter?.itemCount ?: 0)).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.locked() = findViewById<View>(R.id.iv_lock)!!.visibility == View.VISIBLE

    /**
     * The practice list is a child of the single HomeFragment; single throws if there are none or
     * several.
     */
    private fun MainActivity.practiceList(): DrillListFragment = supportFragmentManager.fragments
        .filterIsInstance<HomeFragment>().single().childFragmentManager.fragments.filterIsInstance<DrillListFragment>().single()

    private fun MainActivity.practices(): List<View> = rows(practiceList().vRecycler)

    private fun MainActivity.products(): List<View> {
        drawer(R.id.navigation_purchase)
        // The wait lasts until exactly two products are listed.
        waitUntil { (top() as? PurchaseListFragment)?.adapter?.items?.size == 2 }
        return rows((top() as PurchaseListFragment).vRecycler)
    }

    private fun MainActivity.resources(): List<View> {
        drawer(R.id.navigation_resources)
        waitUntil { (top() as? ResourceListFragment)?.adapter?.items?.isNotEmpty() == true }
        return rows((top() as ResourceListFragment).vRecycler)
    }

    /**
     * This is the first drill that the data does not mark unlocked; first throws if every drill is
     * open.
     */
    private fun lockedDrill(): Drill = DataLoader.drills.values.first { !it.unlocked }

    /** Unpaid: exactly the samples the data marks unlocked are open (the taps are in PracticeTest, resources in MainScreenTest). */
    @Test
    fun unpaidLocksAllButFreeSamples() {
        val act = main()
        val shown = act.practiceList().adapter!!.items
        // Lock icons must match the data's unlocked flags row by row, and the next line ensures
        // that both kinds are present so the match proves something.
        assertEquals(shown.map { !it.unlocked }, act.practices().map { it.locked() })
        assertTrue(shown.any { it.unlocked } && shown.any { !it.unlocked })
    }

    /** The Subscriptions item lists the store's products with the subscription texts' titles and descriptions, price and period. */
    @Test
    fun subscriptionsListStoreProducts() {
        val act = main()
        assertEquals(listOf(
            listOf("Comprehensive Monthly", "Every practice and resource, renewed each month.", "£4.99 / month"),
            listOf("Comprehensive Yearly", "Every practice and resource for a full season.", "£39.99 / year")),
            act.products().map { texts(it) })
    }

    /** Subscribe with the store unpaid changes nothing; a purchase the store completes shows the dialog, opens the locks and is restored by the next start. */
    @Test
    fun purchaseUnlocksOnlyWhenTheStoreCompletesIt() {
        val act = main()
        act.products()[1].performClick()
        waitUntil { act.top() is PurchaseDetail }
        val detail = act.top() as PurchaseDetail
        assertEquals(listOf("Comprehensive Yearly", "£39.99 / year", "Subscribe"),
            listOf(detail.tvTitle, detail.tvPrice, detail.btnPurchase).map { it.text.toString() })
        assertTrue(detail.tvBody.text.contains("Unlock all Squirt Soccer practices"))

        // Without a completed purchase the click shows no dialog, and neither pro status nor the
        // locked drill's access changes.
        detail.btnPurchase.performClick()
        waitUntil { true }
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(AuthManager.isProUser() || AuthManager.drillAuthorized(lockedDrill()))

        // This flag makes the next purchase complete, which brings up the success dialog and
        // grants access.
        PlayStoreStandIn.completeNextPurchase = true
        detail.btnPurchase.performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView).contains("You are subscribed!"))
        assertTrue(AuthManager.isProUser() && AuthManager.drillAuthorized(lockedDrill()))

        act.finish()
        // Clearing the cached subscription and the checked flag makes the next launch look up the
        // subscription again, as after a restart.
        AuthManager.currentSubscription = null
        AuthManager.statusChecked = false
        val next = launch(MainActivity::class.java)
        waitUntil { AuthManager.isProUser() }
        assertTrue(next.practices().none { it.locked() })
        val yearly = next.products()[1]
        // The bought product's row now ends with its expiry text.
        assertTrue(texts(yearly).last().startsWith("SUBSCRIBED UNTIL "))
        yearly.performClick()
        waitUntil { next.top() is PurchaseDetail }
        (next.top() as PurchaseDetail).btnPurchase.run { assertEquals("Manage", text.toString()); performClick() }
        assertTrue(shadowOf(next).nextStartedActivity.dataString!!.startsWith("https://play.google.com/store/account/subscriptions"))
    }

    /** A free package granted by the server reaches the app with the profile after the practices are drawn: they redraw open, resources open, Subscriptions shows FreeUserFragment. */
    @Test
    fun freePackageShowsFreeUserAndOpensLocks() {
        val act = main()
        assertTrue(act.practices().any { it.locked() })
        // The package is granted only after the practices are drawn; the profile is then refetched
        // through HomeFragment's own callback.
        SquirtServer.setFreePackage(email, "subs_comprehensive_yearly")
        ApiClient.teamService.getProfile(HomeFragment.ProfileCallback())
        waitUntil { AuthManager.isFreeUser() }
        // The already drawn practices redraw unlocked, and one that the data marks locked now
        // opens its detail screen.
        assertTrue(act.practices().none { it.locked() })
        act.practices()[act.practiceList().adapter!!.items.indexOfFirst { !it.unlocked }].performClick()
        waitUntil { act.top() is DrillDetailFragment }
        assertTrue(act.resources().none { it.locked() })

        act.drawer(R.id.navigation_purchase)
        // With a free package, the Subscriptions item shows FreeUserFragment and its
        // free_user_main message.
        waitUntil { (act.top() as? FreeUserFragment)?.view != null }
        assertEquals(act.getString(R.string.free_user_main), (act.top() as FreeUserFragment).messageView.text.toString())
    }
}
