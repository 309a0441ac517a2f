package com.yy.bi.videoeditor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.yy.bi.videoeditor.component.BaseInputComponent
import com.yy.bi.videoeditor.component.BaseInputHandler
import com.yy.bi.videoeditor.component.InputCallback
import com.yy.bi.videoeditor.component.InputFrameComponent
import com.yy.bi.videoeditor.component.InputFrameHandler
import com.yy.bi.videoeditor.mediapicker.IMediaPicker
import com.yy.bi.videoeditor.mediapicker.UriResource
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.SequenceFrameCfg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InputFrameComponentTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** The picker screen's answer: the files the user picked. */
    private class PickedFiles(val files: List<File>) : IMediaPicker {
        override fun justSingleMediaPickerForResult(host: Fragment, requestCode: Int, extensions: Array<String>, maxLength: Int) {}
        override fun parseImageResults(requestCode: Int, resultCode: Int, data: Intent?) =
            files.map { UriResource(Uri.fromFile(it), it.length(), 1) }
        override fun startVideoCropperForResult(host: Fragment, inputPath: String, outputPath: String?, minLength: Long, maxLength: Long,
                                                width: Int, height: Int, startTime: Int, aspectRatioType: Int, requestCode: Int) {}
        override fun parseVideoCropResult(requestCode: Int, resultCode: Int, data: Intent?) = null
    }

    private class Result : InputCallback {
        var completed = false
        override fun onStart() {}
        override fun onComplete(component: BaseInputComponent<*>?, handler: BaseInputHandler<*>?, success: Boolean) { completed = success }
        override fun onFail(component: BaseInputComponent<*>?, error: VideoEditException?) {}
        override fun onProgress(percent: Int) {}
        override fun isCanceled() = false
        override fun onCancel() {}
    }

    private fun component(picked: List<File>, result: Result): InputFrameComponent {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "host").commitNow()
        val res = tmp.newFolder("template").absolutePath
        return InputFrameComponent(activity, LinearLayout(activity), 0).apply {
            inputBean = InputBean().apply {
                type = "sequence_frame"; title = "Frames"; tips = "Pick a picture"; width = 720; height = 1280
                sequenceFrameCfg = SequenceFrameCfg(framePathList = listOf("frames/f_000.jpg", "frames/f_001.jpg"))
            }
            inputResourcePath = res
            iMediaPicker = PickedFiles(picked)
            inputHandler = InputFrameHandler(activity, res)
            inputCallback = result
            setFragment(fragment)
        }
    }

    @Test
    fun pickedPictureReplacesEveryTemplateFrame() {
        val picture = tmp.newFile("me.jpg").apply { writeText("picture") }
        val result = Result()
        val component = component(listOf(picture), result)
        File(component.inputResourcePath, "frames").mkdirs()

        assertTrue(component.onPickResult(component.pickRequestCode, Activity.RESULT_OK, Intent()))
        val deadline = System.currentTimeMillis() + 5000
        while (!result.completed && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertTrue(result.completed)
        for (frame in listOf("f_000.jpg", "f_001.jpg")) {
            assertEquals("picture", File(component.inputResourcePath, "frames/$frame").readText())
        }
        assertTrue(component.validate(false))
    }

    @Test
    fun nothingPickedIsNotValidAndSaysWhy() {
        val component = component(emptyList(), Result())
        assertFalse(component.onPickResult(component.pickRequestCode, Activity.RESULT_OK, Intent()))
        assertFalse(component.validate(true))
        assertEquals("Pick a picture", ShadowToast.getTextOfLatestToast())
    }
}
