package com.dralavo.commonutil.system

import android.content.Context

/** Holds the application context; VFlyApplication sets it at start. */
object RuntimeContext {
    private lateinit var appContext: Context

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun getApplicationContext(): Context = appContext

    @JvmStatic
    fun getContext(): Context = appContext
}
