/*
 * Checks VenusService detection on a drawn picture after loading the model type it needs through
 * VenusResourceService and VenusTestBackend. face() draws a red disc on white, picture() stores it
 * as a PNG, and load() waits for one type to succeed. The tests cover landmark JSON, hasFace
 * leaving the bitmap unrecycled, head cutting and cartoon without models. Native graphics mode
 * makes Canvas drawing and getPixel work on real pixels.
 */
package com.dralavo.venus

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import tv.athena.core.axis.Axis
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VenusServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun server() = VenusTestBackend.use()

    @After
    fun serverDone() = VenusTestBackend.done()

    /** A white picture with a red disc (the "face") in its left half. */
    private fun face() = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply {
        Canvas(this).apply {
            drawColor(Color.WHITE)
            drawCircle(20f, 30f, 15f, Paint().apply { color = Color.RED })
        }
    }

    private fun picture() =
        File(app.cacheDir, "face.png").apply { outputStream().use { face().compress(Bitmap.CompressFormat.PNG, 100, it) } }

    /**
     * Loads a model type through the app's service. The registry keeps that service across tests
     * while each test has a new data folder, so each type is loaded by one test only.
     */
    private fun load(type: String) {
        val resources = Axis.getService(VenusResourceService::class.java)!!
        val listener = RecordingListener(type)
        resources.register(listener)
        resources.startLoad(type)
        VenusTestBackend.waitUntil { listener.success.containsKey(type) }
        resources.unRegister(listener)
    }

    @Test
    fun writesTheLandmarksOfAFace() {
        load("venus")
        val landmarks = File(app.cacheDir, "out/face.landmark")
        assertTrue(Axis.getService(VenusService::class.java)!!.detectFaceAndSaveLandmark(picture().path, landmarks.path))

        val json = JSONObject(landmarks.readText())
        assertEquals(106, json.getInt("landmarks_count"))
        val box = json.getJSONArray("box")
        // The disc spans x 5 to 35 (centre 20, radius 15), so the box's first and third values
        // must be within 1 of those edges.
        assertEquals(5.0, box.getDouble(0), 1.0)
        assertEquals(35.0, box.getDouble(2), 1.0)
    }

    @Test
    fun hasFaceLeavesTheCallersBitmapUsable() {
        load("venusV2")
        val bitmap = face()
        assertTrue(Axis.getService(VenusService::class.java)!!.hasFace(bitmap))
        assertFalse(bitmap.isRecycled)
    }

    @Test
    fun fetchHeadCutsOutTheHead() {
        load("head")
        val cut = Axis.getService(VenusService::class.java)!!.fetchHead(face())!!
        // The disc's centre at (20, 30) keeps its red, while (70, 5), far outside the disc, must
        // be fully transparent.
        assertEquals(Color.RED, cut.getPixel(20, 30))
        assertEquals(0, Color.alpha(cut.getPixel(70, 5)))
    }

    @Test
    fun cartoonWithoutItsModelsSaysModelsMissing() {
        // No load() call in this class fetches cartoon models, so code -1 and no bitmap are
        // expected.
        val picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        val result = Axis.getService(VenusService::class.java)!!.fetchCartoon(picture)
        assertEquals(-1, result.code)
        assertNull(result.bitmap)
    }
}
