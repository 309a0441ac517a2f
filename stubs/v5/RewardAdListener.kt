// Stands in for the ad network's rewarded-ad listener.
package v5

interface RewardAdListener {
    fun onAdLoadFailed(adId: String?, adName: String, reason: String?)
    fun onAdOpened(adId: String?)
    fun onAdLoaded(adId: String?)
    fun onAdClosed(adId: String?)
    fun onAdFailedToShow(adId: String?, errorMessage: String?, errorCode: String)
    fun onUserEarnedReward(adId: String?)
}
