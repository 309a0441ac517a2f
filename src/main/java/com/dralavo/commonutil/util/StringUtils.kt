/*
 * Null or zero-length text counts as empty, but whitespace-only text does not.
 */
package com.dralavo.commonutil.util

object StringUtils {
    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text.isNullOrEmpty()
}
