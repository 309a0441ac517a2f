package com.yy.bi.videoeditor.util

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.IOException

/**
 * Cuts a range (start and length in seconds) of a video into a new file. No ffmpeg is bundled,
 * so the cut is made by [MuxerClipper]; clip() gives true when the output was written.
 */
class FfmpegClipper private constructor(
    private val startSec: Float,
    private val lengthSec: Float,
    private val srcPath: String,
    private val dstPath: String,
    private val removeAudio: Boolean
) {
    fun clip(): Observable<Boolean> = Observable.fromCallable {
        try {
            val startMs = (startSec * 1000).toInt()
            MuxerClipper.clip(srcPath, dstPath, startMs, startMs + (lengthSec * 1000).toInt(), !removeAudio, true, null)
            true
        } catch (e: IOException) {
            false
        }
    }.subscribeOn(Schedulers.io())

    class Builder private constructor() {
        private var startSec = 0f
        private var lengthSec = 0f
        private var srcPath = ""
        private var dstPath = ""
        private var removeAudio = false

        fun setRange(startSec: Float, lengthSec: Float) = apply {
            this.startSec = startSec
            this.lengthSec = lengthSec
        }

        fun setPath(srcPath: String, dstPath: String) = apply {
            this.srcPath = srcPath
            this.dstPath = dstPath
        }

        fun setRemoveAudio(removeAudio: Boolean) = apply { this.removeAudio = removeAudio }

        fun build() = FfmpegClipper(startSec, lengthSec, srcPath, dstPath, removeAudio)

        companion object {
            @JvmStatic
            fun create() = Builder()
        }
    }
}
