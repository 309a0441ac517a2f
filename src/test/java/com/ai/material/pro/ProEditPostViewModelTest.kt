/*
 * Checks that ProEditPostViewModel uploads a pro material's project, cover and result video and
 * posts it to TestBackend. Progress is reported through a Consumer and the outcome through
 * materialUploadResult. This class does not run io work inline. The post helper therefore observes
 * the LiveData forever and drains the main looper every 10 ms, for up to ten seconds, until a
 * result arrives.
 */
package com.ai.material.pro

import com.ai.fly.testing.TestBackend
import com.ai.material.pro.bean.ProMaterialPostParam
import com.ai.material.pro.post.ProEditPostViewModel
import com.ai.material.pro.post.bean.ProMaterialUploadResult
import io.reactivex.functions.Consumer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProEditPostViewModelTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun post(param: ProMaterialPostParam, progress: MutableList<Float>): ProMaterialUploadResult {
        TestBackend.start()
        val viewModel = ProEditPostViewModel(RuntimeEnvironment.getApplication())
        var result: ProMaterialUploadResult? = null
        // observeForever needs no lifecycle owner, so the value is caught without any activity.
        viewModel.materialUploadResult.observeForever { result = it }
        viewModel.uploadProEditMaterial(param, Consumer { progress.add(it) })
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            TestBackend.idleMain()
            Thread.sleep(10)
        }
        // If no result came before the deadline, the !! throws here.
        return result!!
    }

    /**
     * Writes non-empty files of 300, 100 and 500 bytes for the project zip, the cover and the
     * result video, each in the test's temporary folder.
     */
    private fun param() = ProMaterialPostParam(
        bid = "42",
        config = "{\"effects\":[]}",
        proMaterialLocalPath = tmp.newFile("project.zip").apply { writeBytes(ByteArray(300) { it.toByte() }) }.path,
        proMaterialCoverPath = tmp.newFile("cover.jpg").apply { writeBytes(ByteArray(100)) }.path,
        effectResultVideoPath = tmp.newFile("result.mp4").apply { writeBytes(ByteArray(500)) }.path
    )

    @Test
    fun materialIsUploadedAndPosted() {
        val progress = ArrayList<Float>()
        val result = post(param(), progress)
        // Result code 1 with a positive post id marks success, and the last progress value must be
        // 1 within 0.001.
        assertEquals(1, result.resultCode)
        assertTrue(result.materialPostId > 0)
        assertEquals(1f, progress.last(), 0.001f)
    }

    @Test
    fun missingResultVideoIsReported() {
        // Points the result video at a file that does not exist; the view model must report -55
        // instead of posting.
        val param = param().also { it.effectResultVideoPath = tmp.root.path + "/none.mp4" }
        assertEquals(-55, post(param, ArrayList()).resultCode)
    }
}
