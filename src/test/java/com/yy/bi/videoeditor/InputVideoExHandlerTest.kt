/*
 * Robolectric tests for the video input and its handler. Each test picks one file into a video
 * input whose template path is video/input.mp4 and awaits the chain. A picked video is expected to
 * be copied as-is, and a picked picture to be made into a video at that path. An unreadable
 * picture is expected to fail the chain with a handleImageType error.
 */
package com.yy.bi.videoeditor

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import com.yy.bi.videoeditor.component.InputVideoExComponent
import com.yy.bi.videoeditor.component.InputVideoExHandler
import com.yy.bi.videoeditor.pojo.InputBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InputVideoExHandlerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The pick is delivered inside apply, so the handler chain is already running when this
     * returns. Callers must await the ChainResult.
     */
    private fun pick(file: File, result: ChainResult): InputVideoExComponent {
        val fragment = hostFragment()
        val res = tmp.newFolder("template").absolutePath
        return InputVideoExComponent(fragment.requireContext(), LinearLayout(fragment.requireContext()), 0).apply {
            inputBean = InputBean().apply { type = "video"; title = "Your clip"; path = "video/input.mp4"; width = 720; height = 1280; maxLength = 3000 }
            inputResourcePath = res
            iMediaPicker = PickedFiles(listOf(file))
            inputHandler = InputVideoExHandler(fragment.requireContext(), res)
            inputCallback = result
            setFragment(fragment)
            assertTrue(onPickResult(pickRequestCode, Activity.RESULT_OK, Intent()))
        }
    }

    @Test
    fun pickedVideoBecomesTheTemplatesInputVideo() {
        val result = ChainResult()
        // Copied byte for byte: the test checks that the text written here is exactly what the
        // template path holds afterwards.
        val component = pick(tmp.newFile("mine.mp4").apply { writeText("my video") }, result)
        result.await()
        assertTrue(result.completed)
        assertEquals("my video", File(component.inputResourcePath, "video/input.mp4").readText())
    }

    @Test
    fun pickedPictureIsMadeIntoTheInputVideo() {
        val result = ChainResult()
        // Only checks that a video file exists at the path, not what it contains.
        val component = pick(tmp.newFile("me.jpg").apply { writeText("picture") }, result)
        result.await()
        assertTrue(result.completed)
        assertTrue(File(component.inputResourcePath, "video/input.mp4").exists())
    }

    @Test
    fun unreadablePictureFailsTheInput() {
        val result = ChainResult()
        val picture = tmp.newFile("gone.jpg")
        // The file is created and then deleted, so it has a name but no content to read.
        picture.delete()
        pick(picture, result)
        result.await()
        assertFalse(result.completed)
        // The failure comes from the image branch, and the callback's completed stays false.
        assertTrue(result.error!!.message!!.startsWith("handleImageType("))
    }
}
