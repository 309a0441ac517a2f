/*
 * One lazily created provider holds a single AdService, made with the provider and returned on
 * every call.
 */
package adprovider

import com.dralavo.ad.AdService

/** Holds the app's one ad-network service. */
class AdServiceProvider private constructor() {
    private val adService = AdService()

    fun getAdService(): AdService? = adService

    companion object {
        @JvmStatic
        val instance: AdServiceProvider by lazy { AdServiceProvider() }
    }
}
