/*
 * Keeps a private map from dotted file extensions to MIME type strings, filled once when the
 * companion is first loaded. It also checks whether a local path names an existing file with data.
 * Paths that PathUtils.isUrl accepts are rejected before the file system is touched.
 */
package tv.athena.util.file

import java.io.File
import java.util.HashMap
import tv.athena.util.PathUtils

/**
 * Mime type静态常量及接口
 */
open class MimeTypes {
    companion object {
        /*zip 结尾*/
        const val ZIP_EXTENSION = ".zip"
        /*jpg 结尾*/
        const val JPG_EXTENSION = ".jpg"
        /*aud 结尾*/
        const val AUD_EXTENSION = ".aud"
        /*构建Map保存文件后缀名与 mime type*/
        private val MIME_TYPE_MAP: HashMap<String, String> = HashMap()

        /**
         * Keys carry the leading dot and are lowercase, so ".JPG" has no entry; ".aud" maps to the
         * same type as the speex extensions.
         */
        init {
            MIME_TYPE_MAP[ZIP_EXTENSION] = "application/zip"
            MIME_TYPE_MAP[".bmp"] = "image/bmp"
            MIME_TYPE_MAP[".gif"] = "image/gif"
            MIME_TYPE_MAP[".jpe"] = "image/jpeg"
            MIME_TYPE_MAP[".jpeg"] = "image/jpeg"
            MIME_TYPE_MAP[JPG_EXTENSION] = "image/jpeg"
            MIME_TYPE_MAP[".png"] = "image/png"
            MIME_TYPE_MAP[".speex"] = "audio/speex"
            MIME_TYPE_MAP[".spx"] = "audio/speex"
            MIME_TYPE_MAP[".aud"] = "audio/speex"
        }

        /**
         * 1、文件存在；2、文件大小大于零
         *
         *
         * 返回false的情况：
         * 1、传入了错误的路径
         * 2、文件不存在
         * 3、文件大小为0
         *
         * @param filePath
         * @return
         */
        @JvmStatic
        fun isNonEmptyFile(filePath: String): Boolean {
            // A URL-style path returns false here without building a File.
            if (PathUtils.isUrl(filePath)) {
                return false
            }
            // Any exception from File access yields false, and so does a zero-length file: a
            // 0-byte file fails the length check.
            return try {
                val f = File(filePath)
                f.exists() && f.length() > 0
            } catch (e: Exception) {
                false
            }
        }

    }
}
