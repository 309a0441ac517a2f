/*
 * Keeps one registry of running downloads and one list of listeners shared by every caller.
 * startTask claims the task's path hash in the running map, resets the task, announces onStart and
 * hands the url and path to Downloader. Each callback copies progress and outcome onto the task
 * object before telling listeners, so a listener can read task.status, task.progress or
 * task.throwable. Status reads 0 while running, 1 after success and 2 after failure.
 */
package com.ai.material.pro.ui.panel.download

import com.dralavo.commonutil.util.FileHashUtil
import com.dralavo.storage.downloader.DownloadListener
import com.dralavo.storage.downloader.DownloadResult
import com.dralavo.storage.downloader.Downloader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Downloads the pro editor's effect and font files and tells every registered listener, on the main
 * thread. A task is known by the hash of its target path; starting one that is running does nothing.
 */
object ProDownloadService {
    private val listeners = CopyOnWriteArrayList<ProDownloadListener<BaseDownloadTask<*>>>()
    /**
     * An entry lives from startTask until success or failure. putIfAbsent makes the check and the
     * claim one atomic step, so two task objects with the same path share one download.
     */
    private val running = ConcurrentHashMap<String, BaseDownloadTask<*>>()

    fun register(listener: ProDownloadListener<BaseDownloadTask<*>>) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unRegister(listener: ProDownloadListener<BaseDownloadTask<*>>) {
        listeners.remove(listener)
    }

    fun isDownloading(tag: String): Boolean = running.containsKey(tag)

    fun startTask(task: BaseDownloadTask<*>) {
        val tag = FileHashUtil.hash(task.path)
        if (running.putIfAbsent(tag, task) != null) return
        task.status = 0
        task.progress = 0f
        listeners.forEach { it.onStart(tag, task) }
        Downloader.downloadFile(tag, task.url, task.path, object : DownloadListener<DownloadResult> {
            override fun onLoading(key: Any?, progress: DownloadResult) {
                task.progress = progress.progress
                listeners.forEach { it.onLoading(key, task, progress.progress) }
            }

            override fun onSuccess(key: Any?, result: DownloadResult) {
                // The entry is removed before listeners hear the end, so a listener that calls
                // startTask again from onFailure starts a fresh download instead of being ignored.
                running.remove(tag)
                task.status = 1
                task.progress = 1f
                listeners.forEach { it.onSuccess(key, task) }
            }

            override fun onFailure(key: Any?, result: DownloadResult) {
                running.remove(tag)
                task.status = 2
                task.throwable = result.error
                listeners.forEach { it.onFailure(key, task, result.error) }
            }
        })
    }
}
