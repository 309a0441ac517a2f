package com.dralavo.commonutil.util

import java.security.MessageDigest

/** MD5 keys for strings such as paths, as lowercase hex. */
object FileHashUtil {
    @JvmStatic
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @JvmStatic
    fun hash(text: String): String = md5(text)
}
