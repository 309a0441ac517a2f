/*
 * Implements the video feed over WUP: status-list queries become GetStatusListReq and come back as
 * paged results. Posting first reads the video's size and dimensions, writing a first-frame cover
 * if none exists. It then uploads the video and the cover one after the other through
 * FileUploadService, reporting combined progress. Only after the last upload does it send
 * postMoment with the resulting URLs.
 */
package com.ai.fly.video

import com.ai.fly.base.repository.BaseApiRepository
import com.ai.fly.base.repository.ServerApiType
import com.ai.fly.base.wup.VF.GetStatusListReq
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Pair
import androidx.fragment.app.Fragment
import com.ai.fly.video.home.VideoHomeFragment
import com.ai.fly.base.wup.VF.PostMomentReq
import com.ai.fly.base.wup.VF.PostMomentRsp
import com.ai.fly.base.wup.VF.VideoBase
import com.dralavo.net.wup.converter.WupResponse
import java.io.File
import videopost.PostVideoParams
import com.ai.fly.base.service.FileUploadService
import com.dralavo.storage.upload.core.UploadResult
import io.reactivex.Observable
import tv.athena.core.axis.Axis
import java.io.IOException
import paging.PagedResult
import status.StatusInfo
import tv.athena.annotation.ServiceRegister

@ServiceRegister(serviceInterface = VideoService::class)
class VideoServiceImpl : BaseApiRepository(), VideoService {

    /**
     * Created on first use, once per instance.
     */
    private val api: VideoApi by lazy { getRetrofit(ServerApiType.WUP).create(VideoApi::class.java) }

    /**
     * Each read builds a new fragment.
     */
    override val videoHomeFragment: Fragment
        get() = VideoHomeFragment()

    /** The whole status list of category [id] (only its pinned videos when [isTop]). */
    fun queryStatusList(id: Long, isTop: Boolean): Observable<PagedResult<StatusInfo>> = query(id, -1, isTop)

    /** Page [page] (from 0) of the status list of category [id]. */
    fun queryStatusListPage(id: Long, page: Int, isTop: Boolean): Observable<PagedResult<StatusInfo>> = query(id, page, isTop)

    /**
     * queryStatusList passes page -1, while queryStatusListPage passes the caller's page.
     */
    private fun query(id: Long, page: Int, isTop: Boolean): Observable<PagedResult<StatusInfo>> {
        val req = GetStatusListReq().apply {
            lCateId = id
            iPage = page
            bTop = isTop
        }
        // A null vStatus counts as empty and entries without a moment are dropped; page and
        // hasMore come from the response.
        return api.getStatusList(req).map { rsp ->
            PagedResult(rsp.vStatus.orEmpty().filter { it.tMoment != null }.map { StatusInfo(it.tMoment, it.bTop) }, rsp.iPage, rsp.bHasMore)
        }
    }

    override fun uploadVideoAndCover(videoPath: String, coverPath: String?): Observable<Pair<Array<UploadResult>, Float>> {
        val uploader = Axis.getService(FileUploadService::class.java)!!
        // A null cover is dropped here, so paths holds one or two entries.
        val paths = listOfNotNull(videoPath, coverPath)
        // Two slots always: index 1 keeps its placeholder when there is no cover, and each slot
        // keeps its placeholder until its upload succeeds.
        val results = arrayOf(UploadResult(videoPath, null, false, 0, 0), UploadResult(coverPath ?: "", null, false, 0, 0))
        // concatMap runs the uploads one at a time in order, so index i matches both paths[i] and
        // results[i].
        return Observable.range(0, paths.size).concatMap { i ->
            uploader.uploadFileWithProgress(paths[i]).map { r ->
                r.errorMessage?.let { throw IOException(it) }
                if (r.isSuccess) results[i] = r
                // With two files and the cover at 50 of 100 bytes, the share is (1 + 0.5) / 2 =
                // 0.75. A total of 0 or less counts that file as complete.
                val share = (i + if (r.total > 0) r.progress.toFloat() / r.total else 1f) / paths.size
                // Copied so each emission is a snapshot that later uploads do not change.
                Pair(results.copyOf(), share)
            }
        }
    }

    override fun postMoment(params: PostVideoParams, progress: (Float?) -> Unit): Observable<WupResponse<PostMomentRsp>> =
        Observable.fromCallable { VideoBase().also { readVideo(params.videoPath, params.previewPath, it) } }
            .flatMap { video ->
                val cover = params.previewPath?.takeIf { File(it).isFile }
                uploadVideoAndCover(params.videoPath, cover)
                    .doOnNext { progress(it.second) }
                    .lastOrError().toObservable()
                    .flatMap { sent ->
                        val results = sent.first
                        video.sVideoUrl = results[0].url
                        // A cover URL is sent only when a cover was uploaded.
                        video.sCoverUrl = if (cover != null) results[1].url else null
                        api.postMoment(PostMomentReq().apply {
                            sMaterialId = params.materialId
                            sMaterialType = params.type
                            iSource = params.source
                            tVideo = video
                            tMusic = params.musicInfo
                            tMaterial = params.materialInfo
                        })
                    }
            }

    /** The video's size facts; writes its first frame as the cover when [coverPath] has no file yet. */
    private fun readVideo(videoPath: String, coverPath: String?, video: VideoBase) {
        // A missing file gives 0.
        video.lSize = File(videoPath).length()
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)
            // Missing or non-numeric metadata gives 0.
            video.iWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            video.iHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            if (coverPath != null && !File(coverPath).exists()) {
                // Frame at time 0; if no frame comes back, no cover is written and an existing
                // cover is never replaced.
                retriever.getFrameAtTime(0)?.let { frame ->
                    File(coverPath).outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                }
            }
        } catch (e: RuntimeException) {
            // A file the retriever can't read still posts, without its size in pixels or a cover.
        } finally {
            // Released in finally, so the retriever is freed even after an error.
            retriever.release()
        }
    }
}
