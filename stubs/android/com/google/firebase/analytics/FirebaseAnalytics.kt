// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), not served here and with no Firebase
// project to report to: it logs what it is given (Log.d) and does nothing else.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun setCurrentScreen(activity: Activity?, screenName: String?, screenClassOverride: String?) {
        Log.d(TAG, "setCurrentScreen $screenName ${screenClassOverride ?: activity?.javaClass?.name}")
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.d(TAG, "logEvent $name $params")
    }

    companion object {
        private const val TAG = "--FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
