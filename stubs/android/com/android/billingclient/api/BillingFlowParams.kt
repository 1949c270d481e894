// Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), not served here: see BillingClient.kt.
package com.android.billingclient.api

class BillingFlowParams private constructor(val sku: String, val skuType: String, val oldSku: String?) {

    class Builder internal constructor() {
        private var sku = ""
        private var type = ""
        private var oldSku: String? = null

        fun setSku(sku: String): Builder = apply { this.sku = sku }

        fun setType(type: String): Builder = apply { this.type = type }

        fun setOldSku(oldSku: String?): Builder = apply { this.oldSku = oldSku }

        fun build(): BillingFlowParams = BillingFlowParams(sku, type, oldSku)
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}
