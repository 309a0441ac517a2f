package com.ai.fly.settings

import android.content.Context

interface SettingService {
    /** True while the app runs under automated testing. */
    val isAutoTesting: Boolean

    /** Opens the feedback screen, saying where it was opened from and for which material. */
    fun gotoFeedback(context: Context, from: Int, materialId: String?)

    /** Sends the app's logs between [startTime] and [endTime] ("yyyy-MM-dd HH:mm") with [content]. */
    fun reportLogToFeedbackSys(content: String, startTime: String, endTime: String)
}
