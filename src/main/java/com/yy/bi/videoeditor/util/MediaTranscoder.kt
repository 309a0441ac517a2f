package com.yy.bi.videoeditor.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.ycloud.api.config.ClipSegment
import com.ycloud.api.process.ImageToVideoProcessor
import com.ycloud.api.process.MediaProcessListener
import com.ycloud.api.process.VideoEffectProcessor
import com.yy.bi.videoeditor.utils.FileUtils
import tv.athena.util.RuntimeInfo
import java.io.File
import java.util.Locale

/**
 * The editor's media conversions over the YCloud processors: picture to video, video to video or
 * gif, and frames out of a video. Results and errors go to the listener, from a worker thread.
 */
class MediaTranscoder {
    private var listener: MediaProcessListener? = null
    private var errorInfo = ""
    private var released = false

    /** What the last conversion was asked to do, for error reports. */
    var command: String = ""
        private set

    fun setMediaListener(listener: MediaProcessListener?) {
        this.listener = listener
    }

    fun getErrorInfo(): String = errorInfo

    /** A [maxLength] ms video of the picture at width x height. */
    fun imageToVideo(imagePath: String, width: Int, height: Int, maxLength: Int, outputPath: String) {
        command = "imageToVideo $imagePath ${width}x$height ${maxLength}ms -> $outputPath"
        ImageToVideoProcessor(RuntimeInfo.getAppContext()).apply {
            setFrameRate(30f)
            setMediaListener(tracking())
            setInputList(listOf(ClipSegment(imagePath, maxLength / 1000f)))
            setOutputSize(width, height)
            setOutputPath(outputPath)
        }.process()
    }

    /** Re-encodes the video into outputPath; the format follows the output's extension. */
    fun transcode(inputPath: String?, outputPath: String) {
        command = "transcode $inputPath -> $outputPath"
        VideoEffectProcessor(RuntimeInfo.getAppContext(), inputPath, outputPath, null).apply {
            setMediaListener(tracking())
        }.process()
    }

    fun videoToGif(inputPath: String, gifPath: String) = transcode(inputPath, gifPath)

    /** The video's first frame as a JPEG, rendered by the processor (the picture output's extension sets the format). */
    fun videoToImage(inputPath: String, timeMs: Long, imagePath: String) {
        command = "videoToImage $inputPath @${timeMs}ms -> $imagePath"
        transcode(inputPath, imagePath)
    }

    /** One JPEG every stepSec seconds of the video, as frame_000.jpg, frame_001.jpg, ... in outDir. */
    fun captureFrames(inputPath: String?, stepSec: Float, outDir: String) {
        command = "captureFrames $inputPath every ${stepSec}s -> $outDir"
        runFrames(inputPath) { retriever ->
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val stepMs = (stepSec * 1000).toLong().coerceAtLeast(1L)
            var count = 0
            var t = 0L
            while (t <= durationMs) {
                val frame = retriever.getFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: break
                save(frame, File(outDir, String.format(Locale.US, "frame_%03d.jpg", count++)).absolutePath)
                t += stepMs
            }
            if (count == 0) throw IllegalStateException("no frame in $inputPath")
        }
    }

    fun release() {
        released = true
        listener = null
    }

    private fun runFrames(inputPath: String?, work: (MediaMetadataRetriever) -> Unit) {
        Thread({
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(inputPath)
                work(retriever)
                if (!released) listener?.onEnd()
            } catch (e: Exception) {
                fail(-1, e.toString())
            } finally {
                retriever.release()
            }
        }, "MediaTranscoder").start()
    }

    private fun save(frame: Bitmap, path: String) {
        if (!FileUtils.saveBitmap(frame, path, Bitmap.CompressFormat.JPEG, 95)) {
            throw IllegalStateException("can not write $path")
        }
    }

    private fun fail(code: Int, message: String) {
        errorInfo = "$code: $message"
        if (!released) listener?.onError(code, message)
    }

    private fun tracking() = object : MediaProcessListener {
        override fun onProgress(progress: Float) {
            if (!released) listener?.onProgress(progress)
        }

        override fun onEnd() {
            if (!released) listener?.onEnd()
        }

        override fun onError(errorCode: Int, message: String) = fail(errorCode, message)

        override fun onExtraInfo(type: Int, info: String) {
            if (!released) listener?.onExtraInfo(type, info)
        }
    }
}
