package com.dralavo.templatemaker.post

import bgvideo.BgVideoPostParam
import com.dralavo.templatemaker.post.bean.CustomTmpPostParam
import com.dralavo.templatemaker.post.bean.CustomTmpPostResult
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import rsp.BgVideoPostRsp

/** Posts a user-made template: its background video first, then the effect result video. */
interface CustomTmpPostService {
    /** Null when the parameter has no video path. */
    fun postBgVideo(bgVideoPostParam: BgVideoPostParam, progressListener: Consumer<Float>?): Observable<BgVideoPostRsp>?

    /** Null when the parameter has no result video path. */
    fun postCustomTmp(customEffectParam: CustomTmpPostParam, postListener: PostListener?): Observable<CustomTmpPostResult>?
}

interface PostListener {
    fun onResult(result: CustomTmpPostResult)

    fun onBgVideoProgress(progress: Float)

    fun onCustomProgress(progress: Float)
}
