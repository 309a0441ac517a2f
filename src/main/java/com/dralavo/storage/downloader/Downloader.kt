package com.dralavo.storage.downloader

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

object Downloader {
    private val client by lazy { OkHttpClient() }

    /**
     * Downloads url to path on the io thread, emitting progress (state 0) and then state 1. The file
     * appears at path only once complete; a failure is an error.
     */
    @JvmStatic
    fun download(url: String, path: String): Observable<RequestResult<String?>> =
        Observable.create<RequestResult<String?>> { emitter ->
            val call = client.newCall(Request.Builder().url(url).build())
            emitter.setCancellable { call.cancel() }
            try {
                fetch(call.execute(), url, path) { emitter.onNext(it) }
                emitter.onComplete()
            } catch (e: IOException) {
                // after a cancel nobody listens any more
                emitter.tryOnError(e)
            }
        }.subscribeOn(Schedulers.io())

    private fun fetch(response: okhttp3.Response, url: String, path: String, emit: (RequestResult<String?>) -> Unit) {
        response.use {
            val body = response.body()
            if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code()} for $url")
            val total = body.contentLength()
            val target = File(path)
            target.parentFile?.mkdirs()
            val part = File("$path.part")
            var current = 0L
            body.byteStream().use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        current += n
                        emit(RequestResult(path, url, 0, current, total))
                    }
                }
            }
            if (!part.renameTo(target)) throw IOException("cannot move the download to $path")
            emit(RequestResult(path, url, 1, current, total))
        }
    }
}
