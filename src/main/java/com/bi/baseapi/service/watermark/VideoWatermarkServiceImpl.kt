/*
 * init records the source video and clears the last result. exportInsMarkedVideo cancels any run
 * in progress, then starts a processor that writes "ins_" plus the source name. The processor
 * field names the current run, and a finished run publishes insMarkedVideoFile only if it is still
 * current. Each run releases itself when it ends or fails, and clears the field only if no newer
 * run has replaced it.
 */
package com.bi.baseapi.service.watermark

import com.ycloud.api.process.MediaProcessListener
import com.ycloud.api.process.VideoEffectProcessor
import tv.athena.annotation.ServiceRegister
import tv.athena.util.RuntimeInfo
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Makes the Instagram copy of a video through the processing SDK's effect processor, into the
 * app's cache folder "watermark"; listeners hear from the processor's thread.
 */
@ServiceRegister(serviceInterface = IVideoWatermarkService::class)
class VideoWatermarkServiceImpl : IVideoWatermarkService {
    private val listeners = CopyOnWriteArrayList<IVideoWatermarkService.Listener>()
    private var videoFile: File? = null
    private var processor: VideoEffectProcessor? = null

    override var insMarkedVideoFile: File? = null
        private set

    override fun init(watermark: File?, videoFile: File, type: Int) {
        this.videoFile = videoFile
        insMarkedVideoFile = null
    }

    override fun addListener(listener: IVideoWatermarkService.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: IVideoWatermarkService.Listener) {
        listeners.remove(listener)
    }

    override fun exportInsMarkedVideo(text: String) {
        // Without init, each listener gets an IllegalStateException and nothing starts.
        val input = videoFile ?: return listeners.forEach { it.onError(IllegalStateException("no video")) }
        val dir = File(RuntimeInfo.getAppContext().cacheDir, "watermark").apply { mkdirs() }
        val output = File(dir, "ins_" + input.name)
        insMarkedVideoFile = null
        // The earlier run is released and dropped first, so its late callbacks no longer match
        // processor.
        cancel()
        processor = VideoEffectProcessor(RuntimeInfo.getAppContext(), input.path, output.path, null).apply {
            setMediaListener(object : MediaProcessListener {
                // The fraction becomes a truncated percent; for example, 0.426 gives 42.
                override fun onProgress(progress: Float) = listeners.forEach { it.onProgress((progress * 100).toInt()) }

                override fun onEnd() {
                    if (processor === this@apply) insMarkedVideoFile = output
                    // Listeners hear success even from a replaced run, though only the current run
                    // sets the file.
                    listeners.forEach { it.onSuccess(output) }
                    releaseProcessor(this@apply)
                }

                override fun onError(errorCode: Int, message: String?) {
                    listeners.forEach { it.onError(IOException("watermark failed ($errorCode): $message")) }
                    releaseProcessor(this@apply)
                }

                override fun onExtraInfo(type: Int, info: String?) {}
            })
        }
        processor?.process()
    }

    override fun cancel() {
        processor?.release()
        processor = null
    }

    private fun releaseProcessor(done: VideoEffectProcessor) {
        done.release()
        if (processor === done) processor = null
    }
}
