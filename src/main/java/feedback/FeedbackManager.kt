/*
 * Starts a LogFlushTask for each feedback submission and keeps only the latest one in currentTask.
 */
package feedback

import com.dralavo.log.Logger
import tv.athena.feedback.api.FeedbackData
import tv.athena.feedback.hide.logflush.LogFlushTask

internal object FeedbackManager {

    var currentTask: LogFlushTask? = null

    /**
     * An earlier task is only logged as abandoned before being replaced; nothing here stops it.
     */
    fun submit(feedbackData: FeedbackData) {
        val task = currentTask
        if (task != null) {
            Logger.warn(task.tag, "currentLogFlushTask id ${currentTask?.taskId} is abandoned")
        }

        LogFlushTask(feedbackData).apply {
            currentTask = this
        }.excute()
    }

    var supportMultiProcessLog:Boolean = false
        private set

}
