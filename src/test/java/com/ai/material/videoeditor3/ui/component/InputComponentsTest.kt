/*
 * Drives the editor's input components on Robolectric, each with its real handler, against files
 * in a temporary template folder, and checks what the handlers wrote there. Every test builds a
 * component and gives it its fragment, resource folder, bean, handler and a Chain listener. It
 * then feeds the component input, either as an activity result or through
 * dispatchInputChangeEvent. Chain.await spins the main looper until the handler chain reports
 * completion or an error, and the assertions read that outcome and the rewritten files. The server
 * tests and the ad test change process-wide state, the server API service and the reward flag,
 * which tearDown puts back after each test.
 */
package com.ai.material.videoeditor3.ui.component

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.ai.fly.testing.TestBackend
import com.ai.material.videoeditor3.ui.callback.GuardedClickListener
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.yy.bi.videoeditor.VideoEditException
import com.yy.bi.videoeditor.PickedFiles
import com.yy.bi.videoeditor.hostFragment
import com.ai.material.videoeditor3.ui.cropper.VEImageCropperActivity
import org.robolectric.Robolectric
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.serverapi.ServerAPIServiceImpl
import com.yy.bi.videoeditor.ui.bean.OfLrcInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unlock.StandInRewardedAds
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InputComponentsTest {
    /**
     * JUnit creates a new instance of the test class for each test method, so every test writes
     * into its own fresh temporary folder, and all handler and bean paths in that test resolve
     * against it.
     */
    private val resDir: File = Files.createTempDirectory("template").toFile()

    /** Records how a component's handler chain ended. */
    private class Chain : InputHandlerListener {
        // Volatile so that a value set from whichever thread the handler chain reports on is seen
        // by the polling loop in await; collector is set on completion and error on failure, and
        // tests assert which one arrived.
        @Volatile var collector: ModificationCollector? = null
        @Volatile var error: VideoEditException? = null
        override fun onStart() {}
        // Only the exception is kept; the retry listener is ignored, so a failure is never retried
        // from here.
        override fun onError(component: BaseInputComponent<*>, exception: VideoEditException, retryListener: RetryListener?) { error = exception }
        override fun onComplete(component: BaseInputComponent<*>, handler: ComponentHandler<*>, modificationCollector: ModificationCollector) { collector = modificationCollector }
        override fun onCancel() {}
        // Always false, so the handlers never see the run as cancelled.
        override fun isCanceled() = false
        override fun onProgress(progress: Int) {}

        // Spins for at most ten seconds, idling the main looper on each pass so callbacks posted
        // to it run, and stops as soon as either outcome is recorded. It does not fail on timeout;
        // the caller's assertions on collector and error catch a chain that never finished.
        fun await() {
            val deadline = System.currentTimeMillis() + 10000
            while (collector == null && error == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }

    /**
     * Builds a string component inside a hosted fragment with a FrameLayout as parent, then
     * applies the setup sequence that every component in this class goes through: fragment,
     * resource folder, bean, handler, listener.
     */
    private fun stringComponent(bean: InputBean, handler: ComponentHandler<InputStringComponent>, chain: Chain): InputStringComponent {
        val fragment = hostFragment()
        return InputStringComponent(fragment.requireContext(), FrameLayout(fragment.requireContext())).apply {
            setFragment(fragment)
            setInputResourcePath(resDir.absolutePath)
            setInputBean(bean)
            setInputHandler(handler)
            setOnHandleListener(chain)
        }
    }

    /**
     * Imitates the text editor returning RESULT_OK with the typed text in the CONTENT extra, under
     * the component's firstId request code. The Boolean from onActivityResult is returned so a
     * test can assert that the result was taken.
     */
    private fun typed(component: InputStringComponent, text: String) =
        component.onActivityResult(component.firstId, Activity.RESULT_OK, Intent().putExtra("CONTENT", text))

    @After
    fun tearDown() {
        // Both are shared across tests: the reward flag is static and the server API service sits
        // on the VeServices singleton, so a test that sets them would otherwise leak into the
        // next.
        StandInRewardedAds.rewardGranted = false
        VeServices.getInstance().serverAPIService = null
    }

    @Test
    fun typedTextReplacesTheTemplateWordsInTheEffectFile() {
        // The template holds the placeholder NAME next to a field that must survive the
        // replacement unchanged.
        File(resDir, "title.json").writeText("""{"text":"NAME","size":12}""")
        val bean = InputBean().apply {
            type = "string"; path = "title.json"; keys = listOf("NAME")
            dropdown = listOf(InputBean.Dropdown().apply { name = "NAME" })
        }
        val chain = Chain()
        val component = stringComponent(bean, InputStringHandler(RuntimeEnvironment.getApplication(), resDir.absolutePath), chain)

        assertTrue(typed(component, "Happy birthday"))
        chain.await()

        assertNull(chain.error)
        // Only the NAME value changes; the size field and the JSON layout stay exactly as written.
        assertEquals("""{"text":"Happy birthday","size":12}""", File(resDir, "title.json").readText())
        assertEquals("Happy birthday", component.getValueText())
    }

    @Test
    fun aMissingEffectFileIsReportedAsAnError() {
        // No missing.json is ever written, so the handler's file lookup has nothing to read.
        val bean = InputBean().apply {
            type = "string"; path = "missing.json"; keys = listOf("NAME")
            dropdown = listOf(InputBean.Dropdown().apply { name = "NAME" })
        }
        val chain = Chain()
        val component = stringComponent(bean, InputStringHandler(RuntimeEnvironment.getApplication(), resDir.absolutePath), chain)

        typed(component, "Hi")
        chain.await()

        // A failure leaves no collector at all, and the error detail names the file that could not
        // be found.
        assertNull(chain.collector)
        assertTrue(chain.error!!.detail.contains("missing.json"))
    }

    /**
     * Builds a server-API bean whose single file input param reads inputName from the template
     * folder and whose single file output param is written to styled.png there.
     */
    private fun serverBean(inputName: String) = InputBean().apply {
        type = "string"; path = "title.json"
        dropdown = listOf(InputBean.Dropdown().apply { name = "x" })
        serverAiType = "cartoon"
        serverInputCfg = InputBean.ServerInputCfg().apply {
            params = listOf(InputBean.ServerInputCfg.Param().apply { name = "photo"; type = "file"; localPath = inputName })
        }
        serverOutputCfg = InputBean.ServerOutputCfg().apply {
            params = mutableListOf(InputBean.ServerOutputCfg.Param().apply { name = "photo"; type = "file"; localPath = "styled.png" })
        }
    }

    @Test
    fun serverApiUploadsPollsAndDownloadsTheStyledImage() {
        // The test backend is started before ServerAPIServiceImpl is created and installed on the
        // VeServices singleton, which tearDown clears.
        TestBackend.start()
        VeServices.getInstance().serverAPIService = ServerAPIServiceImpl()
        // A 4 by 3 image in one solid colour, saved as a PNG under the name the input param points
        // at.
        val photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 30, 10)) }
        File(resDir, "photo.png").outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val chain = Chain()
        val component = stringComponent(serverBean("photo.png"), InputServerAPIHandler(RuntimeEnvironment.getApplication(), resDir.absolutePath), chain)

        // No activity result is involved here: dispatchInputChangeEvent starts the handler chain
        // directly from the bean's configuration.
        component.dispatchInputChangeEvent()
        chain.await()

        assertNull(chain.error)
        val styled = BitmapFactory.decodeFile(File(resDir, "styled.png").absolutePath)
        assertNotNull(styled)
        // The styled image keeps the 4 pixel width of the upload. Its pixel colour differs from
        // the uploaded rgb(200, 30, 10), so a plain copy of the input would fail the next check.
        assertEquals(4, styled.width)
        assertEquals(Color.rgb(55, 225, 245), styled.getPixel(1, 1))
        // No styled.png_wtptmp may be left beside the output once the chain has finished.
        assertFalse(File(resDir, "styled.png_wtptmp").exists())
    }

    @Test
    fun serverApiReportsAMissingInputFileWithoutCallingTheServer() {
        TestBackend.start()
        VeServices.getInstance().serverAPIService = ServerAPIServiceImpl()
        val chain = Chain()
        // nothing.png is never created in the template folder.
        val component = stringComponent(serverBean("nothing.png"), InputServerAPIHandler(RuntimeEnvironment.getApplication(), resDir.absolutePath), chain)

        component.dispatchInputChangeEvent()
        chain.await()

        // The error message names the missing input, and no output file appears.
        assertTrue(chain.error!!.message!!.contains("nothing.png"))
        assertFalse(File(resDir, "styled.png").exists())
    }

    @Test
    fun aLockedInputRunsItsActionOnlyAfterTheAdRewards() {
        // The bean is marked as needing an ad. With no reward granted, the first click below does
        // not reach onGuardedClick, even after the looper has run everything posted.
        val bean = InputBean().apply { needAds = 1 }
        var clicks = 0
        val click = object : GuardedClickListener() {
            override val inputBean = bean
            override fun onGuardedClick(view: View?) { clicks++ }
        }
        val view = View(RuntimeEnvironment.getApplication())

        click.onClick(view)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, clicks)

        StandInRewardedAds.rewardGranted = true
        // Advances the main looper's clock by one second before the second click, so anything the
        // first click scheduled on it has come due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // With the reward flag now set, the same listener passes the click through exactly once.
        click.onClick(view)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, clicks)
    }

    @Test
    fun choosingAnEffectCopiesItsTemplateOverTheInputFile() {
        // The two effect templates have different contents, so the final file text shows which one
        // was copied.
        File(resDir, "effect.ofeffect").writeText("plain")
        File(resDir, "glow.ofeffect").writeText("glow")
        val bean = InputBean().apply {
            // The bean's own path is the input file that a chosen effect overwrites; the first
            // dropdown entry shares that path.
            type = "effect"; path = "effect.ofeffect"
            dropdown = listOf(
                InputBean.Dropdown().apply { name = "Plain"; path = "effect.ofeffect" },
                InputBean.Dropdown().apply { name = "Glow"; path = "glow.ofeffect" })
        }
        val fragment = hostFragment()
        val chain = Chain()
        val component = InputEffectComponent(fragment.requireContext(), FrameLayout(fragment.requireContext())).apply {
            setFragment(fragment); setInputResourcePath(resDir.absolutePath); setInputBean(bean)
            setInputHandler(InputEffectHandler(fragment.requireContext(), resDir.absolutePath)); setOnHandleListener(chain)
        }
        // updateView selects an entry, and the assertion shows it is Plain, which is both the
        // first entry and the one sharing the bean's path.
        component.updateView()
        assertEquals("Plain", component.selectedDropdown!!.name)

        // After selecting Glow and dispatching the change, the handler must leave the text of
        // glow.ofeffect in effect.ofeffect.
        component.selectedDropdown = bean.dropdown[1]
        component.dispatchInputChangeEvent()
        chain.await()

        assertNull(chain.error)
        assertEquals("glow", File(resDir, "effect.ofeffect").readText())
    }

    @Test
    fun editedLyricsAreWrittenBackToTheTemplate() {
        // The template lyric starts as a one-line JSON array.
        File(resDir, "lyric.json").writeText("""[{"text":"old line"}]""")
        val bean = InputBean().apply { type = "lyric"; path = "lyric.json" }
        val fragment = hostFragment()
        val chain = Chain()
        val component = InputLyricStringComponent(fragment.requireContext(), FrameLayout(fragment.requireContext())).apply {
            setFragment(fragment); setInputResourcePath(resDir.absolutePath); setInputBean(bean)
            setInputHandler(InputLyricStringHandler(fragment.requireContext(), resDir.absolutePath)); setOnHandleListener(chain)
        }
        val edited = arrayListOf(OfLrcInfo("first line"), OfLrcInfo("second line"))

        // The lyric editor's answer is a parcelable list of OfLrcInfo under the CONTENT extra. The
        // expected file holds one JSON object per line, in list order, and the old line is gone.
        component.onActivityResult(component.firstId, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("CONTENT", edited))
        chain.await()

        assertNull(chain.error)
        assertEquals("""[{"text":"first line"},{"text":"second line"}]""", File(resDir, "lyric.json").readText())
    }

    @Test
    fun aPickedImageIsCroppedAndWrittenIntoTheTemplateSlot() {
        val picked = File(resDir, "picked.png")
        // A 40 by 20 solid blue source for an 8 by 8 slot, so the output's size shows that it was
        // cropped and scaled to the slot.
        val photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        picked.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val bean = InputBean().apply { type = "image"; path = "slot.png"; width = 8; height = 8 }
        val fragment = hostFragment()
        val chain = Chain()
        val component = InputImageComponent(fragment.requireContext(), FrameLayout(fragment.requireContext())).apply {
            setFragment(fragment); setInputResourcePath(resDir.absolutePath); setMediaPicker(PickedFiles(listOf(picked)))
            setInputBean(bean)
            // The server image handler is attached to the image handler with then, and both
            // receive the same template folder.
            setInputHandler(InputImageHandler(fragment.requireContext(), resDir.absolutePath).apply {
                then(InputServerImageHandler(fragment.requireContext(), resDir.absolutePath))
            })
            setOnHandleListener(chain)
        }

        component.onActivityResult(component.firstId, Activity.RESULT_OK, Intent())
        cropStartedImage(fragment)
        component.onActivityResult(component.secondId, Activity.RESULT_OK, null)
        chain.await()

        assertNull(chain.error)
        val slot = BitmapFactory.decodeFile(File(resDir, "slot.png").absolutePath)
        assertEquals(8, slot.width)
        assertEquals(8, slot.height)
        // The centre pixel is still the source blue, since a solid image stays solid after
        // cropping and scaling.
        assertEquals(Color.BLUE, slot.getPixel(4, 4))
    }

    /** Runs the image cropper the fragment started, taps done once the image is in, and checks it answered OK. */
    private fun cropStartedImage(fragment: androidx.fragment.app.Fragment) {
        // Robolectric does not launch an activity started for result, so the intent is read from
        // the activity's shadow and checked to target the cropper.
        val cropIntent = shadowOf(fragment.requireActivity()).nextStartedActivityForResult
        assertEquals(VEImageCropperActivity::class.java.name, cropIntent.intent.component!!.className)
        // The cropper is built by hand from that intent and taken through setup.
        val cropper = Robolectric.buildActivity(VEImageCropperActivity::class.java, cropIntent.intent).setup().get()
        val done = cropper.findViewById<View>(com.ai.material.videoeditor3.R.id.ve_image_crop_done)
        val deadline = System.currentTimeMillis() + 10000
        // Taps done repeatedly until the cropper finishes or ten seconds pass, idling the main
        // looper between taps. A tap before the image has loaded may do nothing, so a single tap
        // is not enough.
        while (!cropper.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cropper.isFinishing) break
            done.performClick()
            Thread.sleep(50)
        }
        // Fails if the loop timed out or if the cropper finished without RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
    }

    @Test
    fun anImagePickedForAVideoSlotIsCroppedAndShownForTheSlotLength() {
        val picked = File(resDir, "still.png")
        // A 30 by 30 red still is picked for a 10 by 10 video slot whose maxLength is 3000 ms.
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .let { b -> picked.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val bean = InputBean().apply { type = "video"; path = "clip.mp4"; width = 10; height = 10; maxLength = 3000 }
        val fragment = hostFragment()
        val chain = Chain()
        val component = InputVideoExComponent(fragment.requireContext(), FrameLayout(fragment.requireContext())).apply {
            setFragment(fragment); setInputResourcePath(resDir.absolutePath); setMediaPicker(PickedFiles(listOf(picked)))
            setInputBean(bean)
            setInputHandler(InputVideoExHandler(fragment.requireContext(), resDir.absolutePath)); setOnHandleListener(chain)
        }

        component.onActivityResult(component.firstId, Activity.RESULT_OK, Intent())
        cropStartedImage(fragment)
        component.onActivityResult(component.secondId, Activity.RESULT_OK, null)
        chain.await()

        assertNull(chain.error)
        // Exactly one modification is expected: clip.mp4 replaced by the cropped image file and
        // trimmed to end at 3000 ms, the slot's maxLength.
        val change = chain.collector!!.getModifications().single()
        assertEquals(File(resDir, "clip.mp4").absolutePath, change.srcPath)
        assertEquals(component.cropImageFile!!.absolutePath, change.dstPath)
        assertEquals(3000L, change.trimEndTimeMs)
        // The selected media is recorded as a still image, not a video.
        assertFalse(component.getSelectedVideo()!!.isVideo)
    }
}
