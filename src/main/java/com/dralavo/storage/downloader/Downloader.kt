package com.dralavo.storage.downloader

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * HTTP file downloads. Each file is written to "<path>.part" and renamed to its path when
 * complete. Tasks are kept by key until they end or are removed; callbacks run on the main thread.
 */
object Downloader {
    private val client by lazy { OkHttpClient() }
    private val tasks = ConcurrentHashMap<Any, CompositeDisposable>()

    /** Downloads [url] to [path]: emits the running progress, then one result with isSuccess. */
    @JvmStatic
    fun download(url: String, path: String): Observable<DownloadResult> = Observable.create { emitter ->
        val call = client.newCall(Request.Builder().url(url).build())
        emitter.setCancellable { call.cancel() }
        val target = File(path)
        val part = File("$path.part")
        target.parentFile?.mkdirs()
        try {
            fetch(call.execute(), url, part) { emitter.onNext(DownloadResult(url, path, null, it, false)) }
            if (target.exists()) target.delete()
            if (!part.renameTo(target)) throw IOException("Can't move ${part.path} to $path")
        } catch (e: Exception) {
            part.delete()
            // A cancelled task has no one left to tell.
            emitter.tryOnError(e)
            return@create
        }
        emitter.onNext(DownloadResult(url, path, null, 1f, true))
        emitter.onComplete()
    }

    /** Writes the response body to [part], telling [progress] each whole percent reached. */
    private fun fetch(response: okhttp3.Response, url: String, part: File, progress: (Float) -> Unit) {
        response.use {
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for $url")
            val body = response.body() ?: throw IOException("Empty body for $url")
            val total = body.contentLength()
            var done = 0L
            var lastReported = -1
            body.byteStream().use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        val percent = if (total > 0) (done * 100 / total).toInt() else 0
                        if (percent != lastReported) {
                            lastReported = percent
                            progress(percent / 100f)
                        }
                    }
                }
            }
        }
    }

    @JvmStatic
    fun downloadFile(key: Any, url: String, path: String, listener: DownloadListener<DownloadResult>) {
        run(key, download(url, path), listener, {
            if (it.isSuccess) listener.onSuccess(key, it) else listener.onLoading(key, it)
        }, { listener.onFailure(key, DownloadResult(url, path, it)) })
    }

    /** Downloads each url to the path at the same index, one after the other. */
    @JvmStatic
    fun downloadFiles(key: Any, urls: List<String>, paths: List<String>, listener: DownloadListener<BatchDownloadResult>) {
        run(key, sequence(urls, paths).ignoreElements().toObservable<Unit>(), listener, {},
            { listener.onFailure(key, BatchDownloadResult(paths, it)) },
            { listener.onSuccess(key, BatchDownloadResult(paths, null)) })
    }

    @JvmStatic
    fun removeTask(key: Any?) {
        if (key != null) tasks.remove(key)?.dispose()
    }

    @JvmStatic
    fun removeByTag(tag: Any?) = removeTask(tag)

    internal fun sequence(urls: List<String>, paths: List<String>): Observable<DownloadResult> {
        if (urls.size != paths.size) {
            return Observable.error(IllegalArgumentException("${urls.size} urls for ${paths.size} paths"))
        }
        return Observable.range(0, urls.size).concatMap { download(urls[it], paths[it]) }
    }

    /** Runs [source] under [key]; [onComplete] follows the last item, [onError] replaces it. */
    internal fun <T, R> run(
        key: Any,
        source: Observable<T>,
        listener: DownloadListener<R>,
        onNext: (T) -> Unit,
        onError: (Throwable) -> Unit,
        onComplete: () -> Unit = {}
    ) {
        val group = tasks.getOrPut(key) { CompositeDisposable() }
        var self: Disposable? = null
        self = source
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { listener.onSubscribe(key, it) }
            .doFinally {
                self?.let { group.delete(it) }
                if (group.size() == 0) tasks.remove(key, group)
            }
            .subscribe(onNext, onError, onComplete)
        group.add(self)
    }
}
