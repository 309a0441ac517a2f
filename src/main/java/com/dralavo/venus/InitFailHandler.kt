/*
 * Logs an initialization failure with its throwable and always returns false.
 */
package com.dralavo.venus

import com.dralavo.log.Logger

object InitFailHandler : (Throwable) -> Boolean {
    override fun invoke(error: Throwable): Boolean {
        Logger.error("VenusResourceServiceImpl", error, "init venusRes fail")
        return false
    }
}
