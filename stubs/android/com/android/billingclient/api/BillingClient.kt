// Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), not served here: the registry
// has only 4.0 and later, whose API differs, and the store behind it (the Play Store service) can't run here.
// The 1.x calls the app makes, answered by the in-process store in PlayStoreStandIn.kt.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesListener: PurchasesUpdatedListener) {

    object BillingResponse {
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun build(): BillingClient =
            BillingClient(listener ?: throw IllegalArgumentException("setListener() is required"))
    }

    companion object {
        /**
         * The context is ignored here, unlike the real library, which uses it to bind the Play
         * Store billing service.
         */
        fun newBuilder(context: Context): Builder = Builder()
    }

    private val handler = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    /**
     * Unlike the real library, no service is bound: setup always reports OK on the main thread,
     * and onBillingServiceDisconnected is never called.
     */
    fun startConnection(listener: BillingClientStateListener) {
        handler.post {
            isReady = true
            listener.onBillingSetupFinished(BillingResponse.OK)
        }
    }

    fun endConnection() {
        isReady = false
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        if (!isReady) {
            handler.post { listener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null) }
            return
        }
        val found = PlayStoreStandIn.skuDetails(params.skuType, params.skusList)
        handler.post { listener.onSkuDetailsResponse(BillingResponse.OK, found) }
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        if (!isReady) return Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null)
        return Purchase.PurchasesResult(BillingResponse.OK, PlayStoreStandIn.ownedPurchases(skuType))
    }

    /**
     * Unlike the real library, the activity is unused and no purchase screen appears;
     * PlayStoreStandIn settles the flow at once.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        val code = when {
            !isReady -> BillingResponse.SERVICE_DISCONNECTED
            PlayStoreStandIn.skuDetails(params.skuType, listOf(params.sku)).isEmpty() -> BillingResponse.ITEM_UNAVAILABLE
            PlayStoreStandIn.ownedPurchases(params.skuType).any { it.sku == params.sku } -> BillingResponse.ITEM_ALREADY_OWNED
            else -> BillingResponse.OK
        }
        if (code != BillingResponse.OK) return code
        val purchase = PlayStoreStandIn.finishFlow(params)
        handler.post {
            if (purchase == null) purchasesListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null)
            else purchasesListener.onPurchasesUpdated(BillingResponse.OK, listOf(purchase))
        }
        return BillingResponse.OK
    }
}
