package com.ai.fly.biz.main

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import com.ai.fly.R
import androidx.recyclerview.widget.RecyclerView
import com.ai.fly.base.widget.CommonProgressDialog
import com.ai.fly.biz.material.edit.MaterialEditActivity
import com.ai.fly.biz.material.edit.SystemSendToHelper
import com.ai.fly.biz.widget.AppExitDialog
import com.ai.fly.video.home.VideoListAdapter
import com.ai.fly.testing.FreshVenusService
import com.ai.fly.testing.TestBackend
import com.dralavo.widget.MainTabItemLayout
import org.junit.After
import org.junit.Rule
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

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

    @get:Rule
    val venus = FreshVenusService()

    @After
    fun tearDown() = TestBackend.reset()

    private fun waitUntil(cond: () -> Boolean) = TestBackend.waitUntil(cond = cond)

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
        // the "me" tab lists the stand-in's status videos
        TestBackend.idleMain()
        val videos = activity.findViewById<RecyclerView>(R.id.video_rv).adapter as VideoListAdapter
        waitUntil { videos.data.isNotEmpty() }
        assertEquals(1001L, videos.data[0].lMomId)

        activity.onBackPressed()
        assertTrue((ShadowDialog.getLatestDialog() as AppExitDialog).isShowing)
    }

    @Test
    fun modelDialogShowsWhileTheFaceModelLoadsAndClosesWhenLoaded() {
        TestBackend.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The load may already be done when the start returns (the start runs the main thread's queue).
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<CommonProgressDialog>().single()
        waitUntil { !dialog.isShowing }
        assertEquals(100, dialog.progress)
    }

    @Test
    fun aFailedModelLoadOffersARetry() {
        // A file where the model package's folder goes makes the download fail.
        val app = RuntimeEnvironment.getApplication()
        File(app.getExternalFilesDir("venusZip"), "venus").writeText("in the way")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<CommonProgressDialog>().single()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertFalse(dialog.isShowing)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_venus_model_load_fail), ShadowToast.getTextOfLatestToast())
        val retry = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.retry), retry.text)
    }

    /** The latest Activity started by class (the permission requests of the start name none). */
    private fun startedScreen(activity: MainActivity) = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component != null }

    @Test
    fun actionLinksOpenTheirMaterialAndABadLinkOpensNothing() {
        val app = RuntimeEnvironment.getApplication()
        val start = Intent(app, MainActivity::class.java).putExtra("action", "vfly://app?action=/material/edit&bi_id=mt_video_1")
        val controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        val activity = controller.get()
        var opened = startedScreen(activity)!!
        assertEquals(MaterialEditActivity::class.java.name, opened.component!!.className)
        assertEquals("mt_video_1", opened.getStringExtra("bi_id"))

        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("action", "vfly://app?action=material/edit&bi_id=mt_pic_1"))
        opened = startedScreen(activity)!!
        assertEquals(MaterialEditActivity::class.java.name, opened.component!!.className)
        assertEquals("mt_pic_1", opened.getStringExtra("bi_id"))

        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("action", "not a route at all"))
        assertNull(startedScreen(activity))
    }

    @Test
    fun anImageSentFromAnotherAppOpensTheEditorWithIt() {
        val app = RuntimeEnvironment.getApplication()
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.png"))
        assertEquals(MainActivity::class.java.name, app.packageManager.queryIntentActivities(send, 0).single().activityInfo.name)
        val text = Intent(Intent.ACTION_SEND).setType("text/plain")
        assertEquals(MainActivity::class.java.name, app.packageManager.queryIntentActivities(text, 0).single().activityInfo.name)

        val activity = Robolectric.buildActivity(MainActivity::class.java, send.setClass(app, MainActivity::class.java)).setup().get()
        val opened = startedScreen(activity)!!
        assertEquals(MaterialEditActivity::class.java.name, opened.component!!.className)
        assertEquals("/sdcard/a.png", (opened.getSerializableExtra("key_send_to_params") as SystemSendToHelper.SendToParams).data)
    }
}
