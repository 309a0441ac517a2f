/*
 * Every main-thread method goes through one lazily built Handler on the main Looper. Every
 * background method goes to one lazily created cached thread pool. The many names are aliases of
 * these few operations.
 */
package com.dralavo.commonutil.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The main-thread uiHandler and one shared background workers. */
object ThreadUtil {
    private val uiHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * A cached pool starts threads as needed and reuses idle ones, so tasks don't queue behind
     * each other.
     */
    private val workers: ExecutorService by lazy { Executors.newCachedThreadPool() }

    @JvmStatic
    fun getMainHandler(): Handler = uiHandler

    @JvmStatic
    fun getHandler(): Handler = uiHandler

    @JvmStatic
    fun getExecutor(): Executor = workers

    /** Runs [task] now when called on the main thread, otherwise posts it there. */
    @JvmStatic
    fun runOnMainThread(task: Runnable) {
        // On the main thread the task runs before this returns. From any other thread it is queued
        // and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else uiHandler.post(task)
    }

    @JvmStatic
    fun runOnUiThread(task: Runnable) = runOnMainThread(task)

    @JvmStatic
    fun post(task: Runnable) {
        // This always queues, even on the main thread, so the task runs after the current message
        // finishes.
        uiHandler.post(task)
    }

    @JvmStatic
    fun postToMainThread(task: Runnable) = post(task)

    @JvmStatic
    fun postDelayed(task: Runnable, delayMillis: Long) {
        uiHandler.postDelayed(task, delayMillis)
    }

    @JvmStatic
    fun execute(task: Runnable) = workers.execute(task)

    @JvmStatic
    fun runInBackground(task: Runnable) = workers.execute(task)

    @JvmStatic
    fun executeInBackground(task: Runnable) = workers.execute(task)

    @JvmStatic
    fun runInPoolThread(task: Runnable) = workers.execute(task)
}
