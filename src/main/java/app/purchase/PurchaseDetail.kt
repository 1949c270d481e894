/*
 * Shows one subscription picked in PurchaseListFragment and lets the user subscribe to it or
 * manage it. onViewCreated copies AuthManager.selectedSku into the companion skuDetails, fills the
 * text from AuthManager, sets the MainActivity title, wires the button and adds itself to
 * AuthManager.listeners. onDestroyView removes it again. A click either opens the Play Store
 * subscriptions page or sets purchaseRequested and starts a PurchaseTask. A later
 * onPurchasesUpdated that matches the SKU then shows a confirmation dialog built in code.
 */
package app.purchase

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.auth.AuthManager
import app.billing.PurchaseTask
import app.data.adapter.FragmentNavigator
import app.data.adapter.HtmlUtil
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.view.MainActivity
import androidx.core.content.ContextCompat
import java.util.Locale

class PurchaseDetail: Fragment(), AuthManager.PurchaseListener {

    lateinit var tvTitle: TextView
    lateinit var tvPrice: TextView
    lateinit var tvDescription: TextView
    lateinit var tvBody: TextView
    lateinit var btnPurchase: Button

    /**
     * Set to true only by PurchaseClickListener. It gates onPurchasesUpdated, so purchase updates
     * that come without a Subscribe tap show no dialog.
     */
    var purchaseRequested = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.f_purchase_detail, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        Log.d("Billing-Detail", "onDestroyView()")

        // Pairs with the add at the end of onViewCreated, so updates stop reaching this fragment
        // once its views are gone.
        AuthManager.listeners.remove(this)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tvTitle = view.findViewById(R.id.tv_title)
        tvPrice = view.findViewById(R.id.tv_price)
        tvDescription = view.findViewById(R.id.tv_description)
        tvBody = view.findViewById(R.id.tv_body)
        val ivImage: ImageView = view.findViewById(R.id.iv_image)
        btnPurchase = view.findViewById(R.id.btn_purchase)

        // Lets long body text scroll inside the TextView itself.
        tvBody.movementMethod = ScrollingMovementMethod()

        // skuDetails lives in the companion, so every instance shares it and each view creation
        // overwrites it. The click listener and onPurchasesUpdated read this shared value.
        skuDetails = AuthManager.selectedSku

        val isSubscribed = AuthManager.isSubscribed(skuDetails)

        val priceTextColor = ContextCompat.getColor(requireContext(),
            if (isSubscribed)
                R.color.colorAccent
            else
                R.color.white)

        val content = AuthManager.getSubscriptionText(skuDetails.sku)

        tvTitle.text = content.title
        tvDescription.text = content.description

