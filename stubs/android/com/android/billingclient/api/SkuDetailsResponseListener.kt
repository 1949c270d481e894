// Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), not served here: see BillingClient.kt.
package com.android.billingclient.api

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?)
}
