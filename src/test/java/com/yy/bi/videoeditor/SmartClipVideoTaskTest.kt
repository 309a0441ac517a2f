/*
 * Robolectric test for SmartClipVideoTask.splitVideo. A file that is not a video, split with and
 * without the decoder, is expected to finish within the deadline with an empty clip list and no
 * error.
 */
package com.yy.bi.videoeditor

import android.os.Looper
import com.yy.bi.videoeditor.cropper.ClipConfig
import com.yy.bi.videoeditor.cropper.ClipVideoInfo
import com.yy.bi.videoeditor.cropper.SmartClipVideoTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SmartClipVideoTaskTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun anUnreadableVideoGivesNoClipsInsteadOfHanging() {
        val video = tmp.newFile("broken.mp4").apply { writeText("not a video") }.absolutePath
        // Both decoder settings, true and false, are checked with the same broken file.
        for (decoder in listOf(true, false)) {
            val config = ClipConfig.Builder().setInputList(listOf(video)).setClipList(listOf(1000L, 2000L))
                .setEnableDecoder(decoder).build()
            var clips: List<ClipVideoInfo>? = null
            var error: Throwable? = null
            // Output goes to the temp folder. The trailing slash is part of the path argument.
            SmartClipVideoTask(RuntimeEnvironment.getApplication()).splitVideo(config, null, tmp.root.absolutePath + "/")!!
                .subscribe({ clips = it }, { error = it })

            // The loop idles the main looper for up to 10 seconds. If nothing arrives, clips stays
            // null and the assertion below fails.
            val deadline = System.currentTimeMillis() + 10000
            while (clips == null && error == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }

            assertNull(error)
            // An empty list, not an error, is the expected answer for an unreadable video.
            assertEquals(emptyList<ClipVideoInfo>(), clips)
        }
    }
}
