/*
 * Uploads a background video, then a user-made template video built on it, and posts each one's
 * metadata to the PHP backend. postBgVideo makes or reuses a cover, uploads the video and cover
 * through VideoService, and then posts the URLs, MD5 and media info to get a background id. The
 * companion map pendingBgVideos is keyed by local video path and shared by every instance; it
 * records each background's state, id, cover and media info, so repeat calls reuse them.
 * postCustomTmp posts directly once a background id is known; otherwise it queues its parameter
 * and listener and starts postBgVideo, and postPending sends the queued template once the id
 * arrives. Failures surface as CustomTmpPostResult or BgVideoPostResult codes -1, -3, -5, -9 and
 * -11.
 */
package com.dralavo.templatemaker.post

import android.graphics.Bitmap
import android.util.Pair
import com.ai.fly.base.repository.BaseApiRepository
import com.ai.fly.base.repository.ServerApiType
import com.ai.fly.base.wup.VF.MomentWrap
import com.ai.fly.base.wup.VF.VideoBase
import com.ai.fly.utils.MediaUtils
import com.ai.fly.utils.VideoMediaInfo
import com.ai.fly.video.VideoService
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import com.bi.basesdk.util.IoUtils
import com.bi.utils.ThumbnailUtils
import com.dralavo.commonutil.util.AppCacheFileUtil
import com.dralavo.commonutil.util.UrlStringUtils
import com.dralavo.log.Logger
import com.dralavo.storage.upload.core.UploadResult
import com.dralavo.templatemaker.bgcategory.BgCategoryApi
import com.dralavo.templatemaker.post.bean.BgVideoPostResult
import com.dralavo.templatemaker.post.bean.CustomTmpPostParam
import com.dralavo.templatemaker.post.bean.CustomTmpPostResult
import rsp.BgVideoPostRsp
import io.reactivex.functions.Consumer
import event.MomentEvent
import bgvideo.BgVideoPostParam
import bgvideo.PendingBgVideo
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import tv.athena.annotation.ServiceRegister
import tv.athena.core.axis.Axis
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.Future

@ServiceRegister(serviceInterface = CustomTmpPostService::class)
class CustomTmpPostServiceImp : BaseApiRepository(), CustomTmpPostService {
    companion object {
        /**
         * Each entry is created before any upload starts, so a concurrent call for the same path
         * gets the same PendingBgVideo. An entry is removed on error or when the server returns no
         * id, so the next call starts over. The map's own lock also guards every read and write of
         * an entry's state.
         */
        private val pendingBgVideos: MutableMap<String, PendingBgVideo> =
            Collections.synchronizedMap(HashMap<String, PendingBgVideo>())
    }

    private val logTag: String = "postService"
    /**
     * Holds at most one queued template, and a second waiting postCustomTmp overwrites it and
     * listener. It is cleared when the template post's response arrives, so later background
     * completions don't send it again.
     */
    private var pendingParam: CustomTmpPostParam? = null
    private var listener: PostListener? = null

    /**
     * Writes size, duration, width and height as strings into the given map and returns that same
     * map; null info leaves the map unchanged, so those fields are simply not sent.
     */
    private fun appendVideoMediaInfo(
        map: MutableMap<String, String>,
        mediaInfo: VideoMediaInfo?
    ): Map<String, String> {
        mediaInfo?.also {
            map["size"] = it.size.toString()
            map["duration"] = it.duration.toString()
            map["width"] = it.width.toString()
            map["height"] = it.height.toString()
        }
        return map
    }

    /**
     * An IOException is logged and yields an empty string, so the post still goes ahead with an
     * empty md5 field.
     */
    private fun getMD5(videoPath: String): String {
        return try {
            BinaryUtil.calculateBase64Md5(videoPath)
        } catch (e: IOException) {
            Logger.tag(logTag).error("get oss md5 error", e)
            ""
        }
    }

