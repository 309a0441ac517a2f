package com.dralavo.storage.downloader

import android.content.Context

/** Single-file downloads through [Downloader]. */
object FileDownloader {
    /** The downloader needs no context; kept for callers that set it up before use. */
    @JvmStatic
    fun init(context: Context) = Unit

    @JvmStatic
    fun download(key: Any, url: String, path: String, listener: DownloadListener<DownloadResult>) =
        Downloader.downloadFile(key, url, path, listener)

    @JvmStatic
    fun removeTask(key: Any?) = Downloader.removeTask(key)
}
