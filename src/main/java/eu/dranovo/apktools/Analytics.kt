/*
 * Logs Firebase analytics events only when the device's Android ID is not in testDevices, and
 * exposes that same check as isTestDevice.
 */
package eu.dranovo.apktools

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

object Analytics {

    val testDevices = arrayOf(
        "b1f7d9f74c1c2ce1",
        "d278433dd4d4a25b",
        "3a30b12f0f6a5361"
        )

    @JvmOverloads
    fun logAnalyticsEvent(instance: FirebaseAnalytics, context: Context, name: String, bundle: Bundle? = null) {
        try {
            if(!contains(getAndroidID(context), testDevices)) {
                instance.logEvent(name, bundle)
            }
        } catch(e: Exception) {
            e.printStackTrace()
        }
    }

    fun isTestDevice(context: Context): Boolean {
        return contains(getAndroidID(context), testDevices)
    }

}