        // Subscribed gives the upper-cased "subscribed" string followed by the upper-cased end
        // date of AuthManager.currentSubscription. Otherwise it gives the store price followed by
        // AuthManager.periodLabel's text.
        tvPrice.text = if (isSubscribed) {
            "${getString(R.string.subscribed).toUpperCase(
                Locale.getDefault())} ${
                AuthManager.currentSubscription?.endDateInString?.toUpperCase(
                    Locale.getDefault())
            }"
        } else "${skuDetails.price} ${AuthManager.periodLabel(skuDetails)}"

        tvPrice.setTextColor(priceTextColor)

        // The HTML body is set only while a context is available.
        context?.let {
            tvBody.text = HtmlUtil.fromHtml(
                it,
                content.content)
        }

        btnPurchase.text = getString(
            if (isSubscribed) R.string.manage else R.string.subscribe
        )

        // The cast throws if the host is not a MainActivity, because this screen needs its
        // setTitle and billingManager.
        val mainActivity = requireActivity() as MainActivity

        val title = skuDetails.title
        // Drops a trailing " (…)" part of the store title. For example, "GOLD PLAN (X)" becomes
        // "Gold plan". Titles without " (" are only lower-cased and capitalised.
        val indexOfSpace = title.lastIndexOf(" (")
        if (indexOfSpace != -1) {
            mainActivity.setTitle(title
                .substring(0, title.lastIndexOf(" ("))
                .toLowerCase(Locale.getDefault()).capitalize()
            )
        } else {
            mainActivity.setTitle(title
                .toLowerCase(Locale.getDefault()).capitalize()
            )
        }

        // isSubscribed is captured now, so the button keeps this behaviour until the view is
        // rebuilt.
        btnPurchase.setOnClickListener(PurchaseClickListener(
            mainActivity,
            this,
            isSubscribed
        ))

        AuthManager.listeners.add(this)
    }

    /**
     * Does nothing unless a purchase was requested here and AuthManager already reports the SKU as
     * subscribed. It then looks for a purchase with the same SKU, and the break stops after the
     * first match so at most one dialog appears.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        if (purchaseRequested) {
            val subscribed = AuthManager.isSubscribed(skuDetails)
            if (subscribed) {
                for (purchase in purchases) {
                    if (purchase.sku == skuDetails.sku) {
                        activity?.let {
                            FragmentNavigator.pendingTags.add(PurchaseDetail::class.java.name)
                            // Same trimming as the screen title but without changing case. takeIf
                            // falls back to the full length when there is no " (", so the whole
                            // title is kept.
                            val title = skuDetails.title.substring(
                                0,
                                skuDetails.title.lastIndexOf(" (").takeIf { it != -1 } ?: skuDetails.title.length
                            )

                            val message = "Thank you for subscribing to the $title. Your subscription will auto-renew on ${AuthManager.currentSubscription?.endDateInString} unless you cancel within this time."

                            // Converts 16 dp to pixels for the padding on all four sides. For
                            // example, a density of 2.0 gives 32 px.
                            val padding = Math.round(16 * it.resources.displayMetrics.density)

                            val titleView = TextView(it).apply {
                                text = "You are subscribed!"
                                textSize = 20F
                                setTypeface(typeface, Typeface.BOLD_ITALIC)
                                setPadding(padding, padding, padding, padding)
                            }

                            val messageView = TextView(it).apply {
                                text = message
                                textSize = 16F
                                setPadding(padding, padding, padding, padding)
                            }

                            val layout = LinearLayout(it).apply {
                                orientation = LinearLayout.VERTICAL
                                addView(titleView)
                                addView(messageView)
                            }

                            // The OK button has a null listener, so it only dismisses the dialog.
                            AlertDialog.Builder(it)
                                .setView(layout)
                                .setCancelable(true)
                                .setPositiveButton("OK", null)
                                .show()
                        }
                        break
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Starts as a SkuDetails parsed from an empty JSON object, until onViewCreated replaces it
         * with the selected SKU.
         */
        var skuDetails = SkuDetails("{}")

        fun openSubscriptionManagement(fragment: PurchaseDetail) {

            val packageName = fragment.requireContext().packageName
            // If no app can handle the VIEW intent, the ActivityNotFoundException is printed and
            // the tap does nothing.
            try {
                fragment.startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions?package=$packageName")
                ))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * The Subscribe/Manage button handler. subscribed picks between opening subscription
     * management and starting a purchase.
     */
    class PurchaseClickListener(
        private val activity: MainActivity,
        private val fragment: PurchaseDetail,
        private val subscribed: Boolean
    ): View.OnClickListener {

        override fun onClick(v: View) {
            if (subscribed) openSubscriptionManagement(fragment)
            else {
                fragment.purchaseRequested = true

                val billingManager = activity.billingManager
                 // Passes the currently held SKU, if any, alongside the new one, both as
                 // subscription type.
                 PurchaseTask(
                     billingManager,
                     AuthManager.currentSubscription?.sku,
                     skuDetails.sku,
                     BillingClient.SkuType.SUBS
                ).run {
                     // Runs the task at once when billing is connected. Otherwise it hands the
                     // task to runWhenReady for later.
                     if (billingManager.isConnected) run()
                     else billingManager.runWhenReady(this)
                 }
            }
        }

    }

}
