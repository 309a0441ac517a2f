package util

import java.io.File

object PathNames {
    /** The file's name without its extension, followed by "_": "/a/song.mp3" gives "song_". */
    @JvmStatic
    fun prefixOf(path: String?): String {
        if (path.isNullOrEmpty()) {
            return ""
        }
        return File(path).nameWithoutExtension + "_"
    }
}
