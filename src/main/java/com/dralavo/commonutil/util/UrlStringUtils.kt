package com.dralavo.commonutil.util

/** Turns a URL or path into a name that is safe and stable as a file name. */
object UrlStringUtils {
    @JvmStatic
    fun toFileName(url: String): String = FileHashUtil.md5(url)

    @JvmStatic
    fun toFileKey(url: String): String = FileHashUtil.md5(url)
}
