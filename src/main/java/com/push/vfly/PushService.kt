package com.push.vfly

import android.content.Context

interface PushService {
    /** Tells the push module of a screen event such as Intent.ACTION_SCREEN_OFF. */
    fun onScreenAction(context: Context, action: String)

    /** True when the deep-link URL came from a push message. */
    fun actionHasPushTag(actionUrl: String?): Boolean
}
