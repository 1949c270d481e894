// Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), not served here: see BillingClient.kt.
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {

    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type = ""

        fun setSkusList(skusList: List<String>): Builder = apply { skus = skusList.toList() }

        fun setType(type: String): Builder = apply { this.type = type }

        fun build(): SkuDetailsParams = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}
