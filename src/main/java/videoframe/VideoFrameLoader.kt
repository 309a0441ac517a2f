package videoframe

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

/** The first frame of a video file, or null when it cannot be read. */
object VideoFrameLoader {
    @JvmStatic
    fun loadFrame(path: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.getFrameAtTime(0)
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }
}
