package app.billing

import android.util.Log
import com.android.billingclient.api.BillingFlowParams
import com.qualelia.footballsession.billing.BillingManager

/**
 * Starts the store's purchase flow for [sku], replacing [oldSku] when the user has one.
 */
class PurchaseTask(private val billingManager: BillingManager, private val oldSku: String?,
                   private val sku: String, private val skuType: String) : Runnable {

    override fun run() {
        // A null oldSku starts a plain purchase. A product id asks the store to replace that
        // subscription.
        val params = BillingFlowParams.newBuilder().setSku(sku).setType(skuType).setOldSku(oldSku).build()
        val responseCode = billingManager.billingClient.launchBillingFlow(billingManager.activity, params)
        // The code only says whether the flow started; the purchase itself reaches the client's
        // PurchasesUpdatedListener.
        Log.d("--PurchaseTask", "Launch billing flow for $sku. Response code: $responseCode")
    }
}
