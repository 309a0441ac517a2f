package com.dralavo.venus

import backend.BackendServer
import com.ai.fly.testing.TestBackend
import com.bi.basesdk.AppService
import java.io.File
import java.nio.file.Files

/**
 * A backend stand-in of its own for the Venus tests: its data folder is a copy of the committed
 * model list and packs without the sky pack's zip, which a test adds when it needs it.
 */
object VenusTestBackend {
    val data: File = Files.createTempDirectory("venus-data").toFile()
    private val committed = File("stubs/backend-data")
    private val server by lazy {
        File(committed, "venus_models.json").copyTo(File(data, "venus_models.json"))
        File(committed, "files/venus").copyRecursively(File(data, "files/venus"))
        skyZip().delete()
        BackendServer(0, data, Files.createTempDirectory("venus-work").toFile())
    }

    fun skyZip() = File(data, "files/venus/sky/sky_1.0.zip")

    fun addSkyZip() = File(committed, "files/venus/sky/sky_1.0.zip").copyTo(skyZip())

    private var before: String? = null

    /** Points the server setting here; done() gives it back to whatever other tests set. */
    fun use() {
        before = System.getProperty(AppService.SERVER_PROPERTY)
        System.setProperty(AppService.SERVER_PROPERTY, server.url())
    }

    fun done() {
        before?.let { System.setProperty(AppService.SERVER_PROPERTY, it) } ?: System.clearProperty(AppService.SERVER_PROPERTY)
    }

    /** Runs the main thread's queue until cond holds (the service delivers its results there). */
    fun waitUntil(cond: () -> Boolean) = TestBackend.waitUntil(cond = cond)
}

/** Records what the service tells a listener of the given types. */
class RecordingListener(private vararg val types: String) : VenusListener {
    val success = HashMap<String, Array<String>?>()
    val fail = HashMap<String, Throwable?>()

    override fun onSingleVenusSuccess(venusType: String, resPaths: Array<String>?) {
        success[venusType] = resPaths
    }

    override fun onSingleVenusFail(venusType: String, e: Throwable?) {
        fail[venusType] = e
    }

    override fun onSingleVenusLoading(venusType: String, progress: Float) {}

    override fun validModelTypeList(): Array<String> = arrayOf(*types)
}
