// Stands in for the ad network's native (feed) ad loader: there is no ad, so no ad view is made.
package adloader

import android.content.Context
import android.view.View

class NativeUnifiedAdLoader {
    fun createAdView(context: Context, width: Int, height: Int, adId: String, extra: Any?): View? = null

    fun loadAd() = Unit
}
