package com.ai.fly.biz.material.edit.localvideoedit

import com.ai.fly.biz.material.ProgressListener
import com.dralavo.storage.downloader.DownloadProgress
import com.dralavo.storage.downloader.Downloader
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Getting a material's package ready: download the zip, then unpack it into the editor's folder. */
object LocalVideoEditTasks {

    /**
     * Downloads [url] to [savePath] (progress to [listener] on the main thread, in percent of the
     * file) and unpacks it into a cleared [outDir]; emits [outDir] once done. An unpack failure is an
     * [UnZipException].
     */
    @JvmStatic
    fun download(url: String?, savePath: String?, outDir: String?, listener: ProgressListener<DownloadProgress<*>>?): Observable<String> {
        if (url.isNullOrEmpty() || savePath.isNullOrEmpty() || outDir.isNullOrEmpty()) {
            return Observable.error(IllegalArgumentException("url, savePath and outDir are required"))
        }
        return Downloader.download(url, savePath)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                val percent = (it.progress * 100).toLong()
                listener?.onLoading(url, DownloadProgress(url, percent, 100L, it.progress, null))
            }
            .filter { it.isSuccess }
            .observeOn(Schedulers.io())
            .map { LocalVideoEditUtil.unpack(savePath, outDir) }
    }
}
