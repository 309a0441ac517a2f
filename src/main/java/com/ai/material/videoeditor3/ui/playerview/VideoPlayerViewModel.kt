/*
 * Exports a SkyTimeline to a file on an IO coroutine, optionally adding watermark effects first,
 * and passes the encoder's progress, finish, cancel and error events to an EffectEditListener on
 * the main thread. A synchronized test of the exporting flag turns away a second export while one
 * is running, and the encoder callback clears that flag on finish or error. The encoder polls the
 * cancelled and cleared flags through shouldBeCancelled, so calling cancel() or clearing the
 * ViewModel can stop a running export. Watermark effects are kept in a list so they can be removed
 * from the timeline however the export ends.
 */
package com.ai.material.videoeditor3.ui.playerview

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.skymedia.SkyEffect
import com.yy.skymedia.SkyEncodingCallback
import com.yy.skymedia.SkyEncodingParams
import com.yy.skymedia.SkyErrorCode
import com.yy.skymedia.SkyTimeline
import listener.EffectEditListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.dralavo.log.Logger

class VideoPlayerViewModel(appContext: Application) : AndroidViewModel(appContext) {
    private var cancelled: Boolean = false
    @Volatile
    private var exporting: Boolean = false
    private var cleared: Boolean = false
    /**
     * Starts at -1, so the first computed percentage, even 0, differs from it and is reported.
     */
    private var progress = -1

    private val watermarkEffectList: ArrayList<SkyEffect> by lazy { ArrayList<SkyEffect>() }
    private val handler = Handler(Looper.getMainLooper())

    fun cancel() {
        cancelled = true
    }

    /***
     * 耗时任务在IO协程中执行
     */
    fun exportVideo(timeline: SkyTimeline, outputFile: File,
                    encodingParams: SkyEncodingParams,needWatermark:Boolean, callback: EffectEditListener?) = viewModelScope.launch(Dispatchers.IO) {
        val TAG = "VideoPlayerViewModel"
        // Reads the old flag and sets it to true under the ViewModel's lock. Of two concurrent
        // calls, only one sees false and continues; the other returns without any callback.
        val busy = synchronized(this@VideoPlayerViewModel) {
            val wasExporting = exporting
            exporting = true
            wasExporting
        }
        if (busy) {
            Logger.i(TAG, "export: isExporting")
            return@launch
        }
        // Cleared here so that a cancel() left over from an earlier export does not stop this one.
        cancelled = false
        progress = -1

        val exportStart = System.currentTimeMillis()
        Logger.i(TAG, "export start.")

        handler.post {
            callback?.onPreExport()
        }

        //删除已存在的文件，创建文件夹
        if (outputFile.exists()) {
            Logger.i(TAG, "export: delete exist file.")
            outputFile.delete()
        }
        if (outputFile.parentFile?.exists() == false) {
            Logger.i(TAG, "export: create dir.")
            outputFile.parentFile?.mkdirs()
        }

        //添加水印
        Logger.i(TAG, "export: add watermarks")
        if (needWatermark) {
            // The duration is multiplied by 1000 and truncated, e.g. 12.5 becomes 12500.
            val iterable = VeServices.getInstance().watermarkService.createWatermarkEffects(
                timeline,
                (timeline.duration * 1000).toInt()
            )
            // Emptied before it is refilled, so effects from an earlier export are not removed a
            // second time. Only SkyEffect elements are kept, and a null result leaves the list
            // empty.
            watermarkEffectList.clear()
            val list:ArrayList<SkyEffect>? = if (iterable != null) {
                val destination = ArrayList<SkyEffect>()
                for (element in iterable) {
                    if (element is SkyEffect) {
                        destination.add(element)
                    }
                }
                destination
            } else {
                null
            }
            list?.let { watermarkEffectList.addAll(it) }
        }

        timeline.exportVideoAsync(
            outputFile.absolutePath,
            encodingParams,
            object : SkyEncodingCallback {
                //导出结束
                override fun onFinish() {
                    // A finish without an output file is sent to onError with -1083, which resets
                    // the flags and removes the watermarks.
                    if (!outputFile.exists()) {
                        onError(-1083)
                        return
                    }

                    // Set on the encoder's callback thread; @Volatile lets the next exportVideo
                    // call see the new value.
                    exporting = false
                    cancelled = false

                    //清除所有水印特效
                    for (effect in watermarkEffectList) {
                        effect.removeFromOwner()
                    }


                    Logger.i(TAG, "export finish. time spend ${System.currentTimeMillis() - exportStart}ms")
                    Logger.i(
                        TAG,
                        "export file. ${outputFile.length() / 1024 / 1024f}Mb, ${outputFile.absolutePath}"
                    )

                    handler.post {
                        callback?.onSuccess(outputFile)
                    }
                }

                //进度回调
                override fun onProgress(cur: Double, max: Double) {
                    // For example, cur 3.3 of max 10 gives 33. Repeated values are skipped, so
                    // each percentage is posted once.
                    val curP = (cur * 100 / max).toInt()
                    if (curP != progress) {
                        progress = curP
                        Logger.i(TAG, "export progress=$curP")
                        if (!cleared) {
                            handler.post {
                                callback?.onProgress(curP)
                            }
                        }
                    }
                }

                //导出中是否取消
                override fun shouldBeCancelled(): Boolean {
                    // Returns true after cancel() or onCleared, which asks the encoder to stop.
                    return cleared || cancelled
                }

                //如果发生错误或取消
                override fun onError(err: Int) {
                    exporting = false
                    cancelled = false

                    //清除所有水印特效
                    for (effect in watermarkEffectList) {
                        effect.removeFromOwner()
                    }

                    Logger.i(TAG, "export error. code=$err")

                    handler.post {
                        // A Cancel code is reported as a cancellation, not as a failure.
                        if (err == SkyErrorCode.Cancel) {
                            callback?.onCancelExport()
                        } else {
                            callback?.onError(err, "export failed.")
                        }
                    }
                }
            })
    }


    override fun onCleared() {
        super.onCleared()
        // Makes shouldBeCancelled return true and stops progress from being posted to the
        // callback.
        cleared = true
    }
}
