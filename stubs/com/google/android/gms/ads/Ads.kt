/*
 * Stand-in for the Google Mobile Ads SDK (MobileAds, AdView, AdRequest, AdListener), with only the
 * members the app calls. No ad service is reached from here, so every request reports a failed
 * load and the app keeps its ad slot hidden.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    /**
     * Both arguments are ignored here, unlike the real SDK, which sets itself up for the given
     * application ID.
     */
    fun initialize(context: Context, applicationCode: String) {
    }
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NETWORK_ERROR = 2
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var adListener: AdListener? = null

    fun setAdListener(listener: AdListener) {
        adListener = listener
    }

    fun loadAd(request: AdRequest) {
        adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR)
    }
}
