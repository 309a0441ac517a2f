// Stands in for the ad network's interstitial ads: nothing is ever loaded, each load reports
// "no fill" to its listener, and show does nothing.
package com.dralavo.ad

import android.app.Activity
import android.os.Handler
import android.os.Looper
import t5.AdLoadListener

object InterstitialAdService {
    fun load(adId: String, listener: AdLoadListener?) {
        Handler(Looper.getMainLooper()).post {
            listener?.onAdLoadFailed(adId, AdService.NO_AD_CODE, AdService.NO_AD_MESSAGE)
        }
    }

    fun isLoaded(adId: String?): Boolean = false

    fun show(activity: Activity?, adId: String?) = Unit
}
