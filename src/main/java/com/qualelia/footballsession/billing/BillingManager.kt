/*
 * Keeps one BillingClient and a connected flag that gates each request. A request runs at once
 * while the flag is set. Otherwise it opens a connection and runs from the setup callback once the
 * store answers OK. The constructor opens a first connection with nothing waiting on it.
 * checkSubscription reads and sets AuthManager.statusChecked, so the purchase query runs only
 * until a check succeeds.
 */
package com.qualelia.footballsession.billing

import android.app.Activity
import android.util.Log
import app.auth.AuthManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * Keeps the connection to the store's billing service and runs the requests on it,
 * connecting first when needed. Purchases go to [listener].
 */
class BillingManager(val activity: Activity, private val listener: PurchasesUpdatedListener) {

    val billingClient: BillingClient = BillingClient.newBuilder(activity).setListener(listener).build()

    var isConnected = false
        private set

    init {
        startServiceConnection(null)
    }

    private fun startServiceConnection(executeOnSuccess: Runnable?) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                Log.d(TAG, "Setup finished. Response code: $responseCode")
                // When setup fails, the waiting request is dropped and never retried. Only a later
                // request tries to connect again.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    isConnected = true
                    executeOnSuccess?.run()
                }
            }

            override fun onBillingServiceDisconnected() {
                // Clearing the flag makes the next request reconnect before it runs.
                isConnected = false
            }
        })
    }

    private fun executeServiceRequest(runnable: Runnable) {
        if (isConnected) runnable.run() else startServiceConnection(runnable)
    }

    fun runWhenReady(task: Runnable) {
        executeServiceRequest(task)
    }

    // forgets a connection the service dropped, so that the next request connects again
    fun reset() {
        // Only a client that reports not ready loses the flag; a ready one keeps it.
        if (!billingClient.isReady) isConnected = false
    }

    fun querySkuDetails(skuType: String, skus: List<String>, listener: SkuDetailsResponseListener) {
        executeServiceRequest(Runnable {
            val params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build()
            billingClient.querySkuDetailsAsync(params, listener)
        })
    }

    // asks the store for the user's subscriptions once per run; they go to the purchases listener
    fun checkSubscription() {
        // refreshStatus also sets this flag for pro users, so their status is never checked
        // against the store.
        if (AuthManager.statusChecked) return
        executeServiceRequest(Runnable {
            val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            Log.d(TAG, "Query purchases. Response code: ${result.responseCode}")
            // Only an OK answer marks the check done, so a failed query runs again on the next
            // call. The listener gets the result either way.
            if (result.responseCode == BillingClient.BillingResponse.OK) AuthManager.statusChecked = true
            listener.onPurchasesUpdated(result.responseCode, result.purchasesList)
        })
    }

    fun destroy() {
        billingClient.endConnection()
        // Clears the flag, so any later request has to connect again.
        isConnected = false
    }

    companion object {
        const val TAG = "--BillingManager"
    }
}
