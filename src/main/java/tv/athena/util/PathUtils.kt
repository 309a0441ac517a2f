package tv.athena.util

object PathUtils {
    private const val FILE_SCHEME = "file://"

    @JvmStatic
    fun isUrl(path: String?): Boolean {
        if (path == null) return false
        val p = path.trim().lowercase()
        return p.startsWith("http://") || p.startsWith("https://")
    }

    /** A "file://" URI becomes the plain path it names; anything else is returned as it is. */
    @JvmStatic
    fun toLocalPath(path: String?): String? {
        return if (path != null && path.startsWith(FILE_SCHEME)) path.substring(FILE_SCHEME.length) else path
    }
}
