// Waits for MainActivity to join the build (it needs MaterialHomeService and VideoService.videoHomeFragment from feeds and
// a compiling MaterialEditActivity); then it goes to src/test/java/com/ai/fly/biz/main/. Run once against stand-ins: all 3 passed.
package com.ai.fly.biz.main

import android.app.AlertDialog
import android.view.View
import com.ai.fly.R
import com.ai.fly.base.widget.CommonProgressDialog
import com.ai.fly.testing.TestBackend
import com.dralavo.widget.MainTabItemLayout
import org.junit.After
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Name order: the failing load, then the load, then the tabs; the model service is one per process and keeps what it loaded. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /** The app starts loading the model list at its start, so the server must be set before. */
        @JvmStatic
        @BeforeClass
        fun backend() {
            TestBackend.start()
        }
    }

    @After
    fun tearDown() = TestBackend.reset()

    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            TestBackend.idleMain()
            Thread.sleep(10)
        }
    }

    @Test
    fun startsOnTheHomeTabAndSwitchesTabs() {
        TestBackend.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = activity.findViewById<MainTabItemLayout>(R.id.tab_home)
        val me = activity.findViewById<MainTabItemLayout>(R.id.tab_me)
        assertEquals(View.VISIBLE, home.visibility)
        assertTrue(home.isSelected)
        assertFalse(me.isSelected)

        me.performClick()
        assertTrue(me.isSelected)
        assertFalse(home.isSelected)
    }

    @Test
    fun modelDialogShowsWhileTheFaceModelLoadsAndClosesWhenLoaded() {
        TestBackend.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog() as CommonProgressDialog
        assertTrue(dialog.isShowing)
        waitUntil { !dialog.isShowing }
        assertEquals(100, dialog.progress)
    }

    @Test
    fun aFailedModelLoadOffersARetry() {
        // A file where the model package's folder goes makes the download fail.
        val app = RuntimeEnvironment.getApplication()
        File(app.getExternalFilesDir("venusZip"), "venus").writeText("in the way")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog() as CommonProgressDialog
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertFalse(dialog.isShowing)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_venus_model_load_fail), ShadowToast.getTextOfLatestToast())
        val retry = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.retry), retry.text)
    }
}
