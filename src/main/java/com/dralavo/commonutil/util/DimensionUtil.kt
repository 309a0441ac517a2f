/*
 * Reads density from the application context on each call, so RuntimeContext must be initialised
 * first. Every one-argument dp-to-int name forwards to dpToPx, and only the Context overload uses
 * another context.
 */
package com.dralavo.commonutil.util

import android.content.Context
import com.dralavo.commonutil.system.RuntimeContext

/** dp to pixel conversion (rounded) and the screen width, from the app's display metrics. */
object DimensionUtil {
    private fun density(context: Context = RuntimeContext.getApplicationContext()) =
        context.resources.displayMetrics.density

    @JvmStatic
    fun dpToPxF(dp: Float): Float = dp * density()

    /**
     * Adding 0.5 before truncating rounds the value. At density 2.625, 10 dp gives 26.25 + 0.5 =
     * 26.75, so the result is 26.
     */
    @JvmStatic
    fun dpToPx(dp: Float): Int = (dpToPxF(dp) + 0.5f).toInt()

    @JvmStatic
    fun dp2px(dp: Float): Int = dpToPx(dp)

    @JvmStatic
    fun dp2pxInt(dp: Float): Int = dpToPx(dp)

    @JvmStatic
    fun dip2px(dp: Float): Int = dpToPx(dp)

    /**
     * Uses the given context's density instead of the application's.
     */
    @JvmStatic
    fun dip2px(context: Context, dp: Float): Int = (dp * density(context) + 0.5f).toInt()

    @JvmStatic
    fun dipToPx(dp: Float): Int = dpToPx(dp)

    @JvmStatic
    fun dipToPixel(dp: Float): Int = dpToPx(dp)

    @JvmStatic
    fun dpToPixel(dp: Float): Int = dpToPx(dp)

    @JvmStatic
    fun getScreenWidth(): Int = RuntimeContext.getApplicationContext().resources.displayMetrics.widthPixels
}
