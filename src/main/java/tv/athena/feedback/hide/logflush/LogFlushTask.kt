/*
 * Runs one feedback's log flush and then starts LogUploadTask. Without multi-process support it
 * flushes this process's logs in the background and uploads right after. With it, it also
 * broadcasts a start request and tracks responding processes in processNames through
 * FeedbackEventBroadcastreceiver. It uploads 500 ms after that list empties, or when a 3000 ms
 * fallback fires. uploadLogs acts only while this task is FeedbackManager.currentTask and then
 * clears it, so whichever runnable uploads first makes the other a no-op.
 */
package tv.athena.feedback.hide.logflush

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import feedback.FeedbackManager
import com.dralavo.log.Logger
import tv.athena.core.axis.Axis
import tv.athena.feedback.api.FeedbackData
import tv.athena.feedback.hide.logupload.LogUploadTask
import tv.athena.klog.api.ILogService
import tv.athena.util.ProcessorUtils
import tv.athena.util.RuntimeInfo
import tv.athena.util.taskexecutor.CoroutinesTask
import java.util.LinkedList

class LogFlushTask(var feedbackData: FeedbackData) {
    val tag = "LogFlushTask"
    /**
     * Identity hash, sent in every broadcast and compared with FeedbackManager.currentTask.taskId.
     */
    val taskId = hashCode()
    val processNames: LinkedList<String> = LinkedList<String>()
    /**
     * Both runnables are posted to the main looper, so they run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    val processName = ProcessorUtils.getMyProcessName()

    // 所有进程收尾完成后，延迟检查上传的时间
    private val checkDelayMillis: Long = 500
    // 如果超过（n * checkDelayMillis）时间还有进程没有结束收尾，将强制上传文件
    private val forceUploadDelayMillis: Long = 6 * checkDelayMillis
    // 上传，判断是否需要强制上传
    var forceUpload = false

    /**
     * Skipped if the forced upload has already run, or if another process responded after this
     * check was posted.
     */
    private val checkRunnable = Runnable {
        if (processNames.size <= 0 && !forceUpload) {
            uploadLogs()
        }
    }
    private val forceUploadRunnable = Runnable {
        Logger.info(tag, "forceStartUploadRunnable")
        forceUpload = true
        uploadLogs()
    }

    fun excute() {
        // The fallback timer is posted before the start broadcast, so the task still finishes if
        // no process ever answers.
        if (FeedbackManager.supportMultiProcessLog) {
            // 如果需要多进程日志时，需要在这里启动一个延时操作，强制上传。
            handler.postDelayed(forceUploadRunnable, forceUploadDelayMillis)
            sendStartFlushBroadcast(RuntimeInfo.getContext())
        }
        val task = CoroutinesTask {
            Logger.info(tag, "反馈前的最后一条日志")
            Axis.getService(ILogService::class.java)?.flushBlocking(1000)
            Logger.info(tag, "flushBlocking 完成")

        }
        task.runOn(CoroutinesTask.BACKGROUND).onResponse {
            Logger.info(tag, "supportMultiProcessLog ${FeedbackManager.supportMultiProcessLog}")
            if (!FeedbackManager.supportMultiProcessLog) {
                uploadLogs()
            } else {
                // Called after the local flush to run scheduleCheck; if no other process has
                // responded by then, the list is empty and the check is posted.
                removeProcess(processName)
            }
        }.execute()

    }

    fun removeProcess(processName: String?) {
        processNames.remove(processName)
        scheduleCheck()
    }

    fun addProcess(processName: String) {
        processNames.add(processName)
    }

    private fun sendStartFlushBroadcast(context: Context) {
        val startIntent = Intent(FeedbackEventBroadcastreceiver.startFlushAction)
        startIntent.putExtra(FeedbackEventBroadcastreceiver.EXTRA_SEND_PROCESS, processName)
        startIntent.putExtra(FeedbackEventBroadcastreceiver.EXTRA_ORIGIN_PROCESS, processName)
        startIntent.putExtra(FeedbackEventBroadcastreceiver.extraFlushTaskId, taskId)
        context.sendBroadcast(startIntent)
    }

    private fun uploadLogs() {
        val task: LogFlushTask? = FeedbackManager.currentTask
        task?.let {
            Logger.warn(tag, "准备执行打包上传逻辑 this.id: ${this.taskId}" + task.taskId)
            // A task whose id no longer matches currentTask does nothing, so a superseded task
            // cannot upload.
            if (this.taskId == task.taskId) {
                Logger.warn(tag, "开始执行打包上传逻辑")
                LogUploadTask(feedbackData).execute()
                FeedbackManager.currentTask = null
            }
        }
    }

    private fun scheduleCheck() {
        // Each time the list empties, any pending check and the fallback are cancelled and a fresh
        // check is posted 500 ms later, giving late responders time to add themselves.
        if (processNames.size <= 0) {
            handler.removeCallbacks(checkRunnable)
            handler.removeCallbacks(forceUploadRunnable)
            handler.postDelayed(checkRunnable, checkDelayMillis)
        }
    }
}
