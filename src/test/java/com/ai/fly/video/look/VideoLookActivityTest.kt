/*
 * Exercises the full-screen look screen reached from the main screen's "me" tab, with the real app
 * running against TestBackend. Each test gets its own face-model service through
 * FreshVenusService. Tests that need status videos remove StatusVideoService from Axis's private
 * services map, so the next lookup builds one that reads this test's files. Loading crosses
 * threads, so the tests poll with TestBackend.waitUntil, which drains the main looper between
 * checks, instead of relying on one idle.
 */
package com.ai.fly.video.look

import android.view.View
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ai.fly.R
import com.ai.fly.base.wup.VF.MomentWrap
import com.ai.fly.biz.main.MainActivity
import com.ai.fly.testing.FreshVenusService
import com.ai.fly.testing.TestBackend
import com.ai.fly.video.StatusVideoService
import com.ai.fly.video.home.VideoHomeStatusListAdapter
import com.ai.fly.video.home.VideoListAdapter
import com.dralavo.widget.MainTabItemLayout
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.athena.core.axis.Axis
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoLookActivityTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun backend() {
            // Started once for the class, so the server setting is in place before any activity is
            // built.
            TestBackend.start()
        }
    }

    @get:Rule
    val venus = FreshVenusService()

    @After
    fun tearDown() = TestBackend.reset()

    /**
     * Keeps TestBackend's default timeout of 20 seconds.
     */
    private fun waitUntil(cond: () -> Boolean) = TestBackend.waitUntil(cond = cond)

    /**
     * ViewPager2 holds its pages in a RecyclerView as its first child; this waits until the
     * current page is bound and then takes its VideoView.
     */
    private fun shownVideo(look: VideoLookActivity): VideoView {
        val pager = look.findViewById<ViewPager2>(R.id.look_vp)
        val pages = pager.getChildAt(0) as RecyclerView
        waitUntil { pages.findViewHolderForAdapterPosition(pager.currentItem) != null }
        return pages.findViewHolderForAdapterPosition(pager.currentItem)!!.itemView.findViewById(R.id.video_view)
    }

    @Test
    fun tappingAVideoOfTheMeTabPlaysItOnTheLookScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opening the "me" tab starts loading; the grid is used only once position 1 has a bound
        // holder.
        main.findViewById<MainTabItemLayout>(R.id.tab_me).performClick()
        TestBackend.idleMain()
        val grid = main.findViewById<RecyclerView>(R.id.video_rv)
        val videos = grid.adapter as VideoListAdapter
        waitUntil { grid.findViewHolderForAdapterPosition(1) != null }
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        // The click starts the look screen through an intent, which is captured here and built as
        // its own activity.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(VideoLookActivity::class.java.name, intent.component!!.className)
        val look = Robolectric.buildActivity(VideoLookActivity::class.java, intent).setup().get()
        // The look screen opens on the tapped position, and that page plays the same item's video
        // URL.
        assertEquals(1, look.findViewById<ViewPager2>(R.id.look_vp).currentItem)
        assertEquals(videos.data[1].tVideo.sVideoUrl, shadowOf(shownVideo(look)).videoURIString)
        // a video of the server's list is not the user's to delete
        assertEquals(View.GONE, look.findViewById<View>(R.id.delete_tv).visibility)
    }

    /**
     * Reads Axis's private static services map through reflection; as a getter, it reads the field
     * again on each use.
     */
    @Suppress("UNCHECKED_CAST")
    private val services get() = Axis::class.java.getDeclaredField("services").apply { isAccessible = true }.get(null) as MutableMap<Class<*>, Any>

    /** A status video service built anew, so it reads this test's files (the registry keeps the one built first). */
    private fun freshStatusVideos(): StatusVideoService {
        // Dropping the cached entry makes the next getService construct a new instance.
        services.remove(StatusVideoService::class.java)
        return Axis.getService(StatusVideoService::class.java)!!
    }

    @Test
    fun aStatusVideoDownloadCancelledOnTheLookScreenIsStopped() {
        val download = PublishSubject.create<android.util.Pair<Boolean, String?>>()
        // Delegates everything to a fresh service except download, which returns the subject, so
        // the test decides whether the download ever answers.
        services[StatusVideoService::class.java] = object : StatusVideoService by freshStatusVideos() {
            override fun download(momId: Long): Observable<android.util.Pair<Boolean, String?>> = download
        }
        val item = VideoLookItemViewModel(RuntimeEnvironment.getApplication())
        item.download(MomentWrap().apply { lMomId = 7 })
        // The download subscribes asynchronously, so the test waits for a subscriber before
        // cancelling.
        waitUntil { download.hasObservers() }
        item.cancelPost()
        // Cancelling must dispose the subscription, leaving the subject with no observers.
        assertFalse(download.hasObservers())
        // Removed so later lookups build the real service again.
        services.remove(StatusVideoService::class.java)
    }

    @Test
    fun aStatusVideoDeletedOnTheLookScreenLeavesTheStatusRow() {
        // Kept so the stored list can be queried directly after the delete.
        val statusVideos = freshStatusVideos()

        // nothing kept yet: the first visit of the "me" tab syncs the status videos and shows them in the row
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainController.get()
        main.findViewById<MainTabItemLayout>(R.id.tab_me).performClick()
        TestBackend.idleMain()
        val row = main.findViewById<RecyclerView>(R.id.status_rv)
        val statusAdapter = row.adapter as VideoHomeStatusListAdapter
        waitUntil { row.findViewHolderForAdapterPosition(0) != null }
        // Remembers the first status item's id, so its absence can be checked after the delete.
        val tapped = statusAdapter.data[0].momentWrap!!.lMomId
        row.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.item_layout).performClick()

        val look = Robolectric.buildActivity(VideoLookActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(statusAdapter.data[0].momentWrap!!.tVideo.sVideoUrl, shadowOf(shownVideo(look)).videoURIString)
        look.findViewById<View>(R.id.delete_tv).performClick()
        // The delete finishes off the main thread; the test waits until the service's stored list
        // no longer holds the id.
        waitUntil { statusVideos.getVideoList().blockingFirst().none { it.momentWrap!!.lMomId == tapped } }

        // Pause then resume of the main screen; the row is expected to drop the deleted video
        // after this.
        mainController.pause().resume()
        waitUntil { statusAdapter.data.none { it.momentWrap!!.lMomId == tapped } }
        // The row keeps its other videos, and the look pager's page count must equal the row's
        // item count.
        assertFalse(statusAdapter.data.isEmpty())
        assertTrue(look.findViewById<ViewPager2>(R.id.look_vp).adapter!!.itemCount == statusAdapter.data.size)
    }

    @Test
    fun anEmptyKeptStatusListStillFillsTheStatusRowFromTheServer() {
        freshStatusVideos()
        // An empty list.json in the status folder means a kept list exists but holds nothing; the
        // row must still be filled from the server.
        File(RuntimeEnvironment.getApplication().filesDir, "status").apply { mkdirs() }.resolve("list.json").writeText("")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<MainTabItemLayout>(R.id.tab_me).performClick()
        TestBackend.idleMain()
        val row = main.findViewById<RecyclerView>(R.id.status_rv)
        // The wait is the assertion: waitUntil throws if the row gets no first item in time.
        waitUntil { row.findViewHolderForAdapterPosition(0) != null }
    }
}
