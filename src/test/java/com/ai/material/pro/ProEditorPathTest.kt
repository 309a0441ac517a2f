/*
 * Walks a user through the pro editor under Robolectric. A template editor fragment on a plain
 * host opens the pro editor through its pro entry, adds effects from TestBackend, moves and undoes
 * them, makes the video, shows it and confirms leaving, and input edits flow back to the template.
 * Activities started for a result are captured from the shadow and built by hand, and their
 * results are fed back through receiveResult. Loading and downloads cross threads, so each step
 * waits with waitFor, which drains the main looper until its condition holds or ten seconds pass.
 * A second test posts a made material from the result screen, including the path where the server
 * refuses it.
 */
package com.ai.material.pro

import android.app.Activity
import android.content.Intent
import com.ai.material.pro.bean.ProMaterialPostParam
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import android.widget.ListView
import android.widget.VideoView
import com.ai.material.pro.ui.home.ProMaterialHomeActivity
import androidx.appcompat.app.AlertDialog
import com.ai.material.pro.post.ProEditResultActivity
import com.ai.material.pro.ui.panel.ProUserInputFragment
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ai.fly.testing.TestBackend
import com.ai.material.pro.ui.ProVideoEditActivity
import com.ai.material.pro.ui.ProVideoEditFragment
import com.ai.material.pro.ui.ProVideoEditViewModel
import com.ai.material.pro.ui.panel.ProEffectListAdapter
import com.ai.material.proeditor.R
import com.ai.material.videoeditor3.ui.UserInputFragment
import com.ai.material.videoeditor3.ui.VideoEditFragment
import com.ai.material.videoeditor3.ui.component.InputStringComponent
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.VideoInputBean
import com.yy.bi.videoeditor.pojo.VideoOutputBean
import com.yy.skymedia.SkyEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** From the template editor's pro entry into the pro editor, with effects of the backend stand-in, to the made video. */
@RunWith(RobolectricTestRunner::class)
class ProEditorPathTest {
    /**
     * Holds the template, fonts and output of each test in its own folder, which is removed
     * afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Drains only what is queued now; work that other threads add later needs waitFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A ten-second limit, and the message names the step that timed out.
     */
    private fun waitFor(what: String, cond: () -> Boolean) = TestBackend.waitUntil(what, 10_000, cond)

    /**
     * Builds a minimal template on disk: a main video whose content is plain text, an effect file
     * and an empty ui config. It has one string input whose dropdown offers Ann, and the pro entry
     * is switched on.
     */
    private fun template(): VideoEditOptions {
        val dir = tmp.newFolder("material")
        // This text comes back as the content of the made video, which the make step asserts.
        File(dir, "main.mp4").writeText("template-video")
        File(dir, "effect.ofeffect").writeText("effect")
        File(dir, "uiinfo.conf").writeText("{}")
        return VideoEditOptions().apply {
            materialId = "mt_video_1"
            materialName = "Video one"
            inputResourcePath = dir.path
            fontResourcePath = tmp.newFolder("fonts").path
            outputVideoPath = tmp.newFolder("out").path
            inputBeanList = listOf(InputBean().apply {
                type = "string"; title = "Name"; path = "name.json"
                dropdown = listOf(InputBean.Dropdown().apply { name = "Ann" })
            })
            videoInputBean = VideoInputBean().apply { videoPath = "main.mp4"; videoEffect = "effect.ofeffect" }
            videoOutputBean = VideoOutputBean()
            showProEditEntry = 1
        }
    }

    /**
     * Reads the first input component's shown value; the template has exactly one input.
     */
    private fun text(fragment: UserInputFragment) =
        (fragment.mInputComponentList[0] as InputStringComponent).getValueText()

    private fun list(root: View, id: Int) = root.findViewById<RecyclerView>(id)

