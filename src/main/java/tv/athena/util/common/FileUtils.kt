package tv.athena.util.common

import android.graphics.BitmapFactory

object FileUtils {
    /** True when the file decodes as an image (only its header is read). */
    @JvmStatic
    fun isImage(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, opts)
        return opts.outWidth > 0 && opts.outHeight > 0
    }
}
