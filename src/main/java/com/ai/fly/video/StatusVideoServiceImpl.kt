/*
 * Keeps a local list of status videos, read from JSON once into memory and written back whole
 * after each change. Each public call returns an Observable that does its work when subscribed,
 * and list access and saves hold this object's monitor. synchronize asks VideoServiceImpl for the
 * status list of category 0 with isTop true and appends the moments the list lacks. download
 * fetches a video to a file named by its moment id and records its path. delete removes both the
 * file and the entry.
 */
package com.ai.fly.video

import android.util.Pair
import com.ai.fly.base.service.CommonService
import com.dralavo.log.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import okhttp3.Request
import status.StatusItem
import tv.athena.annotation.ServiceRegister
import tv.athena.core.axis.Axis
import tv.athena.util.RuntimeInfo
import java.io.File
import java.io.IOException

/** Keeps the status videos in status/list.json under the app's files, their downloads beside it. */
@ServiceRegister(serviceInterface = StatusVideoService::class)
class StatusVideoServiceImpl : StatusVideoService {
    private val gson = Gson()
    /**
     * The folder is created on first access, so later writes of list.json and videos find it.
     */
    private val dir: File by lazy { File(RuntimeInfo.getAppContext().filesDir, "status").apply { mkdirs() } }
    private val listFile: File get() = File(dir, "list.json")
    /**
     * Stays null until items() first runs; after that this cache is the truth and the file is
     * never reread.
     */
    private var items: MutableList<StatusItem>? = null

    @Synchronized
    private fun items(): MutableList<StatusItem> = items ?: ((if (listFile.exists()) {
        gson.fromJson<MutableList<StatusItem>>(listFile.readText(), object : TypeToken<MutableList<StatusItem>>() {}.type)
    } else null) ?: mutableListOf()).also { items = it }

    @Synchronized
    private fun save() {
        // An IOException here reaches the caller's Observable after the in-memory change was
        // already made.
        listFile.writeText(gson.toJson(items()))
    }

    /**
     * The first entry with that id wins; entries without a momentWrap never match, and no match
     * fails the Observable.
     */
    @Synchronized
    private fun find(momId: Long): StatusItem =
        items().firstOrNull { it.momentWrap?.lMomId == momId } ?: throw NoSuchElementException("no status video $momId")

    override fun clearNewFlag(momId: Long): Observable<Boolean> = Observable.fromCallable {
        // The lock spans find and save, so no other call changes the list between them.
        synchronized(this) {
            find(momId).isNew = false
            save()
        }
        true
    }

    override fun clearAllNewFlag(): Observable<Boolean> = Observable.fromCallable {
        synchronized(this) {
            items().forEach { it.isNew = false }
            save()
        }
        true
    }

    override fun download(momId: Long): Observable<Pair<Boolean, String?>> = Observable.fromCallable {
        // The transfer below runs outside the lock, so other calls are not blocked while the
        // network is busy.
        val item = find(momId)
        val url = item.momentWrap?.tVideo?.sVideoUrl ?: throw IOException("status video $momId has no file")
        // Downloading the same moment again overwrites its earlier file.
        val target = File(dir, "$momId.mp4")
        val client = Axis.getService(CommonService::class.java)!!.commonOkHttpClient
        client.newCall(Request.Builder().url(url).build()).execute().use { rsp ->
            if (!rsp.isSuccessful) throw IOException("download of $url failed: ${rsp.code()}")
            target.outputStream().use { out -> rsp.body()!!.byteStream().copyTo(out) }
        }
        synchronized(this) {
            item.isDownloaded = true
            item.path = target.path
            save()
        }
        Pair<Boolean, String?>(true, target.path)
    }

    override fun delete(momId: Long): Observable<Boolean> = Observable.fromCallable {
        synchronized(this) {
            val item = find(momId)
            // The file goes first; a failed delete is ignored and the entry is removed anyway.
            item.path?.let { File(it).delete() }
            items().remove(item)
            save()
        }
        true
    }

    /**
     * Returns a copy, so callers cannot change the cached list.
     */
    override fun getVideoList(): Observable<List<StatusItem>> = Observable.fromCallable { synchronized(this) { items().toList() } }

    override fun synchronize(): Observable<Boolean> =
        (Axis.getService(VideoService::class.java) as VideoServiceImpl).queryStatusList(0, true)
            .map { result ->
                synchronized(this) {
                    // With stored ids {1, 2} and a server list of 2 and 3, only 3 is appended, and
                    // existing entries keep their flags.
                    val kept = items().mapNotNull { it.momentWrap?.lMomId }.toSet()
                    result.list.filter { it.moment.lMomId !in kept }.forEach { items().add(StatusItem(it.moment, true, false)) }
                    save()
                }
                // doOnError only logs, and the error still reaches the subscriber.
                true
            }.doOnError { Logger.error("StatusVideoService", it) }
}
