/*
 * Drives FeedbackActivity end to end against the TestBackend server. Each activity is built from
 * an intent carrying "from" and "material_id". The form is filled, an image is picked through a
 * faked activity result, and submission is judged by what the server stored and received. RxJava
 * io work runs inline on the test thread and the main looper is drained after each submit, so the
 * upload and the post have finished before assertions run. Tests cover a full post, the toolbar
 * title, closing when a material id is missing, and two image-upload failures that must keep the
 * form and post nothing.
 */
package com.ai.fly.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.ai.fly.base.service.FileUploadService
import com.ai.fly.testing.TestBackend
import com.dralavo.storage.upload.core.UploadResult
import io.reactivex.Observable
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the picked image as a device does
class FeedbackActivityTest {
    private val backend = TestBackend.start()

    @Before
    fun setUp() {
        // Io work is trampolined onto the calling thread; tearDown resets the RxJava plugins so no
        // other test class inherits this.
        TestBackend.runIoInline()
    }

    @After
    fun tearDown() = TestBackend.reset()

    private fun open(from: Int, materialId: String?): FeedbackActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), FeedbackActivity::class.java)
            .putExtra("from", from).putExtra("material_id", materialId)
        // setup() takes the activity through create, start and resume, so isFinishing already
        // shows whether the activity gave up while starting.
        return Robolectric.buildActivity(FeedbackActivity::class.java, intent).setup().get()
    }

    /** Fills content and contact, picks [image] through the picker, then submits. */
    private fun submit(activity: FeedbackActivity, image: File) {
        activity.findViewById<EditText>(R.id.content_et).setText("The sticker will not export")
        activity.findViewById<EditText>(R.id.contact_et).setText("me@example.org")
        // The click is expected to start a picker for result; the shadow only records that
        // request.
        activity.findViewById<android.view.View>(R.id.image_layout).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Answers the recorded picker request with RESULT_OK and a file Uri, so the activity
        // handles the file as a picked image.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        activity.findViewById<android.view.View>(R.id.submit_tv).performClick()
        // The submit's io work ran inline during the click, but its results reach the main thread
        // through the queue; draining it is needed before the toast and finishing state can be
        // read.
        TestBackend.idleMain()
    }

    @Test
    fun submittedFeedbackIsStoredWithItsImageAndScreenCloses() {
        val activity = open(2, "m42")
        // Opens the problem-type dialog and clicks row 3 of its list; the assertions below expect
        // that row to be stored as problem type 9.
        activity.findViewById<android.view.View>(R.id.problem_layout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 3, 3)
        // A real 4x4 PNG, so native graphics mode can decode the picked file; the rejection test
        // instead uses an empty file.
        val png = File.createTempFile("shot", ".png").apply {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, outputStream())
        }

        submit(activity, png)

        // last() because the shared server's list can already hold posts from earlier tests in
        // this sandbox.
        val stored = backend.feedbacks().last()
        assertEquals("The sticker will not export", stored["content"].asString)
        assertEquals("2", stored["from"].asString)
        assertEquals("m42", stored["materialId"].asString)
        assertEquals("9", stored["problemType"].asString)
        assertEquals("me@example.org", stored["phone"].asString)
        // The stored record names the uploaded image, and the bytes the server received must equal
        // the file's bytes exactly.
        assertArrayEquals(png.readBytes(), backend.uploaded(stored["imageFile"].asString))
        assertEquals("Submitted successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theBarShowsTheScreensTitleNotTheAppName() {
        // The title follows the from value: 1 gives the general feedback title and 3 the
        // material-submission title.
        assertEquals("Feedback", open(1, null).findViewById<Toolbar>(R.id.toolbarView).title)
        assertEquals("Submit a material", open(3, "m42").findViewById<Toolbar>(R.id.toolbarView).title)
    }

    @Test
    fun everyFromButGeneralNeedsMaterialId() {
        // From 1 stays open without a material id, while each of the other listed values must
        // finish the screen at once; the message names the value that failed.
        assertFalse(open(1, null).isFinishing)
        for (from in listOf(2, 3, 5, 6, 7)) {
            assertTrue("from=$from", open(from, null).isFinishing)
        }
    }

    @Test
    fun rejectedImageUploadShowsErrorAndKeepsForm() {
        val before = backend.feedbacks().size
        val activity = open(1, null)

        // A zero-length file, which the server refuses, so the image step fails before any
        // feedback record is made.
        submit(activity, File.createTempFile("empty", ".png"))

        // Both failure tests expect this same toast with the code -11111, whether the server
        // refused the file or the connection broke.
        assertEquals("Submit failed (-11111)", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Comparing with the count taken before the test shows that no feedback was posted.
        assertEquals(before, backend.feedbacks().size)
    }

    @Test
    fun imageUploadThatBreaksOffShowsUploadErrorAndPostsNothing() {
        val before = backend.feedbacks().size
        val activity = open(1, null)
        // Replaces the view model's feedback service with one whose upload observable errors at
        // once, so the failure arrives as an Rx error rather than as a server answer.
        activity.viewModel.feedbackService = FeedbackServiceImpl().apply {
            fileUploadService = object : FileUploadService {
                override fun uploadFile(filePath: String) = Observable.error<UploadResult>(IOException("connection reset"))
                // The progress variant takes the same failing path, so either upload call fails
                // the same way.
                override fun uploadFileWithProgress(filePath: String) = uploadFile(filePath)
            }
        }
        val png = File.createTempFile("shot", ".png").apply {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, outputStream())
        }

        submit(activity, png)

        assertEquals("Submit failed (-11111)", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(before, backend.feedbacks().size)
    }
}
