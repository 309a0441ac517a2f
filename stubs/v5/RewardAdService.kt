// Stands in for the ad network's rewarded ads: no ad is ever loaded, each load reports its
// failure to the listener, so no reward is earned.
package v5

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.dralavo.ad.AdService

object RewardAdService {
    fun load(activity: Activity, adId: String, listener: RewardAdListener) {
        Handler(Looper.getMainLooper()).post {
            listener.onAdLoadFailed(adId, AdService.NO_AD_CODE, AdService.NO_AD_MESSAGE)
        }
    }

    fun isLoaded(adId: String?): Boolean = false

    fun show(activity: Activity, adId: String?) = Unit

    fun release() = Unit
}
