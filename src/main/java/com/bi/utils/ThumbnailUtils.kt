package com.bi.utils

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future

object ThumbnailUtils {
    private val executor = Executors.newSingleThreadExecutor()

    /** The video's first frame, read in the background; null when the file has none. */
    @JvmStatic
    fun getThumbnail(video: File): Future<Bitmap?> = executor.submit<Bitmap?> {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(video.path)
            retriever.getFrameAtTime(0)
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }
}
