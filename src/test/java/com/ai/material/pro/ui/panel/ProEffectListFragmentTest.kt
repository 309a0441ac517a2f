/*
 * Checks that an effect cell recovers from a failed download. ProEffectListFragment loads the
 * filter category from a BackendServer started on a fixed free port. That server is stopped before
 * the first tap and started again on the same port before the second tap. After each tap the test
 * polls the item's status and then checks which icons the cell shows.
 */
package com.ai.material.pro.ui.panel

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.ai.fly.testing.TestBackend
import com.ai.material.pro.bean.EffectCategory
import com.ai.material.proeditor.R
import com.bi.basesdk.AppService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ProEffectListFragmentTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private var server: BackendServer? = null

    /**
     * Stops any server this test started and then calls TestBackend.start() again, because serve()
     * points AppService.SERVER_PROPERTY at its own server.
     */
    @After
    fun tearDown() {
        server?.stop()
        TestBackend.start()
    }

    private fun waitFor(what: String, cond: () -> Boolean) = TestBackend.waitUntil(what, 10_000, cond)

    /**
     * Serves the stub data from stubs/backend-data, keeps the server for tearDown and points the
     * app's server property at its URL.
     */
    private fun serve(port: Int) = BackendServer(port, File("stubs/backend-data"), tmp.newFolder()).also {
        server = it
        System.setProperty(AppService.SERVER_PROPERTY, it.url())
    }

    @Test
    fun failedDownloadShowsFailedAndASecondTapDownloads() {
        // Binding port 0 picks a free port, which is closed again at once, so both servers listen
        // on the same port and share one URL.
        val port = ServerSocket(0).use { it.localPort }
        serve(port)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val filters = EffectCategory().apply { type = "filter"; name = "Filters"; actionType = 1 }
        val fragment = ProEffectListFragment.newInstance(filters)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val grid = fragment.requireView().findViewById<RecyclerView>(R.id.contentRv)
        val adapter = grid.adapter as ProEffectListAdapter
        // The list loads asynchronously, so it is polled until all three filters have arrived.
        waitFor("filters") { adapter.data.size == 3 }
        val warm = adapter.data[1]
        assertEquals(201, warm.id)
        // The holder is looked up again on every call instead of being kept, since the adapter may
        // rebind the row after a status change.
        fun cell() = grid.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(View.VISIBLE, cell().findViewById<View>(R.id.downloadIv).visibility)

        // The server is gone: the download fails and the cell shows it.
        server!!.stop()
        cell().performClick()
        // Status 2 is the state in which the cell shows failedIv; status 1, further down, is the
        // state reached after a successful download, with a file at effectZipPath.
        waitFor("failed") { warm.status == 2 }
        assertEquals(View.VISIBLE, cell().findViewById<View>(R.id.failedIv).visibility)
        assertEquals(View.GONE, cell().findViewById<View>(R.id.downloadIv).visibility)

        // Back again, a second tap downloads it.
        serve(port)
        cell().performClick()
        waitFor("downloaded") { warm.status == 1 }
        assertTrue(File(warm.effectZipPath!!).isFile)
        assertEquals(View.GONE, cell().findViewById<View>(R.id.failedIv).visibility)
        assertEquals(View.GONE, cell().findViewById<View>(R.id.loadingPb).visibility)
    }
}
