/*
 * A process-wide singleton handing out the app context that RuntimeInfo holds, plus a timestamped
 * file name whose formatter is built per call.
 */
package com.yy.mobile.config

import android.content.Context
import tv.athena.util.RuntimeInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BasicConfig private constructor() {
    fun getAppContext(): Context = RuntimeInfo.sAppContext

    companion object {
        /**
         * Created eagerly with the companion, so getInstance always returns this one object.
         */
        private val instance = BasicConfig()

        @JvmStatic
        fun getInstance(): BasicConfig = instance

        /** A fresh name for a video saved to the gallery, e.g. "VFly_20260101_120000_123.mp4". */
        @JvmStatic
        fun getVideoFilenName(): String =
            "VFly_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + ".mp4"
    }
}
