/*
 * Copies a time window of a media file into a new MPEG-4 file without decoding. The extractor
 * selects the kept audio and video tracks, and each one gets a matching muxer track. Samples are
 * then read in the extractor's order and written with times shifted so the first written sample
 * lands at 0. Tracks are added and the extractor seeked before muxer.start(). Errors leave as
 * IOException, and the finally block releases both objects and deletes the output unless stop()
 * completed.
 */
package com.yy.bi.videoeditor.util

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import io.reactivex.ObservableEmitter
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Cuts [startMs, endMs) of a video into a new mp4 without re-encoding: the samples are copied
 * from the first key frame at or before the start, with times shifted to begin at 0.
 */
object MuxerClipper {

    /**
     * Throws IOException when the source can't be read, has no track to keep, or the output can't
     * be written; a partly written output is deleted. Stops early once [emitter] is disposed.
     */
    @JvmStatic
    @SuppressLint("WrongConstant")
    @Throws(IOException::class)
    fun clip(srcPath: String, dstPath: String, startMs: Int, endMs: Int, keepAudio: Boolean, keepVideo: Boolean,
             emitter: ObservableEmitter<*>?) {
        // A zero or negative window is refused before any file is touched, so no output is
        // created.
        if (endMs <= startMs) throw IOException("empty range $startMs..$endMs")
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        var done = false
        try {
            try {
                extractor.setDataSource(srcPath)
            } catch (e: Exception) {
                throw IOException("cannot read $srcPath", e)
            }
            // The output folder is created first so the muxer can open dstPath inside a folder
            // that does not exist yet.
            File(dstPath).parentFile?.mkdirs()
            muxer = MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // Maps an extractor track index to its muxer track index and routes each sample read
            // below to the right output track.
            val trackMap = HashMap<Int, Int>()
            // The sample buffer is at least 256 KiB, raised to the largest KEY_MAX_INPUT_SIZE
            // declared by any kept track.
            var maxInput = 256 * 1024
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                val keep = (mime.startsWith("video/") && keepVideo) || (mime.startsWith("audio/") && keepAudio)
                if (!keep) continue
                extractor.selectTrack(i)
                trackMap[i] = muxer.addTrack(format)
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    maxInput = maxOf(maxInput, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                }
                // Only video rotation is carried over, through setOrientationHint; with several
                // rotated video tracks the last one's value remains.
                if (mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_ROTATION)) {
                    muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
                }
            }
            if (trackMap.isEmpty()) throw IOException("no track to keep in $srcPath")

            val startUs = startMs * 1000L
            val endUs = endMs * 1000L
            // SEEK_TO_PREVIOUS_SYNC lands on a key frame at or before startUs, so the clip can
            // begin early: with start 5000 ms and key frames at 4000 and 6000 ms, reading starts
            // at 4000 ms.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            muxer.start()
            val buffer = ByteBuffer.allocate(maxInput)
            val info = MediaCodec.BufferInfo()
            // Time of the first written sample, or -1 until one is written; it is checked after
            // the loop to detect an empty window.
            var firstUs = -1L
            // The loop ends on emitter disposal, end of stream, the first sample at or past endUs,
            // or a failed read. Samples of all tracks arrive interleaved, so the first sample past
            // endUs ends every track.
            while (emitter?.isDisposed != true) {
                val track = extractor.sampleTrackIndex
                if (track < 0) break
                val time = extractor.sampleTime
                if (time >= endUs) break
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                if (firstUs < 0) firstUs = time
                info.offset = 0
                info.size = size
                // For example, firstUs 4000000 and a sample at 4500000 give a written time of
                // 500000.
                info.presentationTimeUs = time - firstUs
                info.flags = extractor.sampleFlags
                trackMap[track]?.let { muxer.writeSampleData(it, buffer, info) }
                extractor.advance()
            }
            // Also reached when disposal cut the loop before any sample; stop() is then skipped
            // and the file is deleted.
            if (firstUs < 0) throw IOException("no samples in $startMs..$endMs of $srcPath")
            muxer.stop()
            done = true
        } catch (e: IOException) {
            throw e
        } catch (e: RuntimeException) {
            throw IOException("clip $srcPath failed: ${e.message}", e)
        } finally {
            extractor.release()
            // A release error is swallowed so the extractor's release and the delete below still
            // run.
            try {
                muxer?.release()
            } catch (ignored: RuntimeException) {
            }
            // done is set only after stop() returns, so any thrown failure removes the partial
            // file; a disposed run that already wrote samples still stops and keeps its shorter
            // output.
            if (!done) File(dstPath).delete()
        }
    }
}
