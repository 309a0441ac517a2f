package ads

import android.app.Activity
import com.ai.fly.utils.InterstitialAdUtil

/** Shows an interstitial that was loaded before; [preloadNext] loads the next one for this id. */
object AdManager {
    fun showAd(activity: Activity, adId: String?, preloadNext: Boolean) {
        InterstitialAdUtil.showAd(activity, adId)
        if (preloadNext) InterstitialAdUtil.preloadAd(adId, null)
    }
}
