// Stand-in for the Google Mobile Ads SDK (not reachable here): nothing is ever loaded, and every
// load reports a failure through the callback it was given.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdapterStatus(val description: String)

class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus>)

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

object MobileAds {
    var requestConfiguration: RequestConfiguration? = null
        private set

    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // Completes at once on the caller's thread with no adapters, while the SDK reports each
        // adapter's status asynchronously.
        listener.onInitializationComplete(InitializationStatus(emptyMap()))
    }

    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var ids: List<String> = emptyList()
        fun setTestDeviceIds(ids: List<String>) = apply { this.ids = ids }
        fun build() = RequestConfiguration(ids)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

/** The error every load reports: no ad service answers here. */
internal fun noFillError() = LoadAdError(3, "No ad service is available")

open class AdListener {
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

class AdLoader private constructor(private val listener: AdListener) {
    var isLoading = false
        private set

    fun loadAds(request: AdRequest, count: Int) {
        // Every load fails before this returns and isLoading stays false, while the SDK loads
        // asynchronously.
        listener.onAdFailedToLoad(noFillError())
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener = AdListener()
        fun forNativeAd(onLoaded: NativeAd.OnNativeAdLoadedListener) = this
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(listener)
    }
}
