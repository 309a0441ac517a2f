/*
 * Handles a failed config update by logging and reporting the error with the time since the last
 * sync. It then restarts that clock, clears both sync flags and returns false.
 */
package com.dralavo.venus

import android.os.SystemClock
import com.dralavo.log.Logger

class UpdateConfigErrorHandler(
        private val service: VenusResourceServiceImpl
) : (Throwable) -> Boolean {
    override fun invoke(error: Throwable): Boolean {
        Logger.error("VenusResourceServiceImpl", error, "updateVenusModelConfig error")
        VenusHelper.reportUpdateConfigFail(SystemClock.elapsedRealtime() - service.lastSyncTime, "2.0.0", "p1:${error.message}")
        service.lastSyncTime = SystemClock.elapsedRealtime()
        service.configSyncing.set(false)
        service.configSynced.set(false)
        return false
    }
}
