/*
 * Posts a video moment and reports its progress and outcome through the uiState event. postMoment
 * sets POSTING, the service call feeds progress values to onProgress, and onPostMomentResult turns
 * the CallResult into an error or SUCCESS state. isPosting reads the current status, so calling
 * postMoment while a post runs re-posts the current state instead of starting another call.
 * reportShareMaterial fires a separate log call whose errors are only printed.
 */
package com.ai.fly.biz.material.edit

import android.app.Application
import com.ai.fly.R
import com.ai.fly.base.wup.VF.PostMomentRsp
import com.ai.fly.common.mvvm.SingleLiveEvent
import com.ai.fly.common.mvvm.UiState
import com.ai.fly.material.edit.MaterialEditService
import com.ai.fly.video.VideoService
import com.dralavo.arch.viewmodel.BaseAndroidViewModel
import com.dralavo.arch.viewmodel.CallResult
import com.dralavo.arch.viewmodel.CancelableCall
import com.dralavo.log.Logger
import com.dralavo.net.wup.converter.WupResponse
import tv.athena.core.axis.Axis
import videopost.PostVideoParams

class MaterialEditResultViewModel(
    private val appContext: Application
) : BaseAndroidViewModel(appContext) {

    companion object {
    }

    private val videoService: VideoService = Axis.getService<VideoService>(VideoService::class.java)!!
    /**
     * Resolved lazily, so this service lookup happens only when reportShareMaterial first runs.
     */
    private val service: MaterialEditService by lazy { Axis.getService<MaterialEditService>(MaterialEditService::class.java)!! }
    val uiState = SingleLiveEvent<UiState>()
    private var postMomentCall: CancelableCall? = null

    fun isPosting(): Boolean {
        // 1 表示正在发布
        return uiState.value?.status == 1
    }

    fun postMoment(videoPostParams: PostVideoParams) {
        if (!isPosting()) {
            uiState.postValue(UiState.POSTING)
            val progress = { progress: Float? -> onProgress(progress) }
            postMomentCall = newCall(videoService.postMoment(videoPostParams, progress)) { onPostMomentResult(it) }
        } else {
            // Re-emitting the current value lets observers see the ongoing post state again
            // without sending a new request.
            uiState.postValue(uiState.value)
        }
    }

    private fun onProgress(progress: Float?) {
        // Null progress values are dropped rather than posted.
        progress?.let {
            uiState.postValue(UiState.progress(progress))
        }
    }

    /**
     * Checks run in order: call error, missing response, then negative response code. Each failure
     * posts an error and returns, so SUCCESS is posted only when all three pass. For example, code
     * -1 with no data message yields the not-logged-in failure string.
     */
    private fun onPostMomentResult(result: CallResult<WupResponse<PostMomentRsp>>) {
        val errorMsg = appContext.getString(R.string.post_video_failed)
        result.error?.also {
            uiState.postValue(UiState.error(Exception(errorMsg, result.error)))
            Logger.tag("MaterialEditResultViewModel").error(it, "postMoment")
            return
        }

        val rsp = result.data ?: run {
            Exception("PostMomentRsp is null").let {
                Logger.tag("MaterialEditResultViewModel").error(it, "postMoment")
                uiState.postValue(UiState.error(it))
                return
            }
        }

        if (rsp.code < 0) { // server回来的数据
            uiState.postValue(UiState.error(Exception(rsp.data?.sMsg ?: appContext.getString(R.string.post_video_failed_no_login))))
            return
        }

        Logger.tag("MaterialEditResultViewModel").info(rsp.data.toString())

        uiState.postValue(UiState.SUCCESS)
    }

    fun reportShareMaterial(materialId: String, channel: String) {
        this.newCall(service.reportShareMaterialLog(materialId, channel)) { printError(it) }
    }

    private fun printError(result: CallResult<*>?) {
        result?.error?.printStackTrace()
    }
}
