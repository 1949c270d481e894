/*
 * Builds a subscription from a Play Billing purchase, copying its fields, and derives the current
 * term: init sets startDate, and endDate adds duration units of period to it. period and duration
 * are declared before init, so init sees their values. endDateInString formats endDate in the
 * medium UK style.
 */
package com.qualelia.footballsession.model

import com.android.billingclient.api.Purchase

import android.util.Log

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class Subscription (purchase: Purchase? = null) {
    companion object {
        const val TAG = "Subscription"
    }
    var sku: String? = purchase?.sku
    var orderId: String? = purchase?.orderId
    var purchaseTime: Long? = purchase?.purchaseTime
    var purchaseToken: String? = purchase?.purchaseToken
    var autoRenew: Boolean? = purchase?.isAutoRenewing

    var period = Calendar.YEAR
    var duration = 1

    var startDate: Date? = null
    val endDate: Date get() {
        Log.d(TAG, "End date: ${Calendar.getInstance().also { it.time = startDate }.also { it.add(period, duration) }.time.toString()}")
        return Calendar.getInstance().also { it.time = startDate }.also { it.add(period, duration) }.time
    }

    val endDateInString: String get() {
        val dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.UK)
        return dateFormat.format(endDate)
    }

    init {
        var calendar = Calendar.getInstance()
        // Without a purchase time the term starts now.
        if (purchaseTime != null) {
            var purchaseDate = purchaseTime!!
            var now = Calendar.getInstance().timeInMillis
            var difference = now - purchaseDate
            Log.d(TAG, "Difference: ${difference.toString()}")
            Log.d(TAG, "Difference in year: ${difference / (duration * 60 * 1000L)}")

            // Move the start forward by the whole years elapsed since the purchase
            val y = (difference / (duration * 365 * 24 * 60 * 60 * 1000L)).toInt()
            // y counts whole 365-day spans since purchase: 400 days elapsed with duration 1 gives
            // y = 1, moving the start one year past the purchase date, while 200 days gives 0 and
            // keeps the purchase date.
            calendar.timeInMillis = purchaseDate
            if (y >= 1) calendar.add(period, y * duration)
        }
        startDate = calendar.time
        Log.d(TAG, "Purchase date: ${Date(purchaseTime ?: 0).toString()}")
        Log.d(TAG, "Start date: ${startDate.toString()}")
    }

}
