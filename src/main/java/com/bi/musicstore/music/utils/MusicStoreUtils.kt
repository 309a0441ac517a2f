package com.bi.musicstore.music.utils

import android.os.SystemClock

object MusicStoreUtils {
    private const val FAST_CLICK_MS = 500L
    private var lastClickTime = -FAST_CLICK_MS

    /** True for a click that comes within 500 ms of the one before. */
    @JvmStatic
    fun isFastClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val fast = now - lastClickTime < FAST_CLICK_MS
        lastClickTime = now
        return fast
    }
}