    /**
     * Scrolls first so a holder exists at that position, then clicks it and drains the looper.
     */
    private fun tapItem(rv: RecyclerView, position: Int) {
        rv.scrollToPosition(position)
        idle()
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** Opens a category of the bottom panel and gives its effect grid once loaded. */
    private fun openCategory(root: View, position: Int, count: Int): RecyclerView {
        // Waits until the content grid's adapter holds exactly count items, so a grid still
        // showing another category does not pass.
        tapItem(list(root, R.id.effectCateRv), position)
        waitFor("effects of category $position") { (list(root, R.id.contentRv)?.adapter as? ProEffectListAdapter)?.data?.size == count }
        return list(root, R.id.contentRv)
    }

    /**
     * Counts only timeline effects whose name starts with pro_, leaving any other effects out.
     */
    private fun proEffects(timeline: com.yy.skymedia.SkyTimeline) =
        timeline.effects.filter { it.name?.startsWith("pro_") == true }

    @Test
    fun proEditorAddsMovesUndoesAndMakes() {
        TestBackend.start()
        // Effect packages downloaded by other tests of this JVM are not on this device.
        File(com.yy.bi.videoeditor.interfaces.VeServices.getInstance().cache.tempCacheDir, "pro_effect").deleteRecursively()
        val options = template()
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val editor = VideoEditFragment.create(options)
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, editor).commitNow()
        val inputs = editor.childFragmentManager.findFragmentByTag("user_input_fragment") as UserInputFragment
        // Inputs load asynchronously, and the first value is expected to be the dropdown's Ann.
        waitFor("template inputs") { inputs.mInputComponentList.isNotEmpty() }
        assertEquals("Ann", text(inputs))

        // The template editor's pro entry opens the pro editor on the template.
        val entryText = host.get().getString(com.ai.material.videoeditor3.R.string.video_editor_3_pro_entry_text)
        // Finds the pro entry by its string resource text; single() fails unless exactly one view
        // shows that text.
        val entry = ArrayList<View>().also { editor.requireView().findViewsWithText(it, entryText, View.FIND_VIEWS_WITH_TEXT) }
        entry.single().performClick()
        // The entry starts the pro editor for a result; the captured request's intent builds it
        // here.
        val started = shadowOf(host.get()).nextStartedActivityForResult
        assertEquals(ProVideoEditActivity::class.java.name, started.intent.component!!.className)
        val pro: ActivityController<ProVideoEditActivity> =
            Robolectric.buildActivity(ProVideoEditActivity::class.java, started.intent).setup()
        val root = pro.get().window.decorView
        // The backend is expected to serve two categories: stickers at 0 and filters at 1.
        waitFor("categories") { list(root, R.id.effectCateRv)?.adapter?.itemCount == 2 }

        // Stickers: "Title" needs the Roboto font; the first tap fetches it, the second the effect.
        val stickers = openCategory(root, 0, 3)
        tapItem(stickers, 2)
        // The test waits for the item's fontStatus to become 1 before tapping it again to add the
        // effect.
        waitFor("font") { (stickers.adapter as ProEffectListAdapter).data[2].fontStatus == 1 }
        tapItem(stickers, 2)
        val panel = list(root, R.id.recycler_view)
        // The strip count rises by one per added effect: 2 after the title, 3 after the filter,
        // and back to 2 after the undo.
        waitFor("title effect added") { panel.adapter!!.itemCount == 2 }
        root.findViewById<View>(R.id.confirmIv).performClick()
        idle()

        // Filters (one at a time, "none" first): "Warm".
        val filters = openCategory(root, 1, 3)
        tapItem(filters, 1)
        waitFor("warm effect added") { panel.adapter!!.itemCount == 3 }
        root.findViewById<View>(R.id.confirmIv).performClick()
        idle()

        val vm = androidx.lifecycle.ViewModelProvider(pro.get()).get(ProVideoEditViewModel::class.java)
        val timeline = vm.timelineController!!.timeline
        assertEquals(2, proEffects(timeline).size)
        // Picks the title effect by its item id; its font must have been placed in that effect's
        // own folder.
        val title = vm.getAllEffectContext()!!.first { it.config.item.id == 103 }
        assertTrue(File(title.wrapper.effectDir, "Roboto.ttf").isFile)

        // Move the title effect: drag it on the adjust layer.
        val adjust = root.findViewById<View>(R.id.adjustView)
        val fragment = pro.get().supportFragmentManager.findFragmentByTag(ProVideoEditFragment.TAG) as ProVideoEditFragment
        // The inner x before the drag, compared in pixels once the drag is done.
        val before = title.wrapper.innerTransformInfo!!.x
        fragment.onCustomEffectClick(title)
        // The video is fitted into the adjust view by the smaller ratio and centred. A point x
        // maps to the left margin plus x times scale. For example, a 1000x500 view over a
        // 1000x1000 video gives scale 0.5 and a left margin of 500 - 250 = 250.
        val scale = minOf(adjust.width / timeline.videoParams.width.toFloat(), adjust.height / timeline.videoParams.height.toFloat())
        val cx = adjust.width / 2f - timeline.videoParams.width * scale / 2 + title.wrapper.outerTransformInfo!!.x * scale
        val cy = adjust.height / 2f - timeline.videoParams.height * scale / 2 + title.wrapper.outerTransformInfo!!.y * scale
        // A down at the effect's centre, then a move and an up 20 px to the right, 16 ms apart,
        // form a drag.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 20f, MotionEvent.ACTION_UP to 20f).forEachIndexed { i, (action, d) ->
            adjust.dispatchTouchEvent(MotionEvent.obtain(0, i * 16L, action, cx + d, cy, 0))
        }
        // The transform's inner x is a fraction of the video width, so it is scaled to pixels and
        // must pass the start by more than one pixel.
        waitFor("moved") {
            val t = (timeline.findObjectByName(title.wrapper.skyEffectTrackId) as SkyEffect).params["transform"] as Map<*, *>
            ((t["inner"] as List<*>)[0] as Number).toFloat() * timeline.videoParams.width > before + 1
        }