    override fun postBgVideo(
        bgVideoPostParam: BgVideoPostParam,
        progressListener: Consumer<Float>?
    ): Observable<BgVideoPostRsp>? {
        val coverFromParam = bgVideoPostParam.coverPath

        // Without a local video path nothing is uploaded and the caller gets null instead of an
        // Observable.
        val videoPathLocal = bgVideoPostParam.videoPath ?: return null

        printThreadName("postBgVideo 1")

        // Get-or-create runs under the map's lock so two callers for one path never create two
        // entries.
        val pendingBgVideo = synchronized(pendingBgVideos) { pendingBgVideos[videoPathLocal] ?: PendingBgVideo().also {
            pendingBgVideos[videoPathLocal] = it
            Logger.debug("AAA", "pending 11:" + pendingBgVideos.hashCode())
        } }

        // 已上前过
        if (synchronized(pendingBgVideos) { pendingBgVideo.state >= 7 }) {
            val rsp = BgVideoPostRsp()
            rsp.code = 0
            rsp.data = BgVideoPostRsp.Data(pendingBgVideo.bgVideoId)
            return Observable.just(rsp)
        }

        // 先生成封面 cover，为了避免生成多次，这里做一个缓存
        val saveCoverObservable: Observable<String>
        var coverPathLocal: String? = null
        // The cover is regenerated when none is cached or its file was deleted. Its name comes
        // from the video path's file key, so the same video always maps to the same cover file,
        // which saveCoverImageForVideo reuses if it already exists.
        if (pendingBgVideo.coverPath.isNullOrEmpty() || !File(pendingBgVideo.coverPath).exists()) {
            coverPathLocal = File(
                AppCacheFileUtil.getCacheDir("temp"),
                "cover_" + UrlStringUtils.toFileKey(videoPathLocal) + ".jpg"
            ).absolutePath
            saveCoverObservable = saveCoverImageForVideo(videoPathLocal, coverPathLocal)
        } else {
            // With a usable cached cover, a cover passed by the caller takes precedence over it.
            coverPathLocal = if (coverFromParam.isNullOrEmpty()) {
                pendingBgVideo.coverPath
            } else {
                coverFromParam
            }
            saveCoverObservable = Observable.just(coverPathLocal)
        }


        //传视频
        return saveCoverObservable
            .onErrorReturn {
                // A missing caller cover is no failure (one is generated above); a cover that can't
                // be made is reported as -1.
                listener?.onResult(CustomTmpPostResult(-1))
                // Throwing inside onErrorReturn turns any cover error into a BgVideoPostResult(-1)
                // error after the listener has been told.
                throw BgVideoPostResult(-1)
            }
            .flatMap { coverPathPost ->
                printThreadName("postBgVideo 3")
                // The cover is cached only once its file exists, so a later call for this video
                // can skip thumbnail generation.
                if (coverPathPost.isNotEmpty() && File(coverPathPost).exists()) {
                    pendingBgVideos[videoPathLocal]?.coverPath = coverPathPost
                }
                uploadVideoAndCover(videoPathLocal, coverPathLocal)
                    .subscribeOn(Schedulers.io())
                    .doOnNext {
                        printThreadName("postBgVideo 5")
                        // Each progress pair's second value is the upload progress; lastElement
                        // below keeps only the final pair, whose first value holds the upload
                        // results.
                        progressListener?.accept(it.second)
                        listener?.onBgVideoProgress(it.second)
                    }
                    .observeOn(Schedulers.io())
                    .lastElement()
                    .toObservable()
                    .onErrorReturn {
                        listener?.onResult(CustomTmpPostResult(-3))
                        throw BgVideoPostResult(-3)
                    }
            }
            .flatMap { uploadResult ->
                printThreadName("postBgVideo 6")
                val pending = pendingBgVideos[videoPathLocal]
                // Media info is read from the file once and cached on the entry for later calls.
                var mediaInfo = pending?.mediaInfo
                if (mediaInfo == null) {
                    mediaInfo = MediaUtils.getVideoMediaInfo(videoPathLocal)
                    pending?.mediaInfo = mediaInfo
                }

                // 已上前过
                if (pending != null && synchronized(pendingBgVideos) { pending.state == 7 }) {
                    val rsp = BgVideoPostRsp()
                    rsp.code = 0
                    rsp.data = BgVideoPostRsp.Data(pending.bgVideoId)
                    pendingParam?.also { postPending(it, pendingBgVideo.bgVideoId) }
                    return@flatMap Observable.just(rsp)
                }

                val fields = HashMap<String, String>()
                // Index 0 is the video's upload result and index 1 the cover's; a missing URL is
                // sent as an empty string.
                fields["url"] = uploadResult.first[0].url ?: ""
                fields["cover"] = uploadResult.first[1].url ?: ""
                fields["md5"] = getMD5(videoPathLocal)
                appendVideoMediaInfo(fields, mediaInfo)

                getRetrofit(ServerApiType.PHP).create(BgCategoryApi::class.java)
                    .postBgVideo(fields)
                    .doOnNext {
                        // A missing or non-positive id counts as failure: the entry is dropped so
                        // a retry uploads again.
                        pendingBgVideo.bgVideoId = it?.data?.id ?: 0L
                        printThreadName("postBgVideo 6-1:" + pendingBgVideo.bgVideoId)
                        if (pendingBgVideo.bgVideoId > 0L) {
                            synchronized(pendingBgVideos) { pendingBgVideo.state = 7 }
                            pendingParam?.also { postPending(it, pendingBgVideo.bgVideoId) }
                        } else synchronized(pendingBgVideos) {
                            // The identity check keeps a newer entry for the same path from being
                            // removed by this stale chain.
                            if (pendingBgVideos[videoPathLocal] === pendingBgVideo) pendingBgVideos.remove(videoPathLocal)
                        }
                    }
                    .observeOn(Schedulers.io())
                    .lastElement()
                    .toObservable()
                    .onErrorReturn {
                        listener?.onResult(CustomTmpPostResult(-5))
                        throw BgVideoPostResult(-5)
                    }
            }
            .doOnError {
                // Any error in the chain removes this call's entry, again only if it is still the
                // mapped one, so the next attempt re-uploads.
                synchronized(pendingBgVideos) {
                    if (pendingBgVideos[videoPathLocal] === pendingBgVideo) pendingBgVideos.remove(videoPathLocal)
                }
            }
    }


