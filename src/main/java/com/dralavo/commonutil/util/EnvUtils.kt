package com.dralavo.commonutil.util

object EnvUtils {
    /** The app has no separate test environment: the production settings are always used. */
    @JvmStatic
    fun isTestEnv(): Boolean = false
}
