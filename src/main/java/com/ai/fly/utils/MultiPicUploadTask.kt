package com.ai.fly.utils

import com.ai.fly.base.bean.ImageUploadResult
import com.ai.fly.base.service.FileUploadService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import tv.athena.core.axis.Axis

/** Uploads several pictures one after another through FileUploadService; the callback gets path -> url. */
class MultiPicUploadTask(server: PicServer) {
    enum class PicServer { NORMAL }

    interface UploadCallback<T> {
        fun onSuccess(imageParams: HashMap<String, String>)
        fun onFailure(failedItem: T)
    }

    private var paths: List<String> = emptyList()
    private var disposable: Disposable? = null

    fun setPaths(paths: List<String>) {
        this.paths = paths
    }

    fun start(callback: UploadCallback<ImageUploadResult>) {
        val service = Axis.getService(FileUploadService::class.java)
            ?: return callback.onFailure(ImageUploadResult().apply { msg = "no upload service" })
        disposable = Observable.fromIterable(paths.distinct())
            .concatMap { path -> service.uploadFile(path) }
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ results ->
                val failed = results.firstOrNull { !it.isSuccess || it.url.isNullOrEmpty() }
                if (failed != null) {
                    callback.onFailure(ImageUploadResult().apply { msg = failed.errorMessage })
                } else {
                    callback.onSuccess(HashMap(results.associate { it.path to it.url!! }))
                }
            }, { e -> callback.onFailure(ImageUploadResult().apply { msg = e.message }) })
    }

    fun cancel() {
        disposable?.dispose()
    }
}