        // Undo takes the last step (the filter) off the timeline and the strip.
        val undo = root.findViewById<View>(R.id.undoBtn)
        // The undo button must be visible once edits exist.
        assertEquals(View.VISIBLE, undo.visibility)
        undo.performClick()
        idle()
        // After the undo only the title's track remains among the pro effects, and the strip drops
        // back to two items.
        assertEquals(listOf(title.wrapper.skyEffectTrackId), proEffects(vm.timelineController!!.timeline).map { it.name })
        assertEquals(2, panel.adapter!!.itemCount)

        // Make: the video is exported and the material zipped with its effects.
        root.findViewById<TextView>(R.id.makeBtn).performClick()
        // The make step finishes off the main thread, so the test waits for the LiveData carrying
        // the made paths.
        waitFor("made") { vm.exportSaveConfZipResult.value != null }
        val made = vm.exportSaveConfZipResult.value!!
        // The made file's content must equal the template video's text, and the material zip must
        // exist.
        assertEquals("template-video", File(made.effectResultVideoPath!!).readText())
        assertTrue(File(made.proMaterialLocalPath!!).isFile)

        // The result screen plays the made video.
        val result = Robolectric.buildActivity(ProEditResultActivity::class.java, shadowOf(pro.get()).nextStartedActivity).setup().get()
        // Drained so the result screen's video view has received its path.
        idle()
        assertEquals(made.effectResultVideoPath, shadowOf(result.findViewById<VideoView>(com.ai.fly.R.id.result_video)).videoPath)
        result.finish()

        // Leaving after edits asks to give them up: the template's timeline is back as it was opened.
        pro.get().onBackPressed()
        // Back after edits shows a confirm dialog, and its positive button gives the edits up.
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(pro.get().isFinishing)
        // The pro editor finishes, and no pro effects remain on the timeline.
        assertTrue(proEffects(vm.timelineController!!.timeline).isEmpty())
        // Destroyed, so the next opening builds a new activity.
        pro.pause().stop().destroy()

