package util

object PathUtils {
    private const val FILE_SCHEME = "file://"

    /** True for an http, https or ftp address. */
    @JvmStatic
    fun isUrl(path: String?): Boolean {
        if (path == null) {
            return false
        }
        val lower = path.trim().lowercase()
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://")
    }

    /** A local file path from a path that may carry the file:// scheme; null gives "". */
    @JvmStatic
    fun toLocalPath(path: String?): String = path?.removePrefix(FILE_SCHEME) ?: ""
}
