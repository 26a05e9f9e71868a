// Stand-in for Firebase Analytics (not reachable here): events are only logged.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        // The flag is only logged and has no effect on logEvent.
        Log.d(TAG, "collection enabled: $enabled")
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.d(TAG, "event $name $params")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()
        fun getInstance(context: Context) = instance
    }
}
