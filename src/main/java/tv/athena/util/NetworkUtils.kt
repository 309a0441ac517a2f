/*
 * Reports whether a network is connected and names its kind, both from the active network the
 * ConnectivityManager gives. Wi-Fi maps to "wifi" and cellular subtypes map to generation labels,
 * with "mobile" for unlisted cellular subtypes and "other" for any other connection type.
 */
package tv.athena.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

object NetworkUtils {
    @Suppress("DEPRECATION")
    private fun activeNetwork(context: Context): NetworkInfo? {
        // A lookup that yields no ConnectivityManager gives null, which both public methods read
        // as offline.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return cm?.activeNetworkInfo
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean = activeNetwork(context)?.isConnected == true

    /** "wifi", "2g", "3g", "4g", "5g", "mobile" (other cellular), "other", or "none" when offline. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getNetworkTypeName(context: Context): String {
        val info = activeNetwork(context)
        // An active network that is not yet connected also counts as "none".
        if (info == null || !info.isConnected) return "none"
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> "wifi"
            ConnectivityManager.TYPE_MOBILE -> when (info.subtype) {
                // CDMA and 1xRTT are in this group, so a phone on 1xRTT reads "2g".
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_IDEN -> "2g"
                // The EVDO and eHRPD variants are grouped with the HSPA family as "3g".
                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_HSPAP -> "3g"
                TelephonyManager.NETWORK_TYPE_LTE -> "4g"
                // NR is the 5G radio; any subtype not listed here, an unknown one included, falls
                // through to "mobile".
                TelephonyManager.NETWORK_TYPE_NR -> "5g"
                else -> "mobile"
            }
            else -> "other"
        }
    }
}
