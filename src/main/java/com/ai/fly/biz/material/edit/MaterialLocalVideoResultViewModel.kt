/*
 * Shares a result video by having the watermark service from Axis produce a marked copy, then
 * reports loading, success with the file path, or an error message through shareInsStatus. The
 * service is fetched and bound to a file once only, and onCleared cancels it and detaches the
 * listener.
 */
package com.ai.fly.biz.material.edit

import android.app.Application
import com.ai.fly.R
import com.ai.fly.common.mvvm.SingleLiveEvent
import com.ai.fly.common.mvvm.UiState
import com.bi.baseapi.service.watermark.IVideoWatermarkService
import com.dralavo.arch.viewmodel.BaseAndroidViewModel
import tv.athena.core.axis.Axis
import java.io.File

class MaterialLocalVideoResultViewModel(val mApplication: Application) : BaseAndroidViewModel(mApplication) {

    val shareInsStatus: SingleLiveEvent<UiState> = SingleLiveEvent<UiState>()
    private var watermarkService: IVideoWatermarkService? = null
    private val watermarkListener = object : IVideoWatermarkService.Listener {
        override fun onSuccess(file: File) {
            // Success is posted only when the file is the very instance the service reports as its
            // marked output.
            if (watermarkService?.insMarkedVideoFile === file) {
                shareInsStatus.postValue(UiState.success(file.absolutePath))
            }
        }

        override fun onError(tr: Throwable) {
            shareInsStatus.postValue(UiState.error(mApplication.getString(R.string.share_error)))
        }

        override fun onProgress(progress: Int) {
            // The progress value is ignored, so each tick reposts the same loading state with
            // status 1.
            shareInsStatus.postValue(UiState(1, mApplication.getString(R.string.str_loading)))
        }

    }

    fun cancelWatermarkService() {
        watermarkService?.cancel()
    }


    override fun onCleared() {
        super.onCleared()
        cancelWatermarkService()
        watermarkService?.removeListener(watermarkListener)
    }

    /**
     * 分享掉加水印的逻辑
     */
    fun shareToInstagram(filePath: String) {
        // Later calls reuse the service initialised with the first filePath, so a different path
        // passed afterwards is not used.
        if (watermarkService == null) {
            watermarkService = Axis.getService(IVideoWatermarkService::class.java)
            watermarkService!!.init(null, File(filePath), 0)
            watermarkService!!.addListener(watermarkListener)
        }
        watermarkService!!.exportInsMarkedVideo("")
    }
}
