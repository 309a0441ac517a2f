/*
 * Reads the country code of the app's primary locale, returning an empty string if the lookup
 * throws.
 */
package feedback2

import android.os.Build
import com.dralavo.log.Logger
import tv.athena.util.RuntimeInfo

object LocaleCountry {
    fun getCountryCode(): String {
        var country = ""
        try {
            // From API 24 the first entry of the locale list is used; older versions fall back to
            // the single deprecated locale field.
            val loc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                RuntimeInfo.sAppContext.resources.configuration.locales.get(0)
            } else {
                RuntimeInfo.sAppContext.resources.configuration.locale
            }

            country = loc.country
            Logger.i("FeedbackData.Builder", "country=$country")
        } catch (e: Exception) {
            country = ""
            Logger.error("FeedbackData.Builder", e.message ?: "")
        }
        return country
    }
}
