// Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), not served here: see BillingClient.kt.
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(val originalJson: String) {

    private val json = JSONObject(originalJson)

    val sku: String get() = json.optString("productId")
    val type: String get() = json.optString("type")
    val price: String get() = json.optString("price")
    val title: String get() = json.optString("title")
    val description: String get() = json.optString("description")
    val subscriptionPeriod: String get() = json.optString("subscriptionPeriod")
}
