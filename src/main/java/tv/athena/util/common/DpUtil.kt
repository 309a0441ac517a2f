/*
 * Converts dp to whole pixels with the system density, rounding to the nearest: 10 dp at density
 * 2.75 is 27.5, which gives 28.
 */
package tv.athena.util.common

import android.content.res.Resources

object DpUtil {
    @JvmStatic
    fun dp2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
