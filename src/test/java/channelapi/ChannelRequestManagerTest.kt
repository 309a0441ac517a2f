/*
 * Runs ChannelRequestManager's callback-based requests against TestBackend and checks the feed
 * pages and single-video lookups they return. The await helper turns each request's one callback
 * into a return value by running main-thread work until that callback fires, so each test reads as
 * plain sequential code.
 */
package channelapi

import com.ai.fly.testing.TestBackend
import com.groud.luluchatchannel.module.bean.ChResult
import com.groud.luluchatchannel.module.bean.VideoBean
import com.groud.luluchatchannel.module.bean.VideoListRsp
import com.groud.luluchatchannel.module.exception.ChException
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChannelRequestManagerTest {
    /**
     * Lazy, so the manager is created on first use inside a test, after setUp has started the
     * backend.
     */
    private val manager by lazy { ChannelRequestManager() }

    @Before
    fun setUp() {
        TestBackend.start()
    }

    /** Waits for the one callback a request gets: the result, or the ChException. */
    private fun <T> await(request: (ChannelCallback<T>) -> Unit): Any? {
        val done = CountDownLatch(1)
        var outcome: Any? = null
        request(object : ChannelCallback<T> {
            override fun onResponse(response: T) { outcome = response; done.countDown() }
            override fun onFailure(e: ChException) { outcome = e; done.countDown() }
        })
        // Checks the latch every 20 ms for up to 10 seconds and runs queued main-thread work
        // between checks, so a callback posted there can fire; on timeout outcome stays null and
        // the caller's cast fails.
        val end = System.currentTimeMillis() + 10_000
        while (!done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) TestBackend.idleMain()
        return outcome
    }

    @Suppress("UNCHECKED_CAST")
    private fun page(nextId: Int) = (await<ChResult<VideoListRsp>> {
        manager.getVideoList("1.0", "test", nextId, 0, "IN", it)
    } as ChResult<VideoListRsp>).data!!

    @Test
    fun feedListPagesThroughTheCountrysVideos() {
        val first = page(0)
        assertEquals(listOf(1001L, 1002L, 1003L, 1004L), first.list.map { it.id })
        // The first page's nextId asks for the page after it, and nextId -1 marks the last page: 4
        // videos, then 2, then no more.
        val second = page(first.nextId)
        assertEquals(listOf(1005L, 1006L), second.list.map { it.id })
        assertEquals(-1, second.nextId)
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun videoByIdAndUnknownIdFailsWithServerCode() {
        val found = await<ChResult<VideoBean>> { manager.getVideo("1.0", "test", 2002, "BR", it) } as ChResult<VideoBean>
        assertEquals("Samba steps", found.data!!.title)

        val missing = await<ChResult<VideoBean>> { manager.getVideo("1.0", "test", 9999, "BR", it) } as ChException
        assertEquals(-2, missing.code)
        assertEquals("no video 9999", missing.message)
    }
}
