package com.yy.bi.videoeditor.utils

import java.io.File

object MediaUtils {
    /** The media type the image picker shows by default: images (UriResource.mediaType 1). */
    @JvmStatic
    fun defaultMediaType(): Int = 1

    /** True for a path of a file on this device. */
    @JvmStatic
    fun isLocalPath(path: String?): Boolean = !path.isNullOrEmpty() && File(path).isFile
}
