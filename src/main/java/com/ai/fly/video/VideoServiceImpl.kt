package com.ai.fly.video

import com.ai.fly.base.repository.BaseApiRepository
import com.ai.fly.base.repository.ServerApiType
import com.ai.fly.base.wup.VF.GetStatusListReq
import io.reactivex.Observable
import paging.PagedResult
import status.StatusInfo
import tv.athena.annotation.ServiceRegister

@ServiceRegister(serviceInterface = VideoService::class)
class VideoServiceImpl : BaseApiRepository(), VideoService {

    private val api: VideoApi by lazy { getRetrofit(ServerApiType.WUP).create(VideoApi::class.java) }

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
}
