/*
 * Tests VenusResourceService model loading against VenusTestBackend, which each test points the
 * server property at and then restores. RecordingListener collects success paths and failures per
 * type, and waitUntil drains the main looper until the expected entry appears. The tests cover
 * download and unpack, and a failed sky download that succeeds once its zip exists. They also
 * cover a preload queued during a config sync, reuse of database records offline by a new
 * instance, wifi-triggered preloading and dropping an old segment record.
 */
package com.dralavo.venus

import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.room.Room
import com.bi.basesdk.AppService
import com.dralavo.venus.db.VenusModelDatabase
import com.dralavo.venus.db.VenusModelEntity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import tv.athena.core.axis.Axis
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VenusResourceServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun server() = VenusTestBackend.use()

    @After
    fun serverDone() = VenusTestBackend.done()

    @Test
    fun startLoadDownloadsAndUnpacksTheModels() {
        // Uses the registry's shared instance; later tests construct VenusResourceServiceImpl
        // directly and call init themselves.
        val service = Axis.getService(VenusResourceService::class.java)!!
        val listener = RecordingListener("segment", "hair")
        service.register(listener)
        service.startLoad("segment", "hair")
        VenusTestBackend.waitUntil { listener.success.size == 2 }

        // Unpacked models go under filesDir/venusResource/<type>/<version>/, while the downloaded
        // zip stays in external files under venusZip/<type>/<type>_<version>.zip.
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
        // The backend starts without the sky pack's zip, so this load fails and nothing is
        // recorded as loaded.
        VenusTestBackend.waitUntil { listener.fail.containsKey("sky") }
        assertEquals(null, service.getVenusModelHadLoad("sky"))

        VenusTestBackend.addSkyZip()
        service.startLoad("sky")
        VenusTestBackend.waitUntil { listener.success.containsKey("sky") }
        assertTrue(File(service.getVenusModelHadLoad("sky")!![0]).isFile)
        service.unRegister(listener)
    }

    @Test
    fun aPreloadQueuedWhileTheConfigSyncsRunsOnceWhenTheCacheIsNotLoaded() {
        val service = VenusResourceServiceImpl().apply { init(app) }
        val listener = RecordingListener("hair")
        service.register(listener)
        // Sets the sync flags by hand to stage a preload that arrives while the config is syncing.
        service.configSyncing.set(true)
        service.preLoad("hair")
        // the sync ends with the config but without the database cache
        service.configSyncing.set(false)
        service.configSynced.set(true)

        // With the sync marked done but no database cache loaded, hair is expected to fail and to
        // have no loaded paths afterwards.
        service.startLoad("hair")
        VenusTestBackend.waitUntil { listener.fail.containsKey("hair") }
        assertEquals(null, service.getVenusModelHadLoad("hair"))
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

    @Test
    fun switchingToWifiPreloadsTheModels() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Snapshots the callbacks that existed before init, so only those added by this service
        // are fired below.
        val others = shadowOf(connectivity).networkCallbacks.toSet()
        val service = VenusResourceServiceImpl().apply { init(app) }
        assertEquals(null, service.getVenusModelHadLoad("comic"))

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        (shadowOf(connectivity).networkCallbacks - others).forEach { it.onAvailable(connectivity.activeNetwork!!) }
        // The wifi switch alone, with no startLoad call, is expected to preload both comic and
        // cartoon.
        VenusTestBackend.waitUntil { service.getVenusModelHadLoad("comic") != null && service.getVenusModelHadLoad("cartoon") != null }
    }

    @Test
    fun aRecordedSegmentModelBelow2IsDropped() {
        // A version 1.5 folder and a matching database row are written before the service starts,
        // and no server is set.
        val old = File(app.filesDir, "venusResource/segment/1.5/segment.bin").apply { parentFile!!.mkdirs(); writeText("old") }
        Room.databaseBuilder(app, VenusModelDatabase::class.java, "venus_model").allowMainThreadQueries().build()
            .venusModelDao().insert(VenusModelEntity("segment", "segment", "segment_1.5.zip", "1.5", "[\"segment.bin\"]"))

        System.clearProperty(AppService.SERVER_PROPERTY)
        val service = VenusResourceServiceImpl().apply { init(app) }
        val listener = RecordingListener("segment")
        service.register(listener)
        service.startLoad("segment")
        VenusTestBackend.waitUntil { listener.fail.containsKey("segment") || listener.success.containsKey("segment") }

        assertTrue(listener.fail.containsKey("segment"))
        // The load reports failure for segment and the whole 1.5 folder is removed.
        assertFalse(old.parentFile!!.exists())
    }
}
