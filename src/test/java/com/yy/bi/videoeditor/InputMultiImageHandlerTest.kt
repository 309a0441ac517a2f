/*
 * Robolectric tests for the multi-image input and its handler. A fake picker returns one PNG per
 * slot. The handler writes each picture to its slot's path under the template folder. When the
 * picked file's extension differs, it renames the slot path to match and rewrites the old path in
 * the template's .ofeffect file. A picked file with no extension keeps the slot's original path.
 */
package com.yy.bi.videoeditor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.widget.LinearLayout
import com.yy.bi.videoeditor.component.InputMultiImageComponent
import com.yy.bi.videoeditor.component.InputMultiImageHandler
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.InputMultiBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode lets Bitmap.compress and BitmapFactory.decodeFile work on real pixels, so
 * the tests can check colours.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InputMultiImageHandlerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Writes a 40 by 20 bitmap filled with one colour as PNG. The file name, and so its extension,
     * is chosen by the caller, but the content is always PNG.
     */
    private fun png(name: String, color: Int) = tmp.newFile(name).also { f ->
        f.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A multi-image input over the template folder [res] with one slot per path, whose picker hands back [picks]. */
    private fun component(res: File, paths: List<String>, picks: List<File>, result: ChainResult): InputMultiImageComponent {
        val fragment = hostFragment()
        return InputMultiImageComponent(fragment.requireContext(), LinearLayout(fragment.requireContext()), 0).apply {
            inputBean = InputBean().apply {
                type = "multi_image"; title = "Photos"
                // One InputMultiBean per path, so the slot order follows the paths list and the
                // picks are matched to slots in the same order.
                multiPath = paths.map { p -> InputMultiBean().apply { path = p } }
            }
            inputResourcePath = res.absolutePath
            iMediaPicker = PickedFiles(picks)
            inputHandler = InputMultiImageHandler(fragment.requireContext(), res.absolutePath)
            inputCallback = result
            setFragment(fragment)
        }
    }

    @Test
    fun pickedPicturesFillTheSlotsAndTheEffectFollowsTheNewNames() {
        val res = tmp.newFolder("template")
        File(res, "img").mkdirs()
        // The effect file names both slot paths. The test expects only the p0 entry to change,
        // because p1 is already .png.
        val effect = File(res, "fx/main.ofeffect").apply { parentFile!!.mkdirs(); writeText("""{"images":["img/p0.jpg","img/p1.png"]}""") }
        val result = ChainResult()
        // Slot 0 is a .jpg path but receives a PNG, which forces the rename. Slot 1 is a .png path
        // and receives a PNG, so it keeps its name.
        val component = component(res, listOf("img/p0.jpg", "img/p1.png"), listOf(png("red.png", Color.RED), png("blue.png", Color.BLUE)), result)

        assertTrue(component.onPickResult(component.pickRequestCode, Activity.RESULT_OK, Intent()))
        result.await()

        // The chain's failure cause is used as the assertion message, so a failed chain shows why
        // it failed.
        assertTrue(result.error?.cause.toString(), result.completed)
        // The bean's path follows the picked file's extension: img/p0.jpg becomes img/p0.png.
        assertEquals("img/p0.png", component.inputBean.multiPath[0].path)
        assertEquals(Color.RED, BitmapFactory.decodeFile(File(res, "img/p0.png").path).getPixel(5, 5))
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(File(res, "img/p1.png").path).getPixel(5, 5))
        // The old path img/p0.jpg in the effect JSON is replaced by img/p0.png.
        assertEquals("""{"images":["img/p0.png","img/p1.png"]}""", effect.readText())
    }

    @Test
    fun pickedPictureWithoutAnExtensionStillFillsItsSlot() {
        val res = tmp.newFolder("template")
        File(res, "img").mkdirs()
        val result = ChainResult()
        // A picked file named "red" has no extension to follow.
        val component = component(res, listOf("img/p0.jpg"), listOf(png("red", Color.RED)), result)

        assertTrue(component.onPickResult(component.pickRequestCode, Activity.RESULT_OK, Intent()))
        result.await()

        assertTrue(result.error?.cause.toString(), result.completed)
        // The slot keeps img/p0.jpg even though its bytes are PNG. BitmapFactory decodes by
        // content, so the colour still reads back.
        assertEquals("img/p0.jpg", component.inputBean.multiPath[0].path)
        assertEquals(Color.RED, BitmapFactory.decodeFile(File(res, "img/p0.jpg").path).getPixel(5, 5))
    }
}
