/*
 * Tests what a tap does on a share view bound by WhatsappShareDialogController. It runs with and
 * without a package named com.whatsapp installed in the shadow package manager. The moment points
 * at a status video served by TestBackend. The outcome is judged by the intent the activity starts
 * and by the line logged under the BiReporter tag.
 */
package com.ai.fly.video.preview

import android.content.pm.PackageInfo
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.ai.fly.base.wup.VF.MomentWrap
import com.ai.fly.base.wup.VF.VideoBase
import com.ai.fly.testing.TestBackend
import com.opensource.svgaplayer.SVGAImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WhatsappShareDialogControllerTest {
    /**
     * Started at construction so moment() can build the video URL from the server's address.
     */
    private val backend = TestBackend.start()
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        TestBackend.runIoInline()
        // ViewModelProviders' factory is static and keeps the first test's application, whose files this test's share can't offer
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = TestBackend.reset()

    private fun moment() = MomentWrap().apply {
        lMomId = 1004
        tVideo = VideoBase().apply { sVideoUrl = backend.url() + "/files/status/status_b.mp4" }
    }

    private fun clickShare(): SVGAImageView {
        // Given layout params directly, since the view is never added to a parent.
        val shareIv = SVGAImageView(activity).apply { layoutParams = android.view.ViewGroup.LayoutParams(88, 88) }
        // The entry-point string bound here is expected back in the share report.
        WhatsappShareDialogController(activity).bindShareView(shareIv, moment(), "enter_from_status")
        shareIv.performClick()
        TestBackend.idleMain()
        return shareIv
    }

    @Test
    fun withoutWhatsappOnlyTellsTheUser() {
        // Without the package, only a toast is shown and no activity is started.
        clickShare()
        assertEquals("WhatsApp is not installed", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun withWhatsappTheSharedVideoIsReportedWithTheEntryPointItWasBoundWith() {
        // Registering the package in the shadow package manager lets the app find com.whatsapp
        // installed.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        clickShare()
        // The video is fetched before it is sent, so the test waits for an intent aimed at the
        // package instead of checking once.
        TestBackend.waitUntil("video sent to WhatsApp") { shadowOf(activity).peekNextStartedActivity()?.`package` == "com.whatsapp" }

        val logged = ShadowLog.getLogsForTag("BiReporter").map { it.msg }
        // The report is read back from the log and must carry both the event name and the bound
        // sourceFrom.
        assertTrue(logged.toString(), logged.any { it.contains("event=VideoShareLocal") && it.contains("sourceFrom=enter_from_status") })
    }
}
