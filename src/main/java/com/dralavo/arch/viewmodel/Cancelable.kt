/*
 * Something that can be stopped, and that reports whether it was.
 */
package com.dralavo.arch.viewmodel

interface Cancelable {
    val isCanceled: Boolean

    fun cancel()
}