        // Opened again, the pro editor shows the template's input state; changed there, it comes back.
        entry.single().performClick()
        // The entry is tapped again on the same template editor, and a second pro editor is built
        // from the new request.
        val again = shadowOf(host.get()).nextStartedActivityForResult
        val pro2 = Robolectric.buildActivity(ProVideoEditActivity::class.java, again.intent).setup()
        val panelFragment = (pro2.get().supportFragmentManager.findFragmentByTag(ProVideoEditFragment.TAG) as ProVideoEditFragment)
            .childFragmentManager.findFragmentById(R.id.panel_fragment)!!
        // The input strip sits in the panel fragment's child manager, two fragment levels below
        // the activity.
        val strip = panelFragment.childFragmentManager.findFragmentByTag("user_input_fragment") as ProUserInputFragment
        waitFor("pro inputs") { strip.mInputComponentList.isNotEmpty() }
        val name = strip.mInputComponentList[0] as InputStringComponent
        assertEquals("Ann", name.getValueText())
        // Sets Bob directly and refreshes the component's view.
        name.value = "Bob"
        name.updateView()
        // With only an input changed, back finishes the editor without a dialog.
        pro2.get().onBackPressed()
        idle()
        assertTrue(pro2.get().isFinishing)
        // Delivers the pro editor's result intent to the host's recorded request, after which the
        // template editor must show Bob.
        shadowOf(host.get()).receiveResult(again.intent, Activity.RESULT_OK, shadowOf(pro2.get()).resultIntent)
        idle()
        assertEquals("Bob", text(inputs))

        // The pro home lists the made material; opened from there, the editor has its title effect again.
        val home = Robolectric.buildActivity(ProMaterialHomeActivity::class.java).setup().get()
        // The made material is the only one listed.
        val materials = home.findViewById<ListView>(R.id.proMaterialLv)
        assertEquals(1, materials.adapter.count)
        shadowOf(materials).performItemClick(0)
        // Opens the listed material in the pro editor, which must restore its one title effect and
        // bring the strip back to two items.
        val fromHome = Robolectric.buildActivity(ProVideoEditActivity::class.java, shadowOf(home).nextStartedActivityForResult.intent).setup()
        val restored = androidx.lifecycle.ViewModelProvider(fromHome.get()).get(ProVideoEditViewModel::class.java)
        waitFor("restored effects") { restored.getAllEffectContext()?.size == 1 }
        assertEquals(103, restored.getAllEffectContext()!![0].config.item.id)
        waitFor("restored strip") { list(fromHome.get().window.decorView, R.id.recycler_view).adapter!!.itemCount == 2 }
    }

    /** Opens the result screen of a made material and taps post; gives the toast it ends with. */
    private fun postFromResult(param: ProMaterialPostParam, expected: String) {
        // The post parameters travel as an intent extra, as for a made material.
        val intent = Intent(RuntimeEnvironment.getApplication(), ProEditResultActivity::class.java)
            .putExtra(ProEditResultActivity.EXT_POST_PARAM, param)
        val result = Robolectric.buildActivity(ProEditResultActivity::class.java, intent).setup().get()
        // Post shows a dialog that must be showing at first and closed once the expected toast
        // appears.
        result.findViewById<View>(com.ai.material.proeditorimpl.R.id.postTv).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        waitFor(expected) { ShadowToast.getTextOfLatestToast() == expected }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun resultScreenPostsTheMaterialAndSaysWhenTheServerRefuses() {
        // The server is shared within the sandbox, so posts are counted before and after rather
        // than assumed empty.
        val backend = TestBackend.start()
        fun file(name: String, text: String) = tmp.newFile(name).apply { writeText(text) }.path
        val param = ProMaterialPostParam(bid = "mt_video_1", config = "{}", proMaterialLocalPath = file("pro.zip", "package"),
            proMaterialCoverPath = file("cover.jpg", "cover"), effectResultVideoPath = file("made.mp4", "made-video"))
        val res = RuntimeEnvironment.getApplication().resources
        val before = backend.proPosts().size
        postFromResult(param, res.getString(com.ai.material.proeditorimpl.R.string.material_video_post_success))
        // A successful post adds exactly one record, stored with the material's bid.
        assertEquals(before + 1, backend.proPosts().size)
        assertEquals("mt_video_1", backend.proPosts().last()["bid"].asString)

        // The upload server refuses an empty file: the cover's step (-11) fails the post.
        postFromResult(param.copy(proMaterialCoverPath = file("empty.jpg", "")),
            res.getString(com.ai.material.proeditorimpl.R.string.material_video_post_fail) + " (-11)")
        // The refused post adds nothing on the server.
        assertEquals(before + 1, backend.proPosts().size)
    }
}
