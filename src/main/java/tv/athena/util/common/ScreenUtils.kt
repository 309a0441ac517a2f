/*
 * Reads the default display's real size in pixels, system bars included, through the app context's
 * window manager each time a size is asked for.
 */
package tv.athena.util.common

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import tv.athena.util.RuntimeInfo

object ScreenUtils {
    @Suppress("DEPRECATION")
    private fun metrics(): DisplayMetrics {
        val dm = DisplayMetrics()
        val wm = RuntimeInfo.sAppContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getRealMetrics(dm)
        return dm
    }

    /** Full screen width in pixels, system bars included. */
    @JvmStatic
    fun getScreenWidth(): Int = metrics().widthPixels

    /**
     * Measured fresh on each call, so it follows the current rotation.
     */
    @JvmStatic
    fun getScreenHeight(): Int = metrics().heightPixels
}
