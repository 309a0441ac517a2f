package com.dralavo.commonutil.util

import com.dralavo.commonutil.system.RuntimeContext
import java.io.File

object AppCacheFileUtil {
    /** The folder [name] in the app's external cache (internal cache when there is none), created; null if it can't be. */
    @JvmStatic
    fun getCacheDir(name: String): File? {
        val context = RuntimeContext.getApplicationContext()
        val base = context.externalCacheDir ?: context.cacheDir ?: return null
        val dir = File(base, name)
        return if (dir.exists() || dir.mkdirs()) dir else null
    }
}
