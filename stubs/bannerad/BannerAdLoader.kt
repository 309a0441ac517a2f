// Stands in for the ad network's banner loader: there is no banner, so no ad view is made.
package bannerad

import android.content.Context
import android.view.View

class BannerAdLoader {
    fun createAdView(context: Context, adId: String?): View? = null

    fun loadAd() = Unit

    fun destroy() = Unit
}
