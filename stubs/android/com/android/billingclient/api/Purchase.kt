// Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), not served here: see BillingClient.kt.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {

    private val json = JSONObject(originalJson)

    val sku: String get() = json.optString("productId")
    val orderId: String get() = json.optString("orderId")
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    val purchaseToken: String get() = json.optString("purchaseToken")
    val isAutoRenewing: Boolean get() = json.optBoolean("autoRenewing")

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>?)
}
