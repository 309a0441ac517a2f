/*
 * Robolectric tests for the screen the editor opens after making a video, driven through the same
 * start call the editor uses. openResult builds a throwaway host activity, takes the intent it
 * would send, and starts the result screen from it. tapChannel lays out the share row so its rows
 * exist, then clicks one by its channel name. Every test relies on TestBackend: setUp makes its IO
 * work run inline, tests read back what it recorded, and tearDown resets it.
 */
package com.ai.fly.biz.material.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.ai.fly.R
import com.ai.fly.testing.TestBackend
import com.bi.basesdk.pojo.MaterialItem
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MaterialEditResultActivityTest {
    /**
     * Started when the class is constructed, before setUp runs, so the backend is up before any
     * screen is built; tests read its recorded moments.
     */
    private val backend = TestBackend.start()

    @Before
    fun setUp() {
        // IO work now runs inline, so most results only need the main looper to be idled.
        TestBackend.runIoInline()
        // FileProvider keeps each authority's folders from its first use; each test has new folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After
    fun tearDown() = TestBackend.reset()

    /** A made video in the app's cache, as the editor leaves it: [bytes], or an MP4 of the stand-in's data. */
    private fun madeVideo(bytes: ByteArray = File("stubs/backend-data/files/status/status_a.mp4").readBytes()): File =
        File(RuntimeEnvironment.getApplication().cacheDir, "made.mp4").apply { writeBytes(bytes) }

    /** Starts the result screen the way the editor does, with startForResultWithVideo. */
    private fun openResult(item: MaterialItem, video: File): MaterialEditResultActivity {
        val editor = Robolectric.buildActivity(Activity::class.java).setup().get()
        MaterialEditResultActivity.startForResultWithVideo(editor, item, video.path, null, null, null, 100)
        // The intent carries the item and the video path. Robolectric lists a start in both the
        // for-result list and the list of all starts, so both are taken here and later checks on
        // the host see nothing left over.
        val started = shadowOf(editor).nextStartedActivityForResult.intent
        shadowOf(editor).nextStartedActivity // the same start, off the list of all started screens
        return Robolectric.buildActivity(MaterialEditResultActivity::class.java, started).setup().get()
    }

    private fun tapChannel(activity: MaterialEditResultActivity, channel: String) {
        val row = activity.findViewById<RecyclerView>(R.id.share_recycler)
        // A RecyclerView that was never measured and laid out has no view holders, so
        // findViewHolderForAdapterPosition would return null. A 2000 x 200 box is wide enough to
        // hold the channels this test taps.
        row.measure(0, 0)
        row.layout(0, 0, 2000, 200)
        // The adapter position is the channel's index in the adapter data. A name not in the list
        // gives -1, no holder is found, and !! throws.
        row.findViewHolderForAdapterPosition(activity.shareAdapter.data.indexOf(channel))!!.itemView.performClick()
        // The click's toast or activity start is posted to the main looper, so it is idled before
        // anything is checked.
        TestBackend.idleMain()
    }

    @Test
    fun shareToMissingAppWarnsAndOtherSendsTheVideo() {
        val video = madeVideo()
        val activity = openResult(MaterialItem().apply { biId = "m1"; biName = "Love" }, video)

        tapChannel(activity, "WhatsApp")
        // A channel whose app is missing only shows a toast and starts nothing.
        assertEquals("WhatsApp is not installed", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).peekNextStartedActivity())

        tapChannel(activity, "Other")
        // "Other" starts a chooser that wraps an ACTION_SEND intent carrying the video as
        // EXTRA_STREAM.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The stream must be a content URI, and reading it back through the content resolver must
        // return the same bytes as the made video, so the provider serves that file.
        assertArrayEquals(video.readBytes(), activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun autoPostRejectedByTheServerStoresNoMoment() {
        val item = MaterialItem().apply { biId = "m2"; biName = "Love"; autoPostVideo = true; postVideoRate = 1000 }
        // Plain text written in place of the video, so the backend rejects the post.
        val activity = openResult(item, madeVideo("not a video".toByteArray()))
        val deadline = System.currentTimeMillis() + 10_000
        // Idles the main looper every 10 ms until the state reaches status 2 or 10 seconds pass.
        // The deadline keeps a stuck post from hanging the test, and the assertions below then
        // show the state it stopped in.
        while (activity.viewModel.uiState.value?.status != 2 && System.currentTimeMillis() < deadline) {
            TestBackend.idleMain()
            Thread.sleep(10)
        }
        val state = activity.viewModel.uiState.value!!
        assertEquals(2, state.status)
        // The message shown is the one the backend returned for the rejected file.
        assertEquals("the file is not an MP4 video", state.msg)
        // A rejected post leaves no moment stored on the backend.
        assertTrue(backend.moments().isEmpty())
    }
}
