/*
 * Tests how VideoEditViewModel loads a material folder. options() writes the video, effect, photo
 * and a uiinfo.conf, plus a font folder that the input bean refers to. Loading turns the template
 * into a timeline config and writes skyinput0.conf. When timeline0.sky already holds a saved
 * timeline, that JSON is used instead, and the input names must still resolve. prepare() reports
 * through LiveData, with null meaning success, after which the font has been copied into the
 * material folder.
 */
package com.ai.material.videoeditor3.ui

import android.os.Looper
import com.ai.material.videoeditor3.timeline.EditTimeline
import com.yy.bi.videoeditor.VideoEditException
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.VideoInputBean
import com.yy.bi.videoeditor.pojo.VideoOutputBean
import com.yy.skymedia.SkyEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoEditViewModelTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * effect may be null, which gives material without an effect; each call creates the material
     * and fonts folders afresh.
     */
    private fun options(effect: String? = "effect.ofeffect"): VideoEditOptions {
        val dir = tmp.newFolder("material")
        listOf("main.mp4", "effect.ofeffect", "photo.jpg").forEach { File(dir, it).writeText(it) }
        File(dir, "uiinfo.conf").writeText("""{"randomFilterParam":"level"}""")
        val fonts = tmp.newFolder("fonts").apply { File(this, "a.ttf").writeText("font") }
        return VideoEditOptions().apply {
            inputResourcePath = dir.path
            fontResourcePath = fonts.path
            // fontPath is relative to the material folder; after prepare() the first test finds
            // fonts/a.ttf there with the content of the font in fontResourcePath.
            inputBeanList = listOf(InputBean().apply { path = "photo.jpg"; fontName = "a.ttf"; fontPath = "fonts/a.ttf" })
            videoInputBean = VideoInputBean().apply { videoPath = "main.mp4"; videoEffect = effect }
            videoOutputBean = VideoOutputBean()
        }
    }

    private fun load(options: VideoEditOptions) =
        VideoEditViewModel(RuntimeEnvironment.getApplication()).apply { load(options) }

    @Test
    fun materialLoadsIntoATimelineWhoseEffectTakesThePhoto() {
        val options = options()
        val model = load(options)
        assertTrue(model.hasTimelineConfig)
        assertTrue(File(options.inputResourcePath, "skyinput0.conf").exists())

        // getResBean takes the absolute path of the input, and its first name must find a
        // SkyEffect in the built timeline.
        val names = model.getResBean("${options.inputResourcePath}/photo.jpg")!!.names!!
        val timeline = EditTimeline(options.inputResourcePath, tmp.newFolder("cache").path)
            .createTimeline(model.skyTimelineJSON, model.timelineConfig)
        assertTrue(timeline.findObjectByName(names[0]) is SkyEffect)
        val params = model.createEncodingParams(timeline)
        assertEquals(2000000L, params.videoBitRate)
        assertEquals(544, params.videoParams.width)

        // Starts non-null so the loop waits until the observer delivers a value; a null result
        // means preparation succeeded, and the loop gives up after 5 s.
        var prepared: VideoEditException? = VideoEditException("pending", "")
        model.prepare().observeForever { prepared = it }
        val end = System.currentTimeMillis() + 5_000
        while (prepared != null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // Idling the main looper lets the LiveData value reach the observer.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertNull(prepared)
        assertEquals("font", File(options.inputResourcePath, "fonts/a.ttf").readText())
    }

    @Test
    fun reopenedMaterialStillMapsItsInputs() {
        val options = options()
        val first = load(options)
        val timeline = EditTimeline(options.inputResourcePath, tmp.newFolder("cache").path)
            .createTimeline(null, first.timelineConfig)
        // Writing timeline0.sky makes the next load reopen the saved timeline instead of
        // converting the template again.
        File(options.inputResourcePath, "timeline0.sky").writeText(timeline.saveToJson(options.inputResourcePath))

        val reopened = load(options)
        // The reopened load has no config, only the saved JSON, yet photo.jpg must still map to
        // the same names.
        assertFalse(reopened.hasTimelineConfig)
        assertNotNull(reopened.skyTimelineJSON)
        assertEquals(
            first.getResBean("${options.inputResourcePath}/photo.jpg")!!.names,
            reopened.getResBean("${options.inputResourcePath}/photo.jpg")?.names
        )
    }

    @Test
    fun materialWithoutEffectLoadsNoTimeline() {
        val options = options(effect = null)
        val model = load(options)
        assertFalse(model.hasTimelineConfig)
        assertNull(model.skyTimelineJSON)
        assertFalse(File(options.inputResourcePath, "skyinput0.conf").exists())
    }
}
