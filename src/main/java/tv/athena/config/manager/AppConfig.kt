package tv.athena.config.manager

import android.content.Context
import tv.athena.util.RuntimeInfo

/** The app's remote configuration values, as last stored on the device under their keys. */
object AppConfig {
    private const val PREFS_NAME = "athena_app_config"

    @JvmStatic
    fun getInt(key: String, defaultValue: Int): Int {
        val prefs = RuntimeInfo.sAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(key, null)?.toIntOrNull() ?: defaultValue
    }

    @JvmStatic
    fun getString(key: String, defaultValue: String?): String? =
        RuntimeInfo.sAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue)
}
