package com.ai.material.videoeditor3.ui.component.bean

import android.graphics.RectF
import android.media.MediaMetadataRetriever
import com.yy.bi.videoeditor.mediapicker.IMediaPicker
import java.io.Serializable

/**
 * One picked clip or image for a video slot: its file, the kept time range (ms), its size and the
 * size it goes out at, and the part of the frame that is kept (null: all of it).
 */
data class VideoData(
    val filepath: String,
    val isVideo: Boolean,
    var srcWidth: Int = 0,
    var srcHeight: Int = 0,
    var endTimeMs: Long = 0L,
    var maxLength: Long = 0L,
) : Serializable {
    var startTimeMs: Long = 0L
    var outputWidth: Int = srcWidth
    var outputHeight: Int = srcHeight
    @Transient
    var clipRect: RectF? = null

    companion object {
        /** The cropped clip the cropper wrote, its size and length read from the file. */
        @JvmStatic
        fun fromCropResult(result: IMediaPicker.VideoCropResult): VideoData {
            val path = result.outputPath ?: ""
            val data = VideoData(path, true)
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                data.srcWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                data.srcHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                data.endTimeMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            } catch (e: Exception) {
                // An unreadable clip keeps zero size and length.
            } finally {
                retriever.release()
            }
            data.outputWidth = data.srcWidth
            data.outputHeight = data.srcHeight
            data.maxLength = data.endTimeMs
            return data
        }
    }
}
