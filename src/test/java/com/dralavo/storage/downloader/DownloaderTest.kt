/*
 * Runs Downloader against a local BackendServer that serves the committed stub folder. fetch
 * starts a download and spins the main looper until a listener callback reports. One test checks
 * that a served file lands at the target with no ".part" file left behind. The other checks that a
 * missing file fails without creating the target.
 */
package com.dralavo.storage.downloader

import android.os.Looper
import backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var backend: BackendServer

    @Before
    fun start() {
        // Each test gets a new server on the committed stub data, with its work folder inside the
        // rule's temporary folder so it goes away with the test.
        backend = BackendServer(0, File("stubs/backend-data"), tmp.newFolder("work"))
    }

    @After
    fun stop() = backend.stop()

    private fun fetch(url: String, target: File): Pair<String, DownloadResult> {
        // Stays null until one of the two callbacks stores its kind and result; a later callback
        // would overwrite it.
        var outcome: Pair<String, DownloadResult>? = null
        Downloader.downloadFile("key", url, target.path, object : DownloadListener<DownloadResult> {
            override fun onSuccess(key: Any, result: DownloadResult) { outcome = "success" to result }
            override fun onFailure(key: Any, result: DownloadResult) { outcome = "failure" to result }
        })
        // Waits at most 10 seconds and idles the main looper on each pass so callbacks posted
        // there can run; if neither fires in time, outcome!! throws.
        val end = System.currentTimeMillis() + 10_000
        while (outcome == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return outcome!!
    }

    @Test
    fun downloadsServedFileIntoPlace() {
        val target = File(tmp.root, "dl/hello.txt")
        val (kind, result) = fetch(backend.url() + "/files/hello.txt", target)
        assertEquals("success", kind)
        assertTrue(result.isSuccess)
        assertEquals(File("stubs/backend-data/files/hello.txt").readText(), target.readText())
        assertFalse(File(target.path + ".part").exists())
    }

    @Test
    fun missingFileFailsAndLeavesNothing() {
        val target = File(tmp.root, "dl/none.txt")
        val (kind, result) = fetch(backend.url() + "/files/none.txt", target)
        assertEquals("failure", kind)
        assertNotNull(result.error)
        assertFalse(target.exists())
    }
}
