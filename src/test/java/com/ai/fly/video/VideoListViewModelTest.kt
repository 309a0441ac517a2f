/*
 * Checks VideoListViewModel and VideoLookItemViewModel against data served by TestBackend. Io work
 * runs inline and the main looper is drained before each LiveData is read. The tests pin the page
 * a category returns, that an unknown category publishes nothing, and the sync, list and download
 * path of status videos.
 */
package com.ai.fly.video

import com.ai.fly.testing.TestBackend
import com.ai.fly.video.home.VideoListViewModel
import com.ai.fly.video.look.VideoLookItemViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoListViewModelTest {
    @Before
    fun setUp() {
        TestBackend.start()
        TestBackend.runIoInline()
    }

    @After
    fun tearDown() = TestBackend.reset()

    @Test
    fun loadsAPageOfACategory() {
        val vm = VideoListViewModel()
        // Category 1, page 1. The expected ids, the missing next page and the png covers all come
        // from the backend's committed data folder, so changing that data changes these
        // expectations.
        vm.requestStatusList(1, 1, false)
        TestBackend.idleMain()
        val page = vm.statusLiveData.value!!
        assertEquals(listOf(1007L, 1008L, 1009L), page.list.map { it.moment.lMomId })
        assertFalse(page.hasMore)
        assertTrue(page.list.all { it.moment.tVideo.sCoverUrl.endsWith(".png") })
    }

    @Test
    fun unknownCategoryPublishesNothing() {
        val vm = VideoListViewModel()
        vm.requestStatusList(99, 0, false)
        TestBackend.idleMain()
        // An unknown category leaves the LiveData unset rather than posting an empty page.
        assertNull(vm.statusLiveData.value)
    }

    @Test
    fun syncedStatusVideoIsDownloaded() {
        val list = VideoListViewModel()
        // Sync is called before the list is requested; the list must then hold the synced videos,
        // each marked new and not yet downloaded.
        list.syncStatus()
        list.requestVideoList()
        TestBackend.idleMain()
        val items = list.videoListLiveData.value!!
        assertEquals(listOf(1001L, 1002L, 1010L), items.map { it.momentWrap!!.lMomId })
        assertTrue(items.all { it.isNew && !it.isDownloaded })

        val look = VideoLookItemViewModel(RuntimeEnvironment.getApplication())
        look.download(items[0].momentWrap)
        TestBackend.idleMain()
        // The result pairs a success flag with the downloaded file's path; a non-empty file shows
        // the video bytes were written.
        val result = look.getResultEvent().value!!
        assertTrue(result.first)
        assertTrue(File(result.second!!).length() > 0)
    }
}
