/*
 * Downloads a list of URLs one after another under a single key and turns Downloader's per-file
 * results into listener calls. The first overload passes each file result through and reports the
 * last path at the end. The second overload counts finished files to report progress over the
 * whole batch and tells a second listener about each file that is done. cancel disposes the key's
 * tasks.
 */
package com.dralavo.storage.downloader

/** Batch downloads under one key, through [Downloader]. */
object DownloadManager {
    @JvmStatic
    fun download(key: Any, urls: List<String>, paths: List<String>, listener: DownloadListener<DownloadResult>) {
        val last = paths.lastOrNull() ?: ""
        Downloader.run(key, Downloader.sequence(urls, paths), listener, {
            listener.onLoading(key, it)
        }, {
            listener.onFailure(key, DownloadResult(urls.lastOrNull(), last, it))
        }, {
            listener.onSuccess(key, DownloadResult(urls.lastOrNull(), last, null, 1f, true))
        })
    }

    /** Reports the whole batch to [listener] (progress over all files) and each finished file to [itemListener]. */
    @JvmStatic
    fun download(
        key: Any,
        urls: List<String>,
        paths: List<String>,
        progressListener: DownloadListener<*>,
        itemListener: DownloadListener<DownloadItem>
    ) {
        // Java callers hand over a DownloadListener<DownloadProgress> of the raw type.
        @Suppress("UNCHECKED_CAST")
        val listener = progressListener as DownloadListener<DownloadProgress<List<String>>>
        val count = urls.size
        var finished = 0
        Downloader.run(key, Downloader.sequence(urls, paths), listener, {
            if (it.isSuccess) {
                finished++
                itemListener.onSuccess(key, DownloadItem(it.url, it.filePath))
            }
            // Finished files count as whole and the running file adds its fraction. With 4 files,
            // 1 done and the second at 0.5, progress is (1 + 0.5) / 4 = 0.375. A success event
            // adds 0 because finished already counts it.
            val progress = if (count == 0) 1f else (finished + if (it.isSuccess) 0f else it.progress) / count
            listener.onLoading(key, DownloadProgress(paths, finished.toLong(), count.toLong(), progress, null))
        }, {
            listener.onFailure(key, DownloadProgress(paths, finished.toLong(), count.toLong(), finished.toFloat() / maxOf(count, 1), it))
        }, {
            listener.onSuccess(key, DownloadProgress(paths, count.toLong(), count.toLong(), 1f, null))
        })
    }

    @JvmStatic
    fun cancel(key: Any?) = Downloader.removeTask(key)
}
