package com.ai.material.pro

import android.util.Log
import com.dralavo.log.Logger
import com.yy.skymedia.SkyLog

/** Passes the video engine's log lines to the app's log, at Android's priorities. */
class SkyLogImpl : SkyLog.OnLogCallback {
    override fun onLog(level: Int, message: String) {
        when {
            level >= Log.ERROR -> Logger.e(TAG, message)
            level == Log.WARN -> Logger.w(TAG, message)
            level == Log.INFO -> Logger.i(TAG, message)
            else -> Logger.d(TAG, message)
        }
    }

    private companion object {
        const val TAG = "SkyMedia"
    }
}
