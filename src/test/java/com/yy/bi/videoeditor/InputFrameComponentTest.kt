/*
 * Robolectric tests for the sequence-frame input. A pick result goes into the component, and its
 * frame handler copies the picked picture over every frame path in the bean's SequenceFrameCfg
 * under a fresh template folder. ChainResult records how that chain ends. The tests cover three
 * cases: a successful pick, a picked file that no longer exists (the chain is still expected to
 * end with success and write no frame), and an empty pick, which starts no chain and fails
 * validation with the bean's tips shown as a toast.
 */
package com.yy.bi.videoeditor

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import com.yy.bi.videoeditor.component.InputFrameComponent
import com.yy.bi.videoeditor.component.InputFrameHandler
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.SequenceFrameCfg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InputFrameComponentTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Each call makes its own host fragment and a "template" folder. TemporaryFolder.newFolder
     * throws when that folder already exists, so a test may call this only once.
     */
    private fun component(picked: List<File>, result: ChainResult): InputFrameComponent {
        val fragment = hostFragment()
        val activity = fragment.requireActivity()
        val res = tmp.newFolder("template").absolutePath
        return InputFrameComponent(activity, LinearLayout(activity), 0).apply {
            inputBean = InputBean().apply {
                type = "sequence_frame"; title = "Frames"; tips = "Pick a picture"; width = 720; height = 1280
                // Two frame paths, relative to the template folder. The first test expects both to
                // end up holding the same picked picture.
                sequenceFrameCfg = SequenceFrameCfg(framePathList = listOf("frames/f_000.jpg", "frames/f_001.jpg"))
            }
            inputResourcePath = res
            // PickedFiles ignores the request and returns these files from parseImageResults, so
            // the empty Intent passed to onPickResult is enough.
            iMediaPicker = PickedFiles(picked)
            inputHandler = InputFrameHandler(activity, res)
            inputCallback = result
            setFragment(fragment)
        }
    }

    @Test
    fun pickedPictureReplacesEveryTemplateFrame() {
        val picture = tmp.newFile("me.jpg").apply { writeText("picture") }
        val result = ChainResult()
        val component = component(listOf(picture), result)
        // The test creates the frames folder itself, so the pick only has to write the frame
        // files.
        File(component.inputResourcePath, "frames").mkdirs()

        // True means a picture was taken from the pick and the handler chain was started. The
        // chain may end later, so the test awaits before checking.
        assertTrue(component.onPickResult(component.pickRequestCode, Activity.RESULT_OK, Intent()))
        result.await()

        assertTrue(result.completed)
        for (frame in listOf("f_000.jpg", "f_001.jpg")) {
            assertEquals("picture", File(component.inputResourcePath, "frames/$frame").readText())
        }
        assertTrue(component.validate(false))
    }

    @Test
    fun pickedPictureThatCannotBeCopiedStillEndsTheChain() {
        val result = ChainResult()
        // This file is never created, so the copy has nothing to read.
        val component = component(listOf(File(tmp.root, "gone.jpg")), result)
        File(component.inputResourcePath, "frames").mkdirs()

        assertTrue(component.onPickResult(component.pickRequestCode, Activity.RESULT_OK, Intent()))
        result.await()

        // The chain is expected to report success even though no frame file was written.
        assertTrue(result.completed)
        assertFalse(File(component.inputResourcePath, "frames/f_000.jpg").exists())
    }

    @Test
    fun nothingPickedIsNotValidAndSaysWhy() {
        val component = component(emptyList(), ChainResult())
        // With nothing picked, onPickResult returns false and no chain runs, so there is nothing
        // to await.
        assertFalse(component.onPickResult(component.pickRequestCode, Activity.RESULT_OK, Intent()))
        assertFalse(component.validate(true))
        // validate(true) shows the bean's tips text as the toast.
        assertEquals("Pick a picture", ShadowToast.getTextOfLatestToast())
    }
}
