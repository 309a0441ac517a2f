/*
 * Coordinates log flushing across processes through three broadcast actions. The process running a
 * LogFlushTask sends the start action. Each other process answers with a response, which makes the
 * starter add it to the task's pending list, then flushes its own logs in the background and sends
 * the end action, which removes it. The starter acts only when the task id in the extras matches
 * FeedbackManager.currentTask.
 */
package tv.athena.feedback.hide.logflush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import feedback.FeedbackManager
import com.dralavo.log.Logger
import tv.athena.core.axis.Axis
import tv.athena.klog.api.ILogService
import tv.athena.util.ProcessorUtils
import tv.athena.util.taskexecutor.CoroutinesTask

class FeedbackEventBroadcastreceiver : BroadcastReceiver() {
    private val tag = "FeedbackEventBroadcastreceiver"

    override fun onReceive(context: Context, intent: Intent) {
        Logger.debug(tag, "onReceive action ${intent}.action")
        Logger.debug(tag, "getMyProcessName ${ProcessorUtils.getMyProcessName()} EXTRA_SEND_PROCESS ${intent.getStringExtra(EXTRA_SEND_PROCESS)}")

        // The first test drops this process's own broadcasts; the second keeps only those whose
        // origin shares this process's base name before the colon, e.g. origin "app:push" and
        // current "app" both give "app".
        if (ProcessorUtils.getMyProcessName() != intent.getStringExtra(EXTRA_SEND_PROCESS)
            && intent.getStringExtra(EXTRA_ORIGIN_PROCESS).split(":").get(0) == ProcessorUtils.getMyProcessName()!!.split(":").get(0)) {
            when (intent.action) {
                startFlushAction -> onReceiveStartFlush(context, intent)
                responseStartFlushAction -> onReceiveResponseStartFlush(context, intent)
                endFlushAction -> onReceiveEndFlush(context, intent)
            }
        }
    }

    private fun onReceiveEndFlush(context: Context, intent: Intent) {
        Logger.debug(tag, "onReceiveEndFlush")
        // Only a process holding a currentTask with this id updates it; removeProcess then
        // schedules the upload check if nothing is left pending.
        val task = FeedbackManager.currentTask
        task?.let {
            if (task.taskId == intent.getIntExtra(extraFlushTaskId, 0)) {
                it.removeProcess(intent.getStringExtra(EXTRA_SEND_PROCESS))
            }
        }
    }

    private fun onReceiveResponseStartFlush(context: Context, receiveIntent: Intent) {
        Logger.debug(tag, "onReceiveResponseStartFlush")
        val task = FeedbackManager.currentTask
        task?.let {
            // Each responding process is recorded here, so the starter waits for its end broadcast
            // before uploading.
            if (task.taskId == receiveIntent.getIntExtra(extraFlushTaskId, 0)) {
                val sendProcess = receiveIntent.getStringExtra(EXTRA_SEND_PROCESS)
                it.addProcess(sendProcess)
            }
        }
    }

    private fun onReceiveStartFlush(context: Context, receiveIntent: Intent) {
        // 收到其他进程发来的开始扫尾消息，扫尾完成后 返回end消息
        sendResponseStartFlush(context, receiveIntent)
        CoroutinesTask {
            // The end broadcast is sent on both error and success, so the starter is never left
            // waiting on this process because the flush failed.
            Axis.getService(ILogService::class.java)?.flushBlocking(1000)
        }.runOn(CoroutinesTask.BACKGROUND).resultOn(CoroutinesTask.BACKGROUND).onError {
            sendEndFlush(context, receiveIntent)
        }.onResponse {
            sendEndFlush(context, receiveIntent)
        }.execute()
    }

    private fun sendEndFlush(context: Context, intent: Intent) {
        Logger.debug(tag, "sendEndFlush")
        // Sender becomes this process and origin becomes the process that sent the start, so the
        // reply passes the origin check there; the task id is copied unchanged, reading 0 if
        // absent.
        val endIntent = Intent(endFlushAction)
        endIntent.putExtra(EXTRA_SEND_PROCESS, ProcessorUtils.getMyProcessName())
        endIntent.putExtra(EXTRA_ORIGIN_PROCESS, intent.getStringExtra(EXTRA_SEND_PROCESS))
        endIntent.putExtra(extraFlushTaskId, intent.getIntExtra(extraFlushTaskId, 0))
        context.sendBroadcast(endIntent)
    }

    private fun sendResponseStartFlush(context: Context, intent: Intent) {
        Logger.debug(tag, "sendResponseStartFlush")
        // Carries the same extras as sendEndFlush, under the response action instead.
        val endIntent = Intent(responseStartFlushAction)
        endIntent.putExtra(EXTRA_SEND_PROCESS, ProcessorUtils.getMyProcessName())
        endIntent.putExtra(EXTRA_ORIGIN_PROCESS, intent.getStringExtra(EXTRA_SEND_PROCESS))
        endIntent.putExtra(extraFlushTaskId, intent.getIntExtra(extraFlushTaskId, 0))
        context.sendBroadcast(endIntent)
    }

    companion object {
        /**
         * Action and extra key strings are var, so a change must be made alike in every process or
         * they stop matching each other's broadcasts.
         */
        var startFlushAction = "FEEDBACK_START_FLUSH_LOG_ACTION"
        var responseStartFlushAction = "FEEDBACK_RESPONSE_START_FLUSH_LOG_ACTION"
        var endFlushAction = "FEEDBACK_END_FLUSH_LOG_ACTION"
        var extraFlushTaskId = "EXTRA_FLUSH_TASK_ID"

        /**
         *区分是哪个进程发的广播
         */
        var EXTRA_SEND_PROCESS = "EXTRA_SEND_PROCESS"

        var EXTRA_ORIGIN_PROCESS = "EXTRA_ORIGIN_PROCESS"

    }

}
