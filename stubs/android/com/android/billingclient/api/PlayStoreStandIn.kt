// Stand-in for the Play Store billing service behind Play Billing 1.x, which can't run here: an in-process store
// with the two subscriptions the server data's packages name. It answers unpaid: nothing owned, and a billing flow
// ends without a purchase. Test hook: a test sets PlayStoreStandIn.completeNextPurchase = true to have the next
// billing flow end with a purchase, and calls reset() to forget it and every purchase.
package com.android.billingclient.api

import org.json.JSONObject
import java.util.UUID

object PlayStoreStandIn {

    var completeNextPurchase = false

    private val catalogue = listOf(
        product("subs_comprehensive_monthly", "£4.99", "P1M", "Comprehensive Monthly (Squirt Soccer)",
            "Every practice and resource, renewed each month."),
        product("subs_comprehensive_yearly", "£39.99", "P1Y", "Comprehensive Yearly (Squirt Soccer)",
            "Every practice and resource for a full season.")
    )

    private val owned = mutableListOf<Purchase>()

    fun reset() {
        completeNextPurchase = false
        owned.clear()
    }

    internal fun skuDetails(skuType: String, skus: List<String>): List<SkuDetails> =
        catalogue.filter { it.type == skuType && it.sku in skus }

    internal fun ownedPurchases(skuType: String): List<Purchase> =
        owned.filter { purchase -> catalogue.any { it.sku == purchase.sku && it.type == skuType } }

    // Ends a billing flow: without a purchase unless a test asked for one
    internal fun finishFlow(params: BillingFlowParams): Purchase? {
        if (!completeNextPurchase) return null
        completeNextPurchase = false
        val json = JSONObject()
            .put("orderId", "GPA.STAND-IN-${owned.size + 1}")
            .put("productId", params.sku)
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseToken", UUID.randomUUID().toString())
            .put("autoRenewing", true)
        // The signature is left blank, unlike Play Store purchases, which come signed.
        val purchase = Purchase(json.toString(), "")
        owned.removeAll { it.sku == params.oldSku }
        owned.add(purchase)
        return purchase
    }

    private fun product(sku: String, price: String, period: String, title: String, description: String) =
        SkuDetails(JSONObject()
            .put("productId", sku)
            .put("type", BillingClient.SkuType.SUBS)
            .put("price", price)
            .put("title", title)
            .put("description", description)
            .put("subscriptionPeriod", period)
            .toString())
}
