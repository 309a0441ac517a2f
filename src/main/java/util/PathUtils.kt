package util

object PathUtils {
    private const val FILE_SCHEME = "file://"

    /** A local file path from a path that may carry the file:// scheme; null gives "". */
    @JvmStatic
    fun toLocalPath(path: String?): String = path?.removePrefix(FILE_SCHEME) ?: ""
}
