/*
 * Tests MaterialLocalVideoEditViewModel downloading a material zip from TestBackend and unpacking
 * it. startExport gets the package URL, the local zip path and the output folder. runUntilDone
 * idles the main looper until exportStatus reaches 0, which goes with success, or 2, which goes
 * with an error. Each test then checks that status and either the unpacked files or the error
 * type.
 */
package com.ai.fly.biz.material.edit

import com.ai.fly.biz.material.edit.localvideoedit.UnZipException
import com.ai.fly.testing.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MaterialLocalVideoEditViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var viewModel: MaterialLocalVideoEditViewModel
    private lateinit var url: String

    @Before
    fun setUp() {
        // The backend's base URL is kept so package URLs can point at files it serves.
        url = TestBackend.start().url()
        TestBackend.runIoInline()
        viewModel = MaterialLocalVideoEditViewModel(app)
    }

    @After
    fun tearDown() = TestBackend.reset()

    /**
     * Runs at most 50 rounds and returns as soon as status is 0 or 2. It never fails by itself, so
     * an export that never finishes shows up in the assertions that follow.
     */
    private fun runUntilDone() {
        for (i in 0 until 50) {
            TestBackend.idleMain()
            val status = viewModel.exportStatus.value?.status
            if (status == 0 || status == 2) return
        }
    }

    @Test
    fun theMaterialPackageIsDownloadedAndUnpacked() {
        val out = File(app.cacheDir, "localVideoEdit")
        viewModel.startExport(3, 0, "$url/files/materials/mt_video_1/mt_video_1.zip",
            File(app.cacheDir, "mt_video_1.zip").path, out.path)
        runUntilDone()
        assertEquals(0, viewModel.exportStatus.value!!.status)
        // The unpacked folder holds uiinfo.conf, and its text mentions videoConfig, so the
        // archive's contents were extracted and not just the zip saved.
        assertTrue(File(out, "uiinfo.conf").readText().contains("videoConfig"))
    }

    @Test
    fun aPackageThatIsNoZipFailsAsAnUnzipError() {
        // The URL serves a text file saved under a .zip name, so the download succeeds and the
        // unpack step fails.
        viewModel.startExport(3, 0, "$url/files/hello.txt", File(app.cacheDir, "bad.zip").path,
            File(app.cacheDir, "localVideoEdit").path)
        runUntilDone()
        assertEquals(2, viewModel.exportStatus.value!!.status)
        // The failure keeps the exception itself, and for a file that is not a zip it is an
        // UnZipException.
        assertTrue(viewModel.exportStatus.value!!.error is UnZipException)
    }
}
