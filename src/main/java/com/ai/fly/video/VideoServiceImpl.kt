package com.ai.fly.video

import com.ai.fly.base.repository.BaseApiRepository
import com.ai.fly.base.repository.ServerApiType
import com.ai.fly.base.wup.VF.GetStatusListReq
import android.util.Pair
import androidx.fragment.app.Fragment
import com.ai.fly.video.home.VideoHomeFragment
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

    private val api: VideoApi by lazy { getRetrofit(ServerApiType.WUP).create(VideoApi::class.java) }

    override val videoHomeFragment: Fragment
        get() = VideoHomeFragment()

    /** The whole status list of category [id] (only its pinned videos when [isTop]). */
    fun queryStatusList(id: Long, isTop: Boolean): Observable<PagedResult<StatusInfo>> = query(id, -1, isTop)

    /** Page [page] (from 0) of the status list of category [id]. */
    fun queryStatusListPage(id: Long, page: Int, isTop: Boolean): Observable<PagedResult<StatusInfo>> = query(id, page, isTop)

    private fun query(id: Long, page: Int, isTop: Boolean): Observable<PagedResult<StatusInfo>> {
        val req = GetStatusListReq().apply {
            lCateId = id
            iPage = page
            bTop = isTop
        }
        return api.getStatusList(req).map { rsp ->
            PagedResult(rsp.vStatus.orEmpty().filter { it.tMoment != null }.map { StatusInfo(it.tMoment, it.bTop) }, rsp.iPage, rsp.bHasMore)
        }
    }

    override fun uploadVideoAndCover(videoPath: String, coverPath: String?): Observable<Pair<Array<UploadResult>, Float>> {
        val uploader = Axis.getService(FileUploadService::class.java)!!
        val paths = listOfNotNull(videoPath, coverPath)
        val results = arrayOf(UploadResult(videoPath, null, false, 0, 0), UploadResult(coverPath ?: "", null, false, 0, 0))
        return Observable.range(0, paths.size).concatMap { i ->
            uploader.uploadFileWithProgress(paths[i]).map { r ->
                r.errorMessage?.let { throw IOException(it) }
                if (r.isSuccess) results[i] = r
                val share = (i + if (r.total > 0) r.progress.toFloat() / r.total else 1f) / paths.size
                Pair(results.copyOf(), share)
            }
        }
    }
}
