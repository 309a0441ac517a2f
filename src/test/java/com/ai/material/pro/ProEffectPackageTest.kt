/*
 * Exercises the effect pipeline against the test backend. EffectDownloadTask fetches a zip through
 * ProDownloadService. SessionWorkSpace.addEffectPacket unpacks the file named by effectZipPath
 * into a folder for that effect, and EffectDataParser reads that folder or rewrites its text
 * files. The download helper drives the shared service by polling Robolectric's main looper, so a
 * task has finished before any later step uses task.path. The failure cases check that a missing
 * remote file, a broken zip and a folder without an engine config each end without a usable
 * package.
 */
package com.ai.material.pro

import android.os.Looper
import com.ai.fly.testing.TestBackend
import com.ai.material.pro.bean.EffectItem
import com.ai.material.pro.session.SessionWorkSpace
import com.ai.material.pro.ui.panel.download.BaseDownloadTask
import com.ai.material.pro.ui.panel.download.EffectDownloadTask
import com.ai.material.pro.ui.panel.download.ProDownloadListener
import com.ai.material.pro.ui.panel.download.ProDownloadService
import com.ai.material.pro.util.EffectDataParser
import com.yy.bi.videoeditor.pojo.InputBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException

/** An effect package from the server: downloaded, unpacked into the edit session's folder and read. */
@RunWith(RobolectricTestRunner::class)
class ProEffectPackageTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Builds an item whose videoSource points at a zip on the shared test backend; the id also
     * names the unpacked folder, so id 101 gives the folder 101_1 in the first test.
     */
    private fun item(id: Int, zip: String) = EffectItem().also {
        it.id = id
        it.videoSource = TestBackend.start().url() + "/files/pro/effects/$zip"
    }

    /** Runs the task and returns the event that ended it ("success"/"failure"). */
    private fun download(task: EffectDownloadTask): String {
        // Set only from the callbacks and null until this task ends, which keeps the polling loop
        // below running.
        var end: String? = null
        // Every registered listener hears about every download, so each callback compares result
        // with this task and ignores events from other tasks.
        val listener = object : ProDownloadListener<BaseDownloadTask<*>> {
            override fun onLoading(tag: Any?, result: BaseDownloadTask<*>?, progress: Float) {}
            override fun onStart(tag: Any?, result: BaseDownloadTask<*>?) {}
            override fun onSuccess(tag: Any?, result: BaseDownloadTask<*>?) { if (result == task) end = "success" }
            override fun onFailure(tag: Any?, result: BaseDownloadTask<*>?, throwable: Throwable?) { if (result == task) end = "failure" }
        }
        ProDownloadService.register(listener)
        ProDownloadService.startTask(task)
        // The loop idles the paused main looper every 10 ms for up to 10 s so queued work can run;
        // if neither callback fires in time, end!! throws.
        val deadline = System.currentTimeMillis() + 10_000
        while (end == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Unregistering stops listeners from earlier tests from piling up in the shared service.
        ProDownloadService.unRegister(listener)
        return end!!
    }

    @Test
    fun effectPackageDownloadsUnpacksAndParses() {
        val item = item(101, "heart.zip")
        val task = EffectDownloadTask(item)
        assertEquals("success", download(task))
        // addEffectPacket reads the zip from effectZipPath, so the path of the downloaded file is
        // copied onto the item first.
        item.effectZipPath = task.path

        val workspace = SessionWorkSpace(tmp.newFolder("input").path)
        val dir = workspace.addEffectPacket(item)
        assertEquals(File(workspace.effectRootDir, "101_1"), dir)

        val effect = EffectDataParser().parse(dir.path, 5000, 720, 1280)
        assertEquals(4, effect.ofVersion)
        assertEquals(0.5f, effect.effectCenterX)
        assertEquals(360f, effect.outerTransformInfo!!.x)
        assertEquals(320f, effect.innerTransformInfo!!.y)
        assertEquals(1, effect.innerTransformInfo!!.type)
        assertTrue(effect.isEditable)
    }

    @Test
    fun missingPackageFailsWithoutFile() {
        val task = EffectDownloadTask(item(202, "missing.zip"))
        assertEquals("failure", download(task))
        assertFalse(File(task.path).exists())
        // isDownloading is keyed by a hash of the target path; once the download has failed, no
        // entry for that path may remain.
        assertFalse(ProDownloadService.isDownloading(com.dralavo.commonutil.util.FileHashUtil.hash(task.path)))
    }

    @Test
    fun brokenZipIsRejectedAndDeleted() {
        val zip = tmp.newFile("broken.zip").apply { writeText("not a zip") }
        val item = EffectItem().also { it.id = 7; it.effectZipPath = zip.path }
        val workspace = SessionWorkSpace(tmp.newFolder("input").path)
        // The AssertionError is not an IOException, so it escapes the catch and fails the test
        // when addEffectPacket throws nothing.
        try {
            workspace.addEffectPacket(item)
            throw AssertionError("no IOException")
        } catch (expected: IOException) {
        }
        assertFalse(zip.exists())
    }

    @Test
    fun effectWithoutEngineConfigFailsToParse() {
        val dir = tmp.newFolder("effect")
        // Only the UI config is written, so the parser has to reject the folder because
        // effect0.ofeffect is missing.
        File(dir, "uiinfo.conf").writeText("{\"centerPointX\":0.5}")
        try {
            EffectDataParser().parse(dir.path, 1000, 720, 1280)
            throw AssertionError("parsed without effect0.ofeffect")
        } catch (expected: IOException) {
        }
    }

    @Test
    fun userTextReplacesEffectText() {
        val item = item(103, "title.zip")
        val task = EffectDownloadTask(item)
        assertEquals("success", download(task))
        item.effectZipPath = task.path
        val dir = SessionWorkSpace(tmp.newFolder("input").path).addEffectPacket(item)

        // keys names the placeholder to swap in text.json; the expected output has the text
        // replaced and the size field left unchanged.
        val bean = InputBean().also { it.path = "text.json"; it.keys = listOf("TITLE") }
        EffectDataParser().replaceEffectText(bean, dir.path, "Happy day")
        assertEquals("{\"text\":\"Happy day\",\"size\":32}", File(dir, "text.json").readText())
    }
}
