package com.ai.fly.utils

import android.app.Activity
import android.graphics.Color
import android.view.View

object ActivityHelper {
    /**
     * Makes the status bar transparent. With a [topView], the screen is drawn under the status
     * bar and the view is padded by its height; without one, the screen stays below it.
     */
    @JvmStatic
    fun setup(activity: Activity, topView: View?) {
        val window = activity.window
        window.statusBarColor = Color.TRANSPARENT
        if (topView != null) {
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            val resId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            val statusBarHeight = if (resId > 0) activity.resources.getDimensionPixelSize(resId) else 0
            topView.setPadding(topView.paddingLeft, topView.paddingTop + statusBarHeight, topView.paddingRight, topView.paddingBottom)
        }
    }
}
