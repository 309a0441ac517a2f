package com.bi.utils

import android.view.View

object ViewSizeUtil {
    /** Sets the view's laid-out width and height in px. */
    @JvmStatic
    fun setSize(view: View?, width: Float, height: Float) {
        val lp = view?.layoutParams ?: return
        lp.width = width.toInt()
        lp.height = height.toInt()
        view.layoutParams = lp
    }
}
