package com.dralavo.venus

import com.bi.basesdk.AppService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.athena.core.axis.Axis
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VenusResourceServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun server() = VenusTestBackend.use()

    @Test
    fun startLoadDownloadsAndUnpacksTheModels() {
        val service = Axis.getService(VenusResourceService::class.java)!!
        val listener = RecordingListener("segment", "hair")
        service.register(listener)
        service.startLoad("segment", "hair")
        VenusTestBackend.waitUntil { listener.success.size == 2 }

        assertArrayEquals(arrayOf(File(app.filesDir, "venusResource/segment/2.0/segment.bin").path), listener.success["segment"])
        assertTrue(File(listener.success["hair"]!![0]).readText().startsWith("stand-in hair model"))
        assertTrue(File(app.getExternalFilesDir("venusZip"), "hair/hair_1.0.zip").isFile)
        assertTrue(service.isHadLoadListSuccess("segment", "hair"))
        service.unRegister(listener)
    }

    @Test
    fun aFailedDownloadFailsAndALaterLoadSucceeds() {
        val service = Axis.getService(VenusResourceService::class.java)!!
        val listener = RecordingListener("sky")
        service.register(listener)
        service.startLoad("sky")
        VenusTestBackend.waitUntil { listener.fail.containsKey("sky") }
        assertEquals(null, service.getVenusModelHadLoad("sky"))

        VenusTestBackend.addSkyZip()
        service.startLoad("sky")
        VenusTestBackend.waitUntil { listener.success.containsKey("sky") }
        assertTrue(File(service.getVenusModelHadLoad("sky")!![0]).isFile)
        service.unRegister(listener)
    }

    @Test
    fun aNewInstanceFindsTheRecordedModelsOffline() {
        val first = VenusResourceServiceImpl().apply { init(app) }
        val loaded = RecordingListener("catDog")
        first.register(loaded)
        first.startLoad("catDog")
        VenusTestBackend.waitUntil { loaded.success.containsKey("catDog") }

        // no server now: only the database records and the files on disk can tell
        System.clearProperty(AppService.SERVER_PROPERTY)
        val second = VenusResourceServiceImpl().apply { init(app) }
        val found = RecordingListener("catDog")
        second.register(found)
        second.startLoad("catDog")
        VenusTestBackend.waitUntil { found.success.containsKey("catDog") || found.fail.containsKey("catDog") }

        assertArrayEquals(loaded.success["catDog"], found.success["catDog"])
        assertEquals(6, second.getVenusModelBean("catDog")!!.state)
    }
}
