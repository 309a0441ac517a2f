/*
 * Tests CustomTmpPostService from the Axis registry against the test backend. video() makes files
 * whose frame and metadata the media shadow can read. await() drains an Rx Observable by idling
 * the main looper and returns its last item. listener collects results that arrive later. The
 * tests cover a known background id, a template queued until its background gets an id, a failed
 * background upload retried by the next post, and an unknown id.
 */
package com.dralavo.templatemaker.post

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import bgvideo.BgVideoPostParam
import com.ai.fly.testing.TestBackend
import com.dralavo.templatemaker.post.bean.CustomTmpPostParam
import com.dralavo.templatemaker.post.bean.CustomTmpPostResult
import event.MomentEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import tv.athena.core.axis.Axis
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CustomTmpPostServiceTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, so each use looks the service up in the registry again.
     */
    private val service get() = Axis.getService(CustomTmpPostService::class.java)!!

    /** What the service told [listener]. */
    private val results = java.util.concurrent.CopyOnWriteArrayList<CustomTmpPostResult>()
    /**
     * Only results are recorded; both progress callbacks are ignored.
     */
    private val listener = object : PostListener {
        override fun onResult(result: CustomTmpPostResult) { results.add(result) }
        override fun onBgVideoProgress(progress: Float) {}
        override fun onCustomProgress(progress: Float) {}
    }

    /** A video file the media shadow knows: one frame and its size. */
    private fun video(name: String): File = tmp.newFile(name).apply {
        writeBytes(ByteArray(4000) { it.toByte() })
        val source = DataSource.toDataSource(path)
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888))
        // The duration and 720x1280 size are what the service reads back; the first test expects
        // width 720 in the posted moment's video.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280")
    }

    private fun <T : Any> await(source: io.reactivex.Observable<T>): T {
        var last: T? = null
        var error: Throwable? = null
        var done = false
        // Both an error and completion set done; onNext keeps only the latest item, so await
        // returns the last emission, rethrows an error, and fails on last!! if nothing came in 10
        // seconds.
        source.subscribe({ last = it }, { error = it; done = true }, { done = true })
        val deadline = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < deadline) {
            TestBackend.idleMain()
            Thread.sleep(10)
        }
        error?.let { throw it }
        return last!!
    }

    @Test
    fun templateIsPostedOnItsBackgroundVideoAsAMoment() {
        TestBackend.start()
        // Posts the background first so its returned id can be passed as bgVideoId to the
        // template.
        val bgRsp = await(service.postBgVideo(BgVideoPostParam(video("bg.mp4").path), null)!!)
        assertEquals(0, bgRsp.code)
        assertTrue(bgRsp.data!!.id > 0)

        val moments = ArrayList<MomentEvent>()
        val subscriber = object {
            @Subscribe
            fun on(event: MomentEvent) { moments.add(event) }
        }
        // Registered only around postCustomTmp, so single() sees just the MomentEvent from this
        // post and fails if none or several arrive.
        EventBus.getDefault().register(subscriber)
        val param = CustomTmpPostParam(bgVideoId = bgRsp.data!!.id, effectResultVideoPath = video("result.mp4").path, config = "{}")
        val result = await(service.postCustomTmp(param, null)!!)
        EventBus.getDefault().unregister(subscriber)

        assertEquals(1, result.ret)
        assertEquals(result.wrap!!.lMomId, moments.single().moment.lMomId)
        assertEquals(720, result.wrap!!.tVideo.iWidth)
    }

    @Test
    fun templateQueuedUntilItsBackgroundVideoHasAnIdIsThenPosted() {
        TestBackend.start()
        val bg = video("bg.mp4").path
        val queued = CustomTmpPostParam(bgVideoLocalPath = bg, effectResultVideoPath = video("result.mp4").path, config = "{}")
        // With only bgVideoLocalPath there is no id yet, so the first answer is expected to be ret
        // 2, and ret 1 arrives later through listener.
        assertEquals(2, await(service.postCustomTmp(queued, listener)!!).ret)
        TestBackend.waitUntil("queued template posted") { results.any { it.ret == 1 } }
        assertEquals(listOf(1), results.map { it.ret })
        // The service writes the background's id into the queued param object itself.
        assertTrue(queued.bgVideoId > 0)

        // Once the background has its id, a template on it is posted at once.
        val after = CustomTmpPostParam(bgVideoLocalPath = bg, effectResultVideoPath = video("result2.mp4").path, config = "{}")
        assertEquals(1, await(service.postCustomTmp(after, null)!!).ret)
        // The second template on the same local path gets the same id without waiting.
        assertEquals(queued.bgVideoId, after.bgVideoId)
    }

    @Test
    fun aFailedBackgroundUploadIsRetriedByTheNextPostAndItsTemplateIsPosted() {
        TestBackend.start()
        // No frame can be read from it yet, so its cover, and with it the upload, fails.
        val bg = tmp.newFile("bg.mp4").apply { writeBytes(ByteArray(4000)) }
        val first = CustomTmpPostParam(bgVideoLocalPath = bg.path, effectResultVideoPath = video("result.mp4").path, config = "{}")
        assertEquals(2, await(service.postCustomTmp(first, listener)!!).ret)
        // The failed cover must reach listener as exactly one ret -1 result.
        TestBackend.waitUntil("failed cover reported") { results.map { it.ret } == listOf(-1) }

        // Puts a readable video at the same path, so the next post's retry of that background can
        // succeed.
        bg.delete()
        video("bg.mp4")
        val again = CustomTmpPostParam(bgVideoLocalPath = bg.path, effectResultVideoPath = video("result2.mp4").path, config = "{}")
        assertEquals(2, await(service.postCustomTmp(again, listener)!!).ret)
        TestBackend.waitUntil("template posted on the retried upload") { results.any { it.ret == 1 } }
        assertTrue(again.bgVideoId > 0)
    }

    @Test
    fun templateOnUnknownBackgroundVideoFails() {
        TestBackend.start()
        val param = CustomTmpPostParam(bgVideoId = 9999, effectResultVideoPath = video("result.mp4").path, config = "{}")
        val result: CustomTmpPostResult = await(service.postCustomTmp(param, null)!!)
        // A bgVideoId the backend does not know is expected to give ret -11.
        assertEquals(-11, result.ret)
    }
}
