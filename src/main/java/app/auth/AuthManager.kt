package app.auth

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import app.data.DataLoader
import app.data.UserManager
import app.data.adapter.FragmentNavigator
import app.form.template.FilterableListAdapter
import app.purchase.PurchaseListFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.Resource
import com.qualelia.footballsession.model.Subscription
import com.qualelia.footballsession.model.SubscriptionText
import java.util.Date

/**
 * Sign-in state and the lock rule.
 *
 * Lock rule: a drill is open when the data marks it `unlocked` (free sample) or the user is a pro user;
 * a resource is open when the user is a pro user. A pro user has an active subscription (from the
 * store's purchase, end date not passed) or a free package in the profile (`free_user_package`).
 */
object AuthManager {

    var loggedIn = false

    // the store was asked for purchases, or the profile's grant read, in this run
    var statusChecked = false

    /**
     * Set only by the store listener below. Null means the store reported no known purchase in
     * this run; a free-package user can still be pro.
     */
    var currentSubscription: Subscription? = null
    var selectedSku = SkuDetails("{}")

    // the Subscriptions item is shown to every user: free-package users get FreeUserFragment from it
    val hidePurchase = false

    /**
     * Both notifiers iterate over a copy, so a listener may remove itself while being notified.
     */
    val listeners: MutableList<PurchaseListener> = mutableListOf()

    interface PurchaseListener {
        fun onPurchasesUpdated(purchases: List<Purchase>)
    }

    // the store's product ids: the package titles of the data's subscription texts
    val skuIds: Collection<String>
        get() = DataLoader.subscriptionTexts.values.mapNotNull { it.packageObject?.title }.distinct()
            .ifEmpty { listOf("subs_comprehensive_monthly", "subs_comprehensive_yearly") }

    // the store's answers: a purchase of a known product becomes the current subscription
    val listener = object : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
            // An error code or a null list leaves the current subscription as it was and tells no
            // listener.
            if (responseCode != BillingClient.BillingResponse.OK || purchases == null) return
            // Only the first purchase of a known product is kept. The listeners still get every
            // purchase.
            purchases.firstOrNull { it.sku in skuIds }?.let { currentSubscription = Subscription(it) }
            listeners.toList().forEach { it.onPurchasesUpdated(purchases) }
        }
    }

    fun isFreeUser(): Boolean = !UserManager.profile.free_user_package.isNullOrEmpty()

    /**
     * The end date must be strictly after now, so a subscription ending this instant counts as
     * expired.
     */
    fun isProUser(): Boolean = isFreeUser() || currentSubscription?.endDate?.after(Date()) == true

    /**
     * The free package does not count here: only a store subscription to this exact product.
     */
    fun isSubscribed(sku: SkuDetails): Boolean =
        currentSubscription?.let { it.sku == sku.sku && it.endDate.after(Date()) } == true

    fun drillAuthorized(d: Drill): Boolean = d.unlocked || isProUser()

    /**
     * The resource itself is not read; every resource follows pro status alone.
     */
    fun isUnlocked(r: Resource): Boolean = isProUser()

    // a pro user's status comes from the profile's grant: no store check is needed in this run; the screens redraw their locks
    fun refreshStatus() {
        // Stays false for a non-pro user, so BillingManager.checkSubscription still asks the
        // store.
        statusChecked = isProUser()
        listeners.toList().forEach { it.onPurchasesUpdated(listOf()) }
    }

    fun getSubscriptionText(sku: String): SubscriptionText =
        DataLoader.subscriptionTexts.values.firstOrNull { it.packageObject?.title == sku } ?: SubscriptionText()

    // the billing period printed after the price
    fun periodLabel(sku: SkuDetails): String = when (sku.subscriptionPeriod) {
        "P1W" -> "/ week"
        "P1M" -> "/ month"
        "P3M" -> "/ 3 months"
        "P6M" -> "/ 6 months"
        "P1Y" -> "/ year"
        else -> ""
    }

    // shows or hides the lock; a locked row leads to the subscriptions screen, an open one to its list's action
    fun applyLockState(context: Context?, itemView: View, lockView: ImageView, locked: Boolean, position: Int,
                       listener: FilterableListAdapter.ItemClickListener) {
        lockView.visibility = if (locked) View.VISIBLE else View.GONE
        itemView.setOnClickListener {
            // The click reads the lock state captured at bind time, so a row redraws only on
            // rebind. Without a FragmentActivity, a locked row's click does nothing.
            val activity = (context ?: itemView.context) as? FragmentActivity
            if (!locked) listener.onItemClick(itemView, position)
            else if (activity != null) FragmentNavigator.showFragment(activity, PurchaseListFragment())
        }
    }

    // a purchase row's icon; -1 keeps the drawable's own size
    @Suppress("UNUSED_PARAMETER")
    class IconStyle(val drawableRes: Int = R.drawable.ic_check, width: Int = -1, height: Int = -1)
}
