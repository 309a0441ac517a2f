/*
 * Answers whether the device has a connected network, and which ConnectivityManager type it is,
 * from the active network info.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import com.dralavo.commonutil.system.RuntimeContext

object NetworkUtil {
    /** The ConnectivityManager type of the connected network, or -1 when there is none. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getNetworkType(): Int {
        val info = connectivity(RuntimeContext.getApplicationContext())?.activeNetworkInfo
        // An active network that is not connected also gives -1.
        return if (info != null && info.isConnected) info.type else -1
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context?): Boolean {
        // A null context counts as no network rather than as an error.
        if (context == null) return false
        return connectivity(context)?.activeNetworkInfo?.isConnected == true
    }

    /**
     * Null when the lookup yields no ConnectivityManager, which both methods read as offline.
     */
    private fun connectivity(context: Context): ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
}
