package tv.athena.util

import android.content.Context

/** The app's context and build facts, set once at the app's start (VFlyApplication). */
object RuntimeInfo {
    @JvmStatic
    lateinit var sAppContext: Context

    @JvmStatic
    var isDebuggable = false

    @JvmStatic
    fun getContext(): Context = sAppContext

    @JvmStatic
    fun getAppContext(): Context = sAppContext
}
