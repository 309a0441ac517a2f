/*
 * Backs one viewed video item by downloading a moment through the status video service, publishing
 * the outcome on a one-shot result event, and sending post timing and error reports. The download
 * keeps its call in currentCall so that cancelPost can stop it. A success already held in
 * resultEvent is replayed instead of downloading again. The report methods do not depend on
 * download state, and reportPostError reads media info on an IO thread before it sends feedback.
 */
package com.ai.fly.video.look

import android.annotation.SuppressLint
import android.app.Application
import android.os.SystemClock
import android.util.Pair
import com.ai.fly.base.wup.VF.MomentWrap
import com.ai.fly.common.mvvm.SingleLiveEvent
import com.ai.fly.common.mvvm.UiState
import com.ai.fly.settings.FeedbackService
import com.ai.fly.utils.MediaUtils
import com.ai.fly.video.StatusVideoService
import com.ai.fly.video.VideoService
import com.ai.fly.utils.DeviceUtils
import com.dralavo.arch.viewmodel.BaseAndroidViewModel
import com.dralavo.arch.viewmodel.ViewModelCall
import com.dralavo.arch.viewmodel.ViewModelCallback
import com.dralavo.arch.viewmodel.ViewModelResult
import com.dralavo.log.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import bireport.BiReporter
import tv.athena.core.axis.Axis
import java.util.HashMap

class VideoLookItemViewModel(context: Application) : BaseAndroidViewModel(context) {

    private val videoService : VideoService? = Axis.getService(VideoService::class.java)
    private val statusVideoService: StatusVideoService? = Axis.getService(StatusVideoService::class.java)

    private val stateEvent = SingleLiveEvent<UiState>()

    private val resultEvent = SingleLiveEvent<Pair<Boolean, String?>>()

    fun getStateEvent(): SingleLiveEvent<UiState> {
        return stateEvent
    }

    fun getResultEvent(): SingleLiveEvent<Pair<Boolean, String?>> {
        return resultEvent
    }

    /**
     * Set only by download, and left holding the last call even after it finishes.
     */
    private var currentCall: ViewModelCall? = null

    fun cancelPost() {
        currentCall?.takeIf { !it.isCanceled }?.cancel()
    }

    /**
     * Fires the request and drops its result, so the caller never learns whether the flag was
     * cleared.
     */
    fun clearNewFlag(lMomId: Long) {
        val statusVideoService: StatusVideoService? = Axis.getService(StatusVideoService::class.java)
        newCall(statusVideoService?.clearNewFlag(lMomId)) { ignoreResult(it) }
    }

    fun download(wrap: MomentWrap?) {
        // A previous success (first == true) short-circuits a new download. A failure, stored as
        // (false, ""), lets a retry go through.
        val alreadyDownloaded = resultEvent.value?.first == true
        if (alreadyDownloaded) {
            // Reassigning the same value re-emits it, so observers of the one-shot event get the
            // earlier success again.
            resultEvent.value = resultEvent.value
        } else {
            // A null wrap starts nothing and emits nothing.
            wrap?.let {
                currentCall = newCall(
                    statusVideoService?.download(it.lMomId),
                    object : ViewModelCallback<Pair<Boolean, String?>> {
                        override fun onResult(result: ViewModelResult<Pair<Boolean, String?>>) {
                            if (result.error != null) {
                                // On error, observers get false with an empty string in place of
                                // the data from a successful download.
                                resultEvent.value = Pair(false, "")
                                Logger.e(result.error)
                            } else {
                                resultEvent.value = result.data
                            }
                        }
                    }
                )
            }
        }
    }

    @SuppressLint("CheckResult")
    fun reportPostError(videoPath: String, bi_id: String?, exportStartTimeMs: Long, exception: Throwable?) {
        Observable.just(videoPath)
            .subscribeOn(Schedulers.io())
            .map {
                // A missing media info throws inside the stream, so the error branch runs and no
                // feedback or crash record is sent.
                MediaUtils.getVideoMediaInfo(it) ?: throw Exception("videoMediaInfo is null")
            }
            .subscribe({ info ->
                val params = HashMap<String, String>()
                // Elapsed whole seconds since export start, truncated; for example, 2500 ms
                // elapsed gives "2".
                params["spend_time"] = "${(SystemClock.elapsedRealtime() - exportStartTimeMs) / 1000}"
                // The size is integer-divided by 1024; for example, 5000 gives "4".
                params["video_size"] = "${info.size / 1024}"
                Axis.getService(FeedbackService::class.java)?.feedbackAppError(params, 1, bi_id)
                if (exception != null) {
                    // The exception is recorded only when media info was found.
                    FirebaseCrashlytics.getInstance().recordException(exception)
                }
            }, { error -> })
    }

    fun reportPostStatus(postKey: String, materialId: String?, timeConsuming: Long) {
        // Without a material id, nothing is reported.
        if (materialId == null) {
            return
        }
        val params = HashMap<String, String>()
        params["material_id"] = materialId
        params["device_model"] = DeviceUtils.getDeviceModel()
        // Truncated to whole seconds; for example, 1999 gives "0".
        params["spend_time"] = "${timeConsuming / 1000}"
        BiReporter.getInstance().report(postKey, "postStatus", params)
    }

    companion object {

        private fun ignoreResult(e: ViewModelResult<*>): Unit = Unit

    }

}
