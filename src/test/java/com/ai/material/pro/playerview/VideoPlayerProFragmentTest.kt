/*
 * Drives the undo history of VideoPlayerProFragment against real files. A timeline built by
 * TimelineConverter is loaded into the fragment, and main.mp4 is rewritten between snapshots.
 * Undo, redo and giving up must then put the file's bytes back to the matching snapshot.
 */
package com.ai.material.pro.playerview

import androidx.fragment.app.FragmentActivity
import com.ai.material.videoeditor3.timeline.TimelineConverter
import com.yy.bi.videoeditor.pojo.VideoInputBean
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoPlayerProFragmentTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun editStepsUndoRedoAndGiveUp() {
        val dir = tmp.newFolder("material")
        val video = File(dir, "main.mp4").apply { writeText("video-bytes") }
        File(dir, "effect.ofeffect").writeText("effect")
        val input = VideoInputBean().apply { videoPath = "main.mp4"; videoEffect = "effect.ofeffect" }
        val config = TimelineConverter().buildTimeline(emptyList(), input, null, dir.path).timelineConfig

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().start()
        val player = VideoPlayerProFragment()
        // commitNow attaches the fragment and its view before initTimeline is called, and the
        // activity is resumed only after the timeline exists.
        activity.get().supportFragmentManager.beginTransaction().add(android.R.id.content, player).commitNow()
        player.initTimeline(null, config, dir.path)
        activity.resume().visible()
        // initTimeline records the starting state, so one history entry exists before any edit.
        assertEquals(1, player.rebackList.getHistorySize())

        video.writeText("edited")
        player.push()
        assertEquals(2, player.rebackList.getHistorySize())

        player.resetToPrevious()
        assertEquals("video-bytes", video.readText())
        player.resetToNext()
        assertEquals("edited", video.readText())
        // Giving up returns to the first snapshot, even from the redone state.
        player.giveupWork()
        assertEquals("video-bytes", video.readText())
    }
}
