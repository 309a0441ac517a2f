/*
 * Runs VideoPlayerFragment inside a Robolectric activity, on timelines built from small template
 * folders, and checks export, playback and input reloading. player attaches the fragment, gives it
 * a timeline and then resumes the activity, while template writes the media files and converts
 * them into that timeline. export calls exportVideo and spins the main looper until the Result
 * listener sees a file or an error code. Each test checks what the listener recorded and the bytes
 * that ended up in the output file.
 */
package com.ai.material.videoeditor3.ui.playerview

import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.timeline.TimelineConverter
import com.yy.bi.videoeditor.pojo.VideoInputBean
import com.yy.bi.videoeditor.pojo.timeline.TimelineConfig
import com.yy.bi.videoeditor.pojo.uiinfo.UIInfoConf
import com.ai.material.videoeditor3.ui.collector.Modification
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.skymedia.SkyEncodingParams
import listener.EffectEditListener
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoPlayerFragmentTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun player(dir: File, config: TimelineConfig?): VideoPlayerFragment {
        // As in the edit screen, the timeline is set once the player's view exists, before it resumes.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().start()
        val fragment = VideoPlayerFragment()
        // commitNow creates the fragment's view synchronously, so initTimeline below runs on an
        // existing view while the activity is only started.
        activity.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // A null config becomes an empty TimelineConfig, which the export error test relies on.
        fragment.initTimeline(null, config ?: TimelineConfig(), dir.path)
        activity.resume().visible()
        return fragment
    }

    /**
     * The main clip is a text file, so a later export can be checked by reading the output back as
     * text. TimelineConverter gets no input beans, only this video bean and the optional UI info.
     */
    private fun template(dir: File, uiInfo: UIInfoConf? = null): TimelineConfig {
        File(dir, "main.mp4").writeText("video-bytes")
        File(dir, "effect.ofeffect").writeText("effect")
        val video = VideoInputBean().apply { videoPath = "main.mp4"; videoEffect = "effect.ofeffect" }
        return TimelineConverter().buildTimeline(emptyList(), video, uiInfo, dir.path).timelineConfig
    }

    private class Result : EffectEditListener {
        /**
         * The value -1 and the nulls mean the callback has not been called yet, which is how
         * export's loop tells whether an outcome arrived.
         */
        var progress = -1
        var file: File? = null
        var error: Int? = null
        override fun onPreExport() {}
        override fun onProgress(progress: Int) { this.progress = progress }
        override fun onCancelExport() {}
        override fun onError(code: Int, reason: String) { error = code }
        override fun onSuccess(file: File) { this.file = file }
    }

    private fun export(fragment: VideoPlayerFragment, out: File, watermark: Boolean): Result {
        val result = Result()
        fragment.exportVideo(out, SkyEncodingParams(), watermark, result)
        val end = System.currentTimeMillis() + 10_000
        // Returns after ten seconds even if neither callback came; each test asserts on the fields
        // itself.
        while (result.file == null && result.error == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result
    }

    @Test
    fun templateExportsToTheOutputFileWithTheWatermarkRemovedAfter() {
        val dir = tmp.newFolder("material")
        val fragment = player(dir, template(dir))
        val out = File(tmp.root, "out/video.mp4")
        // Exporting with the watermark flag set must still produce the clip's bytes unchanged and
        // report progress 100. It must also leave a non-empty watermark.png in the temp cache and
        // end with no effects on the timeline.
        val result = export(fragment, out, true)
        assertEquals(out, result.file)
        assertEquals("video-bytes", out.readText())
        assertEquals(100, result.progress)
        // The watermark sticker was made for the export and taken off the timeline after it.
        assertTrue(File(VeServices.getInstance().cache.tempCacheDir, "watermark.png").length() > 0)
        assertEquals(0, fragment.timeline.timeline.effects.size)
    }

    @Test
    fun emptyTimelineReportsAnExportError() {
        // With no template files and an empty timeline, export reports an error code and never
        // creates the output file.
        val fragment = player(tmp.newFolder("material"), null)
        val out = File(tmp.root, "none.mp4")
        val result = export(fragment, out, false)
        assertTrue(result.error != null)
        assertFalse(out.exists())
    }

    @Test
    fun playbackStartsAndTouchPausesIt() {
        val dir = tmp.newFolder("material")
        val fragment = player(dir, template(dir))
        // The looper is idled once before startPlay, so work posted while the fragment resumed has
        // already run.
        shadowOf(Looper.getMainLooper()).idle()
        fragment.startPlay()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fragment.isPlaying())
        val playButton = fragment.requireView().findViewById<View>(R.id.playButton)
        assertEquals(View.GONE, playButton.visibility)

        // A click on the player view turns playback off, and both the play button and
        // isPlayingLiveData must follow.
        fragment.requireView().findViewById<View>(R.id.skyEditPlayerView).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(fragment.isPlaying())
        assertEquals(View.VISIBLE, playButton.visibility)
        assertEquals(false, fragment.isPlayingLiveData.value)
    }

    @Test
    fun inputChangeReloadsTheClipAndTheEffect() {
        val dir = tmp.newFolder("material")
        // randomFilterParam names a single parameter in the original UI info, while the reload
        // below passes a different UI info that lists two.
        val config = template(dir, UIInfoConf().apply { randomFilterParam = "level" })
        val fragment = player(dir, config)
        val user = File(dir, "user.mp4").apply { writeText("user-video") }
        val clip = config.trackList[0].clipList!![0]
        // The modification swaps main.mp4 for user.mp4 on the first clip of the first track,
        // addressed by the clip's name.
        fragment.reloadSkyResByNames(Modification(File(dir, "main.mp4").path, user.path, skyName = mutableListOf(clip.name)))

        val effectName = clip.effectList!![0].name
        val uiInfo = UIInfoConf().apply { randomFilterParams = listOf("level", "speed") }
        // The UI info map is keyed by the effect file's path, built by joining dir.path and the
        // file name with a slash.
        fragment.reloadFilterByNames(
            Modification(user.path, user.path, skyName = mutableListOf(effectName)),
            ModificationCollector(),
            mapOf("${dir.path}/effect.ofeffect" to uiInfo)
        )
        // After the reload, the effect's ofParam map holds the same value under level and under
        // speed, both names from the new UI info.
        val ofParam = fragment.findFilterByName(effectName)!!.params["ofParam"] as Map<*, *>
        assertEquals(ofParam["level"], ofParam["speed"])

        val out = File(tmp.root, "changed.mp4")
        // The export after reloading carries the user clip's bytes, which shows the clip swap took
        // effect.
        assertEquals(out, export(fragment, out, false).file)
        assertEquals("user-video", out.readText())
    }
}