    override fun postCustomTmp(
        customEffectParam: CustomTmpPostParam,
        postListener: PostListener?
    ): Observable<CustomTmpPostResult>? {
        // A known background id means the template can be posted now; a missing result video path
        // returns null.
        if (customEffectParam.bgVideoId > 0L) {
            val effectResultVideoPath = customEffectParam.effectResultVideoPath
                ?: return null

            //传视频
            val coverPath = File(
                AppCacheFileUtil.getCacheDir("temp"),
                "cover_" + UrlStringUtils.toFileKey(effectResultVideoPath) + ".jpg"
            ).absolutePath

            // The cover is keyed on the result video's path, so an existing cover file from an
            // earlier attempt is reused.
            return saveCoverImageForVideo(effectResultVideoPath, coverPath)
                .flatMap { coverPathPost ->
                    uploadVideoAndCover(effectResultVideoPath, coverPathPost)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext {
                            printThreadName("postBgVideo 9:" + it.second)
                            postListener?.onCustomProgress(it.second)
                        }
                        .observeOn(Schedulers.io())
                        .lastElement()
                        .toObservable()
                        .onErrorReturn {
                            // An upload failure becomes CustomTmpPostResult(-9) as the error; the
                            // listener is not called here, so the subscriber (postPending when
                            // queued) must report it.
                            throw CustomTmpPostResult(-9)
                        }
                }
                .flatMap { uploadResult ->
                    printThreadName("postBgVideo 10")
                    val fields = HashMap<String, String>()
                    val md5 = getMD5(effectResultVideoPath)
                    fields["md5"] = md5
                    fields["config"] = customEffectParam.config ?: ""
                    fields["min_version"] = customEffectParam.minVersion.toString()
                    fields["bg_vid"] = customEffectParam.bgVideoId.toString()
                    fields["url"] = uploadResult.first[0].url ?: ""
                    fields["cover"] = uploadResult.first[1].url ?: ""
                    val mediaInfo = MediaUtils.getVideoMediaInfo(effectResultVideoPath)
                    appendVideoMediaInfo(fields, mediaInfo)

                    getRetrofit(ServerApiType.PHP).create(BgCategoryApi::class.java)
                        .postUserMakeEffect(fields)
                        .doOnNext {
                            printThreadName("postBgVideo 11")
                            // Clearing the queued parameter here stops a later background
                            // completion from posting this template again.
                            pendingParam = null

                        }
                        .lastElement()
                        .toObservable()
                        .map {
                            // A negative server code gives -11 and no wrap. Otherwise the result
                            // code is 1 and a MomentWrap built from the uploaded URLs, MD5 and
                            // media info is posted on EventBus; for example, code 0 gives ret 1
                            // with a wrap.
                            val ret = if (it.code < 0) -11 else 1
                            var wrap: MomentWrap? = null
                            if (it.code >= 0) {
                                wrap = MomentWrap()

                                wrap.iWrapType = 0
                                wrap.lMomId = it.data?.id ?: 0L
                                wrap.lUid = 0

                                val video = VideoBase()
                                video.sVideoUrl = uploadResult.first[0].url
                                video.sCoverUrl = uploadResult.first[1].url

                                video.iWidth = mediaInfo?.width ?: 0
                                video.iHeight = mediaInfo?.height ?: 0
                                video.sMD5 = md5
                                video.lSize = mediaInfo?.size ?: 0L


                                wrap.tVideo = video

                                EventBus.getDefault().post(MomentEvent(wrap))
                            }

                            CustomTmpPostResult(ret, it.code, it.msg, wrap = wrap)
                        }
                }
        } else {
            Logger.debug("AAA", "pending 22:" + pendingBgVideos.hashCode())
            // With no id yet, a background already finished for this path supplies its id;
            // clearing the local path and recursing then takes the direct-post branch.
            val pending = pendingBgVideos[customEffectParam.bgVideoLocalPath]
            if (pending != null && synchronized(pendingBgVideos) { pending.state == 7 }) {
                customEffectParam.bgVideoId = pending.bgVideoId
                customEffectParam.bgVideoLocalPath = ""
                return postCustomTmp(customEffectParam, postListener)
            }
        }



        // Only one template can wait, and this call replaces any earlier parameter and listener.
        pendingParam = customEffectParam
        listener = postListener
        // An existing entry means an upload for this path is already running, and that chain calls
        // postPending on success, so no second upload starts.
        if (pendingBgVideos[customEffectParam.bgVideoLocalPath] == null) {
            // Failures reach the listener inside postBgVideo.
            postBgVideo(BgVideoPostParam(customEffectParam.bgVideoLocalPath), null)?.subscribe({}, {})
        }
        // Code 2 returns at once; the real outcome reaches postListener later through postPending.
        return Observable.just(CustomTmpPostResult(2, -1, "wait bg video id"))
    }


