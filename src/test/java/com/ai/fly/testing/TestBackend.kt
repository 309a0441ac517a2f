package com.ai.fly.testing

import android.os.Looper
import backend.BackendServer
import com.bi.basesdk.AppService
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/**
 * The backend stand-in for tests: started once per test JVM (per Robolectric sandbox) on a free port of 127.0.0.1, with the
 * committed data folder and a fresh work folder, and the app's server setting pointed at it.
 */
object TestBackend {
    private var server: BackendServer? = null

    @JvmStatic
    @Synchronized
    fun start(): BackendServer = (server ?: BackendServer(
        0, File("stubs/backend-data"), Files.createTempDirectory("backend-work").toFile()
    ).also { server = it }).also {
        // Set on every call: a test class in another Robolectric sandbox (e.g. native graphics) has its own server.
        System.setProperty(AppService.SERVER_PROPERTY, it.url())
    }

    /** Runs RxJava's io work on the calling thread, so a service call has reached the server when it returns. */
    @JvmStatic
    fun runIoInline() = RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }

    @JvmStatic
    fun reset() = RxJavaPlugins.reset()

    /** Runs what the main thread has queued (results observed on AndroidSchedulers.mainThread()). */
    @JvmStatic
    fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread's queue until [cond] holds; fails with "timed out: [what]" after [timeoutMs]. */
    @JvmStatic
    fun waitUntil(what: String = "", timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            idleMain()
            Thread.sleep(10)
        }
    }
}
