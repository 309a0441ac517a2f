package com.ai.fly.utils

import adprovider.AdServiceProvider
import android.app.Activity
import t5.AdLoadListener

/** Interstitial ads by ad id, through the ad service. */
object InterstitialAdUtil {
    private fun service() = AdServiceProvider.instance.getAdService()?.interstitialAdService()

    @JvmStatic
    fun loadAd(adId: String?, listener: AdLoadListener?) {
        if (!adId.isNullOrEmpty()) service()?.load(adId, listener)
    }

    @JvmStatic
    fun preloadAd(adId: String?, listener: AdLoadListener?) {
        if (!isAdLoaded(adId)) loadAd(adId, listener)
    }

    @JvmStatic
    fun isAdLoaded(adId: String?): Boolean = !adId.isNullOrEmpty() && service()?.isLoaded(adId) == true

    @JvmStatic
    fun showAd(activity: Activity?, adId: String?) {
        if (activity != null && isAdLoaded(adId)) service()?.show(activity, adId)
    }
}
