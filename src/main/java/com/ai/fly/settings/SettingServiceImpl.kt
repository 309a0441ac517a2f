package com.ai.fly.settings

import android.app.ActivityManager
import android.content.Context
import tv.athena.annotation.ServiceRegister
import tv.athena.core.axis.Axis
import tv.athena.feedback.api.FeedbackData
import tv.athena.feedback.api.IFeedbackService

@ServiceRegister(serviceInterface = SettingService::class)
class SettingServiceImpl : SettingService {

    /** True under a monkey run or a test harness (e.g. instrumentation on a test device). */
    override val isAutoTesting: Boolean
        get() = ActivityManager.isUserAMonkey() || ActivityManager.isRunningInTestHarness()

    override fun gotoFeedback(context: Context, from: Int, materialId: String?) {
        FeedbackActivity.start(context, from, materialId)
    }

    /** Hands the logs to the feedback system (IFeedbackService packs and uploads them), tagged with [content] and the time span. */
    override fun reportLogToFeedbackSys(content: String, startTime: String, endTime: String) {
        val data = FeedbackData.Builder(FEEDBACK_APP_ID, 0, content)
            .withTitle("feedback log")
            .build()
        data.extraInfo = "logTime=$startTime~$endTime"
        Axis.getService(IFeedbackService::class.java)?.submitFeedback(data)
    }

    private companion object {
        /** The app's id in the feedback system, as FeedbackServiceImpl sends it with the form. */
        const val FEEDBACK_APP_ID = "77"
    }
}
