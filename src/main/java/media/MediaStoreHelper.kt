/*
 * Copies a local video file into the shared Movies collection and returns where it landed.
 * saveToMediaStore inserts a row carrying the name, MIME type and relative path, streams the file
 * into that row, and removes the row again if writing fails; the other two methods are standalone
 * checks.
 */
package media

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.dralavo.commonutil.system.RuntimeContext
import com.dralavo.log.Logger
import java.io.File
import java.io.IOException

/** Saving made videos to the shared Movies collection through MediaStore (Android 10 and later). */
object MediaStoreHelper {
    /**
     * True on API levels below 29 (Q), where MediaStore has no RELATIVE_PATH column.
     */
    @JvmStatic
    fun isBelowAndroidTen(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * False for null, for a missing path and for a directory; only a regular file counts.
     */
    @JvmStatic
    fun isFileExists(path: String?): Boolean = path != null && File(path).isFile

    /** Copies the video into Movies/[subDir] as [name]; its content Uri, or null when that fails. */
    @JvmStatic
    fun saveToMediaStore(path: String?, name: String, subDir: String): Uri? {
        // A null path, a missing file or a directory returns null before any MediaStore row is
        // made.
        val file = path?.let { File(it) }?.takeIf { it.isFile } ?: return null
        val resolver = RuntimeContext.getApplicationContext().contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            // For subDir "Clips" the video is placed under Movies/Clips.
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + subDir)
        }
        var uri: Uri? = null
        return try {
            // A null insert returns null at once; uri is still null, so nothing needs deleting.
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return null
            val out = resolver.openOutputStream(uri) ?: throw IOException("openOutputStream returned null")
            out.use { o -> file.inputStream().use { it.copyTo(o) } }
            uri
        } catch (e: Exception) {
            Logger.e("MediaStoreHelper", "saveToMediaStore failed", e)
            // Deletes the half-written row so no empty entry stays in the collection; a failing
            // delete is swallowed and the result is still null.
            uri?.let { runCatching { resolver.delete(it, null, null) } }
            null
        }
    }
}
