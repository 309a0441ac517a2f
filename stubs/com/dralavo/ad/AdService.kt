// Stands in for the ad network SDK (banner, interstitial, rewarded and native ads). It has no ad
// to give: banner and native loaders make no view, and every load reports a failure to its
// listener, so each ad gate of the app takes its no-ad branch.
package com.dralavo.ad

import adloader.NativeUnifiedAdLoader
import bannerad.BannerAdLoader
import v5.RewardAdService

class AdService {
    fun createBannerAdLoader(): BannerAdLoader? = BannerAdLoader()

    fun createVideoFlowNativeUnifiedAdLoader(): NativeUnifiedAdLoader = NativeUnifiedAdLoader()

    fun interstitialAdService(): InterstitialAdService = InterstitialAdService

    fun rewardAdService(): RewardAdService? = RewardAdService

    companion object {
        const val NO_AD_CODE = "3"
        const val NO_AD_MESSAGE = "no ad network in this build"
    }
}
