package com.ai.material.videoeditor3.lrc

import com.dralavo.storage.downloader.DownloadListener
import com.dralavo.storage.downloader.DownloadManager
import com.dralavo.storage.downloader.DownloadResult
import com.yy.bi.videoeditor.interfaces.VeServices
import java.io.File

/**
 * Downloads a music's lyric file into the editor cache (once per url) and hands back its local
 * path on the main thread. A blank url or a failed download gives no callback.
 */
class LrcHelper private constructor() {

    fun load(tag: String, url: String?, callback: (String) -> Unit) {
        if (url.isNullOrBlank()) return
        val file = File(VeServices.getInstance().getCache().getTempCacheDir(), "lrc_" + url.hashCode() + ".lrc")
        if (file.exists() && file.length() > 0) {
            callback(file.absolutePath)
            return
        }
        DownloadManager.download(tag, listOf(url), listOf(file.absolutePath), object : DownloadListener<DownloadResult> {
            override fun onSuccess(key: Any, result: DownloadResult) {
                callback(file.absolutePath)
            }

            override fun onFailure(key: Any, result: DownloadResult) {
                file.delete()
            }
        })
    }

    fun cancel(tag: String) {
        DownloadManager.cancel(tag)
    }

    companion object {
        private val INSTANCE = LrcHelper()

        @JvmStatic
        fun getInstance(): LrcHelper = INSTANCE
    }
}
