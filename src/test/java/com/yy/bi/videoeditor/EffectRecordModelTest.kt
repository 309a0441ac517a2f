/*
 * Drives EffectRecordModel directly; model() gives it one camera slot with recordDuration 3000 and
 * selects it. One test checks that progress reaching the slot's duration moves recordState from
 * RECORDING to FINISH and that transcodeGif then yields a .gif entry. Another checks that progress
 * for a slot past the recorded durations changes nothing. A third checks that undo drops the last
 * duration.
 */
package com.yy.bi.videoeditor

import android.os.Looper
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.record.EffectRecordModel
import com.yy.bi.videoeditor.record.RecordCallback
import com.yy.bi.videoeditor.record.RecordState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EffectRecordModelTest {
    private fun model(outputPath: String) = EffectRecordModel().apply {
        inputBean = InputBean().apply {
            id = "cam"
            multiCameraInfo = listOf(InputBean.CameraInfo().apply { this.outputPath = outputPath; recordDuration = 3000f })
        }
        selectIndex(0)
    }

    @Test
    fun recordedClipFinishesAtItsDurationAndBecomesAGif() {
        val model = model("out.gif")
        val clip = File(model.createVideoPath()).apply { writeText("clip") }
        model.createFirstFramePath()
        shadowOf(Looper.getMainLooper()).idle()
        // 2.9 keeps the state RECORDING, and 3.0 must turn it to FINISH against the slot's
        // recordDuration of 3000.
        model.updateProgress(2.9f)
        assertEquals(RecordState.RECORDING, model.recordState.value)
        model.updateProgress(3.0f)
        assertEquals(RecordState.FINISH, model.recordState.value)

        val done = CountDownLatch(1)
        var ok = false
        model.transcodeGif(object : RecordCallback {
            override fun onSuccess() { ok = true; done.countDown() }
            override fun onError(errorCode: Int, message: String) { done.countDown() }
        })
        // Waits up to 5 seconds, idling the main looper between short latch waits so a callback
        // posted there can count down.
        val deadline = System.currentTimeMillis() + 5000
        while (done.count > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            done.await(20, TimeUnit.MILLISECONDS)
        }

        assertTrue(ok)
        val gif = model.videoList.value!![0]
        assertTrue(gif.endsWith(".gif"))
        // The gif holds the clip's bytes unchanged and the source clip is kept.
        assertEquals("clip", File(gif).readText())
        assertTrue(clip.exists())
    }

    @Test
    fun progressBeforeTheNextClipSlotIsIgnored() {
        val model = model("out.mp4")
        model.durationList.value = arrayListOf(500f)
        // Index 1 with only one recorded duration: progress for this slot must leave both the list
        // and the state untouched.
        model.index = 1
        model.updateProgress(1f)
        assertEquals(listOf(500f), model.durationList.value)
        assertEquals(RecordState.NONE, model.recordState.value)
    }

    @Test
    fun undoDropsTheLastClipsDuration() {
        val model = model("out.mp4")
        model.durationList.value = arrayListOf(1000f, 500f, 1000f)
        model.index = 2
        model.undo()
        assertEquals(listOf(1000f, 500f), model.durationList.value)
    }
}
