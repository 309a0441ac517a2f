/*
 * Reports a failed video post once the video's media info is known. It sends the elapsed export
 * time and file size to the feedback service, then records the exception, if present, with
 * Crashlytics.
 */
package com.ai.fly.biz.material.edit

import android.os.SystemClock
import com.ai.fly.settings.FeedbackService
import com.ai.fly.utils.VideoMediaInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.HashMap
import tv.athena.core.axis.Axis

internal class ReportPostErrorReporter constructor(
    private val exportStartTimeMs: Long,
    private val biId: String,
    private val exception: Throwable?
) : (VideoMediaInfo) -> Unit {
    override fun invoke(p1: VideoMediaInfo) {
        val map = HashMap<String, String>()
        // Integer division truncates; for example, 2500 ms elapsed gives a spend_time of "2".
        map["spend_time"] = "" + ((SystemClock.elapsedRealtime() - exportStartTimeMs) / 1000)    // ms -> s
        map["video_size"] = (p1.size / 1024).toString()   // byte -> kb
        val feedbackService = Axis.getService(FeedbackService::class.java)
        feedbackService?.feedbackAppError(map, 1, biId)

        if (exception != null) {
            FirebaseCrashlytics.getInstance().recordException(exception)
        }
    }
}