    /** Sends the queued template post on its background's [bgVideoId]; its listener hears the result. */
    private fun postPending(param: CustomTmpPostParam, bgVideoId: Long) {
        param.bgVideoId = bgVideoId
        val postListener = listener
        // Errors that are not a CustomTmpPostResult are reported as -11 with the throwable's
        // message.
        postCustomTmp(param, postListener)?.subscribe({ postListener?.onResult(it) },
            { postListener?.onResult(it as? CustomTmpPostResult ?: CustomTmpPostResult(-11, msg = it.message)) })
    }

    private fun printThreadName(name: String) {
        Logger.info("$logTag: $name:${Thread.currentThread().name}")
    }

    private fun saveCoverImageForVideo(
        videoPath: String,
        coverDesPath: String
    ): Observable<String> {
        // Runs on the subscribing thread and blocks on the thumbnail Future. An existing cover
        // file is emitted without regenerating; the bitmap is saved as JPEG at quality 98, and
        // errors are emitted only while the emitter is not disposed.
        return Observable.create { e: ObservableEmitter<String> ->
            printThreadName("postBgVideo 2")
            if (File(coverDesPath).exists()) {
                e.onNext(coverDesPath)
                e.onComplete()
                return@create
            }

            val bitmapFuture: Future<Bitmap?> =
                ThumbnailUtils.getThumbnail(File(videoPath))

            val bitmap = bitmapFuture.get()
            if (bitmap == null) {
                if (!e.isDisposed) e.onError(Exception("get thumbnail from $videoPath null"))
            } else {
                val result = IoUtils.saveBitmap(
                    bitmap, coverDesPath, Bitmap.CompressFormat.JPEG,
                    98
                )

                if (result) {
                    e.onNext(coverDesPath)
                    e.onComplete()
                } else {
                    if (!e.isDisposed) e.onError(Exception("save thumbnail from $videoPath null"))
                }
            }
        }
    }

    private fun uploadVideoAndCover(
        videoPath: String,
        coverPath: String?
    ): Observable<Pair<Array<UploadResult>, Float>> {
        printThreadName("postBgVideo 4")
        // The !! throws a NullPointerException if Axis has no VideoService registered.
        return Axis.getService(VideoService::class.java)!!.uploadVideoAndCover(
            videoPath,
            coverPath
        )
    }
}
