/*
 * Tests the SettingService that the Axis registry provides. It covers opening the feedback form,
 * packing and uploading a log report, and tracking other processes during a log flush. The
 * log-report test polls the backend, because the flush finishes off the test thread. The
 * flush-tracking test drives FeedbackEventBroadcastreceiver with broadcasts that look as if they
 * came from a second process of this app.
 */
package com.ai.fly.settings

import android.app.Activity
import com.ai.fly.testing.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import feedback.FeedbackManager
import tv.athena.feedback.api.FeedbackData
import tv.athena.feedback.hide.logflush.FeedbackEventBroadcastreceiver
import tv.athena.feedback.hide.logflush.LogFlushTask
import tv.athena.util.ProcessorUtils
import tv.athena.core.axis.Axis
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class SettingServiceTest {
    /**
     * Looked up per test instance; if the registry has no implementation, the !! throws a
     * NullPointerException here.
     */
    private val service = Axis.getService(SettingService::class.java)!!

    @After
    fun tearDown() = TestBackend.reset()

    @Test
    fun gotoFeedbackOpensTheFormForTheMaterial() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        service.gotoFeedback(activity, 2, "m7")
        // The shadow records the started intent instead of launching it, so its target class and
        // extras can be read.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FeedbackActivity::class.java.name, started.component!!.className)
        assertEquals(2, started.getIntExtra("from", 0))
        assertEquals("m7", started.getStringExtra("material_id"))
    }

    @Test
    fun logReportIsPackedAndUploaded() {
        val backend = TestBackend.start()
        TestBackend.runIoInline()
        service.reportLogToFeedbackSys("export froze", "2026-12-16 09:00", "2026-12-16 10:00")
        // The log flush runs on a background dispatcher and hands over on the main thread.
        val zip = (0 until 100).firstNotNullOfOrNull {
            // Each round drains the main looper and looks for an upload whose name contains
            // feedback_, sleeping 50 ms on a miss. After 100 misses, about five seconds, zip is
            // null and the !! below fails.
            TestBackend.idleMain()
            backend.uploads().firstOrNull { it.contains("feedback_") } ?: null.also { Thread.sleep(50) }
        }
        // The upload is a zip whose first entry is feedback.txt; it must carry the message and
        // both ends of the log time window joined by a tilde.
        ZipInputStream(ByteArrayInputStream(backend.uploaded(zip!!))).use {
            assertEquals("feedback.txt", it.nextEntry!!.name)
            val text = it.readBytes().decodeToString()
            assertTrue(text, text.contains("feedbackMsg: export froze"))
            assertTrue(text, text.contains("extraInfo: logTime=2026-12-16 09:00~2026-12-16 10:00"))
        }
    }

    @Test
    fun anotherProcessThatAnswersTheFlushIsTrackedUntilItsEndMessage() {
        val app = RuntimeEnvironment.getApplication()
        // Made FeedbackManager's current task so the receiver can match replies to it by taskId;
        // reset to null at the end so later tests find no task.
        val task = LogFlushTask(FeedbackData()).also { FeedbackManager.currentTask = it }
        // Each reply names a sender process called this process's name plus :push, with this
        // process as origin, so it reads as a second process of the app answering this one.
        fun reply(action: String) = app.sendBroadcast(android.content.Intent(action)
            .putExtra(FeedbackEventBroadcastreceiver.EXTRA_SEND_PROCESS, "${ProcessorUtils.getMyProcessName()}:push")
            .putExtra(FeedbackEventBroadcastreceiver.EXTRA_ORIGIN_PROCESS, ProcessorUtils.getMyProcessName())
            .putExtra(FeedbackEventBroadcastreceiver.extraFlushTaskId, task.taskId))
        reply(FeedbackEventBroadcastreceiver.responseStartFlushAction)
        TestBackend.idleMain()
        // A start response adds the sender to the task's process names.
        assertEquals(listOf("${ProcessorUtils.getMyProcessName()}:push"), task.processNames)
        reply(FeedbackEventBroadcastreceiver.endFlushAction)
        TestBackend.idleMain()
        // The matching end message removes it again, leaving the list empty.
        assertTrue(task.processNames.isEmpty())
        FeedbackManager.currentTask = null
    }
}
