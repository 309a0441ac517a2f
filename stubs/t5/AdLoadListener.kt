// Stands in for the ad network's interstitial load/show listener.
package t5

interface AdLoadListener {
    fun onAdLoaded(adId: String?)
    fun onAdLoadFailed(adId: String?, adName: String, errorMessage: String?)
    fun onAdOpened(adId: String?)
    fun onAdClosed(adId: String?)
    fun onAdFailedToShow(adId: String?, errorMessage: String)
}
