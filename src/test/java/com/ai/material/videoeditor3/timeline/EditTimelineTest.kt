/*
 * Tests the path from a template to an editable SkyMedia timeline and its undo history. material()
 * writes a folder whose uiinfo.conf adds an effect video and a song. TimelineConverter turns the
 * template inputs into a TimelineConfig and a resource list, and EditTimeline builds the engine
 * timeline either from that config or from saved JSON. TimelineRebackList snapshots the timeline
 * JSON and restores both the timeline and the files in the folder. TimelineControllerCache counts
 * the holders of a controller before destroying it.
 */
package com.ai.material.videoeditor3.timeline

import com.google.gson.Gson
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.VideoInputBean
import com.yy.bi.videoeditor.pojo.timeline.SkyTimelineJSON
import com.yy.bi.videoeditor.pojo.timeline.TimelineConfig
import com.yy.bi.videoeditor.pojo.uiinfo.UIInfoConf
import com.yy.skymedia.SkyEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditTimelineTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Each file holds its own name as text; uiinfo.conf adds fx.mp4 with audio ending at 2000,
     * adds song.mp3 starting at 500, and names level as the random filter parameter.
     */
    private fun material(): File = tmp.newFolder("material").apply {
        listOf("main.mp4", "fx.mp4", "bg.mp3", "song.mp3", "effect.ofeffect", "photo.jpg").forEach { File(this, it).writeText(it) }
        File(this, "uiinfo.conf").writeText(
            """{"randomFilterParam":"level",
               "videoConfig":{"videos":[{"filePath":"fx.mp4","audioEnable":true,"endTime":2000}]},
               "musicConfig":{"musics":[{"name":"song.mp3","beginTime":500}]}}"""
        )
    }

    @Test
    fun templateIsConvertedLoadedAndSavedAsTimelineJson() {
        val dir = material()
        val uiInfo = UIInfoConf.fromFile(File(dir, "uiinfo.conf"))
        val video = VideoInputBean().apply {
            videoPath = "main.mp4"
            videoEffect = "effect.ofeffect"
            videoMusic = VideoInputBean.VideoMusic().apply { bgMusic = VideoInputBean.Music().apply { path = "bg.mp3"; vol = 150 } }
        }
        val input = InputBean().apply { path = "photo.jpg" }
        val result = TimelineConverter().buildTimeline(listOf(input), video, uiInfo, dir.path)

        // The template timeline as JSON, read back into the beans, then built into the engine timeline.
        val config = Gson().fromJson(Gson().toJson(result.timelineConfig), TimelineConfig::class.java)
        val editTimeline = EditTimeline(dir.path, tmp.newFolder("cache").path)
        val sky = editTimeline.createTimeline(null, config)
        // bg music, uiinfo music, main video, the effect video's audio
        assertEquals(4, sky.numberOfTracks())
        assertEquals(4, editTimeline.collectClipNames().size)

        // The resource list maps each input path to object names in the timeline; the first name
        // for photo.jpg must be the effect that takes the photo.
        val photoNames = result.skyInputConfig.resourceList!!.first { it.path == "photo.jpg" }.names!!
        val effect = sky.findObjectByName(photoNames[0]) as SkyEffect
        assertEquals("${dir.path}/effect.ofeffect", effect.params["effectPath"])
        // ofParam carries the randomFilterParam name given in uiinfo.conf.
        assertTrue((effect.params["ofParam"] as Map<*, *>).containsKey("level"))
        // The effect video sits in input slot 1 behind the user slot.
        assertEquals("${dir.path}/fx.mp4", effect.inputList.getItemAt(1)!!.resource!!.path)

        // Saving, rebuilding from that JSON and saving again must give the same clip names and
        // identical JSON.
        val json = sky.saveToJson(dir.path)
        val reopened = EditTimeline(dir.path, tmp.newFolder("cache2").path)
        reopened.createTimeline(SkyTimelineJSON(json), null)
        assertEquals(editTimeline.collectClipNames(), reopened.collectClipNames())
        assertEquals(json, reopened.timeline.saveToJson(dir.path))
    }

    /**
     * Without videoEffect the converter fails with a NullPointerException instead of building a
     * timeline.
     */
    @Test(expected = NullPointerException::class)
    fun converterNeedsAnEffect() {
        val dir = material()
        TimelineConverter().buildTimeline(emptyList(), VideoInputBean().apply { videoPath = "main.mp4" }, null, dir.path)
    }

    @Test
    fun mergedVideoWithoutRectsTakesTheMainVideoSize() {
        val dir = material()
        val conf = File(dir, "uiinfo.conf").apply {
            // An empty rect list gives no size, so the expected width and height are the ones
            // probed from main.mp4.
            writeText("""{"videoConfig":{"mergedVideo":{"url":"none.mp4","videoConfig":{"count":1,"rect":[]}}}}""")
        }
        val video = VideoInputBean().apply { videoPath = "main.mp4"; videoEffect = "effect.ofeffect" }
        val result = TimelineConverter().buildTimeline(listOf(InputBean().apply { path = "photo.jpg" }), video, UIInfoConf.fromFile(conf), dir.path)

        // the stand-in probe's size for main.mp4
        assertEquals(544, result.timelineConfig.videoParams.width)
        assertEquals(960, result.timelineConfig.videoParams.height)
    }

    private fun history(): Triple<File, EditTimeline, TimelineRebackList> {
        val dir = material()
        val config = TimelineConverter().buildTimeline(
            emptyList(), VideoInputBean().apply { videoPath = "main.mp4"; videoEffect = "effect.ofeffect" }, null, dir.path
        ).timelineConfig
        // The history is attached after the timeline exists, so its first snapshot is the unedited
        // timeline.
        val editTimeline = EditTimeline(dir.path, tmp.newFolder("cache").path).apply { createTimeline(null, config) }
        return Triple(dir, editTimeline, TimelineRebackList().apply { attach(editTimeline) })
    }

    @Test
    fun undoAndRedoRestoreTimelineAndFiles() {
        val (dir, editTimeline, history) = history()
        val first = editTimeline.timeline.saveToJson()
        val clipName = editTimeline.collectClipNames()[0]

        File(dir, "user.mp4").writeText("user")
        // Swaps the first clip's resource for user.mp4; the JSON has to change, otherwise undo
        // could not be told apart from the edit.
        editTimeline.reloadResource(listOf(clipName), File(dir, "user.mp4").path)
        history.pushSnapshot(editTimeline.timeline.saveToJson())
        val second = editTimeline.timeline.saveToJson()
        assertTrue(second != first)

        history.undo()
        assertEquals(first, editTimeline.timeline.saveToJson())
        // Only the starting snapshot comes before the edit, so a single undo reaches the start.
        assertFalse(history.canUndo())
        history.redo()
        assertEquals(second, editTimeline.timeline.saveToJson())
        assertFalse(history.canRedo())
    }

    @Test
    fun stepAfterUndoKeepsItsOwnFiles() {
        val (dir, editTimeline, history) = history()
        val text = File(dir, "text.txt")
        // Each step writes text.txt and then takes a snapshot, so each content of the file belongs
        // to the snapshot taken right after it.
        fun step(value: String) {
            text.writeText(value)
            history.pushSnapshot(editTimeline.timeline.saveToJson())
        }
        step("b")
        step("c")
        history.undo()
        step("d")
        step("e")
        // Trace: start, b, c; undo back to b; d replaces c and e follows, giving start, b, d, e,
        // four entries; this undo lands on d and brings back d's file.
        history.undo()
        assertEquals("d", text.readText())
        assertEquals(4, history.getHistorySize())
    }

    @Test
    fun releasedControllerIsDestroyedAndGone() {
        val (dir, editTimeline, _) = history()
        // register counts one holder and acquire a second; the first release leaves the controller
        // cached, while the second removes it and destroys the timeline, which then has no tracks.
        TimelineControllerCache.register(dir.path, editTimeline)
        assertNotNull(TimelineControllerCache.acquire(dir.path))
        TimelineControllerCache.release(dir.path)
        assertTrue(TimelineControllerCache.hasController(dir.path))
        TimelineControllerCache.release(dir.path)
        assertFalse(TimelineControllerCache.hasController(dir.path))
        assertEquals(0, editTimeline.timeline.numberOfTracks())
    }
}
