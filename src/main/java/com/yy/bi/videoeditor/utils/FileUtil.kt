package com.yy.bi.videoeditor.utils

import java.io.File

object FileUtil {
    /** True for an existing regular file; false for null, a folder or a missing path. */
    @JvmStatic
    fun isFileExist(file: File?): Boolean = file != null && file.isFile
}
