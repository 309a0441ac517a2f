package com.ai.fly.utils

import android.os.Build

object SdkVersionUtil {
    /** Android 13 (API 33) or later. */
    @JvmStatic
    fun isTiramisuOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
