package adconfig

import com.ad.admob.GpAdIds
import com.google.gson.Gson
import tv.athena.config.manager.AppConfig

/** The ad unit ids from the remote config (key [GpAdIds.GpAdIdsKey]); every id is unset when none came. */
object AdConfigManager {
    val gpAdIds: GpAdIds
        get() = Gson().fromJson(AppConfig.getString(GpAdIds.GpAdIdsKey, null) ?: "{}", GpAdIds::class.java)
}
