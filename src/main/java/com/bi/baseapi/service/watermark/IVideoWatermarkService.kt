package com.bi.baseapi.service.watermark

import java.io.File

/** Adds the app's watermark to a video before it is shared. */
interface IVideoWatermarkService {
    /** The watermarked copy of the video, once made. */
    val insMarkedVideoFile: File?

    fun init(watermark: File?, videoFile: File, type: Int)

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    /** Makes the watermarked copy for Instagram, with [text] as extra caption ("" for none). */
    fun exportInsMarkedVideo(text: String)

    fun cancel()

    interface Listener {
        fun onSuccess(file: File)

        fun onError(tr: Throwable)

        fun onProgress(progress: Int)
    }
}
