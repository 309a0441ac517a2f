/*
 * Tests the open-camera input and EffectRecordActivity under Robolectric with camera, audio and
 * storage permissions granted. A click on choose_tv must start EffectRecordActivity for a result.
 * recordInTurn(intent, n) returns an intent whose recode_data extra holds the EffectRecordData,
 * with videos, durations and first frames. The photo test feeds that intent back to the component
 * and compares the output file byte for byte. The last test records two video slots in turn.
 */
package com.yy.bi.videoeditor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import com.yy.bi.videoeditor.component.InputOpenCameraComponent
import com.yy.bi.videoeditor.component.InputOpenCameraHandler
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.record.EffectRecordActivity
import com.yy.bi.videoeditor.record.EffectRecordData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EffectRecordTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @Test
    fun photoTakenForTheOpenCameraInputBecomesItsOutput() {
        val fragment = hostFragment()
        val res = tmp.newFolder("template").absolutePath + "/"
        val result = ChainResult()
        // Wired with a resource folder ending in "/" and a handler on the same folder; result is
        // the callback awaited after the pick result.
        val component = InputOpenCameraComponent(fragment.requireContext(), LinearLayout(fragment.requireContext()), 0).apply {
            inputBean = InputBean().apply {
                type = "open_camera"; title = "Selfie"; tips = "Take a selfie"
                // The output path is relative to the resource folder, so the photo is expected at
                // res + "camera/selfie.jpg".
                multiCameraInfo = listOf(InputBean.CameraInfo().apply { outputPath = "camera/selfie.jpg" })
            }
            inputResourcePath = res
            inputHandler = InputOpenCameraHandler(fragment.requireContext(), res)
            inputCallback = result
            setFragment(fragment)
        }

        component.getView()!!.findViewById<ImageView>(R.id.choose_tv).performClick()
        val started = shadowOf(fragment.requireActivity()).nextStartedActivityForResult
        assertEquals(EffectRecordActivity::class.java.name, started.intent.component!!.className)

        val recorded = recordInTurn(started.intent, 1)
        // The component must accept its own pickRequestCode with RESULT_OK; result.await() then
        // blocks until the chain finishes.
        assertTrue(component.onPickResult(component.pickRequestCode, Activity.RESULT_OK, recorded))
        result.await()

        assertTrue(result.completed)
        val photo = (recorded.getSerializableExtra("recode_data") as EffectRecordData).videoList!![0]
        // Equal bytes show the recorded photo landed unchanged at the template's output path.
        assertEquals(File(photo).readBytes().toList(), File(res, "camera/selfie.jpg").readBytes().toList())
        assertTrue(component.validate(false))
    }

    @Test
    fun choosingAnOpenCameraInputWithNoCameraSlotsStartsAFullRecording() {
        val fragment = hostFragment()
        val component = InputOpenCameraComponent(fragment.requireContext(), LinearLayout(fragment.requireContext()), 0).apply {
            inputBean = InputBean().apply { type = "open_camera"; title = "Selfie"; tips = "Take a selfie" }
            inputResourcePath = tmp.newFolder("template").absolutePath + "/"
            setFragment(fragment)
        }

        // No handler or callback is set here; only the launch it starts is checked.
        component.getView()!!.findViewById<ImageView>(R.id.choose_tv).performClick()

        val started = shadowOf(fragment.requireActivity()).nextStartedActivityForResult
        assertEquals(EffectRecordActivity::class.java.name, started.intent.component!!.className)
        // a full recording: no slot to replace is handed over
        assertNull(started.intent.getSerializableExtra("recode_data"))
    }

    @Test
    fun eachVideoSlotIsRecordedInTurnAndAllComeBack() {
        val bean = InputBean().apply {
            id = "clips"; type = "open_camera"
            // Two slots with duration 300 each; both are recorded, and every returned duration
            // must be at least 300.
            multiCameraInfo = listOf("a.mp4", "b.mp4").map { InputBean.CameraInfo().apply { outputPath = it; recordDuration = 300f } }
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), EffectRecordActivity::class.java).putExtra("input_bean", bean)

        val data = recordInTurn(intent, 2).getSerializableExtra("recode_data") as EffectRecordData

        assertEquals(2, data.videoList!!.size)
        assertTrue(data.videoList!!.all { it.endsWith(".mp4") })
        assertTrue(data.durationList!!.all { it >= 300f })
        assertEquals(2, data.firstFrameList!!.size)
        // There must be one first-frame file per clip, each existing on disk.
        assertTrue(data.firstFrameList!!.all { File(it).isFile })
    }
}
