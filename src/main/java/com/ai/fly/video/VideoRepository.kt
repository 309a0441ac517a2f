/*
 * Builds a VideoApi on the WUP Retrofit on each call and requests the multi-language texts with an
 * empty request.
 */
package com.ai.fly.video

import com.ai.fly.base.repository.BaseApiRepository
import com.ai.fly.base.repository.ServerApiType
import com.ai.fly.base.wup.VF.MultiLangReq
import com.ai.fly.base.wup.VF.MultiLangRsp
import com.dralavo.net.wup.converter.WupResponse
import io.reactivex.Observable

class VideoRepository : BaseApiRepository() {
    fun requestMultiLang(): Observable<WupResponse<MultiLangRsp>> =
        getRetrofit(ServerApiType.WUP).create(VideoApi::class.java).getMultiLang(MultiLangReq())
}
