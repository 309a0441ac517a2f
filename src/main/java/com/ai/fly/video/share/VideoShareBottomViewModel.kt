package com.ai.fly.video.share

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import bireport.BiReporter
import com.ai.fly.base.service.CommonService
import com.ai.fly.base.service.ReportService
import com.ai.fly.base.wup.VF.MomentWrap
import com.dralavo.arch.viewmodel.BaseAndroidViewModel
import com.dralavo.arch.viewmodel.CancelableCall
import com.dralavo.log.Logger
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.Request
import tv.athena.core.axis.Axis
import java.io.File
import java.io.IOException

/**
 * The share row of a video: downloads the current moment's video for sharing and shares a local
 * file to WhatsApp; remembers which moments were shared.
 */
class VideoShareBottomViewModel(application: Application) : BaseAndroidViewModel(application) {

    /** status: 3 started, 1 progress (a fraction), 0 done with the file's path, 2 failed with the error. */
    class DownloadState(
        @JvmField val status: Int,
        @JvmField val progress: Float = 0f,
        @JvmField val path: String? = null,
        @JvmField val error: Throwable? = null
    )

    private val downloadState = MutableLiveData<DownloadState>()
    private var state = 0
    private var progress = 0
    private var moment: MomentWrap? = null
    private val sharedMoments = HashSet<Long>()
    private var downloadCall: CancelableCall? = null

    fun downloadStateLiveData(): LiveData<DownloadState> = downloadState

    /** What the screen asked to do with the next download; 8 means share it when it is done. */
    fun currentDownloadState(): Int = state

    fun setDownloadState(state: Int) {
        this.state = state
    }

    /** The download's progress in percent. */
    fun setDownloadProgress(progress: Int) {
        this.progress = progress
    }

    fun currentMoment(): MomentWrap? = moment

    fun setCurrentMoment(moment: MomentWrap?) {
        this.moment = moment
    }

    /** Whether the current moment was shared already. */
    fun isSharedLook(): Boolean = moment?.let { it.lMomId in sharedMoments } ?: false

    @SuppressLint("CheckResult")
    fun markShared(moment: MomentWrap?, channel: String) {
        moment ?: return
        sharedMoments.add(moment.lMomId)
        Axis.getService(ReportService::class.java)?.reportVideoShare(moment.lMomId, "", "", channel)
            ?.subscribeOn(Schedulers.io())
            ?.subscribe({}, { Logger.error("VideoShareBottomViewModel", it) })
    }

    /** Downloads the current moment's video into the cache; a download already running goes on. */
    fun download() {
        if (downloadCall?.isCanceled == false) return
        val url = moment?.tVideo?.sVideoUrl
        val momId = moment?.lMomId ?: 0L
        downloadState.value = DownloadState(3)
        downloadCall = newCall(Observable.create<DownloadState> { emitter ->
            if (url.isNullOrEmpty()) throw IOException("no video to download")
            val target = File(File(getApplication<Application>().cacheDir, "share").apply { mkdirs() }, "$momId.mp4")
            val client = Axis.getService(CommonService::class.java)!!.commonOkHttpClient
            client.newCall(Request.Builder().url(url).build()).execute().use { rsp ->
                if (!rsp.isSuccessful) throw IOException("download failed: ${rsp.code()}")
                val body = rsp.body()!!
                val total = body.contentLength()
                var done = 0L
                target.outputStream().use { out ->
                    val buf = ByteArray(16 * 1024)
                    body.byteStream().use { input ->
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            if (total > 0) emitter.onNext(DownloadState(1, done.toFloat() / total))
                        }
                    }
                }
            }
            emitter.onNext(DownloadState(0, 1f, target.path))
            emitter.onComplete()
        }) { result ->
            val value = result.data ?: DownloadState(2, error = result.error)
            if (value.status == 1) progress = (value.progress * 100).toInt()
            downloadState.value = value
        }
    }

    /** Stops the running download; the screen no longer waits to share. */
    fun cancelGenerate() {
        downloadCall?.cancel()
        state = 0
    }

    /** Sends the video file at [path] to WhatsApp. */
    fun shareLocalVideo(activity: Activity, path: String, sourceFrom: String?) {
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", File(path))
        val intent = Intent(Intent.ACTION_SEND)
            .setType("video/*")
            .setPackage("com.whatsapp")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
            state = 0
            BiReporter.getInstance().onEvent("VideoShareLocal", "whatsapp", hashMapOf("sourceFrom" to (sourceFrom ?: "")))
        } catch (e: Exception) {
            state = 0
            Logger.error("VideoShareBottomViewModel", e)
        }
    }
}
